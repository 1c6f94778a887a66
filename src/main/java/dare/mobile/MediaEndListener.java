/*
 * Player listener that moves on to the next track each time playback reports end of media.
 */
package dare.mobile;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class MediaEndListener
    implements PlayerListener
{

    MediaEndListener()
    {
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Compares by reference, so it relies on the player passing the interned constant string.
        if(event == "endOfMedia")
            Game.playNextTrack();
    }
}
