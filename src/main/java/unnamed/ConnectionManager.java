package unnamed;

import dare.mobile.ConnectionListener;

import javax.microedition.io.StreamConnection;

/**
 * Declares the network operations used by the game; the behaviour comes from subclasses.
 */
public abstract class ConnectionManager {
    public abstract StreamConnection openUrl(String url);

    public abstract StreamConnection openConnection(StringBuffer scheme,
            StringBuffer host);

    public abstract void setBaseUrl(String host);

    public abstract void sendRequest(String url, ConnectionListener listener);

    public abstract void start();

    public abstract void stop();

    public abstract void finish();

    public abstract void cancel();
}
