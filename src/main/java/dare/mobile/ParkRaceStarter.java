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

      final int[] carVisuals = {
        0xfe, 0xff,
      };

      final int[] carProperties = {
        0x0cffff00, 0x0cffffff,
      };

      final int[] carNetworkFlags = {
        0x00000002, 0x00000004,
      };

      ((Midlet) screen.getMidlet()).startGameServer(
              screen, carVisuals.length,
              Midlet.PKGS_DIR + "/maps/" + levelResource, new StreamConnection[]{}, carVisuals, carProperties, carNetworkFlags,
              0, -1, 3, 0, "Rival"
              );
    } catch (Exception e) {
      System.err.println("Can' t start race");
      e.printStackTrace();
    }
  }

  private final GameMenuScreen screen;

}
