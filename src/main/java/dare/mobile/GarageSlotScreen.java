/*
 * Car-choice garage for a race. It opens in mode 4, and when a car is confirmed it writes the car
 * id, colour and tuning into the owner's player record, shows the loading screen and wakes the
 * threads waiting on that player object.
 */
package dare.mobile;

import unnamed.MenuCanvas;

final class GarageSlotScreen extends GarageScreen
{

    GarageSlotScreen(LocalRaceThread lrt, Midlet midlet, MenuCanvas parent, int i, int j, int k, boolean flag, ConnectionListener menunavigator)
    {
        super(midlet, parent, 4, 0, 0, true, menunavigator);
        owner = lrt;
    }

    public final void onColorSet(int carId, int color, int tuning)
    {
        NetworkPlayer.setSendCounterA(GameState.getPlayer(LocalRaceThread.getOwner(owner)), carId);
        NetworkPlayer.setSendCounterB(GameState.getPlayer(LocalRaceThread.getOwner(owner)), color);
        NetworkPlayer.setSendCounterC(GameState.getPlayer(LocalRaceThread.getOwner(owner)), tuning);
        Midlet.show(Midlet.getLoadingScreen());
        stop();
        // Threads waiting on the player's monitor are woken only after all three values are set.
        synchronized(GameState.getPlayer(LocalRaceThread.getOwner(owner)))
        {
            GameState.getPlayer(LocalRaceThread.getOwner(owner)).notifyAll();
        }
    }

    private final LocalRaceThread owner;
}
