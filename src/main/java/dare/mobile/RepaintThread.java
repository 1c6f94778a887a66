/*
 * Lowers the canvas countdown by one every 50 ms and repaints after each step, stopping at zero or
 * once the canvas stops running or is hidden; a countdown of 30 lasts about 1.5 seconds.
 */
package dare.mobile;

final class RepaintThread extends Thread {
    private final RaceCanvas screen;

    /*
     * Counts the screen's countdown down, repainting while the screen is running and shown
     */

    RepaintThread(RaceCanvas owner) {
        super();

        screen = owner;
    }

    public final void run() {
        while((RaceCanvas.getCountdown(screen) > 0) && RaceCanvas.isRunning(screen) && screen.isShown()) {
            RaceCanvas.decrementCountdown(screen);

            try {
                Thread.sleep(50);
            } catch(InterruptedException e) {
            }

            if(RaceCanvas.isRunning(screen) && screen.isShown()) {
                screen.repaint();
            }
        }
    }
}
