package dare.mobile;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;
import unnamed.Localizer;
import unnamed.MenuCanvas;

/**
 * <p>Главный класс MIDlet'а игры.</p>
 * <p>Хранит глобальные ресурсы игры (игрока, шрифты, фон, экран загрузки) и
 * запускает гонки.</p>
 */
public class Midlet extends MIDlet {

  /** Путь к файлу со списком константных классов-ресурсов. */
  public final static String STATIC_RES_CLASSES_FILE = "/pkgs/res/stat_res_classes";

  /** Путь к файлу со списком константных ресурсов. */
  public final static String STATIC_RES_FILE = "/pkgs/res/stat_res";

  /** Путь к файлу со списком изменяемых классов-ресурсов. */
  public final static String DYNAMIC_RES_CLASSES_FILE = "/pkgs/res/dyn_res_classes";

  /** Путь к файлу со списком изменяемых ресурсов. */
  public final static String DYNAMIC_RES_FILE = "/pkgs/res/dyn_res";

  /** Путь к каталогу с игровыми пакетами ресурсов. */
  public final static String PKGS_DIR = "/pkgs";

  /** Путь к каталогу с изображениями, используемыми в игре. */
  public final static String IMGS_DIR = PKGS_DIR + "/imgs";

  /**
   * Both fonts share this color table.
   */
  private final static int[] fontColors = { 0x0cff810a, 0x0affffff };

  /** Индекс черного цвета. */
  public final static int COLOR_INDEX_BLACK = 0;

  /** Индекс темно-серого цвета. */
  public final static int COLOR_INDEX_DARK_GRAY = 1;

  /** Индекс светло-серого цвета. */
  public final static int COLOR_INDEX_LIGHT_GRAY = 1;
  
  public final static int COLOR_INDEX_CANBYE = 1;
  
  public final static int COLOR_INDEX_CANNOTBYE = 1;

  /** Индекс белого цвета. */
  public final static int COLOR_INDEX_WHITE = 1;

  /** Фоновое изображение меню игры. */
  private static CachedPicture background = new CachedPicture(IMGS_DIR + "/bg.gpf");

  /** Экран загрузки. */
  private static LoadingScreen loadingScreen;

  /** Ссылка на игрока. */
  private static GamePlayer player;

  /** Мелкий шрифт, общий для всех экранов. */
  private static BitmapFont smallFont;

  /** Крупный шрифт меню, общий для всех экранов. */
  private static BitmapFont menuFont;

  /** Ссылка на экземпляр MIDlet'а. */
  private static Midlet instance;

  /** Признак того, что на экран было выведено сообщение об ошибке. */
  private static boolean fatalErrorShown = false;

  /** 
   * Запускает игру, показывая заставку.
   * 
   * @see #destroyApp(boolean) destroyApp(boolean)
   * @see #pauseApp() pauseApp()
   */
  public void startApp() {
    // A resume after pauseApp keeps the current screen and race.
    if (instance == this) {
      return;
    }
    // instance must be set before any static helper calls Display.getDisplay(instance).
    instance = this;
    show(new SplashCanvas(this));
  }

  /**
   * Загружает конфигурацию и открывает первый экран.
   */
  final void loadConfiguration() {
    InputStream in = null;
    try {
      if ((in = getClass().getResourceAsStream("/pkgs/config")) == null) {
        throw new IOException("File not found: /pkgs/config)");
      }

      Config.load(in);
      in.close();
      
      Config.getInstance();
      GameState.loadGame();
      selectLocale();
    }
    catch (IOException e) {
      ErrorLog.log("ERROR Can't load configuration: " + e.getMessage(), e);
      fatalError(e.getClass() + " with message: " + e.getMessage());
    }

    // Runs even after a configuration error, so GameState must still answer with defaults when
    // loading failed.
    CachedPicture.memoryLimit = GameState.getImageCacheLimit();
    player = new GamePlayer(GameState.getPlayerName());

    try {
      if (GameState.isFirstRun()) {
        new OptionsScreen(this, null, 0);
      } else {
        new MainMenu(this);
      }
    } catch (Exception e) {
      fatalError(e.getClass() + " with message: " + e.getMessage());
    }

    // The first screen is built before the scale is applied, so screen constructors see the
    // previous scale.
    Game.setScale(Config.getInstance().getScale());
    if (GameState.isMusicOn()) {
      Game.loadTrackList();
      Game.resumeMusic();
    }
  }

  /**
   * Показывает сообщение о фатальной ошибке.
   *
   * @param msg Текст сообщения об ошибке.
   */
  public static void fatalError(String msg) {
    System.err.println("Fatal error: " + msg);
    fatalErrorShown = true;

    final Alert a = new Alert("FATAL ERROR", msg, null, AlertType.ERROR);
    a.setTimeout(Alert.FOREVER);
    a.addCommand(new Command("OK", Command.OK, 0));
    a.setCommandListener(new ExitCommandListener());
    Display.getDisplay(instance).setCurrent(a);

    // The alert is shown first, then the thread started with it, so the thread always sees an
    // alert already on screen.
    new AlertRefresher(a).start();
  }

  public void pauseApp() {
  }

  /**
   * Завершает работу приложения
   *
   * @param isUD Параметр бесполезен
   */
  public void destroyApp(boolean isUD) {
    ConnectionListener.closeConnector();

    try {
      GameState.saveGame(true);
    } catch (IOException e) {
      System.err.println("[WARNING] Can't save configuration: " + e.getMessage());
      e.printStackTrace();
    }
    notifyDestroyed();
  }

  /**
   * Запускает локальную гонку и возвращает её игровой экран.
   */
  public RaceCanvas startLocalRace(MenuCanvas p, final int racerCount,
                                    final String levelResource,
                                    final StreamConnection[] conn,
                                    final int[] carTypes,
                                    final int[] carColors,
                                    final int[] carTunings,
                                    final int levelIndex,
                                    final int raceIndex, final int laps, final int prizeMoney,
                                    final String opponentName) {
    try {
      InputStream objResIn;
      InputStream objResClassIn;
      InputStream dynResIn;
      InputStream dynResClassIn;
      InputStream stream;

      // ресурсы классов открываем, проверяем, что они не нулл
      if ((objResClassIn = getClass().getResourceAsStream(STATIC_RES_CLASSES_FILE)) == null) {
        throw new IOException("File not found: " + STATIC_RES_CLASSES_FILE);
      }
      if ((objResIn = getClass().getResourceAsStream(STATIC_RES_FILE)) == null) {
        throw new IOException("File not found: " + STATIC_RES_FILE);
      }
      if ((dynResClassIn = getClass().getResourceAsStream(DYNAMIC_RES_CLASSES_FILE)) == null) {
        throw new IOException("File not found: " + DYNAMIC_RES_CLASSES_FILE);
      }
      if ((dynResIn = getClass().getResourceAsStream(DYNAMIC_RES_FILE)) == null) {
        throw new IOException("File not found: " + DYNAMIC_RES_FILE);
      }
      if ((stream = getClass().getResourceAsStream(levelResource)) == null) {
        throw new IOException("File not found: " + levelResource);
      }

      final AiPlayerBase[] p0 = new AiPlayerBase[racerCount];

      // локальный игрок
      player = new GamePlayer(GameState.getPlayerName());
      p0[0] = getPlayer();

      // дальше остальные боты
      for (int i = 1 + conn.length; i < racerCount; i++) {
        p0[i] = new SimpleAi(opponentName);
      }

      try {
        return new RaceCanvas(p, stream, objResClassIn, objResIn, dynResClassIn, dynResIn, this,
                              p0, null, carTypes, carColors, carTunings,
                              levelIndex, raceIndex, laps, prizeMoney, GameState.isAutogasMode(), false);
      } finally {
        objResClassIn.close();
        objResIn.close();
        dynResClassIn.close();
        dynResIn.close();
      }
    } catch (IOException e) {
      throw rethrow(e);
    }
  }

  public static RaceCanvas startNetworkGame(MenuCanvas p, final String levelResource, final int levelIndex,
                                            final int laps, final ServerLink server,
                                            final NetworkPlayer remotePlayer,
                                            final int hostCar, final int hostColor, final int hostTuning,
                                            final int clientCar, final int clientColor, final int clientTuning) {
    try {
      InputStream objResIn;
      InputStream objResClassIn;
      InputStream dynResIn;
      InputStream dynResClassIn;
      InputStream stream;

      // ресурсы классов открываем, проверяем, что они не нулл
      if ((objResClassIn = levelResource.getClass().getResourceAsStream(STATIC_RES_CLASSES_FILE)) == null) {
        throw new IOException("File not found: " + STATIC_RES_CLASSES_FILE);
      }
      if ((objResIn = levelResource.getClass().getResourceAsStream(STATIC_RES_FILE)) == null) {
        throw new IOException("File not found: " + STATIC_RES_FILE);
      }
      if ((dynResClassIn = levelResource.getClass().getResourceAsStream(DYNAMIC_RES_CLASSES_FILE)) == null) {
        throw new IOException("File not found: " + DYNAMIC_RES_CLASSES_FILE);
      }
      if ((dynResIn = levelResource.getClass().getResourceAsStream(DYNAMIC_RES_FILE)) == null) {
        throw new IOException("File not found: " + DYNAMIC_RES_FILE);
      }
      if ((stream = levelResource.getClass().getResourceAsStream(levelResource)) == null) {
        throw new IOException("File not found: " + levelResource);
      }

      // Exactly two racers. With a server, the local player is first; otherwise the remote name
      // fills slot 0 and the network player slot 1.
      final AiPlayerBase[] p0 = new AiPlayerBase[2];
      if (server != null) { 
        player = new GamePlayer(GameState.getPlayerName());
        p0[0] = player;
        p0[1] = server;
      } else {
        player = remotePlayer;
        p0[0] = new AiPlayerBase(remotePlayer.getRemoteName());
        p0[1] = player;
      }

      try {
        return new RaceCanvas(p, stream, objResClassIn, objResIn, dynResClassIn, dynResIn, instance,
                              p0, player, new int[] { hostCar, clientCar }, new int[] { hostColor, clientColor }, new int[] { hostTuning, clientTuning },
                              levelIndex, -1, laps, 0, ((server != null) ? GameState.isAutogasMode() : false), ((server != null) ? server.isActive() : false));
      } finally {
        objResClassIn.close();
        objResIn.close();
        dynResClassIn.close();
        dynResIn.close();
      }
    } catch (IOException e) {
      throw rethrow(e);
    }
  }

  /**
   * Возвращает локального игрока.
   *
   * @return Текущий игрок.
   */
  public static GamePlayer getPlayer() {
    return player;
  }

  public static void setPlayer(GamePlayer p) {
    player = p;
  }

  /**
   * Выбирает язык по локали устройства, если он ещё не выбран: сначала ищется
   * точное совпадение вида <tt>xx_XX</tt>, затем первый язык с тем же
   * двухбуквенным префиксом, иначе берётся первый язык списка.
   */
  private void selectLocale() {
    int playerId = GameState.getLanguage();
    if (playerId == -1) {
      String locale = "en_US";
      try {
        locale = System.getProperty("microedition.locale");
      } catch (Exception e) {
        // свойство недоступно, остаётся значение по умолчанию
      }

      // The locale needs at least two characters; "de" yields "de_DE" as the exact match and "de"
      // as the prefix fallback.
      if (locale != null && locale.length() >= 2) {
        final String lang = locale.substring(0, 2).toLowerCase();
        final String fullLocale = lang + '_' + lang.toUpperCase();

        final String[] langs = Localizer.readLanguageList(this, true);
        for (int i = 0; i < langs.length; i++) {
          if (fullLocale.equals(langs[i])) {
            playerId = i;
            break;
          }
        }

        if (playerId == -1) {
          for (int i = 0; i < langs.length; i++) {
            if (langs[i].startsWith(lang)) {
              playerId = i;
              break;
            }
          }
        }
      }

      // Falls back to the first listed language, so the language list must not be empty.
      if (playerId == -1) {
        playerId = 0;
      }

      GameState.setLanguage(playerId);
    }
  }

  /**
   * Включает вибрацию устройства, если она разрешена в настройках.
   *
   * @param ms Время вибрации в милисекундах.
   */
  public static void vibrate(int ms) {
    if (GameState.isVibrationOn()) {
      Display.getDisplay(instance).vibrate(ms);
    }
  }

  /**
   * Делает объект текущим на экране.
   *
   * @param d Отображаемый объект.
   */
  public static void show(Displayable d) {
    Display.getDisplay(instance).setCurrent(d);
  }

  public static void show(Alert a, Displayable d) {
    Display.getDisplay(instance).setCurrent(a, d);
  }

  /**
   * Возвращает фоновое изображение меню.
   *
   * @return Фоновое изображение.
   */
  public static CachedPicture getBackground() {
    return background;
  }

  /**
   * @see #getSmallFont(boolean)
   */
  public static BitmapFont getSmallFont() {
    return getSmallFont(true);
  }

  /**
   * Возвращает мелкий шрифт, загружая его при первом обращении.
   *
   * @param preload Признак предварительной загрузки шрифта.
   */
  public static BitmapFont getSmallFont(boolean preload) {
    try {
      if (smallFont == null) {
        System.out.println("LOAD SMALL FONT, preload = " + preload);
        smallFont = new BitmapFont("/fonts/small.spf", fontColors, preload);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return smallFont;
  }

  /**
   * Возвращает шрифт меню, загружая его при первом обращении.
   */
  public static BitmapFont getMenuFont() {
    try {
      if (menuFont == null) {
        System.out.println("LOAD BIG FONT");
        menuFont = new BitmapFont("/fonts/menu.spf", fontColors);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return menuFont;
  }

  /**
   * Выгружает загруженные шрифты.
   */
  public static void unloadBigFonts() {
    System.out.println("UNLOAD FONTS");
    if (menuFont != null) {
      menuFont.clearCache(-1);
      menuFont = null;
    }
    if (smallFont != null) {
      smallFont.clearCache(-1);
      smallFont = null;
    }
  }
  
  /**
   * Возвращает экран загрузки, создавая его при первом обращении.
   */
  public static LoadingScreen getLoadingScreen()
  {
  	if (loadingScreen == null)
  	{
  		loadingScreen = new LoadingScreen(background, null);
  	}
  	
  	return loadingScreen;
  }

  public static void unloadLoadingScreen()
  {
  	if (loadingScreen != null) {
  		loadingScreen.releaseScreen();
  		loadingScreen = null;
  	}
  }

  /**
   * Сбрасывает признак показанного сообщения об ошибке.
   *
   * @return Всегда <tt>false</tt>.
   */
  static boolean resetFatalError(boolean reset) {
    // The argument is ignored; the flag is cleared regardless.
    fatalErrorShown = false;
    
    return false;
  }

  static Midlet getInstance() {
    return instance;
  }

  static boolean isFatalErrorShown() {
    return fatalErrorShown;
  }

  /** Пробрасывает проверяемое исключение, не объявляя его в сигнатуре метода. */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast is erased, so a checked exception escapes as-is; the returned type only
    // lets callers write "throw rethrow(e)".
    throw (T) thrown;
  }

}
