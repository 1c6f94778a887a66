/*
 * Runs the menu's secondary action on its own thread, drawing the right label pressed beforehand.
 */
package unnamed;

final class SecondaryActionThread extends Thread {
	private final MenuCanvas menu;

	SecondaryActionThread(MenuCanvas menu) {
		this.menu = menu;
	}

	public final void run() {
		// Press buttons
		menu.setRightPressed(menu, true);
		menu.repaint();
		
		// Show the pressed state briefly
		try { Thread.sleep(200); } catch(InterruptedException e) { }
		
		menu.onSecondaryAction();

		// Until cleared, keyPressed starts no further secondary action or menu-key handling.
		menu.setRightPressed(menu, false);
		menu.repaint();
	}
}
