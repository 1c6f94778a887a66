package unnamed;

import dare.mobile.BitmapFont;
import dare.mobile.CachedPicture;
import dare.mobile.CharBuffer;
import dare.mobile.ErrorLog;
import dare.mobile.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Allows user to select an option: from list of strings or by arrows.
 */
public class OptionPicker extends Screen {
    /**
     * List of strings to pick from.
     */
    private Vector options = new Vector();

    /**
     * Per-option icons. Can be empty. If specified, every option should be
     * associated with one of these.
     */
    private CachedPicture[] icons;

    /**
     * Height of control - depends on text and icon size.
     */
    private int contentHeight = 0;

    /**
     * Width of control.
     */
    private int contentWidth = 0;

    /**
     * Left and right arrows. Drawn, when control is active and multiple options
     * present.
     */
    private static CachedPicture[] arrows;

    /**
     * Inactive arrows, drawn, when control isn't active or only one option
     * present.
     */
    private static CachedPicture inactiveArrow;

    /**
     * Index of arrow frame to draw.
     */
    private int arrowFrame = 0;

    /**
     * Word-wrapped options (cached).
     */
    private TextWrapper[] lines;

    /**
     * Arrow width - required to keep graphics on the right place.
     */
    private int arrowWidth = 0;

    /**
     * Arrow height - as above.
     */
    private int arrowHeight = 0;

    /**
     * Selected index.
     */
    private int selected = 0;

    /**
     * Text state to display text, when this control has focus.
     */
    private int stateActive = 0;

    /**
     * Text state to diplay text, when child controls have focus.
     */
    private int stateNormal = 1;

    /**
     * Animation ticker for arrows.
     */
    private int tick = 0;

    /**
     * Creates and initializes option picker control.
     */
    public OptionPicker() {
        // Sizes passed to Screen are fixed at 4 and 4 for every picker.
        super(4, 4);
    }

    /**
     * Creates and initializes option picker control.
     * 
     * @param options
     *            Array of strings to pick from
     * @param optionsIcons
     *            Array of icons associated with options, or null
     * @param name
     *            Title of picker
     * @param selectedIndex
     *            Selected index
     */
    public OptionPicker(String[] options, CachedPicture[] optionsIcons,
            String name, int selectedIndex) {
        this();

        for (int i = 0; i < options.length; ++i) {
            // Options are copied into the vector in order, so indices match the constructor array.
            this.options.addElement(options[i]);
        }

        super.setTitle(name);
        // The index is stored unchecked; it must be within the option list before paint, which
        // indexes the wrapped lines with it.
        selected = selectedIndex;
        // When given, icons must have at least as many entries as there are options, since layout
        // and paint index it by option index.
        icons = optionsIcons;
    }

    /**
     * Creates and initializes option picker control.
     * 
     * @param options
     *            Array of strings to pick from
     * @param name
     *            Name of picker
     * @param selectedIndex
     *            Selected index
     */
    public OptionPicker(String[] options, String name, int selectedIndex) {
        this(options, null, name, selectedIndex);
    }

    /**
     * Sets the text states used when this control has focus and when it has not.
     */
    public final void resetState(int act, int norm) {
        stateActive = act;
        stateNormal = norm;
    }

    /**
     * Returns height of picker.
     * 
     * @return Height
     */
    public final int getContentHeight() {
        return contentHeight;
    }

    /**
     * Layouts control.
     */
    public final void layout() {
        BitmapFont font = getFont();

        // reset size & word-wrapped text
        contentHeight = 0;
        // One wrapper per option, rebuilt on every layout.
        lines = new TextWrapper[options.size()];
        // arrowWidth is set in onHide, so if layout runs first the text wraps to the full host
        // width.
        contentWidth = getHost().getWidth() - 2 * arrowWidth;
        int maxWidth = 0;

        // for every option
        for (int i = 0; i < this.options.size(); ++i) {
            String option = (String) options.elementAt(i);

            // get associated icon, if present
            CachedPicture icon = (icons != null ? icons[i] : null);

            // wrap text
            lines[i] = new TextWrapper(new CharBuffer(option), getMargin());
            // All options are wrapped so the height fits the tallest one, and switching options
            // does not change the control size.
            lines[i].wrap(contentWidth, font);

            // get wrapped lines
            CharBuffer[] lines = this.lines[i].lines;

            // compute height
            int lineHeight = ((font.getLineHeight() + getScroll()) * lines.length)
                    + getScroll();

            // update height if necessary
            if (lineHeight > contentHeight) {
                contentHeight = lineHeight;
            }

            // compute max width
            for (int j = 0; j < (lines.length); ++j) {
                int width = font.stringWidth(lines[j]);

                // and correct if there is an icon
                if (icon != null) {
                    // The icon and its margin count toward the line width. A 100-wide line with a
                    // 20-wide icon and margin 4 measures 124.
                    width += icon.getWidth() + getMargin();
                }

                // After the loop contentWidth holds the widest line plus icon, not the wrapping
                // width; paint places the arrows from it.
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }

        // store width
        contentWidth = maxWidth;

        // at least store enough space for arrows
        contentHeight = Math.max(contentHeight, arrowHeight);
    }

    /**
     * Paints control on given graphics.
     * 
     * @param g
     *            Graphics to paint on.
     * @param offset
     *            Parent offset.
     */
    public final void paint(Graphics g, int offset) {
        // ignore if not layouted yet
        if (lines == null) {
            return;
        }

        BitmapFont font = getFont();

        // The active state is shown only when focused and the current option is selectable.
        int state = (isActive() && isSelectable(selected) ? stateActive
                : stateNormal);
        CharBuffer[] lines = this.lines[this.selected].lines;

        // y offset of first line, with centering
        int startY = (contentHeight - lines.length
                * (font.getLineHeight() + getScroll())) / 2;

        // get selected icon, if present
        CachedPicture icon = (icons != null ? icons[this.selected] : null);

        // leftmost x offset of text lines
        int x = Integer.MAX_VALUE;

        // draw all lines
        for (int i = 0; i < lines.length; ++i) {
            CharBuffer line = lines[i];

            // Each line is shifted right by half the icon and margin to leave room on the left.
            // With host width 240, a 100-wide line, a 20-wide icon and margin 4, x is 70 + 12 =
            // 82.
            int lineX = (getHost().getWidth() - font.stringWidth(line)) / 2;

            // leave space for icon
            // TODO: adjustable layout here
            if (icon != null) {
                lineX += (icon.getWidth() + getMargin()) / 2;
            }

            if (lineX < x) {
                // x ends as the leftmost line start; the icon is anchored by its right edge there,
                // so it sits just left of the text.
                x = lineX;
            }

            // The trailing + 1 is part of the y position.
            TextUtil
                    .drawText(
                            line,
                            font,
                            g,
                            lineX,
                            // integral y offset
                            // (text might get smudged, if it is not)
                            getSlot() + offset + startY + i
                                    * (font.getLineHeight() + getScroll()) + 1,
                            state);
        }

        // draw icon, if present
        if (icon != null) {
            // The icon is centered vertically within contentHeight.
            Image img = icon.getImage();

            // TODO: align icon
            g
                    .drawImage(img, x, getSlot() + offset + (contentHeight - img.getHeight())
                            / 2, Graphics.TOP | Graphics.RIGHT);
        }

        if (this.lines != null && arrows != null) {
            // use animated arrow only if active and multiple options are present
            Image arrow = null;

            // this.lines has one entry per option, so a single option always shows the inactive
            // arrow.
            if (isActive() && this.lines.length > 1) {
                arrow = arrows[arrowFrame].getImage();
            } else {
                // inactiveArrow is loaded in onHide, which has to run before this picker is
                // painted.
                arrow = inactiveArrow.getImage();
            }

            if (arrow != null) {
                int width = arrow.getWidth();
                int height = arrow.getHeight();

                // draw arrows
                g.drawRegion(
                        arrow,
                        0,
                        0,
                        width,
                        height,
                        Sprite.TRANS_MIRROR,
                        (getHost().getWidth() - contentWidth) / 2
                                - getMargin(),
                        getSlot() + offset + contentHeight / 2,
                        Graphics.RIGHT | Graphics.VCENTER);

                width = arrow.getWidth();
                height = arrow.getHeight();

                // The right arrow's left edge is one margin right of the content area.
                g.drawRegion(
                        arrow,
                        0,
                        0,
                        width,
                        height,
                        Sprite.TRANS_NONE,
                        (getHost().getWidth() - contentWidth) / 2
                                + contentWidth + getMargin(),
                        getSlot() + offset + contentHeight / 2,
                        Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }

    /**
     * Update picker, so it can animates itself.
     */
    public final void onTick() {
        // animate arrows only while active and loaded; another picker's onDispose drops the shared
        // arrows until the next onHide
        if (isActive() && arrows != null && tick++ > 2) {
            // tick is post-incremented and compared with 2, so the frame advances on every fourth
            // call while active.
            arrowFrame = (arrowFrame + 1) % arrows.length;
            tick = 0;

            // Only a frame change triggers a repaint.
            repaint();
        }
    }

    /**
     * Activates or deactivates this control.
     * 
     * @param active
     *            True, if activating control
     */
    public final void setActive(boolean active) {
        super.setActive(active);

        // reset frame to create blinking effect
        if (!active) {
            // Resetting on deactivate makes the next activation start from the first frame.
            arrowFrame = 0;
        }
    }

    /**
     * Handles keypress event: allows user to scroll list of options.
     * 
     * @param keyCode
     *            Key code of key, pressed
     * @return True, if key was handled
     */
    public final boolean onKey(int keyCode) {
        // processed keys
        switch (keyCode) {
        case Canvas.LEFT:
            // LEFT wraps from the first option to the last. With no options, selected becomes -1.
            int oldSelected = selected;

            // scroll options backward
            if (selected > 0) {
                --selected;
            } else {
                // or start from the last entry
                selected = this.options.size() - 1;
            }

            // The listener is called even when there is one option and the index does not change.
            onSelectionChanged(oldSelected, selected);

            return true;

        case Canvas.RIGHT:
            // RIGHT wraps from the last option back to 0.
            oldSelected = selected;

            // scroll options forward
            if (selected < this.options.size() - 1) {
                ++selected;
            } else {
                // or finish last one
                selected = 0;
            }

            // notify about selection event
            onSelectionChanged(oldSelected, selected);

            return true;
        }

        // Other keys go to the base screen.
        return super.onKey(keyCode);
    }

    /**
     * Returns index of selected option.
     * 
     * @return Index
     */
    public final int getSelected() {
        return selected;
    }

    /**
     * Override this to provide realtime reaction to selection change event.
     * 
     * @param oldIndex
     *            Old selected index
     * @param newIndex
     *            New selected index
     */
    public void onSelectionChanged(int oldIndex, int newIndex) {
    }

    /**
     * Returns true, if option under specified index is selectable. Override
     * this to make some of options unselectable or create "readonly" mode.
     * 
     * @param index
     *            Index of option in option list. This index, as well as other
     *            indices in this interface is actually an index of string in
     *            the strings[] array from constructor.
     */
    public boolean isSelectable(int index) {
        return true;
    }

    /**
     * Selects option under specified index.
     * 
     * @param index
     *            New selected index
     */
    public final void setSelected(int index) {
        selected = index;
    }

    /**
     * Loads arrow images and computes arrow sizes.
     */
    public final void onHide() {
        // arrow sizes are measured afresh, so the padding below is added once
        arrowWidth = 0;
        arrowHeight = 0;

        // load arrows if they are not present in global cache
        if (arrows == null) {
            // Arrows are static, so they are loaded once and shared by all pickers.
            String prefix = "/imgs/arrow_small_";

            Vector arrowList = new Vector();

            try {
                int frameIndex = 1;

                // Frames 1 to 4 are tried in order. The first load failure ends the loop and the
                // exception is discarded, so fewer than four frames may be kept.
                while (frameIndex < 5) {
                    CachedPicture arrow = new CachedPicture(prefix
                            + (frameIndex++) + ".spp");

                    Image img = arrow.getImage();

                    if (img.getWidth() > arrowWidth) {
                        arrowWidth = img.getWidth();
                    }

                    if (img.getHeight() > arrowHeight) {
                        arrowHeight = img.getHeight();
                    }

                    arrowList.addElement(arrow);
                }
            } catch (Exception e) {
            }

            // With no frames the array below is empty and only a log entry is written.
            if (arrowList.size() == 0) {
                ErrorLog.log("Can't load arrows", null);
            }

            arrows = new CachedPicture[arrowList.size()];
            arrowList.copyInto(arrows);
        }

        // load inactive arrow if it's not present in global cache
        try {
            if (inactiveArrow == null) {
                // The inactive arrow is also static and loaded only once.
                inactiveArrow = new CachedPicture("/imgs/arrow_small_inactive_1.spp");
            }

            Image img = inactiveArrow.getImage();

            if (img.getWidth() > arrowWidth) {
                arrowWidth = img.getWidth();
            }

            if (img.getHeight() > arrowHeight) {
                arrowHeight = img.getHeight();
            }
        } catch (Exception e) {
            // If the inactive image cannot be loaded, the first animated frame is used in its
            // place.
            inactiveArrow = arrows[0];
        }

        // compute effective arrow sizes
        arrowHeight += 2 * getMargin();
        // The arrow sizes are padded by two margins in height and two scroll units in width;
        // layout uses these padded values.
        arrowWidth += 2 * getScroll();
    }

    /**
     * Releases icons and arrow images.
     */
    public final void onDispose() {
        // release per-option icons
        if (icons != null) {
            for (int i = 0; i < icons.length; ++i) {
                icons[i] = null;
            }

            icons = null;
        }

        // unload arrows
        if (arrows != null) {
            for (int i = 0; i < arrows.length; ++i) {
                // Arrows are static, so releasing them here affects every other picker until
                // onHide loads them again.
                arrows[i].release();
            }
        }

        // Clearing the static reference makes the next onHide reload the frames.
        arrows = null;

        if (inactiveArrow != null) {
            inactiveArrow.release();
        }
    }
}
