/*
 * Turns key presses and releases into driving commands for every car controller this player owns,
 * using one of two digit-key layouts chosen on each event by GameState.isAutogasMode. A second
 * accelerate press within 1000 ms of the previous one also starts nitro, so the class keeps the
 * time of the last accelerate press. Finish events are forwarded to the RaceCanvas given through
 * setCamera.
 */
package dare.mobile;

import java.util.Random;

import javax.microedition.lcdui.game.GameCanvas;

import unnamed.GameState;

public class GamePlayer extends AiPlayerBase
{
    /**
     * Shared by all instances and seeded once, when the class loads, from the square of the clock;
     * it is used only to build default player names.
     */
    private static final Random rnd;
    private RaceCanvas camera;
    /**
     * Starts at 0, so the first accelerate press is always far more than 1000 ms after it and
     * never fires nitro.
     */
    private long lastKeyTime = 0L;
    
    static {
        rnd = new Random(System.currentTimeMillis() * System.currentTimeMillis());
    }
    
    public GamePlayer() {
        // A default name is "Player " plus the absolute value of a random int, for example "Player
        // 1834".
        super("Player " + Math.abs(GamePlayer.rnd.nextInt()));
    }
    
    public GamePlayer(final String s) {
        super(s);
    }
    
    /**
     * There are two key layouts, and GameState.isAutogasMode picks which one is used.
     */
    public void handleKeyPress(final int n) {
        // The previous time is read once, before the loop, because the loop overwrites lastKeyTime
        // for each controller. If it were read inside the loop, the second controller would
        // compare against the time just stored and would always get nitro.
        final long previousKeyTime = this.lastKeyTime;
        // Every controller gets the same command, so one key press drives all of this player's
        // cars.
        for (int controllerCount = this.getControllerCount(), i = 0; i < controllerCount; ++i) {
            final CarController carController = (CarController)this.getController(i);
            if (GameState.isAutogasMode()) {
                // Autogas layout: 2 accelerates, 8 brakes, 4 and 6 steer left and right, and 0 is
                // the handbrake. The raw codes -1 to -4 share the first four actions.
                switch (n) {
                    case -1:
                    case GameCanvas.KEY_NUM2: {
                        // a second press within a second also fires the nitro
                        final long currentTimeMillis = System.currentTimeMillis();
                        // Example: presses at 5000 and 5700 ms are 700 ms apart, so nitro starts;
                        // a further press at 7000 ms is 1300 ms after the last one and only
                        // accelerates.
                        final boolean b = currentTimeMillis - previousKeyTime < 1000L;
                        carController.pressAccelerate();
                        if (b) {
                            carController.startNitro();
                        }
                        this.lastKeyTime = currentTimeMillis;
                        continue;
                    }
                    case -2:
                    case GameCanvas.KEY_NUM8: {
                        carController.pressBrake();
                        continue;
                    }
                    case -3:
                    case GameCanvas.KEY_NUM4: {
                        carController.pressLeft();
                        continue;
                    }
                    case -4:
                    case GameCanvas.KEY_NUM6: {
                        carController.pressRight();
                        continue;
                    }
                    case GameCanvas.KEY_NUM0: {
                        carController.pressHandbrake();
                        continue;
                    }
                }
            }
            else {
                // Classic layout: 4 accelerates, 7 brakes, 2 and 3 steer left and right, and star
                // is the handbrake. The raw codes -1 to -4 map to the same actions as in the
                // autogas layout.
                switch (n) {
                    case -1:
                    case GameCanvas.KEY_NUM4: {
                        final long currentTimeMillis2 = System.currentTimeMillis();
                        final boolean b2 = currentTimeMillis2 - previousKeyTime < 1000L;
                        carController.pressAccelerate();
                        if (b2) {
                            carController.startNitro();
                        }
                        this.lastKeyTime = currentTimeMillis2;
                        continue;
                    }
                    case -2:
                    case GameCanvas.KEY_NUM7: {
                        carController.pressBrake();
                        continue;
                    }
                    case -3:
                    case GameCanvas.KEY_NUM2: {
                        carController.pressLeft();
                        continue;
                    }
                    case -4:
                    case GameCanvas.KEY_NUM3: {
                        carController.pressRight();
                        continue;
                    }
                    case GameCanvas.KEY_STAR: {
                        carController.pressHandbrake();
                        continue;
                    }
                }
            }
        }
    }
    
    /**
     * Uses the same two layouts as handleKeyPress, so each release undoes the matching press.
     * Releasing accelerate leaves lastKeyTime alone, so the nitro window is measured from press to
     * press.
     */
    public void handleKeyRelease(final int n) {
        for (int controllerCount = this.getControllerCount(), i = 0; i < controllerCount; ++i) {
            final CarController carController = (CarController)this.getController(i);
            if (GameState.isAutogasMode()) {
                switch (n) {
                    case -1:
                    case GameCanvas.KEY_NUM2: {
                        carController.releaseAccelerate();
                        continue;
                    }
                    case -2:
                    case GameCanvas.KEY_NUM8: {
                        carController.releaseBrake();
                        continue;
                    }
                    case -3:
                    case GameCanvas.KEY_NUM4: {
                        carController.releaseLeft();
                        continue;
                    }
                    case -4:
                    case GameCanvas.KEY_NUM6: {
                        carController.releaseRight();
                        continue;
                    }
                    case GameCanvas.KEY_NUM0: {
                        carController.releaseHandbrake();
                        continue;
                    }
                }
            }
            else {
                switch (n) {
                    case -1:
                    case GameCanvas.KEY_NUM4: {
                        carController.releaseAccelerate();
                        continue;
                    }
                    case -2:
                    case GameCanvas.KEY_NUM7: {
                        carController.releaseBrake();
                        continue;
                    }
                    case -3:
                    case GameCanvas.KEY_NUM2: {
                        carController.releaseLeft();
                        continue;
                    }
                    case -4:
                    case GameCanvas.KEY_NUM3: {
                        carController.releaseRight();
                        continue;
                    }
                    case GameCanvas.KEY_STAR: {
                        carController.releaseHandbrake();
                        continue;
                    }
                }
            }
        }
    }
    
    /**
     * Must be called before any onCarFinished, because that method forwards straight to the stored
     * camera.
     */
    public final void setCamera(final RaceCanvas camera) {
        this.camera = camera;
        this.getController(0);
    }
    
    public final void onCarFinished(final int car, final int time) {
        this.camera.onCarFinished(car, time);
    }
}
