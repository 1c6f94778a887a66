/*
 * Declares, without implementing, the connection operations a backend must supply: opening a URL,
 * hosting a server and accepting connections on it, running a cancellable search that reports to a
 * listener, and shutting down.
 */
package unnamed;

import dare.mobile.ConnectionListener;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

public abstract class ConnectionManager {
    public abstract StreamConnection openUrl(String url) throws IOException;

    public abstract StreamConnection acceptConnection(StringBuffer fromAddress,
            StringBuffer fromName) throws IOException;

    public abstract void openServer(String url) throws IOException;

    public abstract void startSearch(String uuid, ConnectionListener listener);

    public abstract void closeServer() throws IOException;

    public abstract void stop() throws IOException;

    public abstract void cancelSearch();

    public abstract void initLocalDevice();
}
