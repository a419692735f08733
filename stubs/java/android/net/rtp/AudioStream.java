// Stand-in for Android's android.net.rtp (gone from Android 15's class library): an audio RTP stream that plays no sound.
package android.net.rtp;

import java.net.InetAddress;
import java.net.SocketException;

public class AudioStream extends RtpStream {

    private AudioCodec codec;
    private AudioGroup group;

    public AudioStream(InetAddress address) throws SocketException {
        super(address);
    }

    public void setCodec(AudioCodec codec) {
        this.codec = codec;
    }

    /** Leaves the current group and joins the given one; null only leaves. */
    public void join(AudioGroup group) {
        if (this.group != null) {
            this.group.streams.remove(this);
        }
        this.group = group;
        if (group != null) {
            group.streams.add(this);
        }
    }

    @Override
    public void release() {
        join(null);
        super.release();
    }
}
