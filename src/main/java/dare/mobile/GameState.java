/*
 * Handles numbered commands arriving on a network channel during a multiplayer race. Each case
 * reads its payload from the protocol input stream in a fixed order and passes it to the game
 * screen, its race manager or the connection menu, while other ids go to the Channel handler. Any
 * Throwable, including checked stream errors, leaves through an unchecked rethrow, so the method
 * signature needs no throws clause. The load command blocks on the NetworkPlayer monitor until
 * another thread supplies the car choice, then writes the reply.
 */
package dare.mobile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class GameState extends Channel {

	private final ConnectionListener menu;
	private final NetworkPlayer game;

	GameState(NetworkPlayer game, String name,
			DataInputStream in, DataOutputStream out,
			ConnectionListener menu, NetworkPlayer registry) {
		super(name, in, out);
		this.game = game;
		this.menu = menu;
	}

	public final void handleCommand(int id) {
		// Stream errors propagate to the caller unchanged
		try {
		switch (id) {
		default:
			super.handleCommand(id);
			break;
		// Each teardown step has its own try, so a failure in one still lets the streams and
		// connection close. Without a game screen, the menu is shown with mode 0 and selection 1.
		case 25:
			System.out.println("Processing close command...");

			try {
				NetworkPlayer.getProtocol(game).stop();
				
				if (NetworkPlayer.getGame(game) != null) {
					NetworkPlayer.getGame(game).endRace(false);
				} else {
					if (!menu.isShown())
						menu.show();

					menu.setMode(0);
					menu.setSelected(1);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				NetworkPlayer.getProtocol(game).getInputStream().close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			try {
				NetworkPlayer.getProtocol(game).getOutputStream().close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			try {
				NetworkPlayer.getConnection(game).close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			System.out.println("Processing close command complete");
			break;
		// Payload: a long timer; the game screen is shown before the countdown starts.
		case 15:
			long raceTimer = getInputStream().readLong();
			Midlet.show(NetworkPlayer.getGame(game));
			NetworkPlayer.getGame(game).startCountdown(raceTimer);
			break;
		// No payload; the race is started on a separate thread behind the loading screen.
		case 18:
			Midlet.show(Midlet.getLoadingScreen());
			new LocalRaceThread(this).start();
			break;
		// Payload: UTF map path, int map index, int laps, then three ints stored as counters D, E
		// and F.
		case 19:
			System.out.println("Processing LOAD command...");
			DataInputStream in = NetworkPlayer.getProtocol(game).getInputStream();
			String mapPath = in.readUTF();
			int mapIndex = in.readInt();
			int laps = in.readInt();
			NetworkPlayer.setSendCounterD(game, in.readInt());
			NetworkPlayer.setSendCounterE(game, in.readInt());
			NetworkPlayer.setSendCounterF(game, in.readInt());
			System.out.println("Waiting for select car...");

			// Polls every second on the game's monitor until counter A is no longer -1, so the
			// loop rechecks even if no notify arrives.
			synchronized (game) {
				while (NetworkPlayer.getSendCounterA(game) == -1) {
					try {
						game.wait(1000L);
					} catch (InterruptedException ex) { }
				}
			}

			System.out.println("Writting responce...");
			// Counters A, B and C are buffered and sent in a single write.
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut;
			(dataOut = new DataOutputStream(byteOut)).writeInt(NetworkPlayer.getSendCounterA(game));
			dataOut.writeInt(NetworkPlayer.getSendCounterB(game));
			dataOut.writeInt(NetworkPlayer.getSendCounterC(game));
			dataOut.flush();
			NetworkPlayer.getProtocol(game).getOutputStream().write(byteOut.toByteArray());
			NetworkPlayer.getProtocol(game).getOutputStream().flush();

			// The game screen is loaded only when counter A is positive.
			if (NetworkPlayer.getSendCounterA(game) > 0) {
				System.out.println("Loading game screeen...");
				new NetworkGameThread(this, mapPath, mapIndex, laps).start();
			}
			break;
		case 20: // Player crosses a checkpoint.
			// Payload: a byte node index and an int that is read and discarded; the crossing is
			// credited to car 1, and controller 0 collects the node's objects.
			byte type = getInputStream().readByte();
			getInputStream().readInt();
			DataBlock mission = NetworkPlayer.getGame(game).getWorld().getControllerInfo();
			RaceManager manager = NetworkPlayer.getGame(game).getRaceManager();
			mission.getNode(type);
			manager.crossCheckpoint(1, type, mission);
			((CarController) game.getController(0)).collectObjects(
					NetworkPlayer.getGame(game).getRaceManager(), mission.getNode(type));
			break;
		case 21: // A car has finished.
			byte carIndex;
			int time;
			// Payload: a byte car index and an int time.
			carIndex = getInputStream().readByte();
			time = getInputStream().readInt();
			NetworkPlayer.getGame(game).onCarFinished(carIndex, time);
			break;
		case 22: // Just restarting the game.
			System.out.println("Processing restart command!");
			long startTime = NetworkPlayer.getProtocol(game).getInputStream().readLong();
			NetworkPlayer.getGame(game).restartRace(startTime);
			break;
		// Both 23 and 24 read a long elapsed time before pausing or resuming.
		case 23:
			NetworkPlayer.getGame(game).getRaceManager().setElapsedTime(NetworkPlayer.getProtocol(game).getInputStream().readLong());
			NetworkPlayer.getGame(game).pauseGame();
			break;
		case 24:
			NetworkPlayer.getGame(game).getRaceManager().setElapsedTime(NetworkPlayer.getProtocol(game).getInputStream().readLong());
			NetworkPlayer.getGame(game).resumeGame();
			break;
		case 2: { // Positions and states of the cars.
			byte count;
			int i;
			// Per car: short item index, short x, short y, byte state, short heading, short move
			// angle, short speed, then six bytes for gear state, nitro, rpm, gear and x/y offsets.
			// A long elapsed time follows all cars.
			count = NetworkPlayer.getProtocol(game).getInputStream().readByte();
			DynamicMap dynamicMap = NetworkPlayer.getGame(game).getWorld().getDynamicMap();

			for (i = 0; i < count; ++i) {
				short itemIndex = NetworkPlayer.getProtocol(game).getInputStream().readShort();
				Body item = dynamicMap.getDynamicItem(itemIndex);
				short netX = NetworkPlayer.getProtocol(game).getInputStream().readShort();
				short netY = NetworkPlayer.getProtocol(game).getInputStream().readShort();

				byte state;
				// A changed state reorders the item in the map before the new pose is applied.
				if ((state = NetworkPlayer.getProtocol(game).getInputStream().readByte()) != item.getState()) {
					dynamicMap.reorderItem(itemIndex, state);
				}

				short heading = NetworkPlayer.getProtocol(game).getInputStream().readShort();
				short moveAngle;
				short speed;
				moveAngle = NetworkPlayer.getProtocol(game).getInputStream().readShort();
				item.setHeading(heading);
				item.setPosition(netX, netY);
				speed = NetworkPlayer.getProtocol(game).getInputStream().readShort();

				byte gearState;
				int nitroAmount;
				int rpmAmount;
				byte gear;
				byte xOffset;
				byte yOffset;
				gearState = NetworkPlayer.getProtocol(game).getInputStream().readByte();
				// Nitro and rpm travel as hundreds, so a byte of 7 becomes 700.
				nitroAmount = NetworkPlayer.getProtocol(game).getInputStream().readByte() * 100;
				rpmAmount = NetworkPlayer.getProtocol(game).getInputStream().readByte() * 100;
				gear = NetworkPlayer.getProtocol(game).getInputStream().readByte();
				xOffset = NetworkPlayer.getProtocol(game).getInputStream().readByte();
				yOffset = NetworkPlayer.getProtocol(game).getInputStream().readByte();
				Controller controller;
				// All fields are read even when the item has no car controller, which keeps the
				// stream aligned for the next car.
				if ((controller = item.getController()) != null && controller instanceof CarController) {
					CarController car;
					// The old speed is taken before setVelocity so updateEffects can compare old
					// and new.
					double lastSpeed = (car = (CarController) controller).getSpeed();
					car.setVelocity(speed, xOffset, yOffset);
					car.setNitroAmount(nitroAmount);
					car.setEngineState(rpmAmount, gearState);
					car.restoreState(gear, heading, moveAngle);
					car.updateEffects(lastSpeed, NetworkPlayer.getGame(game).getWorld());
				}
			}

			// The trailing long is always consumed, but only applied, with a tick, outside a
			// transition.
			if (!NetworkPlayer.getGame(game).isTransitioning()) {
				NetworkPlayer.getGame(game).getRaceManager().setElapsedTime(NetworkPlayer.getProtocol(game).getInputStream().readLong());
				NetworkPlayer.getGame(game).tick();
			} else {
				NetworkPlayer.getProtocol(game).getInputStream().readLong();
			}
			break;
		}
		}
		} catch (Throwable thrown) {
			throw GameState.<RuntimeException>rethrow(thrown);
		}
	}

	public final void onException(Exception ex) {
		ex.printStackTrace();
		Midlet.fatalError(ex.getClass() + "with message: " + ex.getMessage());
	}

	static NetworkPlayer getPlayer(GameState state) {
		return state.game;
	}

	static ConnectionListener getMenu(GameState state) {
		return state.menu;
	}

	/**
	 * The cast to T is unchecked and erased, so the Throwable is thrown as-is; an IOException
	 * therefore propagates as an IOException. The return type lets the caller write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
