package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import unnamed.GameState;

/**
 * Карта игрового уровня: сетка ячеек, каждая из которых ссылается на
 * комбинацию статичных ресурсов.
 */
public final class MapData {

  /** Ширина карты. */
  private int width;

  /** Высота карты. */
  private int height;

  /**
   * Индексы комбинаций ресурсов {@link #levelCombos} для каждой ячейки
   * карты. Индексы больше 127 хранятся как отрицательные значения.
   */
  private byte[][] tiles;

  /** Различные комбинации ресурсов, встречающиеся на карте. */
  private ResourceList[] levelCombos;

  /**
   * Читает карту из потока.
   *
   * @param in Поток с данными карты.
   * @param ls Экран загрузки для отображения прогресса или <tt>null</tt>.
   * @param needsCache Значение <tt>true</tt> &mdash; сохранять комбинации
   *                   ресурсов ячеек и собирать используемые ресурсы.
   * @param lowMemory Не используется.
   * @exception IOException Если данные не удалось прочитать или на карте
   * больше 256 различных комбинаций ресурсов.
   */
  public MapData(InputStream in, LoadingScreen ls, boolean needsCache,
                 boolean lowMemory) throws IOException {

    DataInputStream din = new DataInputStream(in);
    if (ls != null) {
      ls.setMessage(ls.localize("loading.staticmap", "Loading map tiles"));
      ls.setProgress(0);
    }

    // Width and height are single unsigned bytes, 0..255; at end of stream read returns -1 and the
    // array allocation fails.
    width = din.read();
    height = din.read();

    final Vector combos = new Vector(); // list of levels combinations
    final Vector objectCopies;          // Used for caching

    if (needsCache) {
      objectCopies = new Vector(StaticResource.getCount());
    } else {
      objectCopies = null;
    }

    tiles = new byte[width][height];
    for (int sx = 0; sx < width; sx++) {
      for (int sy = 0; sy < height; sy++) {
        // Получаем игровые ресурсы, хранящиеся на текущей ячейке
        final ResourceList resList = new ResourceList(din);
        // Without caching, tiles stays all zero and levelCombos stays null, so getLevelCombo and
        // findObjectAt cannot be used on such a map.
        if (needsCache) {
          int tileId = combos.indexOf(resList);
          if (tileId == -1) {
            combos.addElement(resList);
            tileId = combos.size() - 1;
          }
          // Only ids 0..255 fit the packed byte, so a map with more than 256 distinct cell
          // combinations is rejected.
          if (tileId > 255) {
            throw new IOException("Number of levels combinations on this map is too big (>255)");
          }

          // Индексы больше 127 сохраняются отрицательными
          tiles[sx][sy] = (byte) ((tileId <= Byte.MAX_VALUE) ? tileId : Byte.MAX_VALUE - tileId);
        }

        // Собираем используемые статичные ресурсы и при необходимости
        // заранее загружаем их изображения
        if (needsCache) {
          for (int index = 0; index < resList.getResourceCount(); index++) {
            final StaticResource stat = resList.getResource(index).getResource();
            if (!objectCopies.contains(stat)) {
              objectCopies.addElement(stat);
            }
            if (GameState.isPreloadOn()) {
              stat.getImage().loadImage(stat.getFrameIndex(), 0);
            }
          }
        }
      }

      // Обновляем индикатор загрузки
      if (ls != null) {
        // Progress is per column: with width 4 it reports 0, 25, 50, 75, then 100 after the loop.
        ls.setProgress((int) ((double) sx * 100 / width));
      }
    }

    if (ls != null) {
      ls.setProgress(100);
    }

    if (needsCache) {
      levelCombos = new ResourceList[combos.size()];
      combos.copyInto(levelCombos);
    }

    if (ls != null) {
      ls.setMessage(null);
    }
  }

  /**
   * Возвращает ширину карты.
   *
   * @return Ширина карты.
   */
  public final int getWidth() {
    return width;
  }

  /**
   * Возвращает высоту карты.
   *
   * @return  высота карты
   */
  public final int getHeight() {
    return height;
  }

  /**
   * Возвращает комбинацию статичных ресурсов ячейки <i>x</i>-<i>y</i>.
   *
   * @param tx Индекс ячейки по горизонтали
   * @param ty Индекс ячейки по вертикали
   * @return Комбинация статичных ресурсов ячейки.
   */
  public final ResourceList getLevelCombo(final int tx, final int ty) {
    final int tileId = tiles[tx][ty];
    // Indices above 127 were stored as 127 minus the index, so a stored -1 maps back to 128 and
    // -128 to 255.
    return (tileId >= 0) ? levelCombos[tileId] : levelCombos[Byte.MAX_VALUE - tileId];
  }

  /**
   * Проверяет, лежат ли индексы ячейки в пределах карты.
   *
   * @param tx Индекс ячейки по горизонтали
   * @param ty Индекс ячейки по вертикали
   * @return <tt>true</tt>, если ячейка с заданными индексами существует.
   */
  public final boolean isInside(final int tx, final int ty) {
    if (tx >= 0 && tx < width && ty >= 0 && ty < height) {
      return true;
    }
    return false;
  }

  /**
   * Возвращает статичный ресурс, изображение которого закрывает точку с
   * заданными координатами; ресурсы ячейки проверяются от верхнего к нижнему.
   *
   * @param x Координата <i>X</i>
   * @param y Координата <i>Y</i>
   * @return Найденный ресурс или <tt>null</tt>.
   */
  public final ResourceKey findObjectAt(int x, int y) {
    ResourceList list;
    // off is a shared field, so concurrent calls on the same map overwrite each other's cell
    // indices.
    if ((list = Game.findSpriteAt(this, x, y, off)) != null) { // индексы найденной ячейки записываются в off
      // Iterates from the last resource down so the topmost drawn resource wins the hit test.
      for (int i = list.getResourceCount() - 1; i >= 0; i--) {
        final ResourceKey key = list.getResource(i);
        final StaticResource res = key.getResource();
        if (CachedPicture.isPixelSet(res.getImage().loadImage(res.getFrameIndex(), 0),
                                     x - Game.tileToPixelX(off[0], off[1]),
                                     y - Game.tileToPixelY(off[0], off[1]),
                                     key.isMirroredH(), key.isMirroredV())) {
          return key;
        }
      }
    }

    return null;
  }

  /** Индексы ячейки, найденной в {@link #findObjectAt(int, int)}. */
  private int[] off = new int[2];

}
