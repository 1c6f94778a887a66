/*
 * Garage menu entry whose selection scrolls the owning garage screen to item 1 and repaints.
 */
package dare.mobile;

import unnamed.TextScreen;

final class ExchangeButton extends TextScreen {
	
	private final GarageScreen owner;

	ExchangeButton(GarageScreen garage, String name, CachedPicture icon,
			String description) {
		super(name, null, description);
		owner = garage;
	}
	
	public final void onSelect() {
		owner.scrollToItem(1, true);
		repaint();
	}
	
}
