/*
 * Draws one entry of a RaceSelectScreen list, with a height and look set by whether it is selected
 * and whether its race is locked. layout must run before paint or getContentHeight, because it
 * wraps the title and computes the three heights both of them read. onActiveChange records the
 * selection, frees the opponent car frames when focus is lost, and asks the owner to relayout
 * starting up to two entries above this one. With car details on, paint loads the opponent car
 * frames on demand, and onTick picks the frame by turning an angle in ten-degree steps.
 */
package dare.mobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Screen;
import unnamed.TextWrapper;

/**
 * A list entry for one race: collapsed it shows only the wrapped title, selected it shows either
 * the track map with race details or the notice that the race is still locked.
 */
public class CarSelectItem extends Screen {
    private BitmapFont menuFont = Midlet.getMenuFont();
    private BitmapFont smallFont = Midlet.getSmallFont();
    private CachedPicture carSprite;
    private CachedPicture carFrames[];
    /**
     * Number of frames in the opponent car sprite; it starts at 1 so onTick computes frame 0
     * before any sprite is loaded.
     */
    private int frameCount = 1;
    private RaceInfo raceInfo;
    private MapEntry trackInfo;
    /**
     * Angle in degrees, kept within 0 to 359 by onTick and mapped proportionally onto frameIndex.
     */
    private int angle = 0;
    private int frameIndex = 0;
    /**
     * Segment endpoints of the track map, which paint reads in pairs: entries i and i+1, for each
     * even i, form one line.
     */
    private short pathX[];
    private short pathY[];
    private ShortPoint startPoint;
    private ShortPoint finishPoint;
    /**
     * Offsets added to the path, start and finish coordinates to place the map inside the entry.
     */
    private int offsetX;
    private int offsetY;
    private boolean selected;
    private int carIndex;
    private Image trackImage;
    private Image dimmedImage;
    private Image highlightImage;
    /**
     * Heights set by layout: full track image when selected and unlocked, notice image when
     * selected and locked, wrapped title otherwise.
     */
    private int selectedHeight;
    private int highlightHeight;
    private int normalHeight;
    /**
     * These four sprites are shared by every entry; releaseImages leaves them alone and only
     * releaseStaticImages frees them.
     */
    private static CachedPicture startSprite = new CachedPicture("/imgs/start.spp");
    private static CachedPicture finishSprite = new CachedPicture("/imgs/finish.spp");
    private static CachedPicture tuningSprite = new CachedPicture("/imgs/tuning.spp");
    private static CachedPicture cupSprite = new CachedPicture("/imgs/cup.spp");
    private TextWrapper trackText;

    private RaceSelectScreen screen;
    /**
     * When set, the collapsed title shows the numbered race name instead of the track name, and
     * the selected view adds the track label, price, opponent car and tuning marks.
     */
    private boolean showCarDetails;
    private TextWrapper trackLabel;
    private boolean locked;
    private CharBuffer[] noticeLines;
    private int scaledWidth;
    private CharBuffer carNameText;
    private CharBuffer priceText;
    private CharBuffer lapsText;

    public CarSelectItem(RaceSelectScreen owner, int carIndex, RaceInfo raceInfo, MapEntry track, Image trackImage, Image highlightImage, Image dimmedImage, boolean selected, short pathX[], short pathY[], int offsetX, int offsetY, ShortPoint startPoint, ShortPoint finishPoint, boolean locked, CharBuffer[] noticeLines, boolean carDetailsFlag) {
        super(4, 4);
        this.carIndex = carIndex;
        this.showCarDetails = carDetailsFlag;
        this.raceInfo = raceInfo;
        this.trackInfo = track;
        this.noticeLines = noticeLines;
        this.trackImage = trackImage;
        
        this.dimmedImage = dimmedImage;
        this.highlightImage = highlightImage;
        
        this.selected = selected;
        this.locked = locked;
        this.startPoint = startPoint;
        this.finishPoint = finishPoint;
        
        // Race width scaled by the game scale and rounded, used to place the tuning icons left of
        // the car; e.g. width 40 at scale 1.5 gives 60.
        scaledWidth = MathUtil.round(raceInfo.width * Game.getScale().doubleValue());

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        
        this.pathX = pathX;
        this.pathY = pathY;
        
        this.screen = owner;
        
        // Wrapped by layout to a third of the host width in the small font.
        trackLabel = new TextWrapper(new CharBuffer(owner.localize("race.track", "Track") + ": " + track.getName()), getMargin());
        
        new CharBuffer(owner.localize("race.bet", "Bet") + ": $" + raceInfo.bet);
    
        // A positive price gives e.g. "Price: $500"; zero or less leaves "Price:" and paint draws
        // the cup image after it.
        priceText = new CharBuffer(owner.localize("race.price", "Price") + ((raceInfo.price > 0)?(": $" + raceInfo.price):":"));
    
        new CharBuffer(owner.localize("race.track", "Track") + ": ");

        new CharBuffer(track.getName());
    
        lapsText = new CharBuffer(owner.localize("race.laps", "Laps") + ": " + raceInfo.laps);
        new CharBuffer(owner.localize("race.car", "Opponent car") + ":");
    }
    
    public final void onHide() {
    }
    
    /**
     * On the first call after each release, loads the sprite for the race's model from /pkgs/imgs/
     * and wraps each of its frames in an IndexedImage. It then returns the frame at frameIndex,
     * obtained through getFrame with the opponent colour.
     */
    private Image getCarImage() {
        if(carSprite == null) {
            carSprite = new CachedPicture("/pkgs/imgs/" + raceInfo.model + ".spp", true);
            
            try {
                frameCount = carSprite.getFrameCount();
                carFrames = new CachedPicture[frameCount];
                
                for(int i = 0; i < frameCount; i++) {
                    carFrames[i] = new IndexedImage(carSprite, i);
                }
                carSprite.getImage().getHeight();
                frameIndex = 0;
                angle = 0;
            } catch(Exception e) {
                // A failed load leaves carFrames null, so paint simply skips the car.
                System.out.println("WARNING: Can't load car image (" + carSprite + ")");
                e.printStackTrace();
                carFrames = null;
            }
        }
        
        // If loading failed above, carFrames is null and no image is returned until the entry is
        // selected again, which loads it anew; frameIndex must stay below frameCount.
        return carFrames != null ? carFrames[frameIndex].getFrame(raceInfo.opponentColor) : null;
    }
    
    /**
     * All three heights are zero until layout has run.
     */
    public final int getContentHeight() {
        if(selected)
            if(locked)
                return highlightHeight;
            else
                return selectedHeight;
        return normalHeight;
    }
    
    public final void onActiveChange(boolean isActive) {
        selected = isActive;
        
        if(!selected)
            releaseImages();
        
        if(!isActive)
            releaseImages();
        
        // Steps back up to two entries, e.g. index 5 gives 3 and index 1 gives 0, so the relayout
        // also covers the entries just above this one.
        int from = screen.indexOf(this);
        
        if(from > 0)
            from--;
        
        if(from > 0)
            from--;
        
        // Only gaining focus triggers a relayout; losing focus just releases the car frames.
        if(isActive)
            screen.relayoutFrom(from);
    }
    
    /**
     * Runs onUpdate before the base activation; onUpdate is empty here, and because it is not
     * final a subclass can override it.
     */
    public final void setActive(boolean isActive) {
        if(isActive)
            onUpdate();
        
        super.setActive(isActive);
    }
    
    public final void layout() {
        // The race number prefixes the name, e.g. carIndex 3 and name "Dune" give "3 Dune"; -1
        // leaves the name alone.
        carNameText = new CharBuffer(((carIndex != -1)?((carIndex) + " "):"") + raceInfo.name);
        
        trackText = new TextWrapper(new CharBuffer(showCarDetails?carNameText.toString():trackInfo.getName()), getMargin());
        trackText.wrap(screen.getWidth(), menuFont);
        // Each title line takes the menu line height plus twice the scroll inset, plus one more
        // inset in total; e.g. 2 lines, height 12, inset 4 give 2*20+4 = 44.
        normalHeight = trackText.getLines().length * (Midlet.getMenuFont().getLineHeight() + 2 * getScroll()) + getScroll();
        
        // The selected heights add the scroll inset above and below the image.
        selectedHeight = trackImage.getHeight() + 2 * getScroll();
        highlightHeight = highlightImage.getHeight() + 2 * getScroll();
        
        trackLabel.wrap(getHost().getWidth() / 3, smallFont);
    }
    
    public final void paint(Graphics g, int y) {
        int contentTop = getSlot();
        
        if(selected) {
            if(locked) {
                g.drawImage(highlightImage, getMargin(), contentTop + getScroll() + y, Graphics.TOP | Graphics.LEFT);
                
                int textY = contentTop + y + getScroll() + smallFont.getLineHeight();
                int lineSpacing = (smallFont.getLineHeight() + getScroll() / 2);
                
                for(int j = 0; j < noticeLines.length; j++) {
                    TextUtil.drawText(noticeLines[j], smallFont, g, (getMargin() << 1), textY + j * lineSpacing + getScroll(), 1);
                }
            } else {
                BitmapFont textFont = showCarDetails?smallFont:menuFont;
                
                g.drawImage(trackImage, getMargin(), contentTop + getScroll() + y, Graphics.TOP | Graphics.LEFT);
                    
                g.setColor(0x00e37200);
                
                // The track path is drawn three pixels thick
                for(int i = 0; i < pathX.length; i += 2) {
                    for(int dx = -1; dx < 2; dx++) {
                        for(int dy = -1; dy < 2; dy++) {
                            g.drawLine(offsetX + pathX[i] + dx, contentTop + offsetY + pathY[i] + y + dy, offsetX + pathX[i + 1] + dx, contentTop + offsetY + pathY[i + 1] + y + dy);
                        }
                    }
                }
                
                g.setColor(0x88, 0x88, 0x88);
                // A 12 by 6 ellipse, filled grey then outlined lighter, centred on the start
                // point; the same is drawn at the finish below.
                g.fillArc(offsetX + startPoint.x - 6, contentTop + y + offsetY + startPoint.y - 3, 12, 6, 0, 360);
                g.setColor(0xcc, 0xcc, 0xcc);
                g.drawArc(offsetX + startPoint.x - 6, contentTop + y + offsetY + startPoint.y - 3, 12, 6, 0, 360);
                
                g.setColor(0x88, 0x88, 0x88);
                g.fillArc(offsetX + finishPoint.x - 6, contentTop + y + offsetY + finishPoint.y - 3, 12, 6, 0, 360);
                g.setColor(0xcc, 0xcc, 0xcc);
                g.drawArc(offsetX + finishPoint.x - 6, contentTop + y + offsetY + finishPoint.y - 3, 12, 6, 0, 360);
                
                g.drawImage(finishSprite.getImage(), offsetX + finishPoint.x, contentTop + y + offsetY + finishPoint.y, Graphics.BOTTOM | Graphics.LEFT);
                // When start and finish coincide, as on a circuit, only the finish flag is drawn.
                if(!startPoint.equals(finishPoint)) {
                    g.drawImage(startSprite.getImage(), offsetX + startPoint.x, contentTop + y + offsetY + startPoint.y, Graphics.HCENTER | Graphics.BOTTOM);
                }
                Image carImage;
                if(showCarDetails && (carImage = getCarImage()) != null) {
                    // The car sits at the bottom right, inset by the rounded corner width.
                    g.drawImage(carImage, getHost().getWidth() - RaceSelectScreen.cornerWidth, contentTop + y + getContentHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                }
                
                int labelTop = contentTop + y + menuFont.getLineHeight() + getScroll();
                int labelLeft = 4 * getMargin() / 2;
                CharBuffer lines[] = trackLabel.getLines();
                int lineHeight = (getContentHeight() - menuFont.getLineHeight() - 2 * getScroll()) / (4 + lines.length);
                
                if(showCarDetails) {
                    for(int i = 0; i < lines.length; i++) {
                        TextUtil.drawText(lines[i], textFont, g, labelLeft, labelTop + i * lineHeight, 1);
                    }
                }
                
                // The laps row follows the label lines when details are shown, otherwise it sits
                // half a row down.
                TextUtil.drawText(lapsText, textFont, g, labelLeft, labelTop + (showCarDetails?(lineHeight * lines.length):(lineHeight / 2)), 1);

                if(carIndex != -1 && showCarDetails) {
                    // The price row leaves one empty row after the laps row.
                    TextUtil.drawText(priceText, textFont, g, labelLeft, labelTop + lineHeight * (lines.length + 2), 1);
                    
                    if(raceInfo.price <= 0) {
                        Image cupImage = cupSprite.getImage();
                        
                        // The cup sits right of the price text, centred vertically within the row.
                        g.drawImage(cupImage, labelLeft + textFont.stringWidth(priceText) + getMargin(), labelTop + lineHeight * (lines.length + 2) + (lineHeight - cupImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                if(showCarDetails) {
                    // One tuning icon per tuning level, stacked upward from the bottom; each step
                    // is half the icon height plus half the inset.
                    int height = tuningSprite.getImage().getHeight() / 2 + getScroll() / 2;
                    for(int count = 1; count <= raceInfo.opponentTuning; count++) {
                        g.drawImage(tuningSprite.getImage(), getHost().getWidth() - RaceSelectScreen.cornerWidth - scaledWidth - getMargin() / 2, contentTop + y + getContentHeight() - count * height - 3 * getScroll() / 2, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            }
        } else {
            // An unselected entry shows only the dimmed image, its title and its border.
            g.drawImage(dimmedImage, getMargin(), contentTop + getScroll() + y, Graphics.TOP | Graphics.LEFT);
        }
        
        int lineSpacing = getFont().getLineHeight() + getScroll();
        
        CharBuffer lines[] = trackText.getLines();
        
        for(int i = 0; i < lines.length; i++) {
            CharBuffer line;
            
            // Empty line slots are skipped.
            if((line = lines[i]) != null) {
                TextUtil.drawText(line, menuFont, g, 3 * getMargin() / 2, contentTop + y + getScroll() + lineSpacing * i, 1);
            }
        }
        
        // The border is lighter while the entry is active.
        g.setColor(isActive()?0x999999:0x666666);

        // The rounded border spans the host width minus both margins and the content height minus
        // the top and bottom insets.
        g.drawRoundRect(getMargin(), contentTop + y + getScroll(), getHost().getWidth() - 2 * getMargin() - 1, getContentHeight() - 2 * getScroll() - 1, RaceSelectScreen.cornerWidth, RaceSelectScreen.cornerHeight);
    }
    
    public final void onTick() {
        // E.g. with 8 frames, angle 90 gives frame 2 and angle 350 gives frame 7, so frameIndex
        // stays below frameCount.
        angle = (angle + 10) % 360;
        frameIndex = (angle * frameCount) / 360;
    }
    
    public void onUpdate() {
    }
    
    /**
     * Releases each car frame and then the sprite, nulling both so the next getCarImage loads them
     * again.
     */
    private void releaseImages() {
        if(carFrames != null) {
            for(int i = 0; i < carFrames.length; i++) {
                CachedPicture sprite;
                
                if((sprite = carFrames[i]) != null) {
                    sprite.release();
                }
            }

            carFrames = null;
        }
        
        if(carSprite != null) {
            carSprite.release();
            
            carSprite = null;
        }
    }
    
    public final void onDispose() {
        releaseImages();
    }
    
    /**
     * Releases the four sprites shared by every entry.
     */
    public static void releaseStaticImages() {
        if(startSprite != null)
            startSprite.release();
        
        if(finishSprite != null)
            finishSprite.release();
        
        if(tuningSprite != null)
            tuningSprite.release();
        
        if(cupSprite != null)
            cupSprite.release();
    }
}
