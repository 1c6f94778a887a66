package dare.mobile;

import unnamed.TextScreen;

/**
 * Menu entry for one discovered device. Selecting it connects to the stored address.
 */
final class ConnectCommand extends TextScreen
{
    private final String address;
    private final String deviceName;
    private final ConnectionListener owner;
    
    ConnectCommand(final ConnectionListener owner, final String s, final CachedPicture cachedPicture, final String address, final String deviceName) {
        super(s);
        this.owner = owner;
        this.address = address;
        this.deviceName = deviceName;
    }
    
    public final void onSelect() {
        ConnectionListener.startClientConnect(this.owner, this.address, this.deviceName);
    }
}
