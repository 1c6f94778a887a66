/*
 * Menu entry that, when selected, shows the loading screen and calls start on a new
 * ParkRaceStarter for its owning menu.
 */
package dare.mobile;

import unnamed.TextScreen;

final class TrainingItem extends TextScreen {
  private final GameMenuScreen owner;
  
  TrainingItem(final GameMenuScreen owner, final String text, final CachedPicture icon, final String alias) {
    super(text, null, alias);
    this.owner = owner;
  }

  public final void onSelect() {
    Midlet.show(Midlet.getLoadingScreen());
    new ParkRaceStarter(owner).start();
  }
}
