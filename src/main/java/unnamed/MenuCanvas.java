package unnamed;

import dare.mobile.BitmapFont;
import dare.mobile.CachedPicture;
import dare.mobile.CharBuffer;
import dare.mobile.ErrorLog;
import dare.mobile.MathUtil;
import dare.mobile.Midlet;
import dare.mobile.TextUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen menu canvas that lays out a header, a vertical stack of Screen items, a scrolling
 * ticker and two soft key labels. Painting happens only while running is true, which is set by
 * loadLocalization and cleared by stop.
 */
public class MenuCanvas extends Canvas {
	/**
	 * True if the menu is active
	 */
	protected boolean running = false;
	
	private BitmapFont itemFont = Midlet.getSmallFont();
	
	/**
	 * Menu elements
	 */
	private Vector items = new Vector();
	
	/**
	 * Currently selected item
	 */
	private int selected = -1;
	
	/**
	 * Y offset for scrolling
	 */
	private int scrollOffset = 0;
	
	/**
	 * Y coordinate of the top of canvas
	 */
	private int topY = 0;
	
	/**
	 * Height reserved at the bottom of canvas
	 */
	private int bottomReserve = 0;
	
	/**
	 * Height of the content
	 */
	private int contentHeight = 0;
	
	/**
	 * Title of this menu
	 */
	private CharBuffer title;
	
	/**
	 * Header logo image
	 */
	private CachedPicture logo;
	
	/**
	 * Cached text for left label
	 */
	private CharBuffer leftLabel;
	
	/**
	 * Cached text for right label
	 */
	private CharBuffer rightLabel;
	
	/**
	 * Background image
	 */
	private CachedPicture headerImage;
	
	/**
	 * Layout results for drawing
	 */
	private TextWrapper layout;
	
	/**
	 * Padding around items
	 */
	private int padding;
	
	/**
	 * Gap between items
	 */
	private int gap;
	
	/**
	 * Positions of the logo and the title lines
	 */
	private int titleX, titleY, itemsX, itemsY, itemsWidth;
	
	/**
	 * Timer to run animation/ticks on
	 */
	private Timer animationTimer;
	
	/**
	 * Arrow for scrolling
	 */
	private static CachedPicture[] arrowImages = new CachedPicture[1];
	
	/**
	 * Currently drawn arrow frame
	 */
	private int arrowFrame = 0;
	
	/**
	 * Current title
	 */
	private CharBuffer currentTitle;
	
	/**
	 * Default title set with setTitle
	 */
	private CharBuffer defaultTitle;
	
	/**
	 * Font to draw tickers and messages onscreen
	 */
	private BitmapFont tickerFont = Midlet.getSmallFont();
	
	/**
	 * Second font to draw softkey labels
	 */
	private BitmapFont menuFont = Midlet.getMenuFont();
	
	/**
	 * Ticker offset from left edge
	 */
	private int tickerOffset = 0;
	
	/**
	 * Width of ticker text
	 */
	private int tickerWidth = 0;
	
	/**
	 * Our controlling midlet
	 */
	private MIDlet midlet;
	
	/**
	 * Cached localization for fast access to strings
	 */
	private Localizer localizer;
	
	/**
	 * True if left pressed
	 */
	private boolean leftPressed = false;
	
	/**
	 * True if right pressed
	 */
	private boolean rightPressed = false;
	
	/**
	 * Fill the area in the background when scrolling up or down to make up for empty spaces in the background
	 * with the images.
	 */
	private boolean fillBackground;
	
	/**
	 * Name of locale to load
	 */
	private String localeName;
	
	/**
	 * Parent menu
	 */
	private MenuCanvas parent;
	
	/**
	 * Draw mode for the ticker text
	 */
	private int flashX = 0;
	
	/**
	 * Draw mode for the soft key labels
	 */
	private int flashY = 0;
	
	/**
	 * Animation updates
	 */
	private boolean animate;
	
	/**
	 * Ticker delay when hitting edge
	 */
	private int tickerDelay = 0;
	
	/**
	 * Time of previous update
	 */
	private long lastFrameTime = System.currentTimeMillis();
	
	/**
	 * Smoothed frame delay in milliseconds
	 */
	protected int frameDelay = 5;
	
	/**
	 * True while a scroll animation runs; key presses are ignored meanwhile
	 */
	public boolean busy = false;
	
	/**
	 * Prepare arrow animations
	 */
	static {
		// Currently only one type of arrow
		for(int i = 0; i < arrowImages.length; i++) {
			// Loaded once per class and shared by every menu; paint and layout index element 0, so
			// the array must never be empty.
			arrowImages[i] = new CachedPicture("/imgs/arrow.spp");
		}
	}

	public MenuCanvas(MIDlet midlet, MenuCanvas parent, String title, CachedPicture logo,
			String left, String right, CachedPicture headerImage,
			String localeName, boolean postEvent, boolean fillBackground) {
		// Full-screen mode changes getWidth and getHeight, so it is set before any layout reads
		// them.
		setFullScreenMode(true);
		
		this.parent = parent;
		
		// By default animate (however for heavy screens this may need to be off)
		animate = true;
		
		// Background filling is off
		this.fillBackground = false;
		
		// Title and soft key labels; a null one is not drawn
		this.title = title != null ? new CharBuffer(title) : null;
		setLeftLabel(left);
		setRightLabel(right);
		
		// Neither image may be null when used: paint calls headerImage.getImage() unconditionally,
		// and the logo is dereferenced wherever it is non-null.
		this.headerImage = headerImage;
		this.logo = logo;
		
		this.padding = 4;
		this.gap = 6;
		this.midlet = midlet;
		this.localeName = localeName;
	}
	
	/**
	 * Draw order is background, title, items, then the arrows, ticker and labels last so they sit
	 * above any scrolled item.
	 */
	protected void paint(Graphics g) {
		// Don't paint at all if not running (probably off screen)
		if(!running)
			return;
		
		// Draw background image (scrolled if filling background)
		Image image = headerImage.getImage();
		int posX = 0;
		int posY = 0;
		if(image != null) {
			posX = (getWidth() - image.getWidth())/2;
			// With fillBackground the background moves with the list; scrollOffset is zero or
			// negative as the list scrolls down.
			posY = (getHeight() - image.getHeight())/2 + (fillBackground ? scrollOffset : 0);
		}
		
		if(image != null) {
			g.drawImage(image, posX, posY, Graphics.TOP|Graphics.LEFT);
			
			// Walk the area below the image
			if(fillBackground) {
				int y = posY + image.getHeight() + scrollOffset;
				g.setColor(0x1E1F1D);
				
				// This loop only advances y and draws nothing.
				while(y < getHeight()) {
					y++;
				}
			}
		}

		// Draw title
		paintTitle(g);

		// Draw all items
		for(int i = 0; i < items.size(); i++) {
			Screen item = getItem(i);
			
			// Clip to the visible item area
			g.setClip(0, topY, getWidth(), getHeight()-bottomReserve-topY);
			g.clipRect(0, item.getSlot()+scrollOffset, getWidth(), item.getContentHeight());

			item.paint(g, scrollOffset);
		}
		
		// Remove all clips since other menu elements are drawn
		g.setClip(0, 0, getWidth(), getHeight());
		
		// Draw arrows for scrolling
		Image imageArrow;
		if(arrowImages != null && (imageArrow = arrowImages[arrowFrame].getImage()) != null) {
			
			// Draw above if isn't at the top of the menu and the first item is not selected
			if(scrollOffset < 0 && selected != 0) {
				// Arrows are placed half a gap outside the item band: above topY and below the
				// bottom reserve.
				g.drawRegion(imageArrow, 0, 0, imageArrow.getWidth(), imageArrow.getHeight(), Sprite.TRANS_MIRROR_ROT90, getWidth()/2, topY-gap/2, Graphics.BOTTOM|Graphics.HCENTER);
			}
			
			// Draw below if there are more items below current scroll offset
			if(contentHeight + scrollOffset + topY > getHeight()-bottomReserve &&  selected != items.size()-1) {
				g.drawRegion(imageArrow, 0, 0, imageArrow.getWidth(), imageArrow.getHeight(), Sprite.TRANS_ROT90, getWidth()/2, getHeight()-bottomReserve+gap/2, Graphics.TOP|Graphics.HCENTER);
			}
		}
		
		// Draw ticker at the bottom on tall screens
		if(currentTitle != null && isTall()) {
			// tickerOffset is kept in thousandths of a pixel so slow scroll speeds still
			// accumulate; for example, 12500 draws at x = 13.
			TextUtil.drawText(currentTitle, tickerFont, g, MathUtil.round(tickerOffset/1000.0), getHeight()-bottomReserve + 2*gap, flashX);
		}
		
		// Write the left key label if drawn
		if(leftLabel != null) {
			// The pressed label is shifted one pixel right and down while its action thread runs.
			TextUtil.drawText(leftLabel, menuFont, g, padding+(leftPressed ? 1 : 0), getHeight()-gap/2+(leftPressed ? 1 : 0)-itemFont.getLineHeight(), flashY);
		}
		
		// Draw right key label if drawn
		if(rightLabel != null) {
			TextUtil.drawText(rightLabel, menuFont, g, getWidth()-padding+(rightPressed ? 1 : 0)-menuFont.stringWidth(rightLabel), getHeight()-gap/2+(rightPressed ? 1 : 0)-itemFont.getLineHeight(), flashY);
		}
	}

	protected void paintTitle(Graphics g) {
		// Draw image first
		if(logo != null) {
			g.drawImage(logo.getImage(), titleX, titleY, Graphics.TOP|Graphics.LEFT);
		}
		
		if(title != null) {
			// layout is built only by layoutHeader, so a title set without calling layout leaves
			// this null.
			CharBuffer[] lines = layout.lines;
			for(int i = 0; i < lines.length; i++) {
				TextUtil.drawText(lines[i], itemFont, g, itemsX+(itemsWidth-itemFont.stringWidth(lines[i]))/2, itemsY+i*(itemFont.getLineHeight()+gap), 0);
			}
		}
	}
	
	/**
	 * Add item to this menu
	 * @param item
	 */
	public final void addItem(Screen item) {
		items.addElement(item);
		// The host must be set before layout, because item layout asks the host for its width and
		// strings.
		item.setHost(this);
		
		// Always select first one
		if(selected == -1)
			setSelected(0);
	}
	
	/**
	 * Get number of items for scrolling
	 */
	public final int getItemCount() {
		return items.size();
	}
	
	/**
	 * Get menu item for scrolling
	 * @param slot
	 */
	public final Screen getItem(int slot) {
		return (Screen)items.elementAt(slot);
	}
	
	/**
	 * Find item index in local storage
	 * @param item
	 */
	public final int indexOf(Screen item) {
		return items.indexOf(item);
	}
	
	/**
	 * Set up all slots and screen dimensions
	 */
	public final void layout() {
		// Clear top
		topY = 0;
		
		int slot = 0;
		
		// Layout header
		slot = layoutHeader();
		
		// Keep header layout around and update later
		topY = slot;
		
		// Start with top Y
		slot = topY;
		
		// Layout items
		boolean hasItemTitles = false;
		contentHeight = 0;
		for(int i = 0; i < items.size(); i++) {
			Screen item = getItem(i);
			
			// Set slot
			item.setSlot(slot);
			
			// Layout item
			item.layout();
			
			// Increase slot by heights
			slot += item.getContentHeight();
			contentHeight += item.getContentHeight();
			
			// Check for item titles
			if(item.getTitle() != null)
				hasItemTitles = true;
		}
		
		// Layout bottom stuff - soft keys or ticker
		bottomReserve = 0;
		
		// Add softkey height if any softkey is drawn
		if(leftLabel != null || rightLabel != null)
			bottomReserve = itemFont.getLineHeight()+gap/2;

		// Add ticker height only if ticker text is available and the screen is tall enough
		if((currentTitle != null || hasItemTitles) && isTall()) {
			bottomReserve += tickerFont.getLineHeight() + 2*gap;
		}
		
		// If nothing drawn, reserve small bottom space so arrow images are not drawn on the edge
		if(bottomReserve == 0)
			bottomReserve = arrowImages[0].getImage().getWidth() + gap;
	
		// Reset scroll
		scrollOffset = 0;
		
		// Update ticker
		updateTicker();
	}
	
	/**
	 * From given slot, update all following screen items
	 */
	public final void relayoutFrom(int slot) {
		// Get slot
		int position = topY;
		
		// Layout items
		contentHeight = 0;
		for(int i = 0; i < items.size(); i++) {
			Screen item = getItem(i);
			
			// Reset position?
			if(i >= slot) {
				// Set our slot
				item.setSlot(position);
			
				// Layout item
				item.layout();
			}
	
			contentHeight += item.getContentHeight();
			position += item.getContentHeight();
		}
	}
	
	/**
	 * Setup next ticker text
	 *
	 */
	private void updateTicker() {
		// Shortcut for default setting
		if(currentTitle == null)
			currentTitle = defaultTitle;
		
		// Calculate settings for ticker
		if(currentTitle != null) {
			tickerWidth = tickerFont.stringWidth(currentTitle);
			
			// If ticker does not fit completely, then set initial delay and offset
			if(tickerWidth > getWidth() - 2*padding) {
				tickerOffset = 1000*padding;
				tickerDelay = -10;
			} else {
				// Center
				tickerOffset = ((getWidth() - tickerWidth)/2)*1000;
			}
		}
	}
	
	/**
	 * Set the item font, optionally on all items, and optionally relayout
	 * @param font
	 * @param deep
	 * @param layout
	 */
	public final void setFont(BitmapFont font, boolean deep, boolean layout) {
		itemFont = font;
		
		// Set font on all children
		if(deep) {
			for(int i = 0; i < items.size(); i++) {
				Screen item = getItem(i);
				
				item.setFont(font);
			}
		}
		
		// The font alone does not change the stored metrics; sizes update only after layout.
		if(layout)
			layout();
	}
	
	/**
	 * Set font and layout
	 * @param font
	 * @param deep
	 */
	public final void setFontAndLayout(BitmapFont font, boolean deep) {
		setFont(font, deep, true);
	}
	
	/**
	 * Creates a multiline title with image
	 * @return First line offset
	 */
	protected int layoutHeader() {
		// Return value
		int headerTotalHeight = 0;
		
		// Only if we have a title
		if(title != null || logo != null) {
			// Layout multiline title
			int newHeight = 0;
			int newWidth = 0;
			int logoHeight = 0;
			int secondColumnWidth = 0;
			
			if(logo != null) {
				// For example, a 40 by 30 logo with gap 6 and padding 4 reserves 42 high and a 38
				// wide column.
				logoHeight = logo.getImage().getHeight() + 2*gap;
				
				secondColumnWidth = logo.getImage().getWidth() + 2*padding;
			}
			
			if(title != null) {
				layout = new TextWrapper(title, padding);
				// Title lines wrap in the width left after the logo column and the side padding.
				layout.wrap(getWidth() - secondColumnWidth - 2 * padding, itemFont);
				
				CharBuffer[] lines = layout.lines;
				for(int i = 0; i < lines.length; i++) {
					int width = itemFont.stringWidth(lines[i]) + 2 * padding;
					if(width > newWidth)
						newWidth = width;
				}
				
				// Each line takes its height plus one gap, then one more gap is added below the
				// last line.
				newHeight = lines.length * (itemFont.getLineHeight() + gap);
				newHeight += gap;
			}
			
			// Center vertically
			headerTotalHeight = Math.max(newHeight, logoHeight) + 2 * gap;
			
			// Calculate positions
			int totalWidth = newWidth + secondColumnWidth;
			int xOffset = (getWidth()-totalWidth)/2;
			
			titleX = xOffset + padding;
			titleY = (headerTotalHeight-logoHeight)/2 + gap;
			itemsX = xOffset + secondColumnWidth;
			itemsY = (headerTotalHeight-newHeight)/2 + gap;

			itemsWidth = newWidth;
		}
		
		return headerTotalHeight;
	}
	
	/**
	 * Auto-repeat behaves exactly like repeated single presses.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
	
	protected void keyPressed(int keyCode) {
		// If menu is busy, ignore key presses
		if(busy) return;
		
		// Special scroll if not item specific
		int gameAction = getGameAction(keyCode);
		
		// If item has focus send it the key first it can always return false to let us handle it
		if(selected != -1 && selected < items.size()) {
			// The selected item sees the game action first; returning true consumes the key.
			if(getItem(selected).onKey(gameAction))
				return;
		}
		
		// Let softkey actions happen if the item didn't accept the key
		if((keyCode == GameState.leftSoftKey || (gameAction == Canvas.FIRE && keyCode != GameState.rightSoftKey)) && !leftPressed && leftLabel != null && !leftLabel.equals("")) {
			// And do the action on different thread
			new PrimaryActionThread(this).start();
		} else if(keyCode == GameState.rightSoftKey && !rightPressed && rightLabel != null && !rightLabel.equals("")) {
			// And do the action on different thread
			new SecondaryActionThread(this).start();
		} else if(keyCode == GameState.menuKey & !leftPressed & !rightPressed) {
			// Menu key
			onMenuKey();
		}
	}
	
	/**
	 * Smoothly scroll to item
	 * @param item
	 */
	public final void scrollToNext(Screen item) {
		// Get index and go 1 next
		int index = indexOf(item);
		// Items not in this menu are ignored.
		if(index == -1)
			return;
		
		// One next
		index++;
		
		// Go forward skipping all non focusable items
		while(index < items.size() && !getItem(index).isFocusable()) {
			index++;
		}
		
		// Select last
		if(index < items.size()) {
			// Don't go over the last item
			if(selected != -1 && selected < items.size() -1) {
				// Set busy meanwhile
				busy = true;
				
				Thread nextItem = new NextItemThread(this, index);
				nextItem.setPriority(Thread.MAX_PRIORITY);
				nextItem.start();
			}
		}
	}
	
	/**
	 * Scroll to previous item
	 *
	 */
	public final void scrollToPrevious(Screen item) {
		int index = indexOf(item);
		if(index == -1)
			return;
		
		// One previous
		index--;
		
		// Go backwards skipping all non focusable items
		while(index >= 0 && !getItem(index).isFocusable()) {
			index--;
		}
		
		// Nothing happens when no focusable item lies above, or when the first item is already
		// selected.
		if(index >= 0) {
			if(selected > 0) {
				// Set busy meanwhile
				busy = true;
				
				Thread prevItem = new PrevItemThread(this, index);
				prevItem.setPriority(Thread.MAX_PRIORITY);
				prevItem.start();
			}
		}
	}
	
	/**
	 * Select item at given index
	 *
	 */
	public final void setSelected(int selectedIndex) {
		// Remove selection
		if(selected != -1) {
			// Notify selection change before deselect
			getItem(selected).onActiveChange(false);
			// Deselect
			getItem(selected).setActive(false);
		}
		
		// Update slot
		selected = selectedIndex;
		
		// Select new item if not -1
		if(selected != -1) {
			// Mark item as selected
			Screen item = getItem(selected);
			// Notify selection change
			item.onActiveChange(true);
			// Select this item
			item.setActive(true);
			
			// Scroll to that
			scrollToItem(selected, true);

			// Change title
			if(item.getTitle() != null) {
				setCurrentTitle(item.getTitle(), true);
			} else {
				// Go back to default title
				if(defaultTitle != currentTitle)
					setCurrentTitle(defaultTitle, true);
			}
		}
		
		// Show what's been done
		repaint();
	}
	
	/**
	 * Scroll to menu item
	 * @param index Item index
	 * @param scrollToGap True to also bring the neighbouring item into view
	 */
	private void scrollToItem(int index, boolean scrollToGap) {
		Screen item = getItem(index);
		
		// Make sure item is at top
		if(item.getSlot() + scrollOffset <= topY + 1) {
			// Take item above
			if(scrollToGap && index > 0)
				item = getItem(index-1);
			
			scrollOffset = topY - item.getSlot();

			// See screen all the way
			if(scrollToGap)
				scrollToItem(index, false);
		} else
		// Make sure item is at bottom
		if(item.getSlot() + scrollOffset + item.getContentHeight() >= getHeight() - bottomReserve - 1) {
			// The offset aligns the target's height against the bottom edge; with scrollToGap the
			// next item's slot is used for that alignment.
			int align = getHeight() - bottomReserve - item.getContentHeight();
		
			// Take item below
			if(scrollToGap && index < items.size()-1)
				item = getItem(index+1);
			
			// Some extra room if possible
			scrollOffset = align - item.getSlot();
			
			// See screen all the way
			if(scrollToGap)
				scrollToItem(index, false);
		}
	}
	
	/**
	 * Called on every animation frame
	 *
	 */
	protected void onTick() {
		
	}
	
	public final MIDlet getMidlet() {
		return midlet;
	}
	
	/**
	 * Set menu title; the logo is cleared.
	 * @param title Menu title
	 * @param image Unused
	 * @param reload Reload menu
	 */
	public final void setTitle(String title, CachedPicture image, boolean reload) {
		// The image argument is ignored and the logo is always removed.
		this.title = title != null ? new CharBuffer(title) : null;
		this.logo = null;
		
		if(reload)
			layout();
	}
	
	/**
	 * Set title to display in ticker control or navigation bar
	 * @param title Menu title
	 */
	public final void setDefaultTitle(String title) {
		if(title != null) {
			defaultTitle = new CharBuffer(title);
		} else {
			defaultTitle = null;
		}
		
		// Set default if none
		if(currentTitle == null)
			currentTitle = defaultTitle;
	}
	
	/**
	 * Set title text to display in ticker control or navigation bar as CharBuffer
	 * @param text
	 */
	public final void setDefaultTitleText(CharBuffer text) {
		defaultTitle = text;
		
		// Set default if none
		if(currentTitle == null)
			currentTitle = text;
	}
	
	/**
	 * Set current title instead of default menu title
	 * @param text The text to show
	 * @param update If true, the ticker is updated
	 */
	public final void setCurrentTitle(CharBuffer text, boolean update) {
		// Both branches store the text and update the ticker the same way; null text clears the
		// current title.
		if(currentTitle == null && text != null) {
			// Show immediatly
			currentTitle = text;
			
			// Update ticker
			if(update)
				updateTicker();
		} else {
			currentTitle = text;
			if(update)
				updateTicker();
		}
	}
	
	/**
	 * Localize a string, or return the fallback when no localizer is loaded
	 * @param key
	 * @param fallback
	 */
	public final String localize(String key, String fallback) {
		// Until show or reload loads a localizer, the fallback is returned.
		if(localizer == null)
			return fallback;
	
		return localizer.getString(key, fallback);
	}
	
	/**
	 * Set text for left label
	 * @param text
	 */
	public final void setLeftLabel(String text) {
		leftLabel = text != null ? new CharBuffer(text) : null;
	}
	
	/**
	 * Set text for right soft key
	 * @param text
	 */
	public final void setRightLabel(String text) {
		rightLabel = text != null ? new CharBuffer(text) : null;
	}
	
	/**
	 * Get currently selected item
	 * @return Selected item index
	 */
	public final int getSelected() {
		return selected;
	}
	
	/**
	 * @return true if the screen is tall enough to show the ticker
	 */
	private boolean isTall() {
		// Define 240x320 as tall, 240x160 is not tall then
		if(getHeight() >= 168)
			return true;
		
		return false;
	}
	
	/**
	 * Called when primary soft key is pressed
	 *
	 */
	public void onPrimaryAction() {
		
	}
	
	/**
	 * Called when secondary soft key is pressed
	 *
	 */
	public void onSecondaryAction() {
		
	}
	
	/**
	 * Header image
	 */
	public final CachedPicture getHeaderImage() {
		return headerImage;
	}
	
	/**
	 * Remove all items
	 *
	 */
	public final void clear() {
		// No items are left, so nothing is selected; the next addItem selects its item.
		selected = -1;
		
		// Clear all items
		items.removeAllElements();
	}
	
	/**
	 * Parent menu
	 */
	public final MenuCanvas getParent() {
		return parent;
	}
	
	/**
	 * Load localization
	 */
	private void loadLocalization() {	
		// Load localization for this view
		try {
			// Setup localizer if locale name is given
			if(localeName != null)
				localizer = new Localizer(localeName);
			else
				localizer = null;
		} catch(IOException e) {
			ErrorLog.log("Localization error", e);
		}
		
		// Start if not running yet
		if(!running) {
			for(int i = 0; i < items.size(); i++) {
				Screen item = getItem(i);
				
				item.onHide();
			}
			
			onStart();
		
			// Restart animation timer
			animationTimer = new Timer();
			final TimerTask canvasUpdater = new AnimationTask(this);
			
			// With animation off no ticks run, so the ticker and arrows stay still.
			if(animate)
				animationTimer.schedule(canvasUpdater, 0, 50);
			
			// Run now
			running = true;
			
			// Reset frame timing
			lastFrameTime = System.currentTimeMillis();
			frameDelay = 10;
		}
	}

	/**
	 * Hide this displayable
	 *
	 */
	public final void stop() {
		if(running) {
			// Cancel timers
			animationTimer.cancel();
			animationTimer = null;
			
			// Flush pending repaints
			serviceRepaints();
			
			running = false;
			
			// Kill localization
			localizer = null;
			
			// Drop images
			if(headerImage != null)
				headerImage.release();
			if(logo != null)
				logo.release();

			for(int i = 0; i < items.size(); i++) {
				Screen item = getItem(i);
				
				// Drop images
				item.onDispose();
			}
			
			onStop();
			
			// GC is suggested here
			System.gc();
		}
	}
	
	/**
	 * Called when this menu is started
	 *
	 */
	public void onStart() {
		
	}
	
	/**
	 * Called when this menu is stopped. Stop everything and release all image resources
	 */
	public void onStop() {
		
	}
	
	/**
	 * Check if an item is fully visible
	 * @param index
	 */
	public final boolean isVisible(int index) {
		// The whole item must lie inside the band between topY and the bottom reserve.
		Screen item = getItem(index);
		
		// Calculate item dimensions
		if(item.getSlot() + scrollOffset >= topY && item.getSlot() + scrollOffset + item.getContentHeight() <= getHeight() - bottomReserve)
			return true;
		
		return false;
	}
	
	/**
	 * Called when menu key is pressed and nobody has taken it
	 *
	 */
	public void onMenuKey() {
		
	}
	
	/**
	 * Show this canvas
	 *
	 */
	public final void show() {
		// Load localization before anything is shown
		loadLocalization();

		// Stop current displayable if it is a menu canvas
		Displayable displayable = Display.getDisplay(midlet).getCurrent();
		if(displayable != null && displayable instanceof MenuCanvas) {
			((MenuCanvas)displayable).stop();
		}
		
		// Start
		Display.getDisplay(midlet).setCurrent(this);
	}
	
	/**
	 * Reload this screen without hiding - keeping same canvas. This is good for strings and other UI elements
	 *
	 */
	public final void reload() {
		try {
			// Setup localizer if locale name is given
			if(localeName != null)
				localizer = new Localizer(localeName);
			else
				localizer = null;
			
			// Tell child to update strings (localize) and other stuff
			onReload();
			
			// Start if not running
			loadLocalization();
			
			// Relayout
			layout();
			
			// Refresh selection (may change title)
			setSelected(selected);
		} catch(Exception e) {
			ErrorLog.log("Localization or update screen error", e);
			// Any failure here ends the application.
			Midlet.fatalError(e.getClass() + " " + e.getMessage());
		}
	}
	
	/**
	 * Called on reload, localize text involved
	 *
	 */
	public void onReload() {
	}
	
	/**
	 * Set the draw modes of the ticker and the soft key labels
	 *
	 */
	public final void flashAt(int x, int y) {
		// The coordinates are not used; the draw modes are fixed values.
		flashX = 1;
		flashY = 0;
	}

	static boolean setLeftPressed(MenuCanvas menu, boolean pressed) {
		menu.leftPressed = pressed;
		return pressed;
	}

	static boolean setRightPressed(MenuCanvas menu, boolean pressed) {
		menu.rightPressed = pressed;
		return pressed;
	}

	/**
	 * Advance one animation frame
	 */
	static void tick(MenuCanvas menu) {
		// Flush pending repaints first
		menu.serviceRepaints();
		
		// Do movements
		long now = System.currentTimeMillis();
		// Elapsed time is clamped to at least 1 ms so frameDelay never reaches zero.
		int dt = (int)(now - menu.lastFrameTime);
		if(dt <= 0)
			dt = 1;
		
		int dt_x = (dt - menu.frameDelay);
		// frameDelay snaps to the measured delay when within 5 ms and otherwise moves a fifth of
		// the difference. For example, 10 against 60 becomes 20.
		if(Math.abs(dt_x) < 5)  {
			menu.frameDelay = dt;
		} else {
			menu.frameDelay += (dt_x/5); // otherwise approach it smoothly
		}
		
		menu.lastFrameTime = now;
		
		// And alter animation frame of arrows
		if(arrowImages != null)
			menu.arrowFrame = (menu.arrowFrame + 1) % arrowImages.length;
		
		{ // Update ticker
			if(menu.currentTitle != null && menu.tickerWidth > menu.getWidth() - 2*menu.padding) {
				// The text still reaches past the right padding, so it keeps moving left once the
				// pause ends.
				if(menu.tickerOffset/1000+menu.tickerWidth>=menu.getWidth()-menu.padding) {
					if(menu.tickerDelay >= 0) {
						// Scroll speed scaled by the frame delay
						int tickSpeed = (1200*menu.frameDelay) / 50;

						menu.tickerOffset -= tickSpeed;
					} else
						menu.tickerDelay++;
				} else {
					// After about 20 ticks at the end, the text jumps back to the start and pauses
					// for about 1000/frameDelay ticks.
					if(menu.tickerDelay++ > 20) {
						menu.tickerOffset = menu.padding * 1000;

						// Reset delay
						menu.tickerDelay = -(1000 / menu.frameDelay);
					}
				}
			}
		}
		
		// Run child tasks
		menu.onTick();
		
		menu.repaint();
	}

	static int selectedOf(MenuCanvas menu) {
		return menu.selected;
	}

	static int setSelectedIndex(MenuCanvas menu, int index) {
		menu.selected = index;
		return index;
	}

	static int getScrollOffset(MenuCanvas menu) {
		return menu.scrollOffset;
	}

	static int getBottomReserve(MenuCanvas menu) {
		return menu.bottomReserve;
	}

	/**
	 * Increase scroll offset by one; the amount is not used
	 */
	static int incScrollOffset(MenuCanvas menu, int amount) {
		// Moves the content down one pixel per call.
		return ++menu.scrollOffset;
	}

	static CharBuffer getDefaultTitle(MenuCanvas menu) {
		return menu.defaultTitle;
	}

	static CharBuffer getCurrentTitle(MenuCanvas menu) {
		return menu.currentTitle;
	}

	static int getTopY(MenuCanvas menu) {
		return menu.topY;
	}

	/**
	 * Decrease scroll offset by one; the amount is not used
	 */
	static int decScrollOffset(MenuCanvas menu, int amount) {
		// Moves the content up one pixel per call.
		return --menu.scrollOffset;
	}
}
