/*
 * Ties a picture reader to one frame: every decode request uses the stored frame index in place of
 * the requested phase.
 */
package dare.mobile;

import javax.microedition.lcdui.Image;

public final class IndexedImage extends CachedPicture {

    private byte frameIndex;

    IndexedImage( CachedPicture source, int phase ) {
        super( source.reader );
        this.frameIndex = (byte)phase;
    }

    protected final Image decodeImage( int phase, int size, int color ) {
        return super.decodeImage( this.frameIndex, size, color );
    }
}
