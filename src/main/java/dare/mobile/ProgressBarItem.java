/*
 * Screen row that draws a right-aligned label, then a bar: a track, a fill for value percent of
 * barWidth, and a marker for min(maxValue, value). Centered text shows the number with '%' or
 * "<n/a>". Row height follows the small font's line height.
 */
package dare.mobile;

import javax.microedition.lcdui.Graphics;

import unnamed.Screen;

public final class ProgressBarItem extends Screen
{

    private CharBuffer label;
    private CharBuffer valueText;
    private int value;
    private int itemHeight;
    private int barWidth;
    private int maxValue;

    public ProgressBarItem(String label, int value, int maxValue, int barWidth)
    {
        // The three colors are set before setValue, which only rebuilds the text.
        super(4, 0);
        this.trackColor = 0x6e6e6e;
        fillColor = 0xa0a0a0;
        markerColor = 0x909090;
        // Five characters: four for the number and a trailing '%'.
        valueText = new CharBuffer(5);
        this.label = new CharBuffer(label);
        this.value = value;
        this.maxValue = maxValue;
        this.barWidth = barWidth;
        setValue(value);
    }

    public final int getContentHeight()
    {
        return itemHeight;
    }

    public final void layout()
    {
        // Height is the font line height plus the scroll value minus 2.
        itemHeight = Midlet.getSmallFont().getLineHeight() + getScroll() - 2;
    }

    public final void setMaxValue(int maxValue)
    {
        this.maxValue = maxValue;
        // A negative maximum is stored as its absolute value.
        if(maxValue < 0)
            this.maxValue = -this.maxValue;
    }

    public final void setValue(int value)
    {
        this.value = value;
        // A positive value blanks the first four characters and writes the number in. Zero or a
        // negative value is negated for the bar, and the text becomes "<n/a>".
        if(value > 0)
        {
            valueText.setCharAt(4, '%');
            for(int i = 0; i < 4; i++)
                valueText.setCharAt(i, ' ');
            valueText.writeNumber(value, -1, 0, 3);
        } else   
        {
            this.value = -this.value;
            valueText = new CharBuffer("<n/a>");
        }
    }

    public final void paint(Graphics g, int offsetY)
    {
        BitmapFont font = Midlet.getSmallFont();
        if(isActive())
            g.setColor(0xffffff);
        else
            g.setColor(0xa0a0a0);
        // The bar starts at screen width minus bar width minus two margins, and the label is
        // right-aligned to end at that x.
        int offsetX = getHost().getWidth() - barWidth - (2 * getMargin());
        TextUtil.drawText(label, font, g, offsetX - font.stringWidth(label), getSlot() + offsetY + getScroll() / 2 - 1, 1);
        g.setColor(trackColor);
        g.fillRect(offsetX + getMargin(), getSlot() + offsetY + getScroll() / 2, barWidth, font.getLineHeight() - 3);
        g.setColor(fillColor);
        // Fill width is value percent of the bar: value 50 with barWidth 80 gives 40 pixels.
        g.fillRect(offsetX + getMargin(), getSlot() + offsetY + getScroll() / 2, (value * barWidth) / 100, font.getLineHeight() - 3);
        g.setColor(markerColor);
        // The marker covers min(maxValue, value) percent, drawn over the fill.
        g.fillRect(offsetX + getMargin(), getSlot() + offsetY + getScroll() / 2, ((maxValue <= value) ? maxValue : value) * barWidth / 100, font.getLineHeight() - 3);
        TextUtil.drawText(valueText, font, g, offsetX + getMargin() + (barWidth - font.stringWidth(valueText)) / 2, getSlot() + offsetY + getScroll() / 2 - 1, 1);
    }

    private int trackColor;
    private int fillColor;
    private int markerColor;
}
