// Stand-in for Android's android.net.rtp (gone from Android 15's class library): a group of audio streams with no audio device.
package android.net.rtp;

import java.util.ArrayList;
import java.util.List;

public class AudioGroup {

    public static final int MODE_ON_HOLD = 0;
    public static final int MODE_NORMAL = 2;

    final List<AudioStream> streams = new ArrayList<AudioStream>();
    private int mode = MODE_ON_HOLD;

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Makes every stream leave the group. */
    public void clear() {
        for (AudioStream stream : new ArrayList<AudioStream>(streams)) {
            stream.join(null);
        }
    }
}
