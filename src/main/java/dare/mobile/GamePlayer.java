package dare.mobile;

import java.util.Random;

import unnamed.GameState;

/**
 * Human player that turns key events into commands for every car controller it owns.
 */
public class GamePlayer extends AiPlayerBase
{
    private static final Random rnd;
    private RaceCanvas camera;
    private long lastKeyTime = 0L;
    
    static {
        rnd = new Random(System.currentTimeMillis() * System.currentTimeMillis());
    }
    
    public GamePlayer() {
        super("Player " + Math.abs(GamePlayer.rnd.nextInt()));
    }
    
    public GamePlayer(final String s) {
        super(s);
    }
    
    /**
     * There are two key layouts, and GameState.isTutorialSeen picks which one is used. Codes 48 to
     * 57 are the digit keys and 42 is '*'.
     */
    public void handleKeyPress(final int n) {
        final long previousKeyTime = this.lastKeyTime;
        for (int controllerCount = this.getControllerCount(), i = 0; i < controllerCount; ++i) {
            final CarController carController = (CarController)this.getController(i);
            if (GameState.isTutorialSeen()) {
                switch (n) {
                    case -1:
                    case 50: {
                        // a second press within a second also fires the nitro
                        final long currentTimeMillis = System.currentTimeMillis();
                        final boolean b = currentTimeMillis - previousKeyTime < 1000L;
                        carController.pressAccelerate();
                        if (b) {
                            carController.startNitro();
                        }
                        this.lastKeyTime = currentTimeMillis;
                        continue;
                    }
                    case -2:
                    case 56: {
                        carController.pressBrake();
                        continue;
                    }
                    case -3:
                    case 52: {
                        carController.pressLeft();
                        continue;
                    }
                    case -4:
                    case 54: {
                        carController.pressRight();
                        continue;
                    }
                    case 48: {
                        carController.pressHandbrake();
                        continue;
                    }
                }
            }
            else {
                switch (n) {
                    case -1:
                    case 52: {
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
                    case 55: {
                        carController.pressBrake();
                        continue;
                    }
                    case -3:
                    case 50: {
                        carController.pressLeft();
                        continue;
                    }
                    case -4:
                    case 51: {
                        carController.pressRight();
                        continue;
                    }
                    case 42: {
                        carController.pressHandbrake();
                        continue;
                    }
                }
            }
        }
    }
    
    /**
     * Release handling must use the same codes as handleKeyPress in each layout, or a control will
     * stay held.
     */
    public void handleKeyRelease(final int n) {
        for (int controllerCount = this.getControllerCount(), i = 0; i < controllerCount; ++i) {
            final CarController carController = (CarController)this.getController(i);
            if (GameState.isTutorialSeen()) {
                switch (n) {
                    case -1:
                    case 50: {
                        carController.releaseAccelerate();
                        continue;
                    }
                    case -2:
                    case 56: {
                        carController.releaseBrake();
                        continue;
                    }
                    case -3:
                    case 52: {
                        carController.releaseLeft();
                        continue;
                    }
                    case -4:
                    case 54: {
                        carController.releaseRight();
                        continue;
                    }
                    case 48: {
                        carController.releaseHandbrake();
                        continue;
                    }
                }
            }
            else {
                switch (n) {
                    case -1:
                    case 52: {
                        carController.releaseAccelerate();
                        continue;
                    }
                    case -2:
                    case 55: {
                        carController.releaseBrake();
                        continue;
                    }
                    case -3:
                    case 50: {
                        carController.releaseLeft();
                        continue;
                    }
                    case -4:
                    case 51: {
                        carController.releaseRight();
                        continue;
                    }
                    case 42: {
                        carController.releaseHandbrake();
                        continue;
                    }
                }
            }
        }
    }
    
    public final void setCamera(final RaceCanvas camera) {
        this.camera = camera;
        this.getController(0);
    }
    
    /**
     * setCamera must be called first, otherwise camera is null.
     */
    public final void onCarFinished(final int left, final int top) {
        this.camera.onCarFinished(left, top);
    }
}
