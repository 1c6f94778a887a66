/*
 * Garage screen opened from the race list that keeps the chosen map, race and race index. Setting
 * a color shows the loading screen and hands the car, color and variant to a LoadThread built with
 * this screen. Static accessors return the stored values for a given screen.
 */
package dare.mobile;

import unnamed.MenuCanvas;

final class RaceLoadScreen extends GarageScreen {
   private final MapEntry map;
   private final RaceInfo race;
   private final int raceIndex;
   private final RaceSelectScreen parent;

   RaceLoadScreen(final RaceSelectScreen parent, final Midlet midlet, final MenuCanvas previous, final int mode, final int car, final int color, final boolean inSession, final ConnectionListener session, final MapEntry map, final RaceInfo race, final int raceIndex) {
      super(midlet, previous, 4, 0, 0, inSession, session);
      this.parent = parent;
      this.map = map;
      this.race = race;
      this.raceIndex = raceIndex;
   }

   /**
    * The loading screen is shown before the thread starts, so it is up while the work runs off the
    * calling thread.
    */
   public final void onColorSet(final int car, final int color, final int variant) {
      Midlet.show(Midlet.getLoadingScreen());
      new LoadThread(this, car, color, variant).start();
   }

   static MapEntry getMap(final RaceLoadScreen screen) {
      return screen.map;
   }

   static RaceInfo getRace(final RaceLoadScreen screen) {
      return screen.race;
   }

   static RaceSelectScreen getParent(final RaceLoadScreen screen) {
      return screen.parent;
   }

   static int getRaceIndex(final RaceLoadScreen screen) {
      return screen.raceIndex;
   }
}
