/*
 * Shows a block of centered, word-wrapped text inside a host screen. layout wraps the text to the
 * host width and records the resulting height, and paint draws the cached lines. Whether the item
 * takes focus depends on whether a control was passed in.
 */
package unnamed;

import dare.mobile.BitmapFont;
import dare.mobile.CharBuffer;
import dare.mobile.TextUtil;

import javax.microedition.lcdui.Graphics;

/**
 * Simple multi-lined text field.
 */
public final class TextItem extends Screen {
    private String text = "";
    private Screen parent = null;
    private TextWrapper wrapped;
    private int height;

    /**
     * Creates text item with given text.
     * 
     * @param textStr
     *            Text to display
     * @param p
     *            Parent control, or null
     */
    public TextItem(String textStr, Screen p) {
        super(4, 4);

        text = textStr;
        parent = p;
        // Registers this item as the parent of the given control; once a control is given,
        // isFocusable returns false.
        if (parent != null) {
            parent.setParent(this);
        }
    }

    public final int getContentHeight() {
        return height;
    }

    public final void layout() {
        wrapped = new TextWrapper(new CharBuffer(text), getMargin());
        wrapped.wrap(getHost().getWidth(), getFont());

        // Each line takes the font line height plus the scroll spacing, with one extra spacing at
        // the end; for example, 3 lines of height 10 with spacing 2 give 3*12+2 = 38.
        height = ((getFont().getLineHeight() + getScroll()) * wrapped.lines.length) + getScroll();
    }

    public final void paint(Graphics g, int offset) {
        BitmapFont font = getFont();
        int state = (isActive() ? 0 : 1);

        // Nothing is drawn until layout has produced the wrapped lines.
        if (wrapped != null && wrapped.lines != null) {
            for (int i = 0; i < wrapped.lines.length; i++) {
                CharBuffer line = wrapped.lines[i];

                // Each line is centered horizontally and moves down one line height plus spacing
                // from the slot's top.
                TextUtil.drawText(
                        line,
                        font,
                        g,
                        // centered text
                        // TODO: make vertical alignment modes
                        (getHost().getWidth() - getFont().stringWidth(line)) / 2,
                        getSlot() + offset + getScroll() + i
                                * (getFont().getLineHeight() + getScroll()), state);
            }
        }
    }

    public final boolean isFocusable() {
        if (parent == null) {
            return true;
        }

        return false;
    }
}
