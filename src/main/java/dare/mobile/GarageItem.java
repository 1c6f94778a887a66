/*
 * Menu entry that, when selected, opens a GarageScreen for the owning menu's midlet, using the
 * owner, zero offsets, the owner's width and true.
 */
package dare.mobile;

import unnamed.TextScreen;

final class GarageItem extends TextScreen {
  private final GameMenuScreen owner;

  GarageItem(final GameMenuScreen owner, final String text, final CachedPicture icon, final String alias) {
    super(text, null, alias);
    this.owner = owner;
  }

  public final void onSelect() {
    new GarageScreen((Midlet)owner.getMidlet(), owner, 0, 0, owner.getWidth(), true, null);
  }
}
