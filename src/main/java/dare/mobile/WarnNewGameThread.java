/*
 * Runs a blocking confirmation on its own thread. It waits in showAndWait on the owner's screen
 * with a localized warning that all progress will be lost. Only when confirmed does it reset the
 * game state and start loading from that screen.
 */
package dare.mobile;

import unnamed.GameState;

final class WarnNewGameThread extends Thread {
   private final StartRaceCommand owner;

   WarnNewGameThread(final StartRaceCommand owner) {
      this.owner = owner;
   }

   public final void run() {
      if (MenuCanvas.showAndWait(StartRaceCommand.getOwner(owner), StartRaceCommand.getOwner(owner).localize("gamemenu.warnnewcarier", "All game progress will be lost. Are you agree?"), StartRaceCommand.getOwner(owner).localize(".warning", "Warning!"), StartRaceCommand.getOwner(owner).localize(".ok", "Ok"), StartRaceCommand.getOwner(owner).localize(".cancel", "Cancel"), StartRaceCommand.getOwner(owner).getHeaderImage())) {
         // The reset comes first so loading begins from cleared progress.
         GameState.resetGame();
         GameMenuScreen.startLoading(StartRaceCommand.getOwner(owner));
      }
   }
}
