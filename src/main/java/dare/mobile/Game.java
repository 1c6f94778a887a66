/*
 * Static game-wide state and helpers: isometric tile geometry, an eased time scale, hit testing of
 * map tiles under a pixel, visible cell ranges, collection and depth ordering of bodies in view, a
 * double-buffered list of up to eight sprites, a list of up to 64 items, and background music
 * played from a track index. Sprites are written with addSprite into one buffer while getSprite
 * and getReadCount read the other, and swapBuffers flips them. Music starts with loadTrackList,
 * which reads the index and calls playNextTrack. playNextTrack registers playerListener on each
 * new player, and stopMusic clears the track list so that the index is read again next time.
 */
package dare.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import unnamed.GameState;

public final class Game {

    /**
     * Defaults until setScale replaces both tile sizes with the Config dimensions times the scale.
     */
    private static int tileWidth = 128;

    private static int tileHeight = 64;

    private static int offsetX = 0;

    private static int offsetY = 0;

    private static Float         scale = new Float(1);

    /**
     * timeScale eases toward timeScaleTarget by one step per setTimeScaleTarget call.
     */
    private static double        timeScaleTarget = 1.0, timeScale = 1.0;	

    // neighbors to be checked when intersect an object
    private static int[][]       neighbours = {
	{-1,1},
	{-1,0},
	{-1,-1},
	{1,1},
	{1,0},
	{1,-1},
	{0,1},
	{0,-1}};

    /**
     * This one array is reused and returned by every computeVisibleRange call, so each call
     * overwrites the range callers got from the previous one. Row 0 holds left and top, row 1
     * holds right and bottom.
     */
    private static int[][]       visibleRange = new int[2][2];

    private static final int BUFCNT = 2;

    /**
     * The two indices start apart and advance together modulo BUFCNT, so the write and read
     * buffers never coincide.
     */
    private static int wrBuf = 0, rdBuf = 1;

    /**
     * wrCount counts entries written since the last swap. rdCount is the snapshot of that count
     * taken by the last swapBuffers.
     */
    private static int wrCount = 0, rdCount = 0;

    private static Body[][]      bufArr = null;

    private static Body[][]      itemBufArr = null;

    private static int itemCounter  = 0;

    // background music
    private static Player       music = null;

    private static String[]     trackIDs;

    private static String[]     trackTypes;

    private static int[]        trackLoops;

    private static int          curTrackIdx = 0;

    /**
     * Counts plays of the current track and is compared with trackLoops to decide whether
     * playNextTrack repeats the track or picks another.
     */
    private static int          loopsPlayed = 1;

    /**
     * Cached bytes of the current track, so a repeat loop replays from memory instead of reading
     * the resource again.
     */
    private static byte[]       trackData;

    private static Random       rand = new Random(System.currentTimeMillis()*System.currentTimeMillis());

    private static PlayerListener playerListener = new MediaEndListener();

  /**
   * Clamps the target to 0.3..3.0, then moves timeScale a tenth of the remaining distance per call and
   * snaps once within 0.1. For example, timeScale 1.0 with target 2.0 gives 1.1, then 1.19.
   */
  static void setTimeScaleTarget(double targ) {
    timeScaleTarget = targ;
    if (timeScaleTarget > 3.0) timeScaleTarget = 3.0;
    if (timeScaleTarget < 0.3) timeScaleTarget = 0.3;

    final double delta = timeScaleTarget - timeScale;
    if (Math.abs(delta) < 0.1) {
      timeScale = timeScaleTarget;
    } else {
      timeScale = timeScale + delta / 10;
    }
  }

  static double getTimeScale() {
    return timeScale;
  }

  static Float getScale() {
    return scale;
  }

  /**
   * Tile size is the Config dimension times scale, truncated; for example, a width of 128 at scale
   * 0.5 gives tileWidth 64.
   */
  public static void setScale(final float scale) {
    Game.scale = new Float(scale);
    tileWidth = (int)(Config.getInstance().getWidth()*scale);
    tileHeight = (int)(Config.getInstance().getHeight()*scale);
  }

  static int getMapPixelHeight(final MapData map) {
    // Rows sit half a tile apart vertically; for example, 11 rows with tileHeight 64 give 10 * 32
    // = 320 pixels.
    return (map.getHeight()-1) * tileHeight / 2;
  }

  static int getMapPixelWidth(final MapData map) {
    // Columns on alternate rows are shifted by half a tile; for example, 5 columns with tileWidth
    // 128 give 9 * 64 = 576 pixels.
    return (map.getWidth() * 2 - 1) * tileWidth / 2;
  }

  static int getTileWidth() {
    return tileWidth;
  }

  static int getTileHeight() {
    return tileHeight;
  }

  static int getOffsetX() {
    return offsetX;
  }

  static int getOffsetY() {
    return offsetY;
  }

  static int tileToPixelX(final int x, final int y) {
    // The condition reduces to y being even. Even rows are shifted half a tile left: x=2 and
    // tileWidth 128 gives 192 on row 0, but 256 on row 1.
    if ((x % 2 == 0) && (y % 2 == 0) || (x % 2 != 0) && (y % 2 == 0)) {
      return offsetX + ((2 * x - 1) * tileWidth / 2);
    } else {
      return offsetX + x * tileWidth;
    }
  }

  static int tileToPixelY(final int x, final int y) {
    // Both branches compute offsetY + (y - 1) * tileHeight / 2; for example, y=3 with tileHeight
    // 64 gives offsetY + 64.
    if ((x % 2 == 0) && (y % 2 == 0) || (x % 2 != 0) && (y % 2 == 0)) {
      return offsetY + ((y - 1) * tileHeight / 2);
    } else {
      return offsetY + ((y - 1) * tileHeight / 2);
    }
  }

  static ResourceList findSpriteAt(final MapData map, final int x, final int y, final int[] body_index) {
    // First guesses the even-row tile by rounding to the nearest tile center. For example, x=200,
    // y=40 with 128x64 tiles gives i=2 and j=2.
    int i = (x + tileWidth/2) / tileWidth;
    int j = ((y + tileHeight/2) / tileHeight) << 1;
    // fall back to the odd row tile when the even row tile is outside the map
    if (!map.isInside(i, j)) {
      // In the fallback, the same point gives i=1 and j=1, the odd row that sits between even
      // rows.
      i = x / tileWidth;
      j = ((y / tileHeight) << 1) + 1;
      if (!map.isInside(i, j)) {
        return null;
      }
    }

    // check combo on tile under cursor
    ResourceList list = map.getLevelCombo(i, j);
    // On the first tile whose combo reports a collision, its coordinates are written into
    // body_index[0] and [1] when an array is given.
    if (list.checkCollision(i, j, x, y)) {
      if (body_index != null) {
        body_index[0] = i;
        body_index[1] = j;
      }
      return list;
    }

    // check all neighbour tiles
    for (int k = 0; k < neighbours.length; k++) {
      int ii = i + neighbours[k][0];
      int jj = j + neighbours[k][1];
      if (map.isInside(ii, jj)) {
        list = map.getLevelCombo(ii, jj);
        if (list.checkCollision(ii, jj, x, y)) {
          if (body_index != null) {
            body_index[0] = ii;
            body_index[1] = jj;
          }
          return list;
        }
      }
    }
    return null;
  }

  static int[][] computeVisibleRange(final MapData map, final int sx, final int sy, final int Width, final int Height) {
    // calculate which of cells may be visible in the window and put them
    // to visibleRange
    int left = (sx / tileWidth) - 1;
    if (left < 0) left = 0;

    int top = (sy / (tileHeight / 2)) - 1;
    if (top < 0) top = 0;

    int right = left + 3 + (Width / tileWidth);
    if (right >= map.getWidth()) {
      right = map.getWidth() - 1;
    }

    int bottom = top + 3 + (Height / (tileHeight / 2));
    if (bottom >= map.getHeight()) {
      bottom = map.getHeight() - 1;
    }

    visibleRange[0][0] = left;
    visibleRange[0][1] = top;
    visibleRange[1][0] = right;
    visibleRange[1][1] = bottom;

    return visibleRange;
  }

  /**
   * ret must have room for every item in dynamicMap. An item is kept when its top-left corner lies
   * in the window extended left and up by the item's own size. Items with a state below -1 are
   * counted as delayed, and items with state -1 as animated.
   */
  static int collectSpritesInRect(final Body[] ret, final DynamicMap dynamicMap, final int sx, final int sy, final int Width, final int Height) {
    int count = 0;
    int size = dynamicMap.size();
    int delayedCount = 0;
    int animatedCount = 0;
    for (int k = 0; k < size; k++) {
      Body item = dynamicMap.getItem(k);
      // skip object which surely out of the sight
      if (item.getPixelX() >= sx - item.getWidth() && item.getPixelY() >= sy - item.getHeight()
          && item.getPixelX() <= sx + Width && item.getPixelY() <= sy + Height) {
        if (item.getState() < -1) {
          delayedCount++;
        } else {
          if (item.getState() == -1) {
            animatedCount++;
          }
        }
        ret[count++] = item;
      }
    }

    final int collectedSize = count;

    // remove high z-order items
    while (count > 1 && ret[count-1].getState() >= 100) {
      count --;
    }

    // depth sorting
    for (int k = delayedCount; k < delayedCount + animatedCount; k++) {
      for (int j = count - 1; j >= delayedCount; j--) {
        if (k != j) {
          int ret_dir = MathUtil.compareDepth(ret[k], ret[j]);
          if (ret_dir == 1) {
            if (j > k) {
              Body t = ret[k];
              for (int ii = k; ii < j; ii++) ret[ii] = ret[ii+1];
              ret[j] = t;
            }
          }
        }
      }
    }
    return collectedSize;
  }

  static void addSprite(final Body body) {
    // Once eight bodies are written in this frame, further ones are dropped. A body already in the
    // write buffer is not added twice.
    if (wrCount >= 8) return;
    if (bufArr == null) {
      bufArr = new Body[BUFCNT][8];
    }

    for (int k = 0; k < wrCount; k++) {
      if (bufArr[wrBuf][k] == body) return;
    }
    bufArr[wrBuf][wrCount++] = body;
  }

  static int getReadCount() {
    return rdCount;
  }

  /**
   * Valid for i below getReadCount. bufArr is null until the first addSprite and again after
   * resetBuffers.
   */
  static Body getSprite(final int i) {
    return bufArr[rdBuf][i];
  }

  static synchronized void swapBuffers() {
    // With two buffers, write 0 and read 1 become write 1 and read 0. The frame just written
    // becomes readable, and writing starts over at zero.
    wrBuf = (wrBuf + 1) % BUFCNT;
    rdBuf = (rdBuf + 1) % BUFCNT;
    rdCount = wrCount;
    wrCount = 0;
  }

  static void addItem(final Body item) {
    if (itemBufArr == null) {
      itemBufArr = new Body[2][64];
    }
    // Items past the 64th are silently ignored until clearItems resets the counter.
    if (itemCounter < 64) itemBufArr[0][itemCounter++] = item;
  }

  static int getItemCount() {
    return itemCounter;
  }

  static Body getItem(final int i) {
    return itemBufArr[0][i];
  }

  static void clearItems() {
    itemCounter = 0;
  }

  /**
   * Both arrays are dropped and reallocated on the next add. wrBuf and rdBuf keep their current
   * values.
   */
  static synchronized void resetBuffers() {
    itemBufArr = null;
    bufArr = null;
    itemCounter = 0;
    rdCount = 0;
    wrCount = 0;
  }

  static void vibrateFor(final int amt, final Body b) {
    // Vibrates only when the body is driven by the local player.
    if (b.getDriver() == Midlet.getPlayer()) {
      Midlet.vibrate(amt);
    }
  }

  static void playNextTrack() {
    if (music != null) {
      music.removePlayerListener(playerListener);
      music.close();
      music = null;
    }
    String id = null;
    // Replays the cached bytes while the current track still has loops left. Otherwise it loads a
    // new track.
    if (loopsPlayed < trackLoops[curTrackIdx] && trackData != null) {
      loopsPlayed++;
    } else {
      // select new track
      int idx = curTrackIdx;
      // Draws until the index differs from the current one. With a single track, that track is
      // kept.
      while (idx == curTrackIdx && trackIDs.length > 1) {
        idx = Math.abs(rand.nextInt()) % trackIDs.length;
      }
      curTrackIdx = idx;
      loopsPlayed = 1;
      id = "/pkgs/snds/" + trackIDs[curTrackIdx];

      try {
        trackData = null;
        // The path starts with "/", so it is resolved from the root of the resources.
        InputStream is = id.getClass().getResourceAsStream(id);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(10000);
        MathUtil.copy(is, bos);
        is.close();
        trackData = bos.toByteArray();
      } catch (IOException e) {
        ErrorLog.warn("Can't read sound file: " + id, e);
        // When reading fails, trackData stays null, so no player is created below and the music
        // stops.
        trackData = null;
      }
    }
    try {
      if (trackData != null) {
        music = createMusicPlayer(new ByteArrayInputStream(trackData), trackTypes[curTrackIdx]);
        if (music != null) {
          music.start();
          music.addPlayerListener(playerListener);
        }
      }
    } catch (Exception e) {
      ErrorLog.warn("WARNING: Can't play music", e);
    }
  }

  static void resumeMusic() {
    // Restarts only a player that exists and is not already STARTED, and registers the listener
    // again after starting.
    if (GameState.isMusicOn() && music != null) {
      try {
        if (music.getState() != Player.STARTED) {
          music.start();
          music.addPlayerListener(playerListener);
        }
      } catch (MediaException e) {
        ErrorLog.warn("WARNING: Can't play music", e);
      }
    }
  }

  /**
   * Runs only when music is on and only until trackIDs is set. Each index entry is a UTF string "name
   * loops". Lines starting with // are skipped. A bad loop count falls back to 1, and the MIME
   * type comes from the extension, defaulting to MIDI.
   */
  static void loadTrackList() {
    // Returns at once when music is off or the list is already loaded. stopMusic clears trackIDs
    // so the index is read again.
    if (!GameState.isMusicOn() || trackIDs != null) return;
    String base = "/pkgs/snds";
    String idFile = base + "/" + "index";
    InputStream is = base.getClass().getResourceAsStream(idFile);
    if (is == null) {
      ErrorLog.warn("WARNING: Can't read sounds directory", null);
    } else {
      try {
        try {
          Vector ids = new Vector();
          Vector loops = new Vector();
          Vector types = new Vector();
          DataInputStream in = new DataInputStream(is);
          int defaultLoopCount = 1;
          while (in.available() > 0) {
            String line = in.readUTF().trim();
            if (line.startsWith("//")) continue;
            // parse num of loops
            int idxLoop = line.lastIndexOf(' ');
            if (idxLoop == -1) {
              ErrorLog.warn("Sound player: loop count is not present, line \"" + line + "\"", null);
              continue;
            }
            String strLoop = line.substring(idxLoop + 1);
            int numLoop = defaultLoopCount;
            try {
              numLoop = Integer.parseInt(strLoop);
            } catch (NumberFormatException e) {
              ErrorLog.warn("Sound player: loop count \"" + strLoop + "\" is not valid integer value, line \"" + line + "\"", null);
            }
            final String id = line.substring(0, idxLoop);
            ids.addElement(id);
            loops.addElement(new Integer(numLoop));
            // The extension match is case-sensitive, and any other extension is played as MIDI.
            types.addElement(id.endsWith(".mp3") ? "audio/mpeg" :
                             id.endsWith(".wav") ? "audio/X-wav" :
                             id.endsWith(".amr") ? "audio/AMR" : "audio/midi");
          }
          trackIDs = new String[ids.size()];
          trackLoops = new int[loops.size()];
          trackTypes = new String[ids.size()];
          for (int i = 0; i < ids.size(); i++) {
            trackIDs[i] = (String)ids.elementAt(i);
            trackLoops[i] = ((Integer)loops.elementAt(i)).intValue();
            trackTypes[i] = (String) types.elementAt(i);
          }
          // select track to play
          curTrackIdx = Math.abs(rand.nextInt()) % trackIDs.length;
        } finally {
          is.close();
        }

        // trackData is null at this point, so playNextTrack takes the new-track branch. It picks
        // an index different from curTrackIdx and sets loopsPlayed to 1.
        loopsPlayed = 0;
        playNextTrack();	    
      } catch (Exception e) {
        ErrorLog.warn("WARNING: Can't load sounds", e);
      }
    }
  }

  /**
   * Logs the failure and returns null, so callers skip starting playback.
   */
  private static Player createMusicPlayer(final InputStream is, final String type) {
    try {
      return Manager.createPlayer(is, type);
    } catch (Exception e) {
      ErrorLog.warn("Can't create player for type: " + type, e);
      return null;
    }
  }

  static void stopMusic() {
    if (music != null) {
      music.close();
      music = null;
    }
    trackIDs = null;
    trackData = null;
  }

  /**
   * Repeatedly replaces the first match, searching from the start each time. For example, "a-b-c"
   * with "-" to "+" becomes "a+b+c".
   */
  public static void replaceAll( final StringBuffer source, final String from, final String to ) {
    int cur;
    while (true) {
      cur = source.toString().indexOf( from );
      if (cur == -1) break;
      source.delete( cur, cur + from.length() );
      source.insert( cur, to );
    }
  }
}
