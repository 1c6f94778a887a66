package unnamed;

/**
 * Moves the selection to an earlier item and scrolls one pixel at a time until it shows; the
 * caller has set busy, and this thread clears it.
 */
final class PrevItemThread extends Thread {
	private final int targetIndex;
	private final MenuCanvas menu;

	PrevItemThread(MenuCanvas menu, int targetIndex) {
		this.menu = menu;
		this.targetIndex = targetIndex;
	}

	public final void run() {
		// Deselect old
		menu.getItem(menu.selectedOf(menu)).onActiveChange(false);
		menu.getItem(menu.selectedOf(menu)).setActive(false);
		
		// Select new
		menu.setSelectedIndex(menu, targetIndex);
		
		// Notify selection change
		menu.getItem(menu.selectedOf(menu)).onActiveChange(true);
		
		// Scroll until the item (or its parent) is visible
		Screen item = menu.getItem(menu.selectedOf(menu));
		Screen lastParent = item.getParent();
		int lastLevel = lastParent != null ? menu.indexOf(lastParent) : -1;
		// When the item has a parent, the loop waits until the parent is visible. It also stops
		// once the item's bottom would leave the item band.
		while(!menu.isVisible(lastParent != null ? lastLevel : menu.selectedOf(menu)) && item.getSlot() + menu.getScrollOffset(menu) + item.getContentHeight() <= menu.getHeight() - menu.getBottomReserve(menu)) {
			menu.incScrollOffset(menu, 1);
			
			menu.repaint();
		}
		
		// Mark item as selected
		menu.getItem(menu.selectedOf(menu)).setActive(true);
		
		// Change title
		if(menu.getItem(menu.selectedOf(menu)).getTitle() != null) {
			menu.setCurrentTitle(menu.getItem(menu.selectedOf(menu)).getTitle(), true);
		} else {
			// Go back to default title
			if(menu.getDefaultTitle(menu) != menu.getCurrentTitle(menu))
				menu.setCurrentTitle(menu.getDefaultTitle(menu), true);
		}
		
		// Show changes
		menu.repaint();
		
		// Clearing busy last lets key presses resume only after the title and state are final.
		menu.busy = false;
	}
}
