package dare.mobile;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Listens for exit command selection and closes the application.
 */
final class ExitCommandListener implements CommandListener {
  ExitCommandListener() {
  }

  /**
   * Resets the fatal error state first, since AlertRefresher keeps re-showing its alert while
   * Midlet.isFatalErrorShown() holds.
   */
  public final void commandAction(final Command c, final Displayable d) {
    Midlet.resetFatalError(false);
    Midlet.getInstance().destroyApp(true);
  }
  
}
