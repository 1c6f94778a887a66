/*
 * Text-screen entry that, when selected, makes the owning garage screen scroll to item 3 and then
 * repaints.
 */
package dare.mobile;

import unnamed.TextScreen;

final class ConfirmMenuItem extends TextScreen
{

    private final GarageScreen owner;

    ConfirmMenuItem(GarageScreen garageScreen, String title, CachedPicture image, String tickerText)
    {
        super(title, null, tickerText);
        owner = garageScreen;
    }

    public final void onSelect()
    {
        owner.scrollToItem(3, true);
        repaint();
    }
}
