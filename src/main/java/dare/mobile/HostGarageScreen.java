/*
 * Garage for the hosting side of a network race: once a car's colour is set, it shows the loading
 * screen, stops itself and starts a LoadMapThread with the car, colour and tuning plus the owner's
 * host link, track, map index and lap count read from raceInfo.
 */
package dare.mobile;

import unnamed.MenuCanvas;

final class HostGarageScreen extends GarageScreen {

	private final RacePrepareThread raceInfo;
	
	HostGarageScreen(RacePrepareThread raceInfo, Midlet midlet, MenuCanvas parent,
			int width, int height, int count, boolean flag, ConnectionListener serverTask) {
		super(midlet, parent, 4, 0, 0, true, serverTask);
		this.raceInfo = raceInfo;
	}

	public final void onColorSet(int car, int color, int tuning) {
		Midlet.show(Midlet.getLoadingScreen());
		stop();
		ServerLink owner = ConnectionListener.getHostTask(RacePrepareThread.getOwner(raceInfo));
		String mapPath = RacePrepareThread.getTrackName(raceInfo);
		int mapIndex = RacePrepareThread.getMapIndex(raceInfo);
		int laps = RacePrepareThread.getLapCount(raceInfo);
		new LoadMapThread(owner, mapPath, mapIndex, laps, car, color, tuning)
				.start();
	}
	
}
