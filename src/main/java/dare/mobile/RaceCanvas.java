/*
 * Runs one race on a full-screen canvas. The constructor loads the track resources, registers the
 * players, builds the Level world and a GuardedController as the race manager, shows the canvas
 * and starts a PanThread. Each frame, either run (its loop only runs while multiplayer is true) or
 * an outside call to tick counts down the timers, slides the dashboard panel, advances the world
 * and players, updates the race manager and repaints. paint layers sprites, tiles, checkpoint
 * sparks, skid marks, particles, the dashboard, texts, the results box and the pause menu, while
 * keyPressed drives starting, pausing, restarting and quitting. Package-level static accessors let
 * other classes read and set the private race state, and dispose stops the loop and waits for
 * runFinished before releasing everything.
 */
package dare.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;
import unnamed.Localizer;
import unnamed.MenuCanvas;

/**
 * Implements Runnable so that setRunning can start a thread whose body is this instance's run
 * method.
 */
public final class RaceCanvas extends Canvas implements Runnable {
    /**
     * Read only when the sprites buffer is allocated, so changing it afterwards does not resize
     * that buffer.
     */
    private static int MAX_SPRITES = 256;
    /**
     * Built in the constructor and set to null by dispose; paint, updateGame and tick all read it
     * without a null check.
     */
    private Level world;
    
    /**
     * Top-left corner of the visible area in map pixels. paint subtracts it from every world
     * coordinate; scrollCamera keeps it at zero or above.
     */
    private int viewX, viewY;
    /**
     * Loop condition for run. setRunning, clearRunning and dispose change it.
     */
    private boolean running = false;
    
    /**
     * Wall-clock second, counted from the epoch, of the last fps sample; 0 until the first paint.
     */
    private long lastSecond = 0;
    /**
     * Number of frames painted in the last full second. It is -1 before the first paint and 0
     * right after it.
     */
    private int fps = -1;
    /**
     * Frames painted so far in the current second; paint resets it to 1 when the second changes.
     */
    private int frameCount = 0;
    
    /**
     * Toggled with key 9. When set, paint shows fps, memory and picture-cache figures, but only
     * while messageTimer is 0 and the countdown is over.
     */
    private boolean debugOverlay = false;    // true to enable

    /**
     * Fixed-size buffer that Game.collectSpritesInRect fills each frame; paint reads only the first
     * spriteCount entries, so the visible sprite count is bounded by MAX_SPRITES.
     */
    private Body[] sprites = new Body[MAX_SPRITES]; 
    /**
     * Body the camera follows and the dashboard reads; set through setFocusSprite.
     */
    private Body focusSprite;
    /**
     * Nitro and smoke strips are loaded only when GameState.isEffectsOn() is true; every use of them
     * in this class is guarded by the same check, so they stay null otherwise.
     */
    private CachedPicture nitroImage = GameState.isEffectsOn() ? new CachedPicture("/pkgs/imgs/image_nitro.spp", false) : null;
    private CachedPicture smokeImage = GameState.isEffectsOn() ? new CachedPicture("/pkgs/imgs/image_smoke.spp", false) : null;
    /**
     * nitroSize holds the smoke strip's frame height and smokeSize the nitro strip's. drawEffects
     * pairs them the same way, so each strip is cut by its own frame size.
     */
    private int nitroSize, smokeSize;
    /**
     * Local player. It receives every key that the pause menu does not consume, and its first
     * controller feeds the sparks, the timer line and tick's camera offset.
     */
    private GamePlayer player;
    private RaceManager raceManager;
    /**
     * Strip of four equal-width frames. paint picks a frame from countdownFrames.
     */
    private CachedPicture goImage = new CachedPicture("/pkgs/imgs/123_go.spp");
    
    private CharBuffer
    winText, loseText, menuText, resumeText, quitText, leadingText, lapsText;
    /**
     * Starts true so that dispose does not wait when no loop ever ran. run and tick set it to
     * false while they work.
     */
    private boolean runFinished = true;
    /**
     * Next free place in positions; onCarFinished advances it once per finishing car.
     */
    private int finishedCount = 0;
    private Localizer strings = new Localizer("game.");
    private String emptyName = "---";
    /**
     * Place labels for the results box, indexed by finishing place.
     */
    private String[] placeLabels = new String[] { "1.", "2.", "3.", "4." };
    /**
     * Index of Midlet.getPlayer() in the opponents array given to the constructor. It stays 0 when
     * no entry matches.
     */
    private int humanIndex = 0;
    /**
     * -1 means the race is not tied to a career slot, so onCarFinished skips achievements, money
     * and messages.
     */
    private int raceIndex = -1;
    private MIDlet midlet;
    /**
     * Stopped by the constructor when it is not null; other classes reach it through getListener.
     */
    private MenuCanvas listener;
    /**
     * One controller per car, taken from the world's dynamic map. paint, keyPressed and
     * onCarFinished index it by car slot.
     */
    private CarController[] cars;
    /**
     * Highest lit LED index. paint lights every LED i with i <= tahoLevel, so a level of 4 lights
     * five LEDs.
     */
    private int tahoLevel = 0;
    
    /**
     * Lit LED pictures, 16 of them, created lazily in setupHud from one shared FontLoader.
     */
    private CachedPicture[] tahoLeds;
    /**
     * Unlit LED pictures, 13 of them. paint uses indices 0 to 11 only.
     */
    private CachedPicture[] tahoLedsOff;
    /**
     * One colour value per lit LED, passed to loadImage together with the LED's picture index.
     * paint reads the first 15 entries.
     */
    private int[] ledColors = new int[] {
        173997824, 178126592, 180354816, 182058752,
        183435008, 184548096, 184542464, 184536064,
        184530688, 184525056, 184519680, 184514304,
        184507648, 184496896, 184483840, 184483840
    };
    /**
     * LED positions relative to the panel's top-left corner. The 15 entries match the 15 LEDs that
     * paint draws.
     */
    private byte[] ledXOffsets = { 0, 1, 2, 4, 7, 12, 18, 25, 33, 42, 51, 60, 68, 76, 84 };
    private byte[] ledYOffsets = { 60, 51, 43, 34, 26, 19, 13, 8, 4, 2, 1, 0, 0, 0, 0 };
    /**
     * Right edge of the ones digit of the speed readout, relative to the panel.
     */
    private int digitX = 81;
    private int digitY = 39;
    /**
     * Right edge of the gear digit, relative to the panel.
     */
    private int gaugeX = 42;
    private int gaugeY = 39;
    /**
     * Nitro bar rectangle relative to the panel. The fill is scaled from barWidth.
     */
    private int barX = 44, barY = 27, barWidth = 45, barHeight = 4;
    /**
     * Panel corner so that the panel sits flush with the bottom-right of the screen; computed in
     * setupHud.
     */
    private int panelX, panelY;
    private CachedPicture panelImage;
    private int panelRightX, panelBottomY;
    /**
     * Gauge angles in radians, set in setupHud. The sweep is a full turn minus 85 degrees, so 275
     * degrees.
     */
    private double gaugeStartAngle;
    private double gaugeEndAngle;
    private double gaugeSweep;
    /**
     * Three-digit speed readout, set by updateDashboard as the rounded absolute value of
     * normalized speed times 5.4.
     */
    private int speedValue = -1000;
    /**
     * Extra downward shift added to panelY. It starts at the panel height, so the panel begins
     * just below the screen, and tickPanel slides it up.
     */
    private int panelOffset;
    /**
     * Height of the panel once it is loaded. scrollCamera centres the car in the area above it.
     */
    private int panelHeight = 0;
    /**
     * Per-tick slide amount, set by setupHud to a fifth of the panel height and reduced by one
     * each tick. For a 50-pixel panel the offset goes 41, 33, 26, 20, 15, 11, 8, 6, 5 and then
     * stays at 5, because the step has reached 0.
     */
    private int panelStep = 20;
    /**
     * Width of one glyph in the 13-glyph digits strip. It is fractional, so positions are rounded
     * per glyph.
     */
    private double digitWidth;
    private int digitHeight;
    /**
     * Nitro amount on a 0 to 10000 scale. At 5000 the bar fills 45 * 5000 / 10000 = 22 pixels.
     */
    private int nitroLevel = 0;
    private CachedPicture digitsImage;
    /**
     * Gear shown by drawDigit; -1 while no car is focused.
     */
    private int gear = -1;
    /**
     * Stays true unless the second opponent is a NetworkPlayer. It decides whether run loops,
     * whether the menu offers Restart, and whether pausing reaches the race and the network links.
     */
    private boolean multiplayer = true;
    /**
     * Elapsed race time in milliseconds, refreshed by paint once the countdown is over.
     */
    private long raceTime = 0;
    /**
     * One loader shared by both spark pictures; paint only ever draws the first of them.
     */
    private FontLoader sparkSource = new FontLoader("/pkgs/imgs/checkpoint.spp", false);
    private CachedPicture[] sparkImages = new CachedPicture[] {
            new CachedPicture(sparkSource), new CachedPicture(sparkSource)
        };
    /**
     * Half a tile width; the spark ring is this wide on each side of a checkpoint.
     */
    private final int radius = Game.getTileWidth() / 2;
    /**
     * Rotates which sparks are lit. updateGame adds 2000 / fps per update and wraps at 30000, so
     * at 20 fps the lit pattern shifts every 10 frames.
     */
    private int sparkPhase = 0;
    /**
     * Screen offsets of 30 sparks around a checkpoint, filled by the initializer below.
     */
    private int[] sparkDx = new int[30];
    private int[] sparkDy = new int[30];
    {
        // offsets of the checkpoint sparks on an ellipse around the checkpoint
        double fi = 0.02922411770781203;
        // 2π/30 puts the 30 sparks 12 degrees apart, starting from the fixed angle above.
        double step = Math.PI * 2 / 30;
        for (int i = 0; i < sparkDx.length; i++) {
            sparkDx[i] = MathUtil.round(radius * Math.cos(fi));
            // Halving the sine flattens the circle, so with a radius of 32 the ring spans ±32
            // pixels horizontally but only ±16 vertically.
            sparkDy[i] = MathUtil.round(radius * Math.sin(fi) / 2);
            fi += step;
        }
    }
    
    private CharBuffer
        currentMenuText   = null,
        overviewText, startText,
        restartText, restartedText, pauseTitleText, pausedText;
    
    /**
     * Plain strings rather than buffers; other classes read them through getWinTitle and
     * getWinSoftkey.
     */
    private String winTitle, winSoftkey;
    private CharBuffer[] menuItems;
    /**
     * Index into menuItems. The UP and DOWN keys wrap it at both ends.
     */
    private int menuSelection = 0;
    /**
     * Box and highlight widths worked out once in the constructor from the menu texts and the
     * screen width.
     */
    private int menuWidth = 0, menuItemWidth = 0;
    private boolean menuOpen = false;
    /**
     * Spacing of the stripe fill and the unit that box sizes are rounded up to.
     */
    private int gridStep = 3;
    private int titleWidth;
    /**
     * Set by restartRace and cleared through clearTransitioning. While it is set, race-manager
     * updates stop and the race time is not drawn.
     */
    private boolean transitioning = false;
    /**
     * Toggled with key 8; hides the race time, the flashing name and the lap text.
     */
    private boolean showRaceTime = true;
    /**
     * Changes how the right softkey is read: before it is set the key starts the race, after it
     * the key opens or closes the menu or restarts.
     */
    private boolean finishReached = false;
    private boolean startSignalled = false;
    /**
     * Together with finishReached still false, this enables the Start label and the right-softkey
     * start.
     */
    private boolean canStart = false;
    private int prizeMoney = 0;

    /**
     * Starts true so the race does not advance until resumeGame; run only repaints while it is
     * set.
     */
    private boolean paused = true;
    /**
     * Countdown frame counter, decremented once per tick down to a floor of -10. While it is
     * between -10 and 4 (both excluded) the go image shows frame max(countdownFrames, 0), so 3, 2
     * and 1 show frames 3 to 1 and the values 0 to -9 show frame 0 for ten ticks. The race time
     * shows once it is 0 or lower.
     */
    private int countdownFrames = 4;
    /**
     * Set to 30 when the human finishes. While it is above 0 the results box shows only the win or
     * lose line; at 0 or below it shows the full table.
     */
    private int countdown = 30;
    /**
     * Set once every car has a place, or by dispose. It stops run's updates and updateGame's
     * race-manager update.
     */
    private boolean raceOver = false;
    /**
     * positions[place] holds a car index, with -1 for an empty place. positionNames is indexed by
     * car index and holds that car's formatted finish time.
     */
    private int[] positions;
    private String[] positionNames;
    /**
     * Message picked in onCarFinished for the finished race; other classes read and reset it.
     */
    private String winMessage = null;
    /**
     * Shows the results box. onCarFinished sets it when the human car finishes and restartRace
     * clears it.
     */
    private boolean hudVisible = false;
    /**
     * Bottom-label state read by paint: 0 allows the debug overlay, -2 shows Quit and Resume, -1
     * shows Quit only, and any other value shows Menu. Positive values count down once per tick,
     * so 80 shows Menu for 80 ticks.
     */
    private int messageTimer = -1;
    /**
     * Debug line: cache kilobytes in columns 0 to 3, then '/', then the limit in columns 5 to 8.
     */
    private CharBuffer fpsText = new CharBuffer("    /    kpx");
    private CharBuffer memoryText = new CharBuffer(15);
    private CharBuffer pingText = new CharBuffer(6);
    private CharBuffer timeText = new CharBuffer(8);
    /**
     * Smoothed point the camera aims at, in map pixels; scrollCamera moves it toward the target
     * and centres the view on it.
     */
    private int cameraX, cameraY;
    
    {
        // Memory line layout: used kilobytes in columns 0 to 4, then " k/", total kilobytes in
        // columns 8 to 12, then " k". paint writes the numbers.
        for (int i = 0; i < memoryText.getChars().length; i++) {
            memoryText.getChars()[i] = ' ';
        }
        memoryText.getChars()[5] = ' ';
        memoryText.getChars()[6] = 'k';
        memoryText.getChars()[7] = '/';
        memoryText.getChars()[13] = ' ';
        memoryText.getChars()[14] = 'k';
        
        // FPS line: the count in columns 0 and 1, followed by " FPS".
        for (int i = 0; i < pingText.getChars().length; i++) {
            pingText.getChars()[i] = ' ';
        }
        pingText.getChars()[2] = ' ';
        pingText.getChars()[3] = 'F';
        pingText.getChars()[4] = 'P';
        pingText.getChars()[5] = 'S';
        
        // Race time layout mm:ss:hh. paint writes minutes at 0, seconds at 3 and hundredths at 6.
        timeText.setCharAt(2, ':');
        timeText.setCharAt(5, ':');
    }
    
    /**
     * Builds the whole race in a fixed order: it clears the picture cache while keeping the splash
     * image, works out the mode, stops the menu listener, builds the texts and menu sizes, loads
     * the four resource streams, registers the players, builds the Level, finds the human's slot,
     * creates the race manager, frees the loaders, shows the first-start help once, then shows the
     * canvas and starts a PanThread. Any exception after the texts are built goes to
     * Midlet.fatalError, and the constructor then returns with world, cars or raceManager possibly
     * unset.
     */
    public RaceCanvas(
            MenuCanvas listener,
            InputStream repeatIn,
            InputStream typesIn,
            InputStream templatesIn,
            InputStream typesIn3,
            InputStream templatesIn3,
            MIDlet midlet,
            AiPlayerBase[] aiPlayer,
            GamePlayer player,
            int[] skins,
            int[] colors,
            int[] handicap,
            int levelIndex,
            int raceIndex,
            int laps,
            int prizeMoney,
            boolean evenSpeed,
            boolean wind) throws IOException {
        // Full-screen mode is set before any size is read; the menu width below depends on
        // getWidth.
        setFullScreenMode(true);
        Image splash;
        // The loading screen's image is taken before clearCache and set back after it, so the
        // splash stays visible while the cache is emptied.
        synchronized (this) {
            splash = Midlet.getLoadingScreen().getScreen().getImage();
            CachedPicture.clearCache();
            Midlet.getLoadingScreen().getScreen().setImage(splash);
        }
        
        // A NetworkPlayer in slot 1 switches to the other mode: the menu has no Restart, run does
        // not loop, and Resume only closes the menu.
        if(aiPlayer.length > 1 && aiPlayer[1] instanceof NetworkPlayer) {
            multiplayer = false;
        }
        
        this.listener = listener;
        if (listener != null) {
            listener.stop();
        }
        this.midlet = midlet;
        
        this.raceIndex = raceIndex;
        this.prizeMoney = prizeMoney;
        // A null player falls back to the application's shared player.
        this.player = player != null ? player : Midlet.getPlayer();
        
        quitText = new CharBuffer(strings.getString("game.exit", "Quit"));
        new CharBuffer(strings.getString("game.paused", "Paused"));
        menuText = new CharBuffer(strings.getString("game.pause", "Menu"));
        pauseTitleText = new CharBuffer(strings.getString("game.pausemenu", "Menu"));
        resumeText = new CharBuffer(strings.getString("game.resume", "Resume"));
        restartText = new CharBuffer(strings.getString("game.restart", "Restart"));
        this.pausedText = new CharBuffer(strings.getString("game.paused", "Game paused"));
        this.overviewText = new CharBuffer(strings.getString("game.overview", "Track overview"));
        this.startText = new CharBuffer(strings.getString("game.start", "Start"));
        winTitle = strings.getString("game.winmsg.title", "Congratulations!");
        winSoftkey = strings.getString("game.winmsg.softkey", "OK");
        // With two items, Quit sits at index 1; keyPressed moves that index to action 2 so both
        // menus share the same switch.
        if (multiplayer) {
            menuItems = new CharBuffer[] { resumeText, restartText, quitText };
        } else {
            menuItems = new CharBuffer[] { resumeText, quitText };
        }
        BitmapFont smallFont = Midlet.getSmallFont(false);
        titleWidth = smallFont.stringWidth(pauseTitleText);
        for (int i = 0; i < menuItems.length; i++) {
            int itemWidth = smallFont.stringWidth(menuItems[i]);
            if (itemWidth > menuItemWidth) {
                menuItemWidth = itemWidth;
            }
        }
        // Worked example for a 240-pixel screen, widest item 50 and title 40: max(50, 58) = 58 is
        // raised to 160 (two thirds of 240), grows by 6 to 166, and is rounded to 168 by the line
        // below.
        menuWidth = Math.max(menuItemWidth, titleWidth + 18);
        if (menuWidth < (getWidth() << 1) / 3) {
            menuWidth = (getWidth() << 1) / 3;
        }
        menuWidth += 6;
        menuItemWidth += 6;
        
        // Rounds down to a multiple of gridStep and then adds one step, so an exact multiple also
        // grows: 165 becomes 168.
        menuWidth = menuWidth / gridStep * gridStep + gridStep;
        
        winText = new CharBuffer(strings.getString("game.win", "You are winer!"));
        loseText = new CharBuffer(strings.getString("game.lose", "You lose!"));
        restartedText = new CharBuffer(strings.getString("game.restarted", "Race restarted"));
        leadingText = new CharBuffer(strings.getString("game.leader", "You are leading!"));
        lapsText = new CharBuffer(strings.getString("game.laps", "Laps"));
        // Frees memory before the large resource loads that follow.
        System.gc();
        // Loads the dashboard pictures now if hints are on, so the first frames can draw the
        // panel.
        setupHud(GameState.isHintsEnabled());
        
        try {
            // Particle frames are square and laid side by side, so strip width over frame size is
            // the frame count; a 160x16 strip has 10 frames. Particle.setLimits gets the nitro
            // count first and the smoke count second.
            if (GameState.isEffectsOn()) {
                nitroSize = smokeImage.getHeight();
                smokeSize = nitroImage.getHeight();
                Particle.setLimits(nitroImage.getWidth() / smokeSize, smokeImage.getWidth() / nitroSize);
            }
            // Streams are read in a fixed order: static types, static templates, dynamic types,
            // then dynamic templates. The Level below is built while these registries are filled.
            StaticResourceType.load(typesIn, Midlet.getLoadingScreen());
            StaticResource.loadAll(templatesIn, Midlet.getLoadingScreen());
            DynamicResourceType.load(typesIn3, Midlet.getLoadingScreen());
            ResourceType.loadAll(templatesIn3, Midlet.getLoadingScreen());
            // With no opponents given, a one-slot array holding the local player is created and
            // registered by the loop below.
            if (aiPlayer.length == 0) {
                aiPlayer = new AiPlayerBase[1];
                aiPlayer[0] = this.player;
            }
            // Empties the static player registry so players from an earlier race are not updated
            // or disposed with this one.
            AiPlayerBase.clearAll();
            for (int i = 0; i < aiPlayer.length; i++) {
                AiPlayerBase.add(aiPlayer[i]);
            }
            
            // evenSpeed and wind travel to the Level packed into a two-element boolean array in
            // that order.
            world = new Level(repeatIn, Midlet.getLoadingScreen(),
                    true, true, skins, handicap, aiPlayer, colors, levelIndex, multiplayer, new boolean[] { evenSpeed, wind });
            Midlet.getLoadingScreen().setMessage(Midlet.getLoadingScreen().localize("loading.timeout", "Please wait"));
            Midlet.getPlayer().setCamera(this);
            
            cars = world.getDynamicMap().getCarControllers();
            // Keeps the last matching slot; when the shared player is not among the opponents,
            // humanIndex stays 0.
            for (int i = 0; i < aiPlayer.length; i++) {
                if (Midlet.getPlayer() == aiPlayer[i]) {
                    humanIndex = i;
                }
            }
            
            raceManager = new GuardedController(this, world.getController(), cars, laps, multiplayer);
            // Both arrays are sized to the race manager's car count. The -1 entries are empty
            // places, which the results table shows as "---".
            positions = new int[raceManager.getCarCount()];
            positionNames = new String[raceManager.getCarCount()];
            for (int i = 0; i < this.positions.length; i++) {
                this.positions[i] = -1;
            }
            // The loaders' registries are cleared once the Level and race manager exist; dispose
            // clears them again.
            StaticResourceType.unloadAll();
            StaticResource.clearRegistry();
            DynamicResourceType.clearRegistry();
            ResourceType.clearAll(false);
            System.gc();
            Midlet.unloadLoadingScreen();
            // Medal 0 marks the first-start help as shown. It is set only after the dialog call,
            // so the help appears on the first race only.
            if (!GameState.isMedalSet(0)) {
                String message;
                if (!GameState.isAutogasMode()) {
                    message = "Controls DARE-Style: \n 4 \u2013 accelerate \n 4 twice \u2013 nitro \n 7 \u2013 brake, backward \n 2 \u2013 turn left \n 3 \u2013 turn right \n * - handbrake ";
                } else {
                    message = "Controls AUTOGAS: \n 2 \u2013 nitro \n 8 \u2013 brake, backward \n 4 \u2013 turn left \n 6 \u2013 turn right \n 0 - handbrake ";
                }
                StringBuffer buffer = new StringBuffer(strings.getString(GameState.isAutogasMode() ? "game.firststart.msgauto" : "game.firststart.msgdare", message));
                // Localized texts can carry the two characters backslash and n; they become real
                // line breaks, while the built-in defaults already contain them.
                Game.replaceAll(buffer, "\\n", "\n");
                dare.mobile.MenuCanvas.showAndWait(null, buffer.toString(),
                    strings.getString("game.firststart", "First start"), strings.getString(".ok", "OK"), null, new CachedPicture("/imgs/kbdman.spp"));
                GameState.setMedal(0);
            }
            Midlet.unloadBigFonts();
            System.gc();
            FontLoader.resetSharedBuffer();
            // The canvas is shown only after the heavy loads and the help dialog; the PanThread is
            // started last.
            Midlet.show(this);
            currentMenuText = overviewText;
            new PanThread(this).start();
            
        } catch (Exception e) {
            Midlet.fatalError(e.getClass() + " with message " + e.getMessage());
            e.printStackTrace();
        } 
    }

    /**
     * Half-open test against the view rectangle. With viewX 100 and a 240-pixel width, x from 100
     * to 339 is inside.
     */
    private boolean isVisible(int x, int y) {
        return x >= viewX && y >= viewY && x < viewX + getWidth() && y < viewY + getHeight();
    }
    
    /**
     * Draws one frame back to front: sprites below the tiles, the tiles, mid-layer sprites,
     * checkpoint sparks, skid marks, the remaining sprites with their particles, then the
     * dashboard, timer, countdown, results box, softkey labels and finally the pause menu. It also
     * samples the frame rate and feeds it to Game.setTimeScaleTarget.
     */
    protected final void paint(Graphics g) {
        MapData map = world.getMap();
        // collectSpritesInRect returns the sprites for the view sorted by layer. Layers below -5 are
        // drawn under the tiles, -5..-2 over the tiles, and -1 and up last.
        int spriteCount = Game.collectSpritesInRect(sprites, world.getDynamicMap(), viewX, viewY, getWidth(), getHeight());

        // Shared cursor across the three sprite passes; each pass carries on where the previous
        // one stopped, which relies on the layer order returned above.
        int sx = 0;
        while (sx < spriteCount && sprites[sx].getState() < -5) {
            Body s;
            if ((s = sprites[sx++]) != null) {
                Image img = s.getImage();
                int vx = s.getPixelX() - viewX;
                int vy = s.getPixelY() - viewY;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), CachedPicture.flagsOf(s.isFlipped(), s.isMirrored()), vx, vy,
                        Graphics.TOP | Graphics.LEFT);
            }
        } 
        // bounds[0] is the first and bounds[1] the last visible tile, both inclusive, in x and y.
        int bounds[][] = Game.computeVisibleRange(map, viewX, viewY, getWidth(), getHeight());
        
        int vx = viewX, vy = viewY;

        for (int x = bounds[0][0]; x <= bounds[1][0]; x++) {
            for (int y = bounds[0][1]; y <= bounds[1][1]; y++) {
                // Each cell's resources are drawn in list order, so later entries cover earlier
                // ones.
                ResourceList list = map.getLevelCombo(x, y);
                // Tile coordinates become map pixels, and the view origin then makes them screen
                // pixels.
                int screenX = ResourceList.toScreenX(x, y) - vx;
                int screenY = ResourceList.toScreenY(x, y) - vy;
                
                for (int i = 0; i < list.getResourceCount(); i++) {
                    ResourceKey co = list.getResource(i);
                    co.getResource().draw(g, screenX, screenY, CachedPicture.flagsOf(co.isMirroredH(), co.isMirroredV()));
                }
            }
        }
        // Second pass: layers -5 to -2, over the tiles but under the sparks and skid marks.
        while (sx < spriteCount && sprites[sx].getState() < -1) {
            Body s;
            if ((s = sprites[sx++]) != null) {
                Image img = s.getImage();
                int vx1 = s.getPixelX() - viewX;
                int vy1 = s.getPixelY() - viewY;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), CachedPicture.flagsOf(s.isFlipped(), s.isMirrored()), vx1, vy1,
                        Graphics.TOP | Graphics.LEFT);
            }
        } 
        
        // Sparks are drawn only when the world has controller info. Each position collected by the
        // player's first controller is scaled by Game.getScale to map pixels and ringed with
        // sparks.
        DataBlock dataBlock = world.getControllerInfo();
        if ( dataBlock != null ) {
            CarController control = (CarController) player.getController(0);
            ShortPoint shortPoint = null;
            Vector objects = control.getCollectedObjects();
            
            for ( int i = 0; i < objects.size(); i++ ) {
                shortPoint = (ShortPoint)objects.elementAt(i);
                
                int x = MathUtil.round(shortPoint.x * Game.getScale().doubleValue());
                int y = MathUtil.round(shortPoint.y * Game.getScale().doubleValue());
                for (int s = 0; s < sparkDx.length; s++) {
                    int vx1 = x + sparkDx[s] - this.viewX;
                    int vy1 = y + sparkDy[s] - this.viewY;
                    
                    // Lights every third spark, offset by the phase: at phase 0 sparks 0, 3, 6 and
                    // so on are lit, and at phase 1000 sparks 2, 5, 8 and so on, because 2 + 1 is
                    // 3.
                    if ((s + sparkPhase / 1000) % 3 == 0) {
                        g.drawImage(sparkImages[0].loadImage(0, 0), vx1, vy1, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
        }
        
        if (GameState.isEffectsOn()) {
            g.setColor(0x333333);
            // At scale 0.5 or more each mark is drawn at offsets 0 and 1 in both axes, four lines
            // in all, making it two pixels thick; below that it is a single line.
            int thickness = Game.getScale().doubleValue() >= 0.5 ? 1 : 0;
            for (int i = 0; i < cars.length; i++) {
                ClipRegion[] skidMarks = cars[i].skidMarks;
                for (int j = 0; j < skidMarks.length; j++) {
                    ClipRegion s;
                    if ((s = skidMarks[j]) != null) {
                        // A mark is drawn when either endpoint is in view; originX/originY and
                        // sizeX/sizeY are used as the line's two ends.
                        if (isVisible(s.originX, s.originY) || isVisible(s.sizeX, s.sizeY)) {
                            for (int m = 0; m <= thickness; m++) {
                                for (int n = 0; n <= thickness; n++) {
                                    g.drawLine(s.originX - viewX + m, s.originY - viewY + n, s.sizeX - viewX + m, s.sizeY - viewY + n);
                                }
                            }
                            
                        }
                    }
                }
            }
        }

        // In transparency mode 1 the remaining sprites are first unlocked; then every later
        // see-through sprite whose intersect test with a layer -1 sprite returns 2 is locked, so
        // that it draws its shadow image with a red outline.
        if (GameState.getTransparencyMode() == 1) {
            for (int i = sx; i < spriteCount; i++) {
                sprites[i].setLocked(false);
            }
            ResourceType.trimCaches();
            for (int i = sx; i < spriteCount; i++) {
                Body s;
                if ((s = sprites[i]).getState() == -1) {
                    for (int j = i + 1; j < spriteCount; j++) {
                        Body s2;
                        if ((s2 = sprites[j]).getType().isSeeThrough()) {
                            if (MathUtil.intersect(s, s2) == 2) {
                                s2.setLocked(true);
                            }
                        }
                    }
                }
            } 
        }

        // Final pass over layers -1 and above; the positions of locked sprites also take the
        // surface shift.
        for (int i = sx; i < spriteCount; i++) {
            Body s;
            Image img;
            if ((s = sprites[i]) != null
                    && (img = s.isLocked() ? s.getShadowImage() : s.getImage()) != null) {
                Controller ctrl = null;
                int reverseOffset = 0;
                if (GameState.isEffectsOn()) {
                    ctrl = s.getController();
                    if (ctrl != null && ctrl instanceof CarController) {
                        // The car's surface code moves the sprite down by that many pixels.
                        // Background particles go under the car and foreground particles over it.
                        reverseOffset = ((CarController)ctrl).getSurfaceCode();
                        drawEffects(g, ((CarController)ctrl).backgroundParticles);
                    }
                }
                
                int vx1 = s.getPixelX() - viewX;
                int vy1 = s.getPixelY() - viewY + reverseOffset;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        CachedPicture.flagsOf(s.isFlipped(), s.isMirrored()), vx1, vy1,
                        Graphics.TOP | Graphics.LEFT);
                if (s.isLocked()) {
                    int ox = s.getPixelX() - viewX;
                    int oy = s.getPixelY() - viewY;
                    Shape shape = null;
                    // MIDP setColor ignores the top byte of the value, so the outline is drawn in
                    // plain red.
                    g.setColor(0x96FF0000);
                    // A render box with points is traced segment by segment and closed from the
                    // last point back to the first; without one, the sprite's width-by-height
                    // rectangle is outlined.
                    if ( (shape = s.getRenderBox()) != null && shape.pointCount() > 0 ) {
                        for ( int j = 1; j < shape.pointCount(); j++ ) {
                            ShortPoint next = shape.getPoint(j);
                            ShortPoint prev = shape.getPoint(j - 1);

                            g.drawLine(ox + next.x, oy + next.y, ox + prev.x, oy + prev.y);
                        }

                        if ( shape.pointCount() > 1 ) { 
                            ShortPoint next = shape.getPoint(0);
                            ShortPoint prev = shape.getPoint(shape.pointCount() - 1);

                            g.drawLine(ox + next.x, oy + next.y, ox + prev.x, oy + prev.y);
                        }
                    } else {
                        g.drawRect(ox, oy, s.getWidth(), s.getHeight());
                        
                    }
                }
                if (GameState.isEffectsOn() && ctrl != null && ctrl instanceof CarController) {
                    drawEffects(g, ((CarController)ctrl).foregroundParticles);
                }
            } 
        }
        
        // The dashboard is drawn only with hints on and the LED pictures loaded. The nitro bar
        // goes under the panel image, so the panel frames it.
        if ( GameState.isHintsEnabled() && tahoLeds != null) {
            g.setColor(0x666666);
            g.fillRect(panelX + barX, panelY + panelOffset + barY, barWidth, barHeight);
            g.setColor(0x5FABE2);
            g.fillRect(panelX + barX, panelY + panelOffset + barY, barWidth * nitroLevel / 10000, barHeight);
            
            g.drawImage(panelImage.getImage(), panelX, panelY + panelOffset, Graphics.LEFT | Graphics.TOP);
            
            // Every LED first gets its unlit picture, using index min(i, 11); the lit picture is
            // drawn over it for i up to tahoLevel.
            for (int i = 0; i < 15; i++) {
                int ledX = panelX + ledXOffsets[i];
                int ledY = panelY + panelOffset + ledYOffsets[i];
                
                int k = i < 12 ? i : 11;                    
                g.drawImage(tahoLedsOff[k].loadImage(k, 0x0A666666), ledX, ledY, Graphics.LEFT | Graphics.TOP);
                if (i <= tahoLevel) {
                    g.drawImage(tahoLeds[i].loadImage(k, ledColors[i]), ledX, ledY, Graphics.LEFT | Graphics.TOP);
                }
            }
                
            // The gear digit is drawn at the gauge position, then the speed digits right-anchored
            // and stepped left by one glyph width each.
            if (digitsImage != null) {
                drawDigit(g, panelX + gaugeX, panelY + panelOffset + gaugeY, gear);
                int digitX = panelX + this.digitX;
                int digitY = panelY + panelOffset + this.digitY;
                // Worked example for 45: position 0 draws 5, position 1 draws 4, and position 2
                // finds n at 0, so it draws blank glyph 10. A speed of 0 still draws a 0 in the
                // first position.
                int n = speedValue;
                int i = 0;
                // always three positions; leading positions past the number show the blank glyph 10
                do {
                    int digit = 10;
                    if (n != 0 || i == 0) {
                        digit = n % 10;
                        n /= 10;
                    }
                    drawDigit(g, digitX - MathUtil.round(i++ * digitWidth), digitY, digit);
                } while (i < 3);
            }
        }

        // Once the countdown has run out, the race time is refreshed every frame even while it is
        // hidden.
        if (countdownFrames <= 0) {
            raceTime = raceManager.getElapsedTime();
            if (showRaceTime && !transitioning) {
                int h, m, s;
                // With 75230 ms this gives h 23 (hundredths), s 15 and m 1, shown as 01:15:23.
                h = (int)((raceTime % 1000) / 10);
                s = (int)((raceTime % 60000) / 1000);
                m = (int)((raceTime / 60000));
                
                timeText.writeNumber(h, 2, 6, 2);
                timeText.writeNumber(s, 2, 3, 2);
                timeText.writeNumber(m, 2, 0, 2);

                BitmapFont smallFont = Midlet.getSmallFont(false);
                // Starts one '-' width past the 6-pixel margin.
                TextUtil.drawText(timeText, smallFont, g, 6 + smallFont.charWidth('-'), 3, 1);
                Controller control = player.getController(0);
                
                if (control instanceof CarController) {
                    CarController carControl = (CarController)control;
                    // The driver name flashes under the timer while the player's car is flashing.
                    if (carControl.isFlashing()) {
                        TextUtil.drawText(carControl.nameBuffer, smallFont, g, 6, 6 + smallFont.getLineHeight(), 1);
                    }
                    // Lap text is shown right-aligned only when its last character is not a space.
                    if (carControl.lapBuffer.charAt(carControl.lapBuffer.length() - 1) != ' ') {
                        TextUtil.drawText(carControl.lapBuffer, smallFont, g,
                            getWidth() - smallFont.stringWidth(carControl.lapBuffer) - 3, 3, 1);
                    }
                }
            }
        }
        // Centred message, such as the overview or paused text, is hidden while the menu is open.
        if (!menuOpen && currentMenuText != null) {
            TextUtil.drawText(currentMenuText, Midlet.getSmallFont(false), g, (getWidth() - Midlet.getSmallFont(false).stringWidth(currentMenuText)) / 2, getHeight() / 2, 1);
        }
        if (countdownFrames > -10 && countdownFrames < 4) {
            g.setColor(0xFF0000);
            if (goImage != null) {
                int size = goImage.getImage().getHeight();
                // The strip holds four frames side by side; each is cut at a quarter of the width
                // and centred by the strip height in both axes.
                int width = goImage.getImage().getWidth() / 4;
                int goX = (getWidth() - size) / 2;
                int goY = (getHeight() - size) / 2;
                g.drawRegion(goImage.getImage(), (countdownFrames < 0 ? 0 : countdownFrames) * width, 0,
                             width, size,
                             0, goX, goY,
                             Graphics.TOP | Graphics.LEFT);
            }
        }
        // Results box. Its size comes from the widest name with its label, the win or lose line
        // and the time width, capped at the screen width minus 12 and rounded up to the grid.
        if (this.hudVisible) {
            g.setColor(0xFFFFFF);
            // Row height uses the Graphics font's height plus 3, while the texts themselves use
            // the small bitmap font.
            int itemHeight = g.getFont().getHeight() + 3;
            int hudHeight = itemHeight * raceManager.getCarCount();
            int hudWidth = 0;
            BitmapFont smallFont = Midlet.getSmallFont(false);
            for (int i = 0; i < raceManager.getCarCount(); i++) {
                int itemWidth = smallFont.stringWidth(cars[i].getBody().getDriver().getName())
                        + smallFont.stringWidth(placeLabels[i]);
                if (itemWidth > hudWidth) {
                    hudWidth = itemWidth;
                }
            }
            // The winner line is chosen when the first place belongs to the human slot.
            CharBuffer text = positions[0] != humanIndex ?
                loseText : winText;
            int textWidth = smallFont.stringWidth(text);
            if (textWidth > hudWidth) {
                hudWidth = textWidth;
            }
            if ((hudWidth += smallFont.stringWidth(timeText) + 6 + smallFont.getMaxGlyphWidth()) > getWidth() - 12) {
                hudWidth = getWidth() - 12;
            }
            hudWidth = hudWidth / gridStep * gridStep + gridStep;
            hudHeight = hudHeight / gridStep * gridStep + gridStep;
            
            int boxX = (getWidth() - hudWidth) / 2;
            int boxY = (getHeight() - hudHeight) / 2;
            g.setColor(0x7B7B7B);
            drawStripes(g, boxX, boxY, hudWidth, hudHeight, gridStep);
            g.setColor(0xFFFFFF);
            
            // While countdown is above 0 only the heading is shown, centred in the box; afterwards
            // the heading moves above the box and each row shows its label, the name and the time
            // right-aligned.
            if ( this.countdown > 0 ) {
                TextUtil.drawText(text, smallFont, g, (getWidth() - smallFont.stringWidth(text)) / 2, boxY + hudHeight / 2 - smallFont.getLineHeight() / 2, 1);
            } else {
                TextUtil.drawText(text, smallFont, g, (getWidth() - smallFont.stringWidth(text)) / 2, boxY - 3 - smallFont.getLineHeight(), 1);
                for (int i = 0; i < positions.length; i++) {
                    String playerName, positionText;
                    int index;
                    
                    // Empty places show emptyName for both the name and the time.
                    playerName = (index = positions[i]) != -1 ? cars[index].getBody().getDriver().getName() : emptyName;
                    positionText = index != -1 ? positionNames[index] : emptyName;

                    String number = placeLabels[i];
                    int numberWidth = smallFont.stringWidth(number) + 3;
                        
                    TextUtil.drawLabel(number, smallFont, g, boxX + 3, boxY + itemHeight * i, 1);
                    TextUtil.drawLabel(playerName, smallFont, g, boxX + numberWidth + 3, boxY + itemHeight * i, 1);
                    TextUtil.drawLabel(positionText, smallFont, g, getWidth() - boxX - 3 - smallFont.stringWidth(positionText), boxY + itemHeight * i, 1);
                }
            }
            g.drawRect(boxX, boxY, hudWidth, hudHeight);
        }
        BitmapFont smallFont = Midlet.getSmallFont(false);
        // Bottom-right label: Start while the race can start and the finish is not reached;
        // Restart while results are shown in multiplayer mode.
        if (!finishReached && canStart) {
            TextUtil.drawText(startText, smallFont, g, getWidth() - 1 - smallFont.stringWidth(startText), getHeight() - smallFont.getLineHeight(), 1);
        } else if (hudVisible && multiplayer) {
            TextUtil.drawText(restartText, smallFont, g, getWidth() - 1 - smallFont.stringWidth(restartText), getHeight() - smallFont.getLineHeight(), 1);
        }
        
        // Each frame under 6 fps raises the picture cache limit by 50000 bytes, up to 5000000.
        if (fps < 6 && CachedPicture.memoryLimit < 5000000) {
            CachedPicture.memoryLimit += 50000;
        }
        
        if (messageTimer == 0 && !menuOpen) {
            if (debugOverlay && countdownFrames <= 0) {
                BitmapFont smallFont2 = Midlet.getSmallFont(false);
                pingText.writeNumber(fps, -1, 0, 2);
                TextUtil.drawText(pingText, smallFont2, g, getWidth() - smallFont2.stringWidth(pingText) - 6, getHeight() - smallFont2.getLineHeight() - 3, 1);
                // Shifting right by 10 turns bytes into kilobytes.
                int total = (int)(Runtime.getRuntime().totalMemory() >>> 10);
                int used = total - (int)(Runtime.getRuntime().freeMemory() >>> 10);
                memoryText.writeNumber(used, -1, 0, 5);
                memoryText.writeNumber(total, -1, 8, 5);
                TextUtil.drawText(memoryText, smallFont2, g, 6, getHeight() - smallFont2.getLineHeight() - 3, 1);
                fpsText.writeNumber(CachedPicture.getCacheBytes() / 1024, -1, 0, 4);
                fpsText.writeNumber(CachedPicture.memoryLimit / 1024, -1, 5, 4);
                TextUtil.drawText(fpsText, smallFont2, g, 6, getHeight() - ((smallFont2.getLineHeight() + 3) << 1), 1);
            }
        } else if (messageTimer == -2) {
            TextUtil.drawText(quitText, smallFont, g, 1, getHeight() - smallFont.getLineHeight(), 1);
            TextUtil.drawText(resumeText, smallFont, g, getWidth() - 1 - smallFont.stringWidth(resumeText), getHeight() - smallFont.getLineHeight(), 1);
        } else if (messageTimer == -1) {
            TextUtil.drawText(quitText, smallFont, g, 1, getHeight() - smallFont.getLineHeight(), 1);
        } else {
            TextUtil.drawText(menuText, smallFont, g, getWidth() - smallFont.stringWidth(menuText), getHeight() - smallFont.getLineHeight(), 1);
        }

        // When the wall-clock second changes, fps takes the frame count of the second just ended
        // and the time scale target becomes 20 / (fps + 1): 19 fps gives 1.0 and 9 fps gives 2.0.
        // The first change only records the second.
        long second = System.currentTimeMillis() / 1000;
        if (lastSecond != second) {
            if (lastSecond != 0) {
                Game.setTimeScaleTarget(20.0D / (fps + 1));
                g.setColor(0xFFFFFF);
            }
            lastSecond = second;
            fps = frameCount;
            frameCount = 1;
        } else {
            frameCount++;
        }
        
        // The pause menu is drawn last, over everything else.
        if (menuOpen) {
            BitmapFont font = Midlet.getSmallFont(false);
            int height = font.getLineHeight() + 3;
            int itemsHeight = height * menuItems.length;
            int titleHeight = height + 15;
            // Title row plus item rows, rounded up to the grid like the menu width.
            int boxHeight = (titleHeight + itemsHeight) / gridStep * gridStep + gridStep;
            int boxY = (getHeight() - boxHeight) / 2;
            int boxX = (getWidth() - menuWidth) / 2;
            g.setColor(0x7B7B7B);
            drawStripes(g, boxX, boxY, menuWidth, boxHeight, gridStep);
            g.setColor(0xCCCCCC);
            g.drawRect(boxX, boxY, menuWidth, boxHeight);
            g.setColor(0x999999);
            // The title is centred, and the inner frame at inset 3 leaves a notch around it, drawn
            // by the lines that follow.
            int marginL = (getWidth() - titleWidth) / 2;
            g.setColor(0xAAAAAA);
            g.drawLine(boxX + 3, boxY + 3, marginL - 3, boxY + 3);
            g.drawLine(boxX + menuWidth - 3, boxY + 3, marginL + titleWidth + 3,  boxY + 3);
            g.drawLine(marginL - 3, boxY + 3, marginL - 3, boxY + height - 3);
            g.drawLine(marginL + titleWidth + 3, boxY + 3, marginL + titleWidth + 3, boxY + height - 3);
            g.drawLine(marginL - 3, boxY + height - 3, marginL + titleWidth + 3, boxY + height - 3);
            g.drawLine(boxX + 3, boxY + 3, boxX + 3, boxY + boxHeight - 3);
            g.drawLine(boxX + menuWidth - 3, boxY + 3, boxX + menuWidth - 3, boxY + boxHeight - 3);
            g.drawLine(boxX + 3, boxY + boxHeight - 3, boxX + menuWidth - 3, boxY + boxHeight - 3);
            TextUtil.drawText(pauseTitleText, font, g, marginL, boxY, 1);
            
            g.setColor(0xFFFFFF);
            for (int i = 0; i < menuItems.length; i++) {
                // Item rows start 6 pixels above the end of the title area and are spaced by the
                // line height plus 3.
                int itemY = boxY + titleHeight - 6 + height * i;
                int itemX = (getWidth() - menuItemWidth) / 2;
                // The selected item gets lines from the frame to its box and corner brackets 3
                // pixels long.
                if (menuSelection == i) {
                    g.setColor(0xAAAAAA);
                    g.drawLine(boxX + 3 , itemY + height / 2, itemX, itemY + height / 2);
                    g.drawLine(boxX + menuWidth - 3 , itemY + height / 2, itemX + menuItemWidth, itemY + height / 2);
                    g.setColor(0xEEEEEE);
                    g.drawLine(itemX, itemY + 1, itemX, itemY + height - 1);
                    g.drawLine(itemX + menuItemWidth, itemY + 1, itemX + menuItemWidth, itemY + height - 1);
                    g.drawLine(itemX, itemY, itemX + 3, itemY);
                    g.drawLine(itemX, itemY + height, itemX + 3, itemY + height);
                    g.drawLine(itemX + menuItemWidth, itemY, itemX + menuItemWidth - 3, itemY);
                    g.drawLine(itemX + menuItemWidth, itemY + height, itemX + menuItemWidth - 3, itemY + height);
                }
                
                TextUtil.drawText(menuItems[i], font, g, (getWidth() - font.stringWidth(menuItems[i])) / 2, itemY + 1, 1);
            }
        }
    }
    
    private static void drawStripes(Graphics g, int x, int y, int width,
            int height, int gridStep) {
        int countV = width / gridStep;
        int countH = height / gridStep;
        int countD = countV + countH;
        
        int i;
        for (i = 0; i < countV && i < countH; i++) {
            g.drawLine(x, y + gridStep * i, x + gridStep * i, y);
        }

        for (; i < countV; i++) {
            
            g.drawLine(x + gridStep * i, y, x + gridStep * (i - countH), y + height);
        }
        
        for (; i < countD; i++) {
            g.drawLine(x + width, y + gridStep * (i - countV), x + gridStep * (i - countH), y + height);
        }
    }

    /**
     * Walks the particles from last to first, so lower indices end up on top. Reversed particles
     * use the smoke strip and the others the nitro strip; the frame is chosen by age and centred
     * on the particle.
     */
    private void drawEffects(Graphics g, Particle[] segments) {
        for (int i = segments.length - 1; i >= 0; i--) {
            Particle c;
            if ( (c = segments[i]) != null && c.isAlive() ) {
                int width = c.reversed ? nitroSize : smokeSize;
                g.drawRegion(c.reversed ? smokeImage.getImage() : nitroImage.getImage(), c.age * width, 0, width, width, 0,
                        c.x - viewX, c.y - viewY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
    
    /**
     * Glyph slot is value + 2, so values -2 to 10 use slots 0 to 12. The anchor is TOP|RIGHT, so x
     * is the digit's right edge. For a 130-pixel strip each glyph is 10 wide and 5 starts at 70;
     * the width is cut if rounding would run past the strip.
     */
    private void drawDigit(Graphics g, int x, int y, int value) {
        int pos = MathUtil.round((value + 2) * digitWidth);
        int width = MathUtil.round(digitWidth);
        if (pos + width > digitsImage.getImage().getWidth()) {
            width = (digitsImage.getImage().getWidth() - pos);
        }
        
        g.drawRegion(digitsImage.getImage(), pos,
             0, width, digitHeight, 0, x, y,
             Graphics.TOP | Graphics.RIGHT);
    }
    
    /**
     * While the menu is open, UP, DOWN and FIRE are consumed here. Every other key goes to the
     * player first and is then checked for the toggles, the camera switch and the softkeys.
     */
    protected final void keyPressed(int keyCode) {
        int key = getGameAction(keyCode);
        if (menuOpen && key == Canvas.UP) {
            if (menuSelection > 0) {
                menuSelection--;
            } else {
                menuSelection = menuItems.length - 1;
            }
            repaint();
            return;
        }
        
        if (menuOpen && key == Canvas.DOWN) {
            if (menuSelection < menuItems.length - 1) {
                menuSelection++;
            } else {
                menuSelection = 0;
            }
            repaint();
            return;
        }
        
        if (menuOpen && key == Canvas.FIRE) {
            // In the two-item menu, index 1 is Quit, so it is moved to action 2.
            int action = menuSelection;
            if (!multiplayer && action == 1) {
                action++;
            }
            switch (action) {
            case 0:
                // resumeGame runs only in multiplayer mode, the only mode in which opening the
                // menu paused the race.
                if (this.multiplayer) {
                    resumeGame();
                }
                menuOpen = false;
                repaint(); 
                break;
                
            case 1:
                menuOpen = false;
                // The restarted race is timed to start 8 seconds from now.
                restartRace(System.currentTimeMillis() + 8000);
                break;
                
            case 2:
                endRace(true);
                break; 
            }
            return;
        }
        
        player.handleKeyPress(keyCode);
        switch (keyCode) {
        // # toggles the dashboard and loads or drops its pictures to match.
        case Canvas.KEY_POUND:
            GameState.setHintsEnabled(!GameState.isHintsEnabled());
            setupHud(GameState.isHintsEnabled());
            repaint();
            break;
            
        case Canvas.KEY_STAR:
        case Canvas.KEY_NUM0:
            // After the finish, * (autogas) or 0 (otherwise) switches the camera to the first car
            // whose body is not focused: from car 0 it goes to car 1, and from any other car back
            // to car 0.
            if ((GameState.isAutogasMode() && keyCode == Canvas.KEY_STAR
                    || !GameState.isAutogasMode() && keyCode == Canvas.KEY_NUM0)
                    && finishReached) {
                for (int i = 0; i < cars.length; i++) {
                    Body car;
                    if ((car = cars[i].getBody()) != focusSprite) {
                        setFocusSprite(car);
                        return;
                    }
                }
            } 
            break;
            
        case Canvas.KEY_NUM8:
            showRaceTime = !showRaceTime;
            break;
            
        case Canvas.KEY_NUM9:
            debugOverlay = !debugOverlay;
            break;
            
        default:
            if (keyCode == GameState.leftSoftKey) {
                // The left softkey quits only while messageTimer is negative, the states in which
                // paint shows Quit.
                if (messageTimer < 0) {
                    endRace(true);
                }
                break;
            }
            // Keys other than the two softkeys and the menu key stop here, after the player has
            // seen them.
            if (keyCode != GameState.rightSoftKey
                    && keyCode != GameState.menuKey) {
                break;
            }
            if (!finishReached) {
                if (keyCode == GameState.rightSoftKey && canStart) {
                    // Each ServerLink opponent is sent the same start time on its own thread, and
                    // the local countdown is started with that time. The lead is 9 seconds when
                    // slot 1 is a ServerLink and 5 seconds otherwise.
                    long delay = AiPlayerBase.getCount() > 1 && AiPlayerBase.get(1) instanceof ServerLink ? 9000 : 5000;
                    long time = System.currentTimeMillis() + delay;
                    for (int i = 0; i < AiPlayerBase.getCount(); i++) {
                        AiPlayerBase opponent;
                        if ((opponent = AiPlayerBase.get(i)) instanceof ServerLink) {
                            new StartCommandThread((ServerLink)opponent, time).start();
                        }
                    }
                    startCountdown(time);
                }
            } else if (menuOpen) {
                // Closing the menu in multiplayer mode also resumes the race and shows the Menu
                // label for 80 ticks.
                menuOpen = false;
                if (multiplayer) {
                    messageTimer = 80;
                    resumeGame();
                }
            } else if (!hudVisible) {
                if (!paused) {
                    // The menu opens only while the race is running, and only multiplayer mode
                    // pauses it.
                    menuOpen = true;
                    if (multiplayer) {
                        pauseGame();
                    }
                }
            } else {
                // With the results shown, the right softkey restarts 7 seconds from now in
                // multiplayer mode; the menu key does nothing here.
                if (multiplayer && keyCode != GameState.menuKey) {
                    restartRace(System.currentTimeMillis() + 7000);
                }
            }
            repaint();
            break;
        }
    }
    
    protected final void keyReleased(int keyCode) {
        // Releases go to the player only while it exists; dispose sets it to null.
        if (player != null) {
            getGameAction(keyCode);
            player.handleKeyRelease(keyCode);
        }
    }
    
    /**
     * Hides the results and blocks race updates through transitioning, then hands the start time
     * to a RaceInitThread.
     */
    public final void restartRace(long time) {
        transitioning = true;
        hudVisible = false;
        new RaceInitThread(this, time).start();
    }

    /**
     * One world step plus camera, player, race-manager and dashboard updates. It is synchronized
     * on this instance, like the splash swap in the constructor.
     */
    private synchronized void updateGame() {
        world.step();
        sparkPhase += 2000 / fps;
        if (sparkPhase >= 30000) {
            sparkPhase = 0;
        }
        // The camera looks ahead along the focused car's velocity, 6 times horizontally and 12
        // times vertically, clamped so the car stays on screen. With a 240-pixel width and a
        // 32-pixel sprite the limit is 88, so a velocity of 20 (120) is cut to 88.
        if (focusSprite != null) {
            int dx = 0, dy = 0, speedPercent = 0;
            Controller c = focusSprite.getController();
            if (c instanceof CarController) {
                CarController cc = (CarController)c;
                int limitX = (getWidth() / 2 - focusSprite.getWidth());
                int limitY = ((getHeight() - panelHeight) / 2 - focusSprite.getHeight());
                dx = MathUtil.round(cc.getVelocityX() * 6);
                if (Math.abs(dx) > limitX) {
                    dx = MathUtil.sign(dx) * limitX;
                }
                dy = MathUtil.round(cc.getVelocityY() * 6 * 2.0);
                if (Math.abs(dy) > limitY) { 
                    dy = MathUtil.sign(dy) * limitY;
                }
                speedPercent = MathUtil.round(cc.getNormalizedSpeed());
            }
            scrollCamera(focusSprite.getPixelX() + focusSprite.getOffsetX() + dx, 
                        focusSprite.getPixelY() + focusSprite.getOffsetY() + dy, 
                        speedPercent);
        }
        
        // Every registered player is updated each frame, including while the race is paused.
        int count = AiPlayerBase.getCount();
        for (int i = 0; i < count; i++) {
            AiPlayerBase.get(i).update();
        }
        
        // Race logic pauses with the game, after the finish and during a restart.
        if ( !raceOver && !paused && !transitioning ) {
            raceManager.update();
        }
        if ( GameState.isHintsEnabled() ) {
        	updateDashboard();
        }
        repaint();
    }
    
    /**
     * Only a change from false to true starts a new thread, after resetting the world's dynamics.
     * Every other call, including true while already running, sets running to false.
     */
    public final void setRunning(boolean running) {
        if (!this.running && running) {
            world.resetDynamics();
            this.repaint();
            Thread t = new Thread(this);
            this.running = true;
            t.start();
            
            
            this.running = true;
            
        } else {
            this.running = false;
        }
    } 
    
    /**
     * Moves the camera a fraction 1/s of the way to the target: s is 5 below speed 5, 10 - speed
     * for speeds 5 to 9, and 1 from 10 up. A 100-pixel gap at speed 7 moves 33 pixels. The view is
     * then centred on the camera above the panel, clamped to the map's far edges and then to 0.
     */
    private void scrollCamera(int x, int y, int speedPercent) {
        int cameraDx = x - cameraX;
        int cameraDy = y - cameraY;
        
        int s = 5;
        if (speedPercent >= 5) {
            s = speedPercent < 10 ? 10 - speedPercent : 1;
        }
        
        cameraX += (cameraDx / s);
        cameraY += (cameraDy / s);
        
        int sx = cameraX - getWidth() / 2 + Game.getOffsetX();
        int sy = cameraY - (getHeight() - panelHeight) / 2 + Game.getOffsetY() - 6;
        MapData map = world.getMap();
        if (sx > Game.getMapPixelWidth(map) - getWidth()) {
            sx = Game.getMapPixelWidth(map) - getWidth();
        }
        if (sy > Game.getMapPixelHeight(map) - getHeight()) {
            sy = Game.getMapPixelHeight(map) - getHeight();
        }
        
        viewX = sx < 0 ? 0 : sx;
        viewY = sy < 0 ? 0 : sy;
    }
    
    /**
     * The sprite must not be null. The camera jumps straight to it, so the scroll that follows has
     * zero distance to cover and only sets the view.
     */
    public final void setFocusSprite(Body sprite) {
        this.focusSprite = sprite;
        cameraX = focusSprite.getPixelX() + focusSprite.getOffsetX();
        cameraY = focusSprite.getPixelY() + focusSprite.getOffsetY();
        scrollCamera(focusSprite.getPixelX() + focusSprite.getOffsetX(), 
            focusSprite.getPixelY() + focusSprite.getOffsetY(), 
            MathUtil.round(focusSprite.getSpeed()));
        repaint();
    }
    
    public final Level getWorld() {
        return world;
    }
    
    /**
     * Hands the start time to a new CountdownThread.
     */
    public final void startCountdown(long startTime) {
        new CountdownThread(this, startTime).start();
    }

    /**
     * The loop runs only in multiplayer mode. Otherwise the method returns at once with
     * runFinished still false, and tick sets it back to true on each call.
     */
    public final void run() {
        runFinished = false;

        if ( multiplayer ) {
            while ( running ) {
                try {
                    serviceRepaints();
                    // Keeps the loop near the 20 fps the frame time in paint is reckoned from;
                    // painting alone does not pace it on a fast host.
                    Thread.sleep(50);
                    // Both timers advance every 50 ms tick, even while paused.
                    if (countdownFrames > -10) {
                        countdownFrames--;
                    }
                    if (messageTimer > 0) {
                        messageTimer--;
                    }
                    tickPanel();
                    // While paused, finished or restarting, only the panel and the timers move;
                    // the world is not stepped.
                    if ( paused || raceOver || transitioning ) {
                        repaint();
                        continue;
                    }
                    updateGame();
                } catch ( Exception e ) {
                    String message = "Exception " + e.getClass() + 
                    			" with message: " + e.getMessage();
                    System.err.println( message );
                    e.printStackTrace();

                    // Any exception in the loop is fatal and ends the thread; runFinished is set
                    // so dispose does not keep waiting.
                    Midlet.fatalError( message );
                    runFinished = true;
                    return;
                }
            }
            
            runFinished = true;
        }
    }
    
    /**
     * External per-frame step used when run does not loop. It moves bodies through refreshMovingItems
     * instead of world.step, and follows the player's car rather than the focus sprite's
     * controller.
     */
    public final void tick() {
        // Does work only while running, but always sets runFinished to true on return.
        if (running) {
            runFinished = false;
            if (countdownFrames > -10) {
                countdownFrames--;
            }
            if (messageTimer > 0) {
                messageTimer--;
            }
            if (focusSprite != null) {
                int dx = 0, dy = 0, speedPercent = 0;
                // Velocity comes from the player's own car, while the position comes from the
                // focus sprite; only this path calls tickFlash.
                Controller c = player.getController(0);
                if (c instanceof CarController) {
                    CarController cc = (CarController)c;
                    int limitX = (getWidth() / 2 - focusSprite.getWidth());
                    int limitY = ((getHeight() - panelHeight) / 2 - focusSprite.getHeight());
                    dx = MathUtil.round(cc.getVelocityX() * 6);
                    if (Math.abs(dx) > limitX) {
                        dx = MathUtil.sign(dx) * limitX;
                    }
                    dy = MathUtil.round(cc.getVelocityY() * 6 * 2.0);
                    if (Math.abs(dy) > limitY) { 
                        dy = MathUtil.sign(dy) * limitY;
                    }
                    speedPercent = MathUtil.round(cc.getNormalizedSpeed());
                    cc.tickFlash();
                }
                scrollCamera(focusSprite.getPixelX() + focusSprite.getOffsetX() + dx, 
                            focusSprite.getPixelY() + focusSprite.getOffsetY() + dy,
                            speedPercent);
            }
            tickPanel();
            // Bodies move through refreshMovingItems here instead of world.step.
            world.getDynamicMap().refreshMovingItems();
            if ( GameState.isHintsEnabled() ) {
            	updateDashboard();
            }
            // Unlike updateGame, this does not check raceOver.
            if ( !paused && !transitioning ) {
                raceManager.update();
            }
            repaint();
        }
        runFinished = true;
    }

    /**
     * Turning the dashboard on loads the LED, digit and panel pictures once, anchors the panel at
     * the bottom right, refreshes the readings and places the panel just below the screen to slide
     * in. Turning it off drops only the panel picture; the LED and digit pictures are kept for
     * next time.
     */
    private void setupHud(boolean visible) {
        
        if (visible) {
            if (tahoLeds == null) {
                FontLoader f = new FontLoader("/pkgs/imgs/tahometer.spp", false);
                tahoLeds = new CachedPicture[16];
                tahoLedsOff = new CachedPicture[13];
                for (int i = 0; i < tahoLeds.length; i++) {
                    tahoLeds[i] = new CachedPicture(f);
                    if (i < tahoLedsOff.length) {
                        tahoLedsOff[i] = new CachedPicture(f);
                    }
                }
            }
            
            if (digitsImage == null) {
                digitsImage = new CachedPicture("/imgs/tahom/digits.spp");
                // The digits strip holds 13 glyphs of equal fractional width.
                digitWidth = digitsImage.getImage().getWidth() / 13.0;
                digitHeight = digitsImage.getImage().getHeight();
            }
            if (panelImage == null) {
                panelImage = new CachedPicture("/imgs/tahom/panel.spp");
            }
            panelX = getWidth() - panelImage.getWidth();
            panelY = getHeight() - panelImage.getHeight();
        } else {
            panelImage = null;
        }
        // Stores the new state so that paint and the update methods follow it.
        GameState.setHintsEnabled(visible);
            
        if (visible) {
            panelRightX = getWidth() - panelImage.getWidth();
            panelBottomY = getHeight() - panelImage.getHeight();
            int barWidth = panelImage.getImage().getWidth();
            int barHeight = panelImage.getImage().getHeight();
            int smaller = Math.min(panelImage.getImage().getWidth(), panelImage.getImage().getHeight());
            gaugeStartAngle = Math.toRadians(230);
            gaugeEndAngle = Math.toRadians(315);
            gaugeSweep = Math.PI * 2 - (gaugeEndAngle - gaugeStartAngle);
        } else {
            panelImage = null;
        }
        if (visible) {
            updateDashboard();
            updateDashboard();
        }

        if (panelImage != null) {
            // Starts the slide a full panel height down, stepping by a fifth of the height.
            panelOffset = panelHeight = panelImage.getHeight();
            panelStep = panelHeight / 5;
        }
    }

    /**
     * Reads the focused car into the dashboard fields. The focus sprite's controller must be a
     * CarController or absent. Without a car: speed 0, gear -1, full nitro (10000) and no lit
     * LEDs. A normalized speed of 50 shows as 270.
     */
    public final void updateDashboard() {
    	CarController car = focusSprite != null ? (CarController)focusSprite.getController() : null;
    	
    	double speedPercent = 0;
    	if ( car != null ) {
    		speedPercent = car.getNormalizedSpeed();
    	}

    	speedPercent = speedPercent * 5.4D;
    	speedPercent = Math.abs(MathUtil.round(speedPercent));
    	
        speedValue = (int)speedPercent;
        gear = car!= null ? car.getDisplayGear() : -1;
        nitroLevel = car != null ? car.getNitroAmount() : 10000;
        tahoLevel = car != null ? car.getRpmLevel() : 0;
    }

    /**
     * Slides the panel up by a step that shrinks by one each call, stopping at offset 0 or where
     * the step reaches 0.
     */
    public final void tickPanel() {
        if (panelOffset > 0)
        {
            if (panelStep > 0) panelStep--;
            panelOffset -= panelStep;
            if (panelOffset < 0) {
                panelOffset = 0;
            }
            repaint();
        }
    }

    
    /**
     * Shows the paused text, stops race updates and tells each ServerLink opponent to pause.
     */
    public final void pauseGame() {
        currentMenuText = pausedText;
        paused = true;
        repaint();
        for (int i = 0; i < AiPlayerBase.getCount(); i++) {
            if ( AiPlayerBase.get(i) instanceof ServerLink )  {
                ((ServerLink)AiPlayerBase.get(i)).sendPause();
            }
        }
    }

    /**
     * Closes the menu, clears the centred text, resets the race manager's tick, resumes updates
     * and tells each ServerLink opponent to resume.
     */
    public final void resumeGame() {
        menuOpen = false;
        currentMenuText = null;
        paused = false;
        raceManager.resetTick();
        repaint();
        for (int i = 0; i < AiPlayerBase.getCount(); i++) {
            if ( AiPlayerBase.get(i) instanceof ServerLink )  {
                ((ServerLink)AiPlayerBase.get(i)).sendUnpause();
            }
        }
    }

    /**
     * Stops the loop, waits for runFinished while polling every 50 ms, then releases the player,
     * the world and the pictures. It then disposes and clears every registered player and empties
     * the resource registries, picture cache and fonts.
     */
    public final void dispose() {
        running = false;
        serviceRepaints();
        // This only returns once runFinished is true.
        while (!runFinished) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
        // The player goes first: a network player stops its reader before the world is released.
        player.dispose();
        cars = null;
        raceOver = true;
        
        world = null;
        tahoLeds = null;
        focusSprite = null;
        sprites = null;
        
        smokeImage = null;
        goImage = null;
        sparkImages = null;
        strings = null;
        digitsImage = null;
        
        raceManager = null;
        
        player = null;
        Game.resetBuffers();
                
        // Every registered opponent is disposed before the registry is cleared, so none is left
        // holding resources into the next race.
        for (int i = 0; i < AiPlayerBase.getCount(); i++) {
            AiPlayerBase.get(i).dispose();
        }
        AiPlayerBase.clearAll();

        ResourceType.clearAll(true);
        DynamicResourceType.clearRegistry();
        StaticResource.clearRegistry();
        StaticResourceType.unloadAll();
        CachedPicture.clearCache();
        Midlet.unloadBigFonts();
        System.gc();
    }

    public final RaceManager getRaceManager() {
        return raceManager;
    }
    
    /**
     * Records each finishing car's place and formatted time, and sets raceOver once every place is
     * filled. When the human car finishes it shows the results box, restarts the 30-step countdown
     * and starts a RepaintThread. If that car is first in multiplayer mode with a career slot, it
     * also grants achievements, adds prize money when the opponent is not a ServerLink, saves, and
     * picks a race message.
     */
    public final void onCarFinished(int playerIndex, int time) {
        
        if (playerIndex == humanIndex) {
            hudVisible = true;
            messageTimer = -1;
            if (raceIndex != -1) {
                // The opponent is the other of slots 0 and 1.
                int opponentIndex = (humanIndex + 1) % 2; 
                if (finishedCount == 0 && multiplayer) {
                    try {
                        Body opponent = cars[opponentIndex].getBody();
                        // An opponent whose body type is named "duorline" toggles upgrade 5.
                        if (opponent.getType().getName().equals("duorline")) {
                            GameState.toggleUpgrade(5);
                        }
                        GameState.setAchievement(raceIndex + 1);
                        // A second achievement, raceIndex+2, is awarded only while raceIndex is below
                        // 54.
                        if (raceIndex < 54) {
                            GameState.setAchievement(raceIndex + 2);
                        }
                         // Prize money is added only when the opponent in that slot is not a
                         // ServerLink.
                         if ( multiplayer && !( AiPlayerBase.get(opponentIndex) instanceof ServerLink ) ) {
                            GameState.setMoney(GameState.getMoney() + prizeMoney);
                        }
                        GameState.saveGame(false);
                    } catch (Exception e) {
                        System.err.println("Can't save game data");
                        e.printStackTrace();
                    }
                    try {
                        Localizer messagesString = new Localizer("messages.");
                        // Checks at most two message ids, raceIndex down to raceIndex-1, whose medal
                        // is not yet set. The first message found is shown once, and its medal is
                        // set so it does not repeat.
                        for (int i = 0, id = raceIndex; winMessage == null && i < 2 && id >= 0
                                && !GameState.isMedalSet(id + 1); i++, id--) {
                            // With raceIndex 4 the keys tried are racemessage5 and then
                            // racemessage4, stopping at the first one whose medal is already set.
                            String key = new StringBuffer().append("messages.racemessage").append(id + 1).toString();
                            String message = messagesString.getString(key, null);
                            if (message != null) {
                                winMessage = message;
                                GameState.setMedal(id + 1);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        ErrorLog.log("Show win message error", e);
                    }
                }
            }
            countdown = 30;
            new RepaintThread(this).start();
        }
        positions[finishedCount++] = playerIndex;
        // Times are stored by car index, not by place; the results table looks them up through
        // positions.
        positionNames[playerIndex] = MathUtil.formatTime(time);
        if (finishedCount >= positions.length) {
            raceOver = true;
        }
    }

    /**
     * Hands the work to a ScreenLoadThread; resetPlayers is passed through to it.
     */
    public final void endRace(boolean resetPlayers) {
        new ScreenLoadThread(this, resetPlayers).start();
    }

    public final boolean isTransitioning() {
        return transitioning;
    }

    /**
     * True when every ServerLink opponent has reported that it is ready; true when there is none.
     */
    public final boolean allCarsReady() {
        for (int i = 0; i < AiPlayerBase.getCount(); i++) {
            AiPlayerBase opponent;
            if ((opponent = AiPlayerBase.get(i)) instanceof ServerLink && !((ServerLink)opponent).isReady()) {
                return false;
            }
        }
        return true;
    }

    /**
     * These setters bypass scrollCamera's clamping, and the next update overwrites them while a
     * focus sprite is set.
     */
    public final void setViewX(int x) {
        viewX = x;
    }

    public final void setViewY(int y) {
        viewY = y;
    }

    /**
     * Returns -1 before the first paint and 0 straight after it.
     */
    public final int getFps() {
        return fps;
    }

    public final boolean isFinishReached() {
        return finishReached;
    }

    public final boolean isCanStart() {
        return canStart;
    }

    public final void setCanStart(boolean canStart) {
        this.canStart = canStart;
    }

    public final void setStartSignalled(boolean signalled) {
        startSignalled = signalled;
    }

    /**
     * Package-level static accessors that read or assign private state on the given canvas; each
     * setter returns the value it assigned.
     */
    static boolean isRunFinished(RaceCanvas rc) {
        return rc.runFinished;
    }

    static boolean setRunFinished(RaceCanvas rc, boolean value) {
        return rc.runFinished = value;
    }

    static boolean setFinishReached(RaceCanvas rc, boolean value) {
        return rc.finishReached = value;
    }

    static boolean isStartSignalled(RaceCanvas rc) {
        return rc.startSignalled;
    }

    static GamePlayer getPlayer(RaceCanvas rc) {
        return rc.player;
    }

    static boolean isRaceOverFlag(RaceCanvas rc) {
        return rc.raceOver;
    }

    /**
     * Assigns whatever value it is given, true or false, and returns it; clearTransitioning,
     * clearRunning and clearMenuOpen behave the same way.
     */
    static boolean clearRaceOver(RaceCanvas rc, boolean value) {
        return rc.raceOver = value;
    }

    static CharBuffer setCurrentMenuText(RaceCanvas rc, CharBuffer value) {
        return rc.currentMenuText = value;
    }

    static CarController[] getCars(RaceCanvas rc) {
        return rc.cars;
    }

    static CharBuffer getLeadingText(RaceCanvas rc) {
        return rc.leadingText;
    }

    static CharBuffer getLapsText(RaceCanvas rc) {
        return rc.lapsText;
    }

    static int setMessageTimer(RaceCanvas rc, int value) {
        return rc.messageTimer = value;
    }

    static int getCountdownFrames(RaceCanvas rc) {
        return rc.countdownFrames;
    }

    static int setCountdownFrames(RaceCanvas rc, int value) {
        return rc.countdownFrames = value;
    }

    static CachedPicture getGoImage(RaceCanvas rc) {
        return rc.goImage;
    }

    static boolean isPaused(RaceCanvas rc) {
        return rc.paused;
    }

    static boolean setPaused(RaceCanvas rc, boolean value) {
        return rc.paused = value;
    }

    static boolean clearTransitioning(RaceCanvas rc, boolean value) {
        return rc.transitioning = value;
    }

    static int getCountdown(RaceCanvas rc) {
        return rc.countdown;
    }

    /**
     * Post-decrement: with countdown at 30 it returns 30 and leaves 29.
     */
    static int decrementCountdown(RaceCanvas rc) {
        return rc.countdown--;
    }

    static int setCountdown(RaceCanvas rc, int value) {
        return rc.countdown = value;
    }

    static boolean isRunning(RaceCanvas rc) {
        return rc.running;
    }

    /**
     * Changes the flag directly without starting a thread; false ends run's loop after its current
     * pass.
     */
    static boolean clearRunning(RaceCanvas rc, boolean value) {
        return rc.running = value;
    }

    static boolean clearMenuOpen(RaceCanvas rc, boolean value) {
        return rc.menuOpen = value;
    }

    static CharBuffer getRestartedText(RaceCanvas rc) {
        return rc.restartedText;
    }

    static int[] getPositions(RaceCanvas rc) {
        return rc.positions;
    }

    /**
     * onCarFinished writes positions[finishedCount], so a replacement array is indexed from
     * whatever finishedCount holds, which setFinishedCount can reset.
     */
    static int[] setPositions(RaceCanvas rc, int[] value) {
        return rc.positions = value;
    }

    static String[] setPositionNames(RaceCanvas rc, String[] value) {
        return rc.positionNames = value;
    }

    static int setFinishedCount(RaceCanvas rc, int value) {
        return rc.finishedCount = value;
    }

    static Body getFocusSprite(RaceCanvas rc) {
        return rc.focusSprite;
    }

    static boolean isMultiplayer(RaceCanvas rc) {
        return rc.multiplayer;
    }

    static MenuCanvas getListener(RaceCanvas rc) {
        return rc.listener;
    }

    static String getWinMessage(RaceCanvas rc) {
        return rc.winMessage;
    }

    static String setWinMessage(RaceCanvas rc, String value) {
        return rc.winMessage = value;
    }

    static String getWinTitle(RaceCanvas rc) {
        return rc.winTitle;
    }

    static String getWinSoftkey(RaceCanvas rc) {
        return rc.winSoftkey;
    }
}
