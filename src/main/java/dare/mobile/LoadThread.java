package dare.mobile;

import javax.microedition.io.StreamConnection;

final class LoadThread extends Thread {

	private final RaceLoadScreen owner;
	private final int firstSlot;
	private final int secondSlot;
	private final int thirdSlot;
	
	LoadThread(RaceLoadScreen screen, int play, int life, int difficulty) {
		owner = screen;
		firstSlot = play;
		secondSlot = life;
		thirdSlot = difficulty;
	}

	public final void run() {
		try {
			String folderLocator = RaceLoadScreen.getMap(owner).getDescription();
			int[] perSlot = new int[2];
			perSlot[1] = RaceLoadScreen.getRace(owner).version;
			perSlot[0] = firstSlot;
			int[] onChange;
			(onChange = new int[2])[1] = RaceLoadScreen.getRace(owner).radius;
			onChange[0] = secondSlot;
			int[] onExit;
			(onExit = new int[2])[0] = thirdSlot;
			onExit[1] = RaceLoadScreen.getRace(owner).weight;

			try {
				((Midlet) owner.getMidlet()).startGameServer(
							RaceLoadScreen.getParent(owner),
							perSlot.length, "/pkgs/maps/" + folderLocator, new StreamConnection[0],
							perSlot, onChange, onExit, RaceLoadScreen.getMap(owner).getIndex(),
							RaceSelectScreen.isOnlyUnlocked(RaceLoadScreen.getParent(owner)) ? -1 : RaceLoadScreen.getRaceIndex(owner),
							RaceLoadScreen.getRace(owner).category, RaceSelectScreen.isOnlyUnlocked(RaceLoadScreen.getParent(owner)) ? 0 : RaceLoadScreen.getRace(owner).price,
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
