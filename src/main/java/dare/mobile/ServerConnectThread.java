/*
 * Connects to a host on a background thread. It opens the given URL through the shared connector
 * and stores a NetworkPlayer with the local player name as the client task. Any exception instead
 * shows an error box that blocks this thread until dismissed.
 */
package dare.mobile;

import unnamed.GameState;

final class ServerConnectThread extends Thread
{
    private final String url;
    private final ConnectionListener owner;
    
    ServerConnectThread(final ConnectionListener owner, final String url) {
        this.owner = owner;
        this.url = url;
    }
    
    public final void run() {
        try {
            ConnectionListener.setClientTask(this.owner, new NetworkPlayer(GameState.getPlayerName(), ConnectionListener.getConnector().openUrl(this.url), this.owner));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The message includes the exception class and its message.
            MenuCanvas.showAndWait(ConnectionListener.getParentOf(this.owner), new StringBuffer().append(this.owner.localize("network.connectfault", "Connecting to server fault ")).append(ex.getClass()).append(" with message ").append(ex.getMessage()).toString(), this.owner.localize(".error", "Error"), this.owner.localize(".back", "Back"), null, this.owner.getHeaderImage());
        }
    }
}
