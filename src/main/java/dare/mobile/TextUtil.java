/*
 * Static helpers that draw a CharBuffer or a String with a BitmapFont, plus a pixel test that
 * tells whether an ARGB value counts as transparent.
 */
package dare.mobile;

import javax.microedition.lcdui.Graphics;

public final class TextUtil
{
    private TextUtil() {
    }
    
    public static void drawText(final CharBuffer charBuffer, final BitmapFont bitmapFont, final Graphics graphics, final int n, final int n2, final int n3) {
        final char[] chars = charBuffer.getChars();
        bitmapFont.drawChars(graphics, chars, n, n2, n3, 0, chars.length);
    }
    
    public static void drawLabel(final String s, final BitmapFont bitmapFont, final Graphics graphics, final int n, final int n2, final int n3) {
        bitmapFont.drawString(graphics, s, n, n2, 1);
    }
    
    /**
     * Transparent means an alpha byte of zero, or low 24 bits equal to exactly 0x00FFFF. Example:
     * 0xFF00FFFF is transparent, while 0xFF00FF00 is not.
     */
    public static boolean isTransparent(final int n) {
        return (n & 0xFF000000) == 0x0 || (n & 0xFFFFFF) == 0xFFFF;
    }
}
