/*
 * Runs the menu's primary action on its own thread, drawing the left label pressed beforehand.
 */
package unnamed;

final class PrimaryActionThread extends Thread {
	private final MenuCanvas menu;

	PrimaryActionThread(MenuCanvas menu) {
		this.menu = menu;
	}

	public final void run() {
		// Press buttons
		menu.setLeftPressed(menu, true);
		menu.repaint();
		
		// Show the pressed state briefly
		try { Thread.sleep(200); } catch(InterruptedException e) { }
		
		menu.onPrimaryAction();

		// Until cleared, keyPressed starts no further primary action or menu-key handling.
		menu.setLeftPressed(menu, false);
		menu.repaint();
	}
}
