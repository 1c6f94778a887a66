/*
 * Restarts a race on a RaceCanvas. It closes the menu, stops running, shows the restarted text,
 * and waits in 50 ms steps until the run is finished or the canvas is paused. It then pauses and
 * resets the buffers, standings, the 30-step countdown and the win message, and sends each
 * ServerLink player the restart time. After resetting the race manager and map items it sends
 * setup to ServerLink players, reinitialises all players with the world, and passes raceTime to
 * startCountdown.
 */
package dare.mobile;

final class RaceInitThread extends Thread {
    private final RaceCanvas screen;
    private final long raceTime;

    RaceInitThread(RaceCanvas owner, long start) {
        super();

        raceTime = start;
        screen = owner;
    }

    public final void run() {
        RaceCanvas.clearMenuOpen(screen, false);
        screen.setRunning(false);

        RaceCanvas.setCurrentMenuText(screen, RaceCanvas.getRestartedText(screen));
        screen.repaint();

        while(!RaceCanvas.isRunFinished(screen) && !RaceCanvas.isPaused(screen)) {
            try {
                Thread.sleep(50);
            } catch(InterruptedException e) {
            }
        }

        screen.serviceRepaints();

        RaceCanvas.setPaused(screen, true);
        RaceCanvas.setMessageTimer(screen, 0);

        Game.resetBuffers();

        RaceCanvas.setPositions(screen, new int[screen.getRaceManager().getCarCount()]);
        RaceCanvas.setPositionNames(screen, new String[screen.getRaceManager().getCarCount()]);
        RaceCanvas.setCountdown(screen, 30);
        RaceCanvas.setFinishedCount(screen, 0);
        RaceCanvas.setWinMessage(screen, null);

        screen.updateDashboard();
        screen.repaint();
        screen.serviceRepaints();

        // Every position slot starts at -1 instead of the array default of 0.
        for(int i = 0; i < RaceCanvas.getPositions(screen).length; i++) {
            RaceCanvas.getPositions(screen)[i] = -1;
        }

        for(int i = 0; i < AiPlayerBase.getCount(); i++) {
            if(AiPlayerBase.get(i) instanceof ServerLink) {
                ((ServerLink) AiPlayerBase.get(i)).sendRestart(raceTime);
            }
        }

        screen.getRaceManager().reset();
        (screen.getWorld().getDynamicMap()).resetItems();

        screen.updateDashboard();

        // Setup goes out only after the race manager and items have been reset.
        for(int i = 0; i < AiPlayerBase.getCount(); i++) {
            if(AiPlayerBase.get(i) instanceof ServerLink) {
                ((ServerLink) AiPlayerBase.get(i)).sendSetup();
            }
        }

        for(int i = 0; i < AiPlayerBase.getCount(); i++) {
            AiPlayerBase.get(i).init(screen.getWorld());
        }

        screen.setFocusSprite(RaceCanvas.getFocusSprite(screen));
        screen.repaint();
        screen.serviceRepaints();
        screen.startCountdown(raceTime);
    }
}
