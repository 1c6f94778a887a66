/*
 * Puts a body into a crashed state when a car hits it faster than a threshold, and restores it
 * later. initialize must run first: it saves the body's state and reads the threshold from the
 * body's arguments. Both movement checks go through checkCrash, which switches to the last frame,
 * moves the item to state -3 and returns false. onUpdate returns the body to its saved state with
 * a random frame other than the last.
 */
package dare.mobile;

import java.util.Random;

/**
 * <p>Контроллер разрушаемого объекта: при столкновении на скорости выше
 * порога объект переводится в разрушенное состояние.</p>
 */
public class CrashableController extends Controller {

  /** Состояние объекта, сохранённое при инициализации. */
  private byte savedGear = 0;

  /** Порог скорости столкновения, после которого объект разрушается. */
  private short damage = 0;

  /** Генератор случайных кадров. */
  private static final Random random = new Random(System.currentTimeMillis() * System.currentTimeMillis());

  CrashableController() {
  }

  final void initialize() {
    savedGear = (byte) getBody().getState();

    damage = 0;
    try {
      // The threshold is the argument times ten, so "2.5" gives 25; a non-numeric argument leaves
      // it 0, and then any non-zero speed crashes.
      double d = Double.parseDouble(getBody().getArguments()) * 10;
      damage = (short) MathUtil.round(d);
    } catch (NumberFormatException nfe) {
      // порог остаётся нулевым
    }

    // Случайный кадр, кроме последнего
    getBody().setFrame(Math.abs(random.nextInt()) % (getBody().getFrameCount() - 1));
  }

  final boolean canMoveBetween(DynamicMap m, Body b, Body car, Contact c, ShortPoint p1, ShortPoint p2) {
    return checkCrash(m, car);
  }

  final boolean canCrossBetween(DynamicMap m, Body b, Body car, ShortPoint p1, ShortPoint p2, boolean touched, int type) {
    return checkCrash(m, car);
  }

  /**
   * Only while the state is above -3, heading grows by the type's load flags, and frame resets to
   * 0 once direction reaches frameCount - 1.
   */
  final boolean update(Body b, Level level) {
    if (getBody().getState() > -3) {
      final int oldLapCount = b.getFrameCount();
      b.setHeading(b.getHeading() + b.getType().getLoadFlags());
      if (b.getDirection() == oldLapCount - 1) {
        b.setFrame(0);
      }
    }
    return false;
  }

  final boolean checkCrash(DynamicMap m, Body car) {
    final int totalLaps = getBody().getFrameCount();
    getBody().getDirection();
    // Speed is scaled by ten over Game.getScale() to match the threshold's units: speed 30 at
    // scale 10 gives 30.0 > 25, a crash; the -3 check stops an already crashed body from crashing
    // again.
    if (Math.abs(car.getSpeed() * 10.0 / Game.getScale()) > damage && getBody().getState() != -3) {
      // The last frame is kept for the crashed look, since initialize and onUpdate pick only from
      // the others.
      getBody().setFrame(totalLaps - 1);
      m.reorderItem(getItemIndex(), -3);

      Game.addItem(getBody());
      return false;
    }
    return true;
  }

  final void onUpdate(DynamicMap m) {
    if (getBody().getState() != savedGear) {
      getBody().setFrame(Math.abs(random.nextInt() % (getBody().getFrameCount() - 1)));
      m.reorderItem(getItemIndex(), savedGear);

      Game.addItem(getBody());
    }
  }
}
