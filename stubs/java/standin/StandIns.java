// Starts the stand-ins for the app's servers on 127.0.0.1 and joins them: the backend HTTP API, the SIP server and the socket.io IM server.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class StandIns {

    public static final String HOST = "127.0.0.1";
    /** The ports, which settings can move; Variables.SERVER_URL (addabaji.server) must name the backend's. */
    public static final int BACKEND_PORT = Integer.getInteger("addabaji.backend.port", 18080);
    public static final int SIP_PORT = Integer.getInteger("addabaji.sip.port", 15060);
    public static final int IM_PORT = Integer.getInteger("addabaji.im.port", 13000);

    public static BackendServer backend;
    public static SipServer sip;
    public static ImServer im;

    private StandIns() {
    }

    /** Starts the three servers once per process; later calls return at once. */
    public static synchronized void start() {
        if (backend != null) {
            return;
        }
        try {
            backend = new BackendServer(BACKEND_PORT, HOST, SIP_PORT, "http://" + HOST + ":" + IM_PORT);
            sip = new SipServer(SIP_PORT, backend::sipPassword);
            im = new ImServer(IM_PORT, backend::userById);
            backend.setFollowListener(im::followed);
            backend.start();
            sip.start();
            im.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
