/*
 * Race or track selection menu built from bundled resources. Map files named in an index and a
 * races list are loaded, and the races are optionally cut down to those whose achievement flag is
 * set. onStart reloads that data, scales each map's rib segments into a preview box, builds the
 * shared preview images and adds one entry per race from last to first. onStop drops all of it.
 * The primary action either opens a RaceLoadScreen offline or has the session prepare the race by
 * map path. The secondary action returns to the session or the host screen.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameState;
import unnamed.MenuCanvas;
import unnamed.TextWrapper;

public final class RaceSelectScreen extends MenuCanvas {
   private RaceInfo[] races;
   private MapEntry[] maps;
   private String[] mapNames;
   private short[][] segX;
   private short[][] segY;
   private short[] labelX;
   private short[] labelY;
   /**
    * Per-map start point, translated and scaled into preview space.
    */
   private ShortPoint[] mainPathXform;
   /**
    * Per-map finish point, in the same preview space as the start.
    */
   private ShortPoint[] altPathXform;
   private Image trackImage;
   private Image topImage;
   private Image bottomImage;
   private TextWrapper notice;
   private int trackWidth;
   private int cellWidth;
   private int margin;
   private int lineGap;
   /**
    * Shared with createRoundedMask. cornerHeight is recomputed from it on every onStart.
    */
   public static int cornerWidth;
   public static int cornerHeight;
   private int maxTrackWidth;
   private int maxTrackHeight;
   private GameMenuScreen host;
   private boolean onlyUnlocked;
   private ConnectionListener session;
   private boolean inSession;
   /**
    * Menu position of the chosen entry, or -1 for none. Entries are reversed, so position p is
    * race races.length - p - 1.
    */
   private int selectedIndex;

   public RaceSelectScreen(final Midlet midlet, final GameMenuScreen host, final boolean onlyUnlocked, final ConnectionListener session) {
      super(midlet, host, null, null, null, null, Midlet.getBackground(), "race.", false, true);
      margin = 4;
      lineGap = 4;
      selectedIndex = -1;
      this.host = host;
      this.onlyUnlocked = onlyUnlocked;
      this.session = session;
      inSession = session != null;
      // Example: a 176-wide screen gives trackWidth 168 and cellWidth 56.
      trackWidth = getWidth() - 2 * margin;
      cellWidth = trackWidth / 3;

      try {
         loadMaps();
         InputStream in;
         if ((in = getClass().getResourceAsStream("/pkgs/races")) == null) {
            throw new IOException("Can't load races list (file not found)");
         }

         races = RaceInfo.readAll(in);
         // Keeps races whose flag at their full-list index is set, in their original order.
         if (onlyUnlocked) {
            Vector unlocked = new Vector();

            for(int index = 0; index < races.length; ++index) {
               if (GameState.isAchievementSet(index)) {
                  unlocked.addElement(races[index]);
               }
            }

            races = new RaceInfo[unlocked.size()];
            unlocked.copyInto(races);
         }
      } catch (final IOException e) {
         ErrorLog.log("Can't load track/races list", e);
      }

      // reload must come before show. It builds the notice text that buildPreviewImages uses to size the
      // top box.
      reload();
      // The header image is saved before show and put back after it, so the header in place before
      // show stays.
      final Image header = getHeaderImage().getImage();
      show();
      getHeaderImage().setImage(header);
   }

   public final void onStart() {
      try {
         loadMaps();
         InputStream in;
         if ((in = getClass().getResourceAsStream("/pkgs/races")) == null) {
            throw new IOException("Can't load races list (file not found)");
         }

         races = RaceInfo.readAll(in);
         if (onlyUnlocked) {
            Vector unlocked = new Vector();

            for(int index = 0; index < races.length; ++index) {
               if (GameState.isAchievementSet(index)) {
                  unlocked.addElement(races[index]);
               }
            }

            races = new RaceInfo[unlocked.size()];
            unlocked.copyInto(races);
         }
      } catch (final IOException e) {
         ErrorLog.log("Can't load track/races list", e);
      }

      // Scales corner height to the screen's aspect. Example: 16 * 220 / 176 = 20 on a 176 x 220
      // screen.
      cornerHeight = cornerWidth * getHeight() / getWidth();
      fitTrackPreviews();
      buildPreviewImages();
      // A previous selection survives only if the race it points to is still unlocked. Example:
      // with 5 races, position 0 checks race 4.
      if (selectedIndex == -1 || !GameState.isAchievementSet(races.length - selectedIndex - 1)) {
         selectedIndex = -1;
      }

      for(int index = races.length - 1; index >= 0; --index) {
         final RaceInfo race = races[index];
         // Walking from the last race down, the first unlocked race met becomes the selection, so
         // it is the highest-indexed unlocked race.
         if (selectedIndex == -1 && GameState.isAchievementSet(index)) {
            selectedIndex = races.length - index - 1;
         }

         // The preview, label and start/finish arrays are all indexed by race.mapIndex. They must
         // be rebuilt by fitTrackPreviews before this loop.
         this.addItem(new RaceMenuEntry(this, this, onlyUnlocked ? -1 : races.length - index, race, maps[race.mapIndex], trackImage, topImage, bottomImage, false, segX[race.mapIndex], segY[race.mapIndex], labelX[race.mapIndex], labelY[race.mapIndex], mainPathXform[race.mapIndex], altPathXform[race.mapIndex], !GameState.isAchievementSet(index), notice.getLines(), !inSession, index));
      }

      // All entries are added before layout. A selection is applied only when an unlocked race was
      // found.
      this.layout();
      if (selectedIndex != -1) {
         this.setSelected(selectedIndex);
      }

   }

   /**
    * Releases the shared item images and every preview and data array, then clears the items.
    * onStart rebuilds all of them, so onStop must not run without a later onStart before the menu
    * is used again.
    */
   public final void onStop() {
      CarSelectItem.releaseStaticImages();
      trackImage = null;
      topImage = null;
      bottomImage = null;
      altPathXform = null;
      mapNames = null;
      races = null;
      mainPathXform = null;
      segX = null;
      segY = null;
      maps = null;
      labelX = null;
      labelY = null;
      clear();
   }

   public final void onReload() {
      // The title says track select in a session and race select otherwise.
      this.setTitle(inSession ? this.localize("race.title.track", "Track select") : this.localize("race.title.race", "Race select"), null, false);
      this.setLeftLabel(this.localize("race.start", "Start"));
      this.setRightLabel(this.localize(".back", "Back"));
      notice = new TextWrapper(new CharBuffer(this.localize("race.looser", "You doesn't have enough expirience for this race yet")), margin << 1);
      // The notice is wrapped to the full screen width with the small font. Its line count sizes
      // the top box in buildPreviewImages.
      notice.wrap(this.getWidth(), Midlet.getSmallFont());
      this.setFontAndLayout(Midlet.getMenuFont(), false);
   }

   /**
    * Builds the shared preview background and the top and bottom box images. It needs
    * maxTrackWidth and maxTrackHeight from fitTrackPreviews and the notice lines from onReload.
    */
   private void buildPreviewImages() {
      // The most laps over all races counts only offline.
      int maxLaps = 0;
      int extraHeight;
      if (!inSession) {
         for(int index = 0; index < races.length; ++index) {
            final RaceInfo race;
            if ((race = races[index]).laps > maxLaps) {
               maxLaps = race.laps;
            }
         }

         // Lap count adds height to the preview: extra height = scale * most laps, rounded, but at
         // least 20, since rows are sampled down to the track height + 30. In a session the height
         // is fixed at 20 extra pixels.
         extraHeight = Math.max(20, MathUtil.round(Game.getScale().doubleValue() * (double)maxLaps));
      } else {
         extraHeight = 20;
      }

      final int width = trackWidth;
      // Example: cellWidth 56 plus 20 extra gives a preview 76 pixels high.
      final int height = cellWidth + extraHeight;
      trackImage = Image.createImage(width, height);
      Graphics trackGraphics = trackImage.getGraphics();
      // The shape image is white outside and black inside the rounded rectangle. A non-white pixel
      // later means inside.
      Image shape = Image.createImage(width, height);
      Graphics shapeGraphics = shape.getGraphics();
      trackGraphics.setColor(16777215);
      trackGraphics.fillRect(0, 0, width, height);
      shapeGraphics.setColor(16777215);
      shapeGraphics.fillRect(0, 0, width, height);
      shapeGraphics.setColor(0);
      shapeGraphics.fillRoundRect(0, 0, width, height, cornerWidth, cornerHeight);
      // The grid is sized from the largest scaled track plus 20 by 30 pixels.
      int gridWidth = maxTrackWidth + 20;
      int gridHeight = maxTrackHeight + 30;
      Image grid = Image.createImage(gridWidth, gridHeight);
      Graphics gridGraphics = grid.getGraphics();
      gridGraphics.setColor(16777215);
      gridGraphics.fillRect(0, 0, gridWidth, gridHeight);
      gridGraphics.setColor(0);
      int columns = gridWidth / 16;
      int rows = gridHeight / 8;

      int line;
      // Each line runs from (0, 8 * line) to (gridWidth, 8 * (line - rows)). The first diagonal
      // set is spaced 8 pixels apart vertically.
      for(line = 0; line <= rows * 2; ++line) {
         gridGraphics.drawLine(0, line << 3, gridWidth, line - rows << 3);
      }

      // Each line runs from (16 * line, 0) to (16 * (line + columns), gridHeight). This is the
      // opposite diagonal, spaced 16 pixels apart horizontally.
      for(line = -columns; line <= columns; ++line) {
         gridGraphics.drawLine(line << 4, 0, line + columns << 4, gridHeight);
      }

      int[] gridPixels = new int[gridWidth * gridHeight];
      grid.getRGB(gridPixels, 0, gridWidth, 0, 0, gridWidth, gridHeight);
      int[] shapeRow = new int[gridWidth];

      // keep grid lines inside the rounded shape, fading them out within 20 pixels of the grid's edges
      for(int y = 0; y < gridHeight; ++y) {
         // Reads the shape row at x offset width - gridWidth, which aligns the grid with the right
         // edge of the preview.
         shape.getRGB(shapeRow, 0, gridWidth, width - gridWidth, y, gridWidth, 1);

         for(int x = 0; x < gridWidth; ++x) {
            int gridPixel = gridPixels[y * gridWidth + x];
            int shapePixel = shapeRow[x];
            int alpha;
            // A pixel stays only where a grid line is drawn and it is inside the rounded shape.
            // Every other pixel gets alpha 0.
            if ((gridPixel & 16777215) == 0 && (shapePixel & 16777215) == 0) {
               int edgeX = x;
               int edgeY = y;
               if (gridWidth - x < edgeX) {
                  edgeX = gridWidth - x;
               }

               if (gridHeight - y < edgeY) {
                  edgeY = gridHeight - y;
               }

               int edge;
               // Distance to the nearest grid edge sets alpha. Example: edge 10 gives 10 * 255 /
               // 20 = 127 in the top byte, and 20 or more is fully opaque.
               if ((edge = Math.min(edgeX, edgeY)) < 20) {
                  alpha = edge * 255 / 20 << 24;
               } else {
                  alpha = -16777216;
               }
            } else {
               alpha = 0;
            }

            gridPixels[y * gridWidth + x] = alpha;
         }
      }

      Image.createRGBImage(gridPixels, gridWidth, gridHeight, true);
      int[] pixels = new int[width * height];
      shape.getRGB(pixels, 0, width, 0, 0, width, height);
      int color = 9548031;

      // translucent background inside the rounded shape, more opaque where the grid lines are
      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            int pixel;
            if ((pixels[y * width + x] & 16777215) != 16777215) {
               // Only the top-right area covered by the grid gets grid-based alpha. The rest of
               // the inside gets the base alpha.
               if (x > width - gridWidth && y < gridHeight) {
                  int gridPixel;
                  if (((gridPixel = gridPixels[y * gridWidth + x - (width - gridWidth)]) & -16777216) != 0) {
                     int alpha;
                     // Grid alpha 127 gives 33 * 127 / 170 + 137 = 161. Grid alpha 255 gives 186,
                     // which is capped to 170.
                     if ((alpha = 33 * ((gridPixel & -16777216) >>> 24) / 170 + 137) > 170) {
                        alpha = 170;
                     }

                     pixel = alpha << 24 | color;
                  } else {
                     pixel = -1996488704 | color;
                  }
               } else {
                  pixel = -1996488704 | color;
               }
            } else {
               // Pixels outside the rounded shape become fully transparent.
               pixel = 0;
            }

            pixels[y * width + x] = pixel;
         }
      }

      trackImage = null;
      trackImage = Image.createRGBImage(pixels, width, height, true);
      BitmapFont smallFont = Midlet.getSmallFont();
      int boxWidth = this.getWidth() - 2 * margin;
      // Example: 2 notice lines, small line height 10, gap 4 and menu line height 14 give 2 * 14 +
      // 14 = 42.
      int topHeight = notice.getLines().length * (smallFont.getLineHeight() + lineGap) + Midlet.getMenuFont().getLineHeight();
      topImage = null;
      topImage = createRoundedMask(boxWidth, topHeight, -1996488704);
      // The bottom box holds one menu line plus the gap.
      int bottomHeight = Midlet.getMenuFont().getLineHeight() + lineGap;
      int bottomWidth = boxWidth;
      bottomImage = null;
      bottomImage = createRoundedMask(bottomWidth, bottomHeight, -1996488704);
   }

   /**
    * Draws a white rounded rectangle on red. Each white pixel then becomes the given color, and
    * every other pixel becomes 0, which is fully transparent. The corner size comes from the
    * static cornerWidth and cornerHeight.
    */
   private static Image createRoundedMask(final int width, final int height, final int color) {
      Image image = Image.createImage(width, height);
      Graphics graphics = image.getGraphics();
      graphics.setColor(16711680);
      graphics.fillRect(0, 0, width, height);
      graphics.setColor(16777215);
      graphics.fillRoundRect(0, 0, width, height, cornerWidth, cornerHeight);
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            int pixel = pixels[y * width + x];
            if ((pixel & 16777215) == 16777215) {
               pixel = color;
            } else {
               pixel = 0;
            }

            pixels[y * width + x] = pixel;
         }
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   /**
    * For each map, fits its ribs into a preview of trackWidth - 20 by cellWidth - 10, keeping the
    * aspect ratio. It also raises maxTrackWidth and maxTrackHeight, which only grow and size the
    * grid in buildPreviewImages.
    */
   private void fitTrackPreviews() {
      // All per-map arrays are recreated here, one slot per map, and indexed by mapIndex.
      labelX = new short[maps.length];
      labelY = new short[maps.length];
      mainPathXform = new ShortPoint[maps.length];
      altPathXform = new ShortPoint[maps.length];
      segX = new short[maps.length][];
      segY = new short[maps.length][];

      for(int mapIndex = 0; mapIndex < maps.length; ++mapIndex) {
         MapEntry map;
         DataBlock data = (map = maps[mapIndex]).getData();
         Vector ribs = new Vector();
         // The bounding box covers both ends of every rib on every path of the map.
         int minX = Integer.MAX_VALUE;
         int minY = Integer.MAX_VALUE;
         int maxX = -2147483648;
         int maxY = -2147483648;

         for(int path = 0; path < data.getNodeCount(); ++path) {
            Vector pathRibs = data.getEdges(path);

            for(int ribIndex = 0; ribIndex < pathRibs.size(); ++ribIndex) {
               Rib rib;
               ShortPoint p1 = (rib = (Rib)pathRibs.elementAt(ribIndex)).getP1();
               ShortPoint p2 = rib.getP2();
               if (p1.x < minX) {
                  minX = p1.x;
               }

               if (p1.x > maxX) {
                  maxX = p1.x;
               }

               if (p1.y < minY) {
                  minY = p1.y;
               }

               if (p1.y > maxY) {
                  maxY = p1.y;
               }

               if (p2.x < minX) {
                  minX = p2.x;
               }

               if (p2.x > maxX) {
                  maxX = p2.x;
               }

               if (p2.y < minY) {
                  minY = p2.y;
               }

               if (p2.y > maxY) {
                  maxY = p2.y;
               }

               ribs.addElement(rib);
            }
         }

         int spanX = maxX - minX;
         int spanY = maxY - minY;
         // The smaller ratio wins so both sides fit. Example: a 168 track width and 56 cell width
         // give 148 and 46, so a 1000 x 500 span gets min(0.148, 0.092) = 0.092.
         double scale = Math.min((double)(trackWidth - 20) / (double)spanX, (double)(cellWidth - 10) / (double)spanY);
         // Two entries per rib: P1 at even slots and P2 at the following odd slot.
         segX[mapIndex] = new short[ribs.size() << 1];
         segY[mapIndex] = new short[ribs.size() << 1];

         for(int ribIndex = 0; ribIndex < ribs.size(); ++ribIndex) {
            Rib rib = (Rib)ribs.elementAt(ribIndex);
            segX[mapIndex][ribIndex * 2] = (short)MathUtil.round((double)(rib.getP1().x - minX) * scale);
            segY[mapIndex][ribIndex * 2] = (short)MathUtil.round((double)(rib.getP1().y - minY) * scale);
            segX[mapIndex][ribIndex * 2 + 1] = (short)MathUtil.round((double)(rib.getP2().x - minX) * scale);
            segY[mapIndex][ribIndex * 2 + 1] = (short)MathUtil.round((double)(rib.getP2().y - minY) * scale);
         }

         int scaledWidth = MathUtil.round((double)spanX * scale);
         int scaledHeight = MathUtil.round((double)spanY * scale);
         // These maxima are never reset here, so they keep the largest size across all maps and
         // all calls.
         if (scaledWidth > maxTrackWidth) {
            maxTrackWidth = scaledWidth;
         }

         if (scaledHeight > maxTrackHeight) {
            maxTrackHeight = scaledHeight;
         }

         // Start and finish nodes get the same translate and scale as the ribs, so they line up
         // with the segments.
         ShortPoint start;
         (start = new ShortPoint(data.getNode(data.getStartIndex()))).translate(-minX, -minY);
         start.scale(scale, scale);
         ShortPoint finish;
         (finish = new ShortPoint(data.getNode(data.getEndIndex()))).translate(-minX, -minY);
         finish.scale(scale, scale);
         mainPathXform[mapIndex] = start;
         altPathXform[mapIndex] = finish;
         // The label sits left of the preview, measured from the right edge. Example: 176 - 4 - 92
         // - 10 = 70.
         labelX[mapIndex] = (short)(this.getWidth() - margin - scaledWidth - 10);
         labelY[mapIndex] = 20;
      }

   }

   /**
    * The index is a run of UTF names read while bytes remain. Each named map file has a leading
    * int skipped, then all its entries are read. Each entry is tagged with its position in its
    * file and its file name, and mapNames stays parallel to maps. A missing map file is reported
    * and skipped, and a missing index throws.
    */
   private void loadMaps() throws IOException {
      InputStream index = getClass().getResourceAsStream("/pkgs/maps/index");
      if (index != null) {
         Vector entries = new Vector();
         Vector names = new Vector();

         try {
            DataInputStream indexData = new DataInputStream(index);
            while (indexData.available() > 0) {
               String name = indexData.readUTF().trim();
               InputStream mapStream;
               if ((mapStream = getClass().getResourceAsStream("/pkgs/maps/" + name)) != null) {
                  try {
                     DataInputStream mapData;
                     (mapData = new DataInputStream(mapStream)).readInt();
                     MapEntry[] loaded = MapEntry.readAll(mapData);

                     for(int i = 0; i < loaded.length; ++i) {
                        entries.addElement(loaded[i]);
                        names.addElement(name);
                        loaded[i].setIndex(i);
                        loaded[i].setDescription(name);
                     }
                  } finally {
                     mapStream.close();
                  }
               } else {
                  System.err.println("WARNING: Can't fing map: " + name);
               }
            }
         } finally {
            maps = new MapEntry[entries.size()];
            entries.copyInto(maps);
            mapNames = new String[names.size()];
            names.copyInto(mapNames);
            index.close();
         }

      } else {
         throw new IOException("Can't load maps list");
      }
   }

   public final void onMenuKey() {
      // The menu key acts as a press of the right soft key.
      this.keyPressed(GameState.rightSoftKey);
   }

   public final void onSecondaryAction() {
      this.serviceRepaints();
      // In a session, tasks stop and the connector closes before the session screen is shown.
      // Otherwise control returns to the host.
      if (session != null) {
         session.stopTasks();
         ConnectionListener.closeConnector();
         session.show();
      } else {
         host.show();
      }

   }

   public final void onPrimaryAction() {
      this.serviceRepaints();
      selectedIndex = this.getSelected();
      Midlet.show(Midlet.getLoadingScreen());
      // Maps the menu position back to the race. Example: with 5 races, position 0 is race 4.
      int raceIndex = races.length - selectedIndex - 1;
      RaceInfo race = races[raceIndex];
      MapEntry map = maps[race.mapIndex];
      this.stop();
      if (!inSession) {
         new RaceLoadScreen(this, (Midlet)this.getMidlet(), this, 4, 0, 0, inSession, session, map, race, raceIndex);
      } else {
         // The description is the map file name and the index is the entry's position in that
         // file, both set by loadMaps.
         String name = map.getDescription();
         int mapIndex = map.getIndex();
         int laps = race.laps;
         // A session race is started by map path, entry index within that file, and lap count, not
         // by a local RaceInfo load.
         session.prepareRace("/pkgs/maps/" + name, mapIndex, laps);
      }
   }

   /**
    * Reads the flag from a given screen.
    */
   static boolean isOnlyUnlocked(final RaceSelectScreen screen) {
      return screen.onlyUnlocked;
   }

   static {
      cornerWidth = 16;
      cornerHeight = 10;
   }
}
