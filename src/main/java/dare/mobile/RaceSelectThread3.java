package dare.mobile;

final class RaceSelectThread3 extends Thread {

	private final GameMenuScreen screen;
	
	RaceSelectThread3(GameMenuScreen sel) {
		screen = sel;
	}
	
	/**
	 * Prepares the menu, then opens the race select screen; any exception ends in a fatal error.
	 */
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
