package dare.mobile;

/**
 * <p>Менеджер гонки, который обрабатывает финиш машины, только если это
 * разрешает игровой экран.</p>
 */
final class GuardedController extends RaceManager {

  /** Игровой экран. */
  private final RaceCanvas owner;

  GuardedController(final RaceCanvas canvas, final MapEntry level,
                    final CarController[] player, int raceOptions,
                    final boolean fastForward) {
    super(level, player, raceOptions, fastForward);

    owner = canvas;
  }

  /**
   * Finishes are ignored unless the canvas reports a multiplayer race.
   */
  public final void onCarFinished(int carIndex) {
    if (RaceCanvas.isMultiplayer(owner)) {
      super.onCarFinished(carIndex);
    }
  }

}
