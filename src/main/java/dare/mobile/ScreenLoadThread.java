/*
 * Leaves a race canvas. It clears running, marks the finish reached, and waits in 50 ms steps
 * until the start has been signalled and the run is finished, the canvas is hidden or it is
 * paused; then it shows the loading screen. Next it optionally resets every player and disposes
 * the canvas, closing the connector for a multiplayer ConnectionListener. Finally it shows a
 * MenuCanvas with the win message if there is one, otherwise the listener screen.
 */
package dare.mobile;

final class ScreenLoadThread extends Thread {
    private final boolean resetPlayers;
    private final RaceCanvas screen;

    ScreenLoadThread(RaceCanvas newScreen, boolean resetPlayers) {
        super();

        screen = newScreen;
        this.resetPlayers = resetPlayers;
    }

    public final void run() {
        RaceCanvas.clearRunning(screen, false);

        RaceCanvas.setFinishReached(screen, true);

        // The loop exits only once the start has been signalled and the run is finished, the
        // canvas is hidden or it is paused.
        while((!RaceCanvas.isRunFinished(screen) && screen.isShown() && !RaceCanvas.isPaused(screen)) || !RaceCanvas.isStartSignalled(screen)) {
            try {
                Thread.sleep(50);
            } catch(InterruptedException e) {
            }
        }

        screen.serviceRepaints();

        Midlet.getLoadingScreen().setMessage(null);
        Midlet.show(Midlet.getLoadingScreen());

        if(resetPlayers) {
            for(int i = 0; i < AiPlayerBase.getCount(); i++) {
                AiPlayerBase.get(i).reset();
            }
        }

        screen.dispose();

        if(RaceCanvas.isMultiplayer(screen) && (RaceCanvas.getListener(screen) instanceof ConnectionListener)) {
            ConnectionListener.closeConnector();
        }

        if(RaceCanvas.getWinMessage(screen) != null) {
            Midlet.show(new MenuCanvas(RaceCanvas.getListener(screen), new CharBuffer[] {
                    new CharBuffer(RaceCanvas.getWinMessage(screen))
                    }, Midlet.getBackground(), RaceCanvas.getWinTitle(screen), RaceCanvas.getWinSoftkey(screen), null));
        } else {
            RaceCanvas.getListener(screen).show();
        }
    }
}
