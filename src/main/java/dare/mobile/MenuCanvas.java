/*
 * Shows a full-screen message box. Its paragraphs are wrapped to the canvas width, stacked
 * vertically, and scrolled in 8-pixel steps inside a band between the title and the soft-key
 * labels at the bottom. Soft keys, FIRE or the menu key close the box and record whether the left
 * command was chosen. showAndWait creates and shows a box, then blocks on the canvas's own monitor
 * until close sets closed and calls notifyAll.
 */
package dare.mobile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameState;
import unnamed.TextWrapper;

public final class MenuCanvas extends Canvas
{
    private TextWrapper[] paragraphs;
    private int scrollY;
    private int[] paragraphHeights;
    private BitmapFont menuFont;
    private BitmapFont smallFont;
    private CharBuffer title;
    private CharBuffer rightLabel;
    private int headerHeight;
    private int[] paragraphTops;
    private CharBuffer leftLabel;
    private int viewHeight;
    private int contentHeight;
    private int lineHeight;
    private CachedPicture background;
    /**
     * The screen shown again when the box closes; it may be null, in which case close only wakes
     * the waiting thread.
     */
    private unnamed.MenuCanvas owner;
    /**
     * True only when the box was closed through the left soft key or FIRE, and only while a left
     * label exists.
     */
    private boolean confirmed;
    /**
     * Guarded by this object's monitor and set once by close; showAndWait waits on it.
     */
    private boolean closed;
    
    public MenuCanvas(final unnamed.MenuCanvas owner, final CharBuffer[] array, final CachedPicture background, final String titleText, final String leftText, final String rightText) {
        this.menuFont = Midlet.getMenuFont();
        this.smallFont = Midlet.getSmallFont();
        this.owner = owner;
        this.background = background;
        this.setFullScreenMode(true);
        if (titleText != null) {
            this.title = new CharBuffer(titleText);
        }
        if (leftText != null) {
            this.leftLabel = new CharBuffer(leftText);
        }
        if (rightText != null) {
            this.rightLabel = new CharBuffer(rightText);
        }
        this.paragraphs = new TextWrapper[array.length];
        for (int i = 0; i < array.length; ++i) {
            final TextWrapper textWrapper = new TextWrapper(array[i], 4);
            textWrapper.wrap(this.getWidth(), this.smallFont);
            this.paragraphs[i] = textWrapper;
        }
        this.layout();
    }
    
    /**
     * Example: with a small-font line height of 10 and a menu-font line height of 12, lineHeight
     * is 14 and headerHeight is 16, so a 200-pixel screen leaves viewHeight 170. A three-line
     * paragraph takes 42 pixels, and an empty one still takes 14.
     */
    private void layout() {
        this.paragraphTops = new int[this.paragraphs.length];
        this.paragraphHeights = new int[this.paragraphs.length];
        this.lineHeight = this.smallFont.getLineHeight() + 4;
        this.headerHeight = this.menuFont.getLineHeight() + 4;
        this.viewHeight = this.getHeight() - this.headerHeight - this.lineHeight;
        int i = 0;
        for (int j = 0; j < this.paragraphs.length; ++j) {
            final TextWrapper textWrapper = this.paragraphs[j];
            textWrapper.wrap(this.getWidth(), this.smallFont);
            final CharBuffer[] lines = textWrapper.getLines();
            int length;
            if (lines.length > 0) {
                length = lines.length * this.lineHeight;
            }
            else {
                length = this.lineHeight;
            }
            this.paragraphTops[j] = i;
            this.paragraphHeights[j] = length;
            i += length;
        }
        this.contentHeight = i;
        // Starting at minus the header height puts content y 0 at screen y headerHeight, just
        // under the title, because paint subtracts scrollY from each paragraph top.
        this.scrollY = -this.headerHeight;
    }
    
    public final void paint(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Anchor 3 is HCENTER | VCENTER, so the background is centred on the canvas.
        graphics.drawImage(this.background.getImage(), this.getWidth() / 2, this.getHeight() / 2, 3);
        // Paragraph text is clipped to the band between the header and the bottom label row, so
        // scrolled text never overwrites the title or the labels.
        graphics.setClip(0, this.headerHeight, this.getWidth(), this.viewHeight);
        final int n = this.getWidth() / 2;
        if (this.paragraphs != null && this.paragraphs.length > 0) {
            // find the range of paragraphs that intersect the visible area
            int n2 = -1;
            int n3 = -1;
            for (int i = 0; i < this.paragraphs.length; ++i) {
                final int n4 = this.paragraphTops[i];
                final int n5 = this.paragraphHeights[i];
                // The first paragraph whose bottom reaches scrollY starts the drawn range, and
                // each later paragraph extends it.
                if (n2 == -1 && n4 + n5 >= this.scrollY) {
                    n2 = i;
                    n3 = i;
                }
                // Paragraphs are stored top to bottom, so once one starts below the screen, none
                // after it can be visible.
                if (n4 > this.scrollY + this.getHeight()) {
                    break;
                }
                n3 = i;
            }
            for (int j = n2; j <= n3; ++j) {
                final int n6 = this.paragraphTops[j] - this.scrollY;
                final CharBuffer[] lines = this.paragraphs[j].getLines();
                for (int k = 0; k < lines.length; ++k) {
                    final CharBuffer charBuffer = lines[k];
                    // Each line is centred on the canvas middle and shifted right by 2 pixels.
                    TextUtil.drawText(charBuffer, this.smallFont, graphics, n - this.smallFont.stringWidth(charBuffer) / 2 + 2, n6 + k * this.lineHeight, 0);
                }
            }
        }
        // The clip is reset so the title and labels can be drawn in the header and the bottom row.
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.title != null) {
            TextUtil.drawText(this.title, this.menuFont, graphics, n - this.menuFont.stringWidth(this.title) / 2, 2, 0);
        }
        if (this.leftLabel != null) {
            TextUtil.drawText(this.leftLabel, this.smallFont, graphics, 2, this.getHeight() - 2 - this.smallFont.getLineHeight(), 0);
        }
        if (this.rightLabel != null) {
            TextUtil.drawText(this.rightLabel, this.smallFont, graphics, this.getWidth() - 2 - this.smallFont.stringWidth(this.rightLabel), this.getHeight() - 2 - this.smallFont.getLineHeight(), 0);
        }
    }
    
    /**
     * Held keys repeat as presses, so holding UP or DOWN keeps scrolling.
     */
    public final void keyRepeated(final int n) {
        this.keyPressed(n);
    }
    
    /**
     * The menu key always cancels. A soft key acts only when its label is shown: left confirms and
     * right cancels.
     */
    public final void keyPressed(final int n) {
        if (n == GameState.menuKey) {
            this.confirmed = false;
            this.close();
            return;
        }
        if (n == GameState.leftSoftKey && this.leftLabel != null) {
            this.confirmed = true;
            this.close();
            return;
        }
        if (n == GameState.rightSoftKey && this.rightLabel != null) {
            this.confirmed = false;
            this.close();
            return;
        }
        switch (this.getGameAction(n)) {
            case UP: {
                // Scrolling up stops at -headerHeight, the position where the first paragraph sits
                // right under the title.
                if (this.scrollY > -this.headerHeight) {
                    this.scrollY -= 8;
                    if (this.scrollY < -this.headerHeight) {
                        this.scrollY = -this.headerHeight;
                    }
                    this.repaint();
                    return;
                }
                break;
            }
            case DOWN: {
                // Example: with contentHeight 300, headerHeight 16 and viewHeight 170, scrollY is
                // clamped at 300 - 186 = 114. If the content fits in the band, no scrolling
                // happens.
                if (this.scrollY + this.headerHeight + this.viewHeight <= this.contentHeight) {
                    this.scrollY += 8;
                    if (this.scrollY + this.headerHeight + this.viewHeight > this.contentHeight) {
                        this.scrollY = this.contentHeight - (this.headerHeight + this.viewHeight);
                    }
                    this.repaint();
                    return;
                }
                break;
            }
            // FIRE confirms only when a left label exists; otherwise the key is swallowed.
            case FIRE: {
                if (this.leftLabel != null) {
                    this.confirmed = true;
                    this.close();
                }
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * The owner is shown before the waiting thread is woken, so the caller of showAndWait resumes
     * with the previous screen already back.
     */
    private void close() {
        if (this.owner != null) {
            this.owner.show();
        }
        synchronized (this) {
            this.closed = true;
            this.notifyAll();
        }
    }
    
    // Shows a message box and blocks until it is closed; returns true when the left command was chosen.
    public static boolean showAndWait(final unnamed.MenuCanvas menuScreen, final String s, final String s2, final String s3, final String s4, final CachedPicture cachedPicture) {
        // The text s becomes the single paragraph, s2 the title, s3 the left (confirm) label and
        // s4 the right (cancel) label. A null label hides that key's action. The callers shown
        // here are worker threads, which stay blocked until the box closes.
        final MenuCanvas menuCanvas2 = new MenuCanvas(menuScreen, new CharBuffer[] { new CharBuffer(s) }, cachedPicture, s2, s3, s4);
        Midlet.show(menuCanvas2);
        synchronized (menuCanvas2) {
            try {
                // A box closed before this wait began has set closed, so the wait is skipped.
                while (!menuCanvas2.closed) {
                    menuCanvas2.wait();
                }
            }
            catch (InterruptedException ex) {}
        }
        // If the wait is interrupted, the loop exits early and confirmed keeps its default of
        // false unless a confirm already happened.
        return menuCanvas2.confirmed;
    }
}
