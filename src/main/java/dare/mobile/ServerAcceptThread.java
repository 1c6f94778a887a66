/*
 * Hosts a network game on a background thread. It opens a server on a fixed service URL, marks the
 * listener active and accepts connections until one is approved or the listener goes inactive. An
 * approved connection becomes the host link. A refused one closes both the connection and the
 * server and returns the owner to mode 0. Any other failure closes the connector and shows a
 * blocking error box.
 */
package dare.mobile;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

import unnamed.GameState;

final class ServerAcceptThread extends Thread
{
    private final ConnectionListener owner;
    
    ServerAcceptThread(final ConnectionListener owner) {
        this.owner = owner;
    }
    
    public final void run() {
        try {
            ConnectionListener.getConnector().openServer("btspp://localhost:91186CC07D1C490FA6AFFE2BE4E80350");
            final StringBuffer sb = new StringBuffer();
            final StringBuffer sb2 = new StringBuffer();
            ConnectionListener.setActive(true);
            while (ConnectionListener.isActive()) {
                try {
                    // The connector fills both buffers during acceptance, and they are passed on
                    // to awaitAcceptFrom with the connection.
                    final StreamConnection accept = ConnectionListener.getConnector().acceptConnection(sb2, sb);
                    // A refusal shuts everything down: close errors are ignored, and going
                    // inactive ends the loop.
                    if (!ConnectionListener.awaitAcceptFrom(this.owner, accept, sb.toString(), sb2.toString())) {
                        try {
                            accept.close();
                        }
                        catch (IOException ex) {}
                        try {
                            ConnectionListener.getConnector().closeServer();
                        }
                        catch (IOException ex2) {}
                        ConnectionListener.setActive(false);
                        this.owner.setMode(0);
                    }
                    else {
                        // The loading screen is shown before the host link is built. Going
                        // inactive afterwards ends the loop, so at most one connection is
                        // accepted.
                        Midlet.show(Midlet.getLoadingScreen());
                        ConnectionListener.setHostTask(this.owner, new ServerLink(GameState.getPlayerName(), accept, this.owner));
                        ConnectionListener.setActive(false);
                    }
                }
                catch (IOException ex3) {
                    // An I/O error while still active is passed to the outer handler. Once the
                    // listener is inactive the error is ignored, and the loop condition then ends
                    // the thread.
                    if (ConnectionListener.isActive()) {
                        throw ex3;
                    }
                    continue;
                }
            }
        }
        catch (Exception ex4) {
            ConnectionListener.closeConnector();
            ex4.printStackTrace();
            // The error box blocks this thread until the user dismisses it; it has only a Back
            // label, in the left-command position.
            MenuCanvas.showAndWait(ConnectionListener.getParentOf(this.owner), new StringBuffer().append(this.owner.localize("network.servererr", "Server creating error: ")).append(ex4.getClass()).append(" with message ").append(ex4.getMessage()).toString(), this.owner.localize(".error", "Error"), this.owner.localize(".back", "Back"), null, this.owner.getHeaderImage());
        }
    }
}
