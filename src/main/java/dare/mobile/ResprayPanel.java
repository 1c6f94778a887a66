/*
 * Colour picker for a car respray inside a GarageScreen: a row of five swatches centred on the
 * chosen colour, flanked by arrows moved by the host's slide offset, with plus and minus marks for
 * the level. updateColors fills the colour and price tables from GameState, with one default entry
 * at the end, and must run before paint or onKey. Left and right step through the list with
 * wrap-around and reset the level; up and down move the level between its bounds. Each change
 * calls onAlphaChanged, which a subclass overrides to react, and the level forms the top byte of
 * currentColor.
 */
package dare.mobile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.GameState;
import unnamed.Screen;

public class ResprayPanel extends Screen {
    /**
     * Five swatch images, one per visible position, created by setColorIndex from frame 0 of
     * arrowSprite.
     */
    private CachedPicture colorSprites[] = new CachedPicture[5];
    private CachedPicture arrowSprite;
    /**
     * Static, yet assigned again by every constructor, so the newest panel's sprite replaces the
     * shared one.
     */
    private static CachedPicture arrowImageSprite;
    private int colorIndex = 0;
    private int colorValues[];
    private int colorPrices[];
    /**
     * With the default of 10, integer arithmetic gives level bounds of 5 and 15.
     */
    private int defaultAlpha = 10;
    private int alpha = defaultAlpha;
    private int minAlpha = defaultAlpha / 2;
    private int maxAlpha = (3 * defaultAlpha) / 2;
    private int currentColor = 0;
    private int rowHeight;
    /**
     * Four thirds of the menu line height, e.g. 12 gives 16; it is the space above the row where
     * the plus mark sits.
     */
    private int spacing = (Midlet.getMenuFont().getLineHeight() << 2) / 3;
    private CharBuffer plusText = new CharBuffer("+");
    private CharBuffer minusText = new CharBuffer("-");

    public ResprayPanel() {
        super(4, 10);

        try {
            arrowImageSprite = new CachedPicture("/imgs/arrow2.spp");
            arrowSprite = new CachedPicture("/imgs/q.spp", true);
        } catch(Exception e) {
            System.err.println("WARNING: Can't read respray image");
        }
    }

    public final void updateColors(int index, int defaultColor) {
        // One slot more than the model count; the last slot holds the default colour with price 0.
        colorValues = new int[GameState.getCarModelCount() + 1];
        colorPrices = new int[GameState.getCarModelCount() + 1];

        for(int i = 0; i < GameState.getCarModelCount(); i++) {
            colorValues[i] = GameState.getCarModelOrDefault(i, defaultColor);
            colorPrices[i] = GameState.getResprayPrice(i);
        }

        colorValues[GameState.getCarModelCount()] = defaultColor;
        colorPrices[GameState.getCarModelCount()] = 0;

        int typeIndex;

        // A car type of -1 selects that trailing default slot.
        if((typeIndex = GameState.getCarType(index)) == -1)
            typeIndex = GameState.getCarModelCount();

        // The saved level and type are set before setColorIndex, which resets the level to the
        // default only when the index changes, so the saved level is kept.
        alpha = GameState.getCarLevel(index);
        colorIndex = typeIndex;
        setColorIndex(typeIndex);
        onAlphaChanged(colorIndex, currentColor, alpha);
    }

    public final int getContentHeight() {
        // The row, the space above it and one small-font line for the minus mark.
        return rowHeight + spacing + Midlet.getSmallFont().getLineHeight();
    }

    public final void layout() {
        // Needs arrowSprite loaded; the constructor only reports a failure to load it.
        rowHeight = arrowSprite.getImage().getHeight() + (2 * getScroll());
    }

    public final void paint(Graphics g, int y) {
        int swatchCount = 5;
        int gridWidth = (swatchCount * (arrowSprite.getWidth() + getMargin()) + getMargin());
        int gridLeft = (getHost().getWidth() - gridWidth) / 2;
        int gridTop = getSlot() + y + ((rowHeight - arrowSprite.getHeight()) / 2) + spacing;

        // The middle swatch shows the current colour, the others wrap around the list
        for(int i = 0; i < swatchCount; i++) {
            int sourceIndex;

            // The source is colorIndex - 2 + i, wrapped; e.g. with 6 colours and index 0, i = 0
            // gives 4, i = 1 gives 5 and i = 2 gives 0.
            if((sourceIndex = colorIndex - (swatchCount - 3) + i) < 0) {
                sourceIndex = colorValues.length + sourceIndex;
            } else if(sourceIndex >= colorValues.length) {
                sourceIndex -= colorValues.length;
            }

            // The middle swatch shows currentColor, which carries the level in its top byte.
            int color = ((i == (swatchCount - 3)) ? (currentColor) : (colorValues[sourceIndex]));

            g.drawImage(colorSprites[i].getFrame(color), gridLeft + i * (arrowSprite.getWidth() + getMargin()) + getMargin(), gridTop, Graphics.TOP | Graphics.LEFT);
        }

        // The arrows move outward by the garage's slide offset.
        int offset = ((GarageScreen) getHost()).getSlideOffset();
        Image arrowImage = arrowImageSprite.getImage();

        int arrowY = (rowHeight - arrowImage.getHeight()) / 2 + getSlot() + +y + spacing;

        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_NONE, gridLeft + gridWidth + offset, arrowY, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_MIRROR, gridLeft - offset, arrowY, Graphics.TOP | Graphics.RIGHT);

        g.setColor(0, 0, 0);
        // Frames the middle swatch with a square whose side is the larger sprite dimension plus 4.
        g.drawRect(gridLeft + 2 * (arrowSprite.getWidth() + getMargin()) + getMargin() - 2, gridTop - 2, Math.max(arrowSprite.getWidth(), arrowSprite.getHeight()) + 4 - 1, Math.max(arrowSprite.getWidth(), arrowSprite.getHeight()) + 4 - 1);

        BitmapFont font = Midlet.getSmallFont();

        // Plus goes above and minus below, next to the fourth swatch.
        TextUtil.drawText(plusText, font, g, gridLeft + 3 * (arrowSprite.getWidth() + getMargin()) + getMargin() - 2, gridTop - 2 - font.getLineHeight(), 0);
        TextUtil.drawText(minusText, font, g, gridLeft + 3 * (arrowSprite.getWidth() + getMargin()) + getMargin() - 2, gridTop + 2 + arrowSprite.getHeight(), 0);
    }

    /**
     * Resets the level only when the index changes, then rebuilds currentColor; e.g. level 10 and
     * colour 0xff8800 give 0x0aff8800. Existing swatches are released and missing ones are
     * created.
     */
    private void setColorIndex(int index) {
        if(colorIndex != index)
            alpha = defaultAlpha;

        colorIndex = index;
        currentColor = (alpha << 24) | (colorValues[colorIndex] & 0x00ffffff);

        for(int i = 0; i < colorSprites.length; i++) {
            if(colorSprites[i] != null)
                colorSprites[i].release();
            else {
                arrowSprite.getImage().getWidth();
                colorSprites[i] = new IndexedImage(arrowSprite, 0);
            }
        }
    }

    public final boolean onKey(int keyName) {
        switch(keyName) {
        case Canvas.RIGHT: // next colour

            // The level is reset before setColorIndex, so it returns to the default even when a
            // one-entry list leaves the index unchanged.
            alpha = defaultAlpha;

            if(colorIndex < (colorValues.length - 1))
                setColorIndex(colorIndex + 1);
            else
                setColorIndex(0);

            // Left and right report the plain list colour, while up and down report currentColor.
            onAlphaChanged(colorIndex, colorValues[colorIndex], alpha);

            return true;

        case Canvas.LEFT: // previous colour

            alpha = defaultAlpha;

            if(colorIndex > 0)
                setColorIndex(colorIndex - 1);
            else
                setColorIndex(colorValues.length - 1);

            onAlphaChanged(colorIndex, colorValues[colorIndex], alpha);

            return true;

        case Canvas.UP:

            // The level stops at maxAlpha, and for DOWN at minAlpha.
            if(alpha < maxAlpha)
                alpha++;

            // Called with the same index, so the level is kept and currentColor is rebuilt.
            setColorIndex(colorIndex);

            onAlphaChanged(colorIndex, currentColor, alpha);

            return true;

        case Canvas.DOWN:

            if(alpha > minAlpha)
                alpha--;

            setColorIndex(colorIndex);

            onAlphaChanged(colorIndex, currentColor, alpha);

            return true;

        default:
        }

        // Other keys go to the base screen.
        return super.onKey(keyName);
    }

    /**
     * Empty hook called after every colour or level change, and at the end of updateColors.
     */
    public void onAlphaChanged(int newIndex, int newColor, int newAlpha) {
    }

    public final int getColorIndex() {
        return colorIndex;
    }

    /**
     * Releases the swatches, the arrow sprite and the shared arrow image.
     */
    public final void onDispose() {
        if(colorSprites != null) {
            for(int i = 0; i < colorSprites.length; i++) {
                colorSprites[i].release();
            }
        }

        if(arrowSprite != null)
            arrowSprite.release();

        if(arrowImageSprite != null)
            arrowImageSprite.release();
    }
}
