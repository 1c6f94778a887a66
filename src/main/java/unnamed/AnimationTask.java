package unnamed;

import java.util.TimerTask;

/**
 * Runs every 50 ms on the timer thread while the menu is running, calling onTick on every item
 * before each tick.
 */
final class AnimationTask extends TimerTask {
	private final MenuCanvas menu;

	AnimationTask(MenuCanvas menu) {
		this.menu = menu;
	}

	public final void run() {
		// Update animation and ticker locally on each running update
		if(menu.running) {
			// Give all items chance to animate stuff
			for(int i = 0; i < menu.getItemCount(); i++) {
				menu.getItem(i).onTick();
			}
			
			// Advance animation
			MenuCanvas.tick(menu);
		}
	}
}
