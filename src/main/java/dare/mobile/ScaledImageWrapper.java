package dare.mobile;

import javax.microedition.lcdui.Image;

/**
 * <p>Изображение, получаемое из другого изображения
 * {@link dare.mobile.CachedPicture}.</p>
 */
public final class ScaledImageWrapper extends CachedPicture {

  private CachedPicture source;

  public ScaledImageWrapper(CachedPicture source) {
    this.source = source;
  }

		protected final Image decodeImage(final int gameWidth,
                                  		final int imgWidth, final int imgHeight) 
		{
			int w = imgWidth;
			// A zero width means the size is computed from the source reader; height 0 turns off
			// the height constraint in readImage.
			if (w == 0) 
			{
				computeSize(source.reader.getWidth(), source.reader.getHeight(), 32);
				w = knownSize;
			}		
	
			trimCache(w, memoryLimit);
			return source.reader.getImage(gameWidth, imgHeight, imgHeight != 0, 500);
	}
}
