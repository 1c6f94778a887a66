/*
 * Shows a block of text that is wrapped to the host width and centred line by line, and runs
 * onSelect when FIRE is pressed. layout builds a TextWrapper and computes the block's width,
 * height and top-left corner, which paint then reads. Because of this, layout must run after the
 * host is set and before paint. onDispose drops the wrapper, so layout has to run again before the
 * next paint. The style passed to the text renderer depends on whether the screen is active.
 */
package unnamed;

import dare.mobile.BitmapFont;
import dare.mobile.CachedPicture;
import dare.mobile.CharBuffer;
import dare.mobile.TextUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextScreen extends Screen {

    /**
     * These are style numbers passed to TextUtil.drawText, one for the active state and one for
     * the inactive state.
     */
    private int focusedStyle;
    private int plainStyle;
    private int height;
    private CharBuffer text;
    private int x, y;
    /**
     * Width of the widest wrapped line plus both margins; it is used to centre the block and each
     * line within it.
     */
    private int lineWidth;
    private TextWrapper layout;
    private boolean pressed = false;
    
    public TextScreen(String text, CachedPicture img, String title) {
        this(text);
        super.setTitle(new CharBuffer(title));
    }
    
    public TextScreen(String text) {
        super(4, 3);
        this.focusedStyle = 0;
        this.plainStyle = 1;
        this.text = new CharBuffer(text);
    }
    
    public final void resetStyle(int focused, int plain) {
        this.focusedStyle = 0;
        this.plainStyle = 1;
    }

    public final int getContentHeight() {
        return this.height;
    }

    public final void layout() {
        int textHeight = 0;  
        lineWidth = 0;
        
        if(text != null) {
            layout = new TextWrapper(text, getMargin());
            // The host width minus both margins is passed, and wrap then removes its own padding
            // (the margin again) from each side. For example, with a host width of 176 and a
            // margin of 4, wrap receives 168 and fits words into 160.
            layout.wrap(getHost().getWidth() - (getMargin() << 1), getFont());
            
            CharBuffer[] lines = layout.getLines();
            for(int line = 0; line < lines.length; line++) {
                int lw = getFont().stringWidth(lines[line]) + (getMargin() << 1);
                if(lw > lineWidth) {
                    lineWidth = lw;
                }
            }
            
            // Each line takes the font's line height plus the scroll value, and one more scroll
            // value is added at the end. For example, 3 lines with a line height of 10 and a
            // scroll of 3 give 3*13+3 = 42.
            textHeight = lines.length * (getFont().getLineHeight() + getScroll()) + getScroll();
        }
        
        height = Math.max(textHeight, 0);
        
        this.x = (getHost().getWidth() - lineWidth) / 2;            
        // Because height equals textHeight here, the top offset works out to just getScroll().
        this.y = ((height - textHeight) / 2) + getScroll();
    }

    public final void paint(Graphics g, int y) {
        BitmapFont font = getFont();
        int style = isActive() ? focusedStyle : plainStyle;
        
        if(text != null) {
            CharBuffer[] lines = layout.getLines();
            
            // While pressed, all text is drawn one pixel right and one pixel down.
            int offX = pressed ? 1 : 0;
            int offY = pressed ? 1 : 0;
            
            for(int line = 0; line < lines.length; line++) {
                // Each line is centred within lineWidth, starting at x. Its y adds the slot, the
                // caller's y, the top offset and the line index times the line pitch.
                TextUtil.drawText(lines[line], font, g, 
                        x + ((lineWidth - getFont().stringWidth(lines[line])) / 2) + offX,
                        getSlot() + y + this.y + (getFont().getLineHeight() + getScroll()) * line + offY,
                        style);
            }
        }
    }
    
    protected void onSelect() {
    }

    public final boolean onKey(int key) {
        switch(key) {
            // Fire paints the pressed look immediately through serviceRepaints before onSelect
            // runs, then clears the flag without another repaint.
            case Canvas.FIRE:
                pressed = true;
                repaint();
                getHost().serviceRepaints();
                onSelect();
                pressed = false;
                return true;
            default:
                return super.onKey(key);
        }
    }
    
    public final void onHide() {
        pressed = false;
    }
    
    public final void onDispose() {
        // paint reads the wrapper whenever the text is non-null, so layout must run again before
        // the next paint.
        layout = null;
    }

}
