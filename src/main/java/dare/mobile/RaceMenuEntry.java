/*
 * Race list item that also holds the race's position in the list screen's races array and a
 * reference to that screen. On update it sets the screen's left label to a localized "Continue"
 * when the achievement flag for that position is set, or to null otherwise, then repaints the
 * screen.
 */
package dare.mobile;

import javax.microedition.lcdui.Image;

import unnamed.GameState;

final class RaceMenuEntry extends CarSelectItem {
   private final int index;
   private final RaceSelectScreen raceList;

   RaceMenuEntry(final RaceSelectScreen raceList, final RaceSelectScreen screen, final int number, final RaceInfo race, final MapEntry map, final Image trackImage, final Image topImage, final Image bottomImage, final boolean selected, final short[] segX, final short[] segY, final int labelX, final int labelY, final ShortPoint start, final ShortPoint finish, final boolean locked, final CharBuffer[] noticeLines, final boolean offline, final int index) {
      super(screen, number, race, map, trackImage, topImage, bottomImage, selected, segX, segY, labelX, labelY, start, finish, locked, noticeLines, offline);
      this.raceList = raceList;
      // The same value keys GameState.isAchievementSet in onUpdate.
      this.index = index;
   }

   public final void onUpdate() {
      this.raceList.setLeftLabel(GameState.isAchievementSet(index) ? this.raceList.localize(".continue", "Continue") : null);
      this.raceList.repaint();
   }
}
