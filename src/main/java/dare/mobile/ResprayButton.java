/*
 * Garage menu entry whose selection scrolls the owning garage screen to item 2 and repaints.
 */
package dare.mobile;

import unnamed.TextScreen;

final class ResprayButton extends TextScreen {

	private final GarageScreen owner;

	ResprayButton(GarageScreen garage, String name, CachedPicture icon,
			String description) {
		super(name, null, description);
		owner = garage;
	}
	
	public final void onSelect() {
		owner.scrollToItem(2, true);
		repaint();
	}
	
}
