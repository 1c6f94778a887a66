package dare.mobile;

import unnamed.GameState;

final class WarnNewGameThread extends Thread {
   private final StartRaceCommand owner;

   WarnNewGameThread(final StartRaceCommand owner) {
      this.owner = owner;
   }

   public final void run() {
      // Runs on its own thread because showAndWait blocks until the user answers. Progress is
      // reset and loading starts only after a confirmation.
      if (ConfirmDialog.showAndWait(StartRaceCommand.getScreen(owner), StartRaceCommand.getScreen(owner).localize("gamemenu.warnnewcarier", "All game progress will be lost. Are you agree?"), StartRaceCommand.getScreen(owner).localize(".warning", "Warning!"), StartRaceCommand.getScreen(owner).localize(".ok", "Ok"), StartRaceCommand.getScreen(owner).localize(".cancel", "Cancel"), StartRaceCommand.getScreen(owner).getHeaderImage())) {
         GameState.resetGame();
         GameMenuScreen.startLoading(StartRaceCommand.getScreen(owner));
      }
   }
}
