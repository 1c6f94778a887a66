package unnamed;

import dare.mobile.ConnectionListener;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Declares the network operations used by the game; the behaviour comes from subclasses.
 */
public abstract class ConnectionManager {
    public abstract StreamConnection openUrl(String url) throws IOException;

    public abstract StreamConnection openConnection(StringBuffer scheme,
            StringBuffer host) throws IOException;

    public abstract void setBaseUrl(String host) throws IOException;

    public abstract void sendRequest(String url, ConnectionListener listener);

    public abstract void start() throws IOException;

    public abstract void stop() throws IOException;

    public abstract void finish();

    public abstract void cancel();
}
