/*
 * Stops the given menu screen on its own thread and then builds a RaceSelectScreen with it; any
 * exception goes to Midlet.fatalError.
 */
package dare.mobile;

final class CareerRaceSelectThread extends Thread {

	private final GameMenuScreen screen;
	
	CareerRaceSelectThread(GameMenuScreen sel) {
		screen = sel;
	}
	
	public final void run() {
        try {
            screen.stop();
            new RaceSelectScreen((Midlet)screen.getMidlet(), screen, false, null );
        } catch (Exception ioe) {
            Midlet.fatalError("Can't open race select screen ("+ioe.getClass()+" with message: "+ioe.getMessage()+")");
            ioe.printStackTrace();
        }
	}
}
