/*
 * Thread that stops the menu screen, then opens a ConnectionListener for it; any exception is
 * shown through Midlet.fatalError.
 */
package dare.mobile;

final class RaceSelectThread extends Thread {

  RaceSelectThread(final GameMenuScreen screen) {
    this.screen = screen;
  }

  public final void run() {
    try {
      screen.stop();
      new ConnectionListener(GameMenuScreen.getMidlet(screen), screen);
    }
    catch (Exception e) {
      Midlet.fatalError("Can't open race select screen (" + e.getClass() + " with message: " + e.getMessage() + ")");
      e.printStackTrace();
    }
  }

  private final GameMenuScreen screen;

}
