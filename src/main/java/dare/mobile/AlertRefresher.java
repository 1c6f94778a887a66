/*
 * Background thread that, while Midlet reports a fatal error as shown, puts the given alert back
 * on screen every 200 ms whenever something else has become current.
 */
package dare.mobile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

final class AlertRefresher extends Thread {
  private final Alert alert;

  AlertRefresher(final Alert alert) {
    this.alert = alert;
  }

  public final void run() {
    while (Midlet.isFatalErrorShown()) 
      try {
        Display d = Display.getDisplay(Midlet.getInstance());
        if (d.getCurrent() != alert) {
          d.setCurrent(alert);
        }
        Thread.sleep(200);
      } catch (InterruptedException e) {
    }
  }

}
