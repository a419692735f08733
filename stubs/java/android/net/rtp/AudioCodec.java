// Stand-in for Android's android.net.rtp (gone from Android 15's class library): the audio codecs the code sets.
package android.net.rtp;

public class AudioCodec {

    public static final AudioCodec PCMA = new AudioCodec("PCMA/8000");
    public static final AudioCodec AMR = new AudioCodec("AMR/8000");

    private final String rtpmap;

    private AudioCodec(String rtpmap) {
        this.rtpmap = rtpmap;
    }

    @Override
    public String toString() {
        return rtpmap;
    }
}
