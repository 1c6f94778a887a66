package dare.mobile;

import unnamed.TextScreen;

/**
 * Menu entry for one discovered device. Selecting it connects to the stored url.
 */
final class ConnectCommand extends TextScreen
{
    private final String deviceName;
    private final String url;
    private final ConnectionListener owner;
    
    ConnectCommand(final ConnectionListener owner, final String s, final CachedPicture cachedPicture, final String deviceName, final String url) {
        super(s);
        this.owner = owner;
        this.deviceName = deviceName;
        this.url = url;
    }
    
    public final void onSelect() {
        ConnectionListener.startClientConnect(this.owner, this.deviceName, this.url);
    }
}
