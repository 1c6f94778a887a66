/*
 * Full-screen canvas that shows a background picture, a fixed loading caption and, while loading
 * runs, a message with a progress bar. Loaders call setMessage, setProgress and localize, and each
 * change that affects the display triggers a repaint.
 */
package dare.mobile;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import unnamed.Localizer;

public final class LoadingScreen extends Canvas {

    private CharBuffer message;
    private CharBuffer loadingText;
    private CachedPicture screen;
    private int progress;
    private BitmapFont menuFont;
    private BitmapFont smallFont;
    private Localizer localizer;

    public LoadingScreen( CachedPicture screen, String iconPack ) {
        // -1 hides the progress bar.
        this.progress = -1;
        this.menuFont = Midlet.getMenuFont();
        this.smallFont = Midlet.getSmallFont();
        this.localizer = null;
        this.setFullScreenMode( true );
        this.setMessage( null );
        this.screen = screen;
        try {
            // If the localizer fails to load, localize returns the supplied defaults.
            this.localizer = new Localizer( "loading." );
        } catch ( IOException e ) {
            ErrorLog.log( "Localization error at loading screen", e );
        }
        this.loadingText = new CharBuffer( this.localize( "loading.wait", "LOADING..." ) );
        this.screen.getImage();
    }

    public final void setMessage( String message ) {
        this.message = ( message != null ) ? new CharBuffer( message ) : null;
        this.repaint();
    }

    protected final void paint( Graphics g ) {
        g.drawImage( this.screen.getImage(), this.getWidth() / 2, this.getHeight() / 2, 3 );

        // Layout runs bottom-up: the bar sits two small-font lines above the bottom, the caption
        // one menu line above the bar, and the message inside the bar.
        int sfHeight = this.smallFont.getLineHeight() + 4;
        int mfHeight = this.menuFont.getLineHeight() + 4;
        int barWidth = this.getWidth() - 8;
        int barY = this.getHeight() - sfHeight * 2;

        // The bar is drawn only with both a progress value and a message, and the filled width
        // scales by progress: a width of 240 gives a 232-wide bar, and 50 percent fills 116.
        if ( this.progress != -1 && this.message != null ) {
            g.setColor( 16777215 );
            g.fillRect( ( this.getWidth() - barWidth ) / 2, barY, barWidth, sfHeight );
            g.setColor( 10066329 );
            g.fillRect( ( this.getWidth() - barWidth ) / 2, barY, this.progress * barWidth / 100, sfHeight );
        }

        TextUtil.drawText( this.loadingText, this.menuFont, g, ( this.getWidth() - this.menuFont.stringWidth( this.loadingText ) ) / 2, barY - mfHeight, 1 );
        if ( this.message != null ) {
            TextUtil.drawText( this.message, this.smallFont, g, ( this.getWidth() - this.smallFont.stringWidth( this.message ) ) / 2, barY + 2, 0 );
        }
    }

    public final void setProgress( int progress ) {
        // Repaints only when the value changes.
        if ( this.progress != progress ) {
            this.progress = progress;
            this.repaint();
        }
    }

    public final CachedPicture getScreen() {
        return this.screen;
    }

    public final String localize( String key, String defaultKey ) {
        return this.localizer != null ? this.localizer.getString( key, defaultKey ) : defaultKey;
    }

    public final void releaseScreen() {
        if ( this.screen != null ) {
            this.screen.release();
        }
    }
}
