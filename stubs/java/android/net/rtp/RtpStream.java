// Stand-in for Android's android.net.rtp (gone from Android 15's class library): an RTP stream on a real local UDP port.
package android.net.rtp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class RtpStream {

    public static final int MODE_NORMAL = 0;

    private final DatagramSocket socket;
    private InetAddress remoteAddress;
    private int remotePort = -1;
    private int mode = MODE_NORMAL;

    /** Binds a UDP socket on an ephemeral port of the given local address. */
    RtpStream(InetAddress address) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(address, 0));
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void associate(InetAddress address, int port) {
        remoteAddress = address;
        remotePort = port;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Closes the socket. */
    public void release() {
        socket.close();
    }
}
