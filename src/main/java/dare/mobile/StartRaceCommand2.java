package dare.mobile;

import unnamed.MenuCanvas;

final class StartRaceCommand2 extends GarageScreen {

	private final RacePrepareThread raceInfo;
	
	StartRaceCommand2(RacePrepareThread raceInfo, Midlet midlet, MenuCanvas parent,
			int width, int height, int count, boolean flag, ConnectionListener serverTask) {
		super(midlet, parent, 4, 0, 0, true, serverTask);
		this.raceInfo = raceInfo;
	}

	public final void onColorSet(int position, int timeLimit, int maxSpeed) {
		Midlet.show(Midlet.getLoadingScreen());
		stop();
		ServerLink owner = ConnectionListener.getHostTask(RacePrepareThread.getOwner(raceInfo));
		String folderLocator = RacePrepareThread.getTrackName(raceInfo);
		int mapId = RacePrepareThread.getPlayerCount(raceInfo);
		int level = RacePrepareThread.getLapCount(raceInfo);
		LoadMapThread startRace2;
		(startRace2 = new LoadMapThread(owner, folderLocator, mapId, level, position, timeLimit, maxSpeed))
				.start();
	}
	
}
