/*
 * Handles numbered commands that arrive on a network channel for a two-player race, updating the
 * shared ServerLink. Command 0 is the handshake: it reads the remote name and autogas flag,
 * replies with the local name, stores the clock offset and starts race selection on a new thread.
 * Command 13 carries a byte of control flags and turns each bit that changed into a press or
 * release on every car controller. Command 16 marks the remote side ready, and 25 stops the
 * channel and either ends the race or resets the connection screen. Other codes go to Channel, and
 * exceptions end in a fatal error.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class NetworkCommandHandler extends Channel {

    private final ConnectionListener screen;
    private final ServerLink game;

    NetworkCommandHandler(ServerLink game, String name, DataInputStream in, DataOutputStream out, ConnectionListener screen) {
        super(name, in, out);
        this.game = game;
        this.screen = screen;
    }

    public final void handleCommand(int command) throws IOException {
        switch (command) {
            case 0:
                System.out.println("Processing HELLO command...");
                System.out.println("Input stream: " + getInputStream() + " output stream: " + getOutputStream());

                System.out.println("Local player name: " + ServerLink.localNameOf(game));
                System.out.println("Get remote player name...");
                // The read and write order must match the remote side exactly: the name and the
                // autogas flag are read, the local name is sent, and then a timestamp is read.
                ServerLink.setTitle(game, getInputStream().readUTF());
                System.out.println("Remote player name: " + ServerLink.titleOf(game));
                System.out.println("Sending local player name...");

                ServerLink.setActive(game, getInputStream().readBoolean());
                System.out.println("Remote player: autogas = " + ServerLink.readActive(game));

                getOutputStream().writeUTF(ServerLink.localNameOf(game));
                getOutputStream().flush();
                System.out.println("Local player name sending complete");

                System.out.println("Reading time delay...");
                // The offset is the remote clock minus the local clock on receipt; for example,
                // remote 10500 and local 10000 give 500. StartCommandThread adds this offset to
                // the start time it sends.
                ServerLink.setClockOffset(game, (getInputStream().readLong() - System.currentTimeMillis()));
                System.out.println("Time delay: " + ServerLink.getClockOffset(game));

                System.out.println("Starting new thread...");

                new NetworkRaceSelectThread(this).start();

                System.out.println("Processing HELLO complete");
                break;
            case 13:
                // The new flag byte becomes the current state, and each flagsDiffer test below
                // compares it with the flags stored by the previous command 13.
                ServerLink.setState(game, ServerLink.getChannel(game).getInputStream().readByte());
                // last is read once before the loop, so with several controllers every car
                // compares against the same previous press time.
                long last = game.lastTime;
                for (int i = 0; i < game.getControllerCount(); ++i) {
                    CarController car = (CarController) game.getController(i);
                    // Bit 4 is accelerate, 8 is brake, 1 is left, 2 is right and 16 is handbrake;
                    // a set bit presses and a cleared bit releases.
                    if (ServerLink.flagsDiffer(game, 4)) {
                        if (ServerLink.hasFlag(game, 4)) {
                            long now = System.currentTimeMillis();
                            // Example: accelerate presses 800 ms apart start nitro, while presses
                            // 1200 ms apart do not.
                            long diff = now - last;
                            car.pressAccelerate();
                            // a second press within a second gives a boost
                            if (diff < 1000L) {
                                car.startNitro();
                            }
                            game.lastTime = now;
                            car.pressAccelerate();
                        } else {
                            car.releaseAccelerate();
                        }
                    }
                    if (ServerLink.flagsDiffer(game, 8)) {
                        if (ServerLink.hasFlag(game, 8)) {
                            car.pressBrake();
                        } else {
                            car.releaseBrake();
                        }
                    }
                    if (ServerLink.flagsDiffer(game, 1)) {
                        if (ServerLink.hasFlag(game, 1)) {
                            car.pressLeft();
                        } else {
                            car.releaseLeft();
                        }
                    }
                    if (ServerLink.flagsDiffer(game, 2)) {
                        if (ServerLink.hasFlag(game, 2)) {
                            car.pressRight();
                        } else {
                            car.releaseRight();
                        }
                    }
                    if (ServerLink.flagsDiffer(game, 16)) {
                        if (ServerLink.hasFlag(game, 16)) {
                            car.pressHandbrake();
                        } else {
                            car.releaseHandbrake();
                        }
                    }
                }
                // Storing the new byte as the previous flags means the next command reacts only to
                // bits that change again.
                ServerLink.setFlags(game, ServerLink.getState(game));
                break;

            case 16:
                ServerLink.markReady(game, true);
                break;

            case 25:
                // Any exception while shutting down is printed and swallowed, so this command
                // never reaches onException.
                try {
                    ServerLink.getChannel(game).stop();
                    ConnectionListener.closeConnector();
                    // With a race session the race is ended with false; without one the connection
                    // screen is shown if hidden and reset to item 0 and mode 0.
                    if (ServerLink.getSession(game) != null) {
                        ServerLink.getSession(game).endRace(false);
                    } else {
                        if (!screen.isShown()) {
                            screen.show();
                        }
                        screen.setSelected(0);
                        screen.setMode(0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            default:
                super.handleCommand(command);
                break;
        }
    }

    public final void onException(Exception ex) {
        ex.printStackTrace();
        Midlet.fatalError(ex.getClass() + "with message: " + ex.getMessage());
    }

    static ServerLink getGame(NetworkCommandHandler handler) {
        return handler.game;
    }
}
