package dare.mobile;

import unnamed.TextScreen;

/**
 * Menu entry whose selection joins a game from the owning connection listener. The picture argument is not
 * stored.
 */
final class RestartCommand extends TextScreen
{
    private final ConnectionListener owner;
    
    RestartCommand(final ConnectionListener owner, final String s, final CachedPicture cachedPicture) {
        super(s);
        this.owner = owner;
    }
    
    public final void onSelect() {
        this.owner.joinGame();
    }
}
