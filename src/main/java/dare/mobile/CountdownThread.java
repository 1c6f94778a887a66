/*
 * Runs the pre-race countdown on a RaceCanvas. It marks the run finished and the finish reached,
 * then waits in 50 ms steps for the start signal and after that for the canvas to be shown. Next
 * it focuses the view on the player's first controller body and gives each car its leading and
 * laps labels. Until the end time it updates the message timer and countdown value, repaints,
 * ticks the panel, and refreshes the moving map items on every fifth pass. Unless the race was
 * marked over, it then starts the race manager and unpauses; the transitioning flag is cleared
 * even after a caught exception.
 */
package dare.mobile;

final class CountdownThread extends Thread {
    private final RaceCanvas screen;
    /**
     * Absolute end time in milliseconds, on the System.currentTimeMillis clock.
     */
    private final long endTime;

    /*
     * Runs the countdown before the start of the race
     */

    CountdownThread(RaceCanvas owner, long finishTime) {
        super();

        screen = owner;
        endTime = finishTime;
    }

    public final void run() {
        RaceCanvas.setRunFinished(screen, true);
        RaceCanvas.setFinishReached(screen, true);

        while(!RaceCanvas.isStartSignalled(screen)) {
            try {
                Thread.sleep(50);
            } catch(InterruptedException e) {
            }
        }

        screen.setFocusSprite(RaceCanvas.getPlayer(screen).getController(0).getBody());
        screen.repaint();
        screen.serviceRepaints();

        RaceCanvas.clearRaceOver(screen, false);

        try {
            while(!screen.isShown()) {
                try {
                    Thread.sleep(50);
                } catch(InterruptedException e) {
                }
            }

            long currentTime = System.currentTimeMillis();
            int cycles = 0;

            RaceCanvas.setCurrentMenuText(screen, null);

            for(int i = 0; i < RaceCanvas.getCars(screen).length; i++) {
                RaceCanvas.getCars(screen)[i].initLabels(RaceCanvas.getLeadingText(screen).toString(), RaceCanvas.getLapsText(screen).toString());
            }

            while(currentTime < endTime) {
                // E.g. 2350 ms remaining gives countdown value 2 and a message timer of 351.
                int remaining = (int) (endTime - currentTime);
                int countDownFrames = remaining / 1000;
                int messageFrames = remaining % 1000;

                RaceCanvas.setMessageTimer(screen, messageFrames + 1);

                // Only the last four seconds, values 3 down to 0, update the shown countdown and
                // repaint.
                if(countDownFrames < 4) {
                    if(RaceCanvas.getCountdownFrames(screen) != countDownFrames) {
                        int i;

                        if(RaceCanvas.getGoImage(screen) == null)
                            i = 0;
                        else
                            i = (RaceCanvas.getGoImage(screen).getImage()).getHeight();
                    }

                    if(!RaceCanvas.isRaceOverFlag(screen))
                        screen.repaint();

                    RaceCanvas.setCountdownFrames(screen, countDownFrames);
                }

                try {
                    Thread.sleep(50);
                } catch(InterruptedException e) {
                }

                currentTime = System.currentTimeMillis();

                screen.tickPanel();

                // cycles is 0 to 3 on four passes and reaches 4 on the fifth, which refreshes the
                // items and resets the count.
                if(cycles++ > 3) {
                    (screen.getWorld().getDynamicMap()).refreshMovingItems();

                    cycles = 0;
                }
            }

            // A race marked over during the countdown is not started.
            if(!RaceCanvas.isRaceOverFlag(screen)) {
                RaceCanvas.setCountdownFrames(screen, 0);

                screen.getRaceManager().start();
                RaceCanvas.setMessageTimer(screen, 80);
                screen.setRunning(true);
                screen.tickPanel();
                RaceCanvas.setPaused(screen, false);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        RaceCanvas.clearTransitioning(screen, false);
    }
}
