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

		protected final Image decodeImage(final int frame,
                                  		final int size, final int color) 
		{
			int w = size;
			// A zero size means the size is computed from the source reader; colour 0 turns off
			// recolouring in getImage.
			if (w == 0) 
			{
				computeSize(source.reader.getWidth(), source.reader.getHeight(), 32);
				w = knownSize;
			}		
	
			trimCache(w, memoryLimit);
			return source.reader.getImage(frame, color, color != 0, 500);
	}
}
