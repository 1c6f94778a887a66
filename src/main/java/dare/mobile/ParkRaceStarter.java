/*
 * Thread that stops the menu screen and starts a local two-car race on the park map. It uses fixed
 * types, colours and tunings, level 0, race index -1, three laps, no prize and the opponent
 * "Rival".
 */
package dare.mobile;

import javax.microedition.io.StreamConnection;

final class ParkRaceStarter extends Thread {

  ParkRaceStarter(final GameMenuScreen screen) {
    this.screen = screen;
  }

  public final void run() {
    try {
      screen.stop();

      final String levelResource = "park.dmf";

      // The racer count is taken from this array's length, so the three arrays must stay the same
      // length.
      final int[] carTypes = {
        0xfe, 0xff,
      };

      final int[] carColors = {
        0x0cffff00, 0x0cffffff,
      };

      final int[] carTunings = {
        0x00000002, 0x00000004,
      };

      ((Midlet) screen.getMidlet()).startLocalRace(
              screen, carTypes.length,
              Midlet.PKGS_DIR + "/maps/" + levelResource, new StreamConnection[]{}, carTypes, carColors, carTunings,
              0, -1, 3, 0, "Rival"
              );
    } catch (Exception e) {
      // A failure is only printed; the menu stays stopped.
      System.err.println("Can' t start race");
      e.printStackTrace();
    }
  }

  private final GameMenuScreen screen;

}
