package unnamed;

/**
 * Moves the selection to a later item and scrolls up one pixel at a time; it stops once the item
 * is visible or its top reaches topY.
 */
final class NextItemThread extends Thread {
	private final int targetIndex;
	private final MenuCanvas menu;

	NextItemThread(MenuCanvas menu, int targetIndex) {
		this.menu = menu;
		this.targetIndex = targetIndex;
	}

	public final void run() {
		// Deselect old and select new
		menu.getItem(menu.selectedOf(menu)).onActiveChange(false);
		menu.getItem(menu.selectedOf(menu)).setActive(false);
		menu.setSelectedIndex(menu, targetIndex);
		
		// Notify selection change
		menu.getItem(menu.selectedOf(menu)).onActiveChange(true);
					
		// Wait for item to scroll up
		for(Screen item = menu.getItem(menu.selectedOf(menu)); !menu.isVisible(menu.selectedOf(menu)) && item.getSlot() + menu.getScrollOffset(menu) >= menu.getTopY(menu); item = item) {
			menu.decScrollOffset(menu, 1);
			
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
		
		// Cleared last so keys stay blocked through the whole move.
		menu.busy = false;
	}
}
