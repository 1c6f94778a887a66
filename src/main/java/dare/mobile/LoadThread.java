/*
 * Background thread that starts a single-player race. It builds two-entry type, color and tuning
 * arrays, with the player at index 0 and the opponent from the race info at index 1, then asks the
 * midlet to start a local race on the map under /pkgs/maps/. Any exception is printed and the
 * thread ends.
 */
package dare.mobile;

import javax.microedition.io.StreamConnection;

final class LoadThread extends Thread {

	private final RaceLoadScreen owner;
	private final int playerCar;
	private final int playerColor;
	private final int playerTuning;
	
	LoadThread(RaceLoadScreen screen, int car, int color, int tuning) {
		owner = screen;
		playerCar = car;
		playerColor = color;
		playerTuning = tuning;
	}

	public final void run() {
		try {
			String mapPath = RaceLoadScreen.getMap(owner).getDescription();
			int[] carTypes = new int[2];
			carTypes[1] = RaceLoadScreen.getRace(owner).opponentType;
			carTypes[0] = playerCar;
			int[] carColors;
			(carColors = new int[2])[1] = RaceLoadScreen.getRace(owner).opponentColor;
			carColors[0] = playerColor;
			int[] carTunings;
			(carTunings = new int[2])[0] = playerTuning;
			carTunings[1] = RaceLoadScreen.getRace(owner).opponentTuning;

			// A local race passes no stream connections. When the parent screen shows only
			// unlocked races, the race index is passed as -1 and the price as 0; otherwise the
			// race's own index and price are passed.
			try {
				((Midlet) owner.getMidlet()).startLocalRace(
							RaceLoadScreen.getParent(owner),
							carTypes.length, "/pkgs/maps/" + mapPath, new StreamConnection[0],
							carTypes, carColors, carTunings, RaceLoadScreen.getMap(owner).getIndex(),
							RaceSelectScreen.isOnlyUnlocked(RaceLoadScreen.getParent(owner)) ? -1 : RaceLoadScreen.getRaceIndex(owner),
							RaceLoadScreen.getRace(owner).laps, RaceSelectScreen.isOnlyUnlocked(RaceLoadScreen.getParent(owner)) ? 0 : RaceLoadScreen.getRace(owner).price,
							RaceLoadScreen.getRace(owner).name);
			} catch (Exception e) {
				System.err.println("Can' t start race");
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
