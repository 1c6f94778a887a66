/*
 * Renders and measures text with a bitmap font whose metrics come from the inherited extraHeader
 * bytes. The constructor parses those bytes into character ranges, gives each character a
 * consecutive glyph id and records its advance. Drawing maps each character to a glyph id with
 * findGlyph, then getGlyphImage fetches that glyph's image for one color from a 100-slot cache per
 * color. When the cache is full, the slot with the lowest use stamp from nextUseStamp is evicted.
 * slotOfGlyph and slotGlyph are kept as inverse maps between glyphs and slots, and clearColorCache
 * resets both maps for a color.
 */
package dare.mobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends FontLoader
{

    /**
     * Marks an empty slot or a glyph without a slot; stored in a byte it reads back as 255 after &
     * 0xff, and in a short as 0xffff after & 0xffff.
     */
    private static final int NON_SELECTED = -1;
    private int glyphCount;
    private int maxWidth;
    private int lineHeight;
    private int spaceWidth;
    private int spacing;
    private char rangeStarts[];
    private char rangeEnds[];
    private byte glyphAdvances[];
    /**
     * For each range, maps a character's offset from the range start to its glyph id.
     */
    private short glyphIndex[][];
    private int colorCount;
    /**
     * Per color, 100 cache slots; a null entry is a free slot, which is taken before any eviction.
     */
    private CachedPicture glyphImages[][];
    /**
     * Use stamp of each slot; the lowest stamp among occupied slots is evicted first.
     */
    private short lastUsed[][];
    /**
     * Glyph id held by each slot, the inverse of slotOfGlyph.
     */
    private short slotGlyph[][];
    /**
     * Slot index holding each glyph per color, stored as a byte; slots 0 to 99 fit.
     */
    private byte slotOfGlyph[][];
    private int useCounter;
    /**
     * Color value for each color index, passed to CachedPicture.loadImage when a glyph is loaded.
     */
    private int colors[];
    private int maxGlyphWidth;

    public BitmapFont(String name, int colors[])
        throws IOException
    {
        this(name, colors, true);
    }

    public BitmapFont(String name, int colors[], boolean keepLoaded)
        throws IOException
    {
        super(name, keepLoaded);
        useCounter = 0;
        maxGlyphWidth = 0;
        // Without the header bytes no metrics can be read, so construction fails with an
        // IOException.
        if(extraHeader == null)
            throw new IOException("Font metadata not found");
        // Header layout: short glyph count, two skipped shorts, short max width, short line
        // height, byte space width, byte spacing, then the range table.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(extraHeader));
        glyphCount = dis.readShort();
        this.colors = colors;
        colorCount = colors.length;
        dis.readShort();
        dis.readShort();
        maxWidth = dis.readShort();
        lineHeight = dis.readShort();
        spaceWidth = dis.readByte();
        spacing = dis.readByte();
        // Every color gets 100 slots whatever the glyph count, while slotOfGlyph is sized by the
        // glyph count.
        glyphImages = new CachedPicture[colorCount][100];
        lastUsed = new short[colorCount][100];
        slotGlyph = new short[colorCount][100];
        slotOfGlyph = new byte[colorCount][glyphCount];
        for(int i = 0; i < 100; i++)
        {
            for(int color = 0; color < colorCount; color++)
            {
                glyphImages[color][i] = null;
                lastUsed[color][i] = NON_SELECTED;
                slotGlyph[color][i] = NON_SELECTED;
            }
        }

        // Each range is an inclusive start and end char followed by one advance byte per
        // character. Ids run on across ranges in file order: ranges 'A'-'C' then '0'-'1' give ids
        // 0-2 and 3-4.
        short rangesCount = dis.readShort();
        rangeStarts = new char[rangesCount];
        rangeEnds = new char[rangesCount];
        glyphAdvances = new byte[glyphCount];
        glyphIndex = new short[rangesCount][];
        int glyphId = 0;
        maxGlyphWidth = 0;
        for(int range = 0; range < rangesCount; range++)
        {
            char rangeStart = rangeStarts[range] = dis.readChar();
            char rangeEnd = rangeEnds[range] = dis.readChar();
            int rangeSize = (rangeEnd - rangeStart) + 1;
            short index[] = glyphIndex[range] = new short[rangeSize];
            for(int i = 0; i < rangeSize; i++)
            {
                byte width = glyphAdvances[glyphId] = dis.readByte();
                if(width > maxGlyphWidth)
                    maxGlyphWidth = width;
                for(int color = 0; color < colorCount; color++)
                    slotOfGlyph[color][glyphId] = NON_SELECTED;

                index[i] = (short)glyphId++;
            }

        }

        // The parsed header bytes are dropped once the tables are built.
        extraHeader = null;
    }

    /**
     * Scans the ranges linearly and the first range containing the symbol wins; for 'B' in 'A'-'C'
     * it returns glyphIndex[range][1]. Returns -1 when no range covers the symbol.
     */
    private int findGlyph(char symbol)
    {
        for(int range = 0; range < rangeStarts.length; range++)
        {
            char start = rangeStarts[range];
            char end = rangeEnds[range];
            if(symbol >= start && symbol <= end)
                return glyphIndex[range][symbol - start];
        }

        return -1;
    }

    /**
     * Synchronized together with clearColorCache, so slot tables are never changed by both at
     * once.
     */
    private synchronized Image getGlyphImage(int glyph, int color)
    {
        int slot = slotOfGlyph[color][glyph] & 0xff;
        // 255 is the stored -1, meaning this glyph has no slot for this color yet.
        if(slot == 255)
        {
            // Take a free slot, or else the least recently used one
            slot = -1;
            short minLastUsed = -1;
            // The first null slot ends the search. Otherwise the first occupied slot is taken, and
            // later slots replace it only with a strictly lower stamp, so ties keep the earliest
            // slot.
            for(int i = 0; i < 100; i++)
            {
                if(glyphImages[color][i] == null)
                {
                    slot = i;
                    break;
                }
                short lastUsedValue = lastUsed[color][i];
                if(slot != -1 && minLastUsed <= lastUsedValue)
                {
                    continue;
                }
                slot = i;
                minLastUsed = lastUsedValue;
            }

            // The evicted slot's previous glyph loses its mapping, so its next draw loads it
            // again.
            int freeGlyph = slotGlyph[color][slot] & 0xffff;
            if(freeGlyph != 0xffff)
                slotOfGlyph[color][freeGlyph] = NON_SELECTED;
            lastUsed[color][slot] = nextUseStamp();
            slotGlyph[color][slot] = (short)glyph;
            CachedPicture picture = glyphImages[color][slot] = new CachedPicture(this);
            slotOfGlyph[color][glyph] = (byte)slot;
            return picture.loadImage(glyph, colors[color]);
        } else
        {
            lastUsed[color][slot] = nextUseStamp();
            return glyphImages[color][slot].loadImage(glyph, colors[color]);
        }
    }

    /**
     * Stamps rise by one per use. At Short.MAX_VALUE every stamp of every color is zeroed and
     * counting restarts at 1, so stamps always fit in a short and stay positive.
     */
    private short nextUseStamp()
    {
        if(useCounter < Short.MAX_VALUE)
        {
            useCounter++;
        } else   
        {
            // Counter would overflow: reset all stamps
            for(int c = 0; c < colorCount; c++)
            {
                for(int i = 0; i < 100; i++)
                    lastUsed[c][i] = 0;
            }

            useCounter = 1;
        }
        return (short)useCounter;
    }

    /**
     * A space advances by spaceWidth + spacing without drawing, and a character with no glyph is
     * skipped without advancing. Each glyph is centered in a maxWidth cell: with maxWidth 10 and
     * width 6 it is drawn at xpos - 2. Anchor 20 is TOP | LEFT.
     */
    public final void drawString(Graphics g, String str, int x, int y, int color)
    {
        int xpos = x;
        for(int i = 0; i < str.length(); i++)
        {
            char symbol = str.charAt(i);
            if(symbol == ' ')
            {
                xpos += spaceWidth + spacing;
                continue;
            }
            int glyph = findGlyph(symbol);
            if(glyph == -1)
                continue;
            int glyphWidth = glyphAdvances[glyph];
            Image glyphImage = getGlyphImage(glyph, color);
            if(glyphImage != null)
                g.drawImage(glyphImage, xpos - ((maxWidth - glyphWidth) / 2), y, 20);
            xpos += glyphWidth + spacing;
        }

    }

    /**
     * Same layout as drawString over chars[offset] to chars[offset + length - 1], without the
     * null-image check.
     */
    public final void drawChars(Graphics g, char chars[], int x, int y, int color, 
            int offset, int length)
    {
        int xpos = x;
        for(int i = 0; i < length; i++)
        {
            char symbol = chars[offset + i];
            if(symbol == ' ')
            {
                xpos += spaceWidth + spacing;
                continue;
            }
            int glyph = findGlyph(symbol);
            if(glyph == -1)
                continue;
            int glyphWidth = glyphAdvances[glyph];
            g.drawImage(getGlyphImage(glyph, color), xpos - ((maxWidth - glyphWidth) / 2), y, 20);
            xpos += glyphWidth + spacing;
        }

    }

    /**
     * Adds advance plus spacing per character, then removes the trailing spacing. With widths 5
     * and 6 and spacing 1, "ab" gives 13 and then 12. An empty string stays 0.
     */
    public final int stringWidth(String str)
    {
        int stringLength = 0;
        for(int i = 0; i < str.length(); i++)
        {
            char symbol = str.charAt(i);
            if(symbol == ' ')
            {
                stringLength += spaceWidth + spacing;
                continue;
            }
            int glyph = findGlyph(symbol);
            if(glyph == -1)
                continue;
            stringLength += glyphAdvances[glyph] + spacing;
        }

        if(stringLength > spacing)
            stringLength -= spacing;
        return stringLength;
    }

    /**
     * Same sum as the String overload, taken over the whole array returned by getChars.
     */
    public final int stringWidth(CharBuffer buf)
    {
        char chars[] = buf.getChars();
        int i = 0;

        int stringLength = 0;
        for(int j = chars.length; i < j; i++)
        {
            char symbol = chars[0 + i];
            if(symbol == ' ')
            {
                stringLength += spaceWidth + spacing;
                continue;
            }
            int glyph = findGlyph(symbol);
            if(glyph == -1)
                continue;
            stringLength += glyphAdvances[glyph] + spacing;
        }

        if(stringLength > spacing)
            stringLength -= spacing;
        return stringLength;
    }

    public final int charWidth(char ch)
    {
        // Returns the '-' glyph's advance whatever ch is, or spaceWidth if the font has no '-'.
        int glyph = findGlyph('-');
        if(glyph != -1)
        {
            return glyphAdvances[glyph];
        } else
        {
            return spaceWidth;
        }
    }

    public final int getLineHeight()
    {
        return lineHeight;
    }

    public final int getMaxGlyphWidth()
    {
        return maxGlyphWidth;
    }

    /**
     * Releases each cached picture for one color and resets all its slot and glyph mappings, so
     * later draws reload from scratch.
     */
    private synchronized void clearColorCache(int color)
    {
        for(int i = 0; i < 100; i++)
        {
            CachedPicture picture = glyphImages[color][i];
            if(picture != null)
                picture.release();
            glyphImages[color][i] = null;
            lastUsed[color][i] = NON_SELECTED;
            slotGlyph[color][i] = NON_SELECTED;
        }

        for(int i = 0; i < glyphCount; i++)
            slotOfGlyph[color][i] = NON_SELECTED;

    }

    public final synchronized void clearCache(int color)
    {
        // Clears the caches of every color in turn, whatever argument is passed.
        for(int c = 0; c < colorCount; c++)
        {
            if(c == -1)
                continue;
            clearColorCache(c);
        }

    }

    /**
     * Prints the file name, each color's hex value, every occupied slot's picture, and finally the
     * total number of pictures.
     */
    public final void printStatus()
    {
        int pic_count = 0;
        System.out.println((new StringBuffer("Trace font status: ")).append(fileName).toString());
        for(int color = 0; color < glyphImages.length; color++)
        {
            System.out.println((new StringBuffer("Color ")).append(color).append(" = 0x").append(Integer.toHexString(colors[color]).toUpperCase()).toString());
            for(int i = 0; i < glyphImages[color].length; i++)
            {
                CachedPicture pic = glyphImages[color][i];
                if(pic != null)
                {
                    System.out.println(pic);
                    pic_count++;
                }
            }

        }

        System.out.println((new StringBuffer("Picture count = ")).append(pic_count).toString());
        System.out.println();
    }

}
