package dare.mobile;

import unnamed.TextScreen;

/**
 * Menu entry whose selection creates a game on the owning connection listener. The picture argument is not
 * stored.
 */
final class ResumeCommand extends TextScreen
{
    private final ConnectionListener owner;
    
    ResumeCommand(final ConnectionListener owner, final String s, final CachedPicture cachedPicture) {
        super(s);
        this.owner = owner;
    }
    
    public final void onSelect() {
        this.owner.createGame();
    }
}
