package unnamed;

import dare.mobile.BitmapFont;
import dare.mobile.CharBuffer;
import dare.mobile.TextUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text field item. Opens a text box editor when fire is pressed
 */
public final class TextFieldItem extends Screen {
	private CharBuffer text;
	private String label;

	// Background color
	private int backgroundColor = 0xEEEEEE;

	// Highlighted background
	private int highlightColor = 0xFFFFFF;

	// Border
	private int borderColor = 0x7D7D7D;

	private int offsetY = 0;
	
	private int itemHeight;
	
	// Item width is maximum width of parent
	private int itemWidth;

	private int maxWidth = 150;

	private Command okCommand;
	private Command cancelCommand;

	// Text box properties
	private int inputMode;
	private int maxChars;

	/**
	 * The handleAction, width and charLimit arguments are not stored; input mode 0 and a 64
	 * character limit are used instead.
	 */
	public TextFieldItem(String text, String title, int handleAction, int width, int charLimit) {
		super(4, 4);
		setText(text);

		this.label = title;

		// Config
		this.inputMode = TextField.ANY;
		this.maxChars = 64;
	}

	public final int getContentHeight() {
		return itemHeight;
	}

	public final void layout() {
		// Setup
		okCommand = new Command(getHost().localize(".ok", "Ok"), Command.OK, 0);
		cancelCommand = new Command(getHost().localize(".cancel", "Cancel"), Command.CANCEL, 0);

		// Max width, but if screen is smaller
		itemWidth = getHost().getWidth() - 2*getMargin();

		// Use the fixed width if it fits on the screen
		if(this.maxWidth > 0 && this.maxWidth <= getHost().getWidth())
			itemWidth = this.maxWidth;
		
		itemHeight = getFont().getLineHeight() + 2*getScroll();
	}
	
	public final void setText(String text) {
		this.text = new CharBuffer(text);
	}

	public final void paint(Graphics g, int scrollY) {
		// Draw area
		int x = (getHost().getWidth()-itemWidth)/2;
		int y = getSlot() + scrollY;

		// The clip is one pixel larger than the box so the outer border stays inside it.
		g.clipRect(x, y, itemWidth+1, itemHeight + 1);

		// Draw background and border
		g.setColor(isActive() ? highlightColor : backgroundColor);
		g.fillRect(x, y, itemWidth, itemHeight);

		// Draw text
		TextUtil.drawText(text, getFont(), g, x+getMargin(), y+getScroll(), isActive() ? 0 : 1);

		// Draw border
		g.setColor(!isActive() ? 0 : borderColor);
		g.drawRect(x+1, y+1, itemWidth-1, itemHeight-1);

		g.setColor(isActive() ? 0 : borderColor);
		g.drawRect(x, y, itemWidth-1, itemHeight-1);
	}

	public final boolean onKey(int ga) {
		switch(ga) {
		case Canvas.FIRE:
			// Construct editor, large enough for the current text
			TextBox editor = new TextBox(this.label, text.toString(), Math.max(this.maxChars, text.length()), this.inputMode);

			// Setup
			editor.addCommand(okCommand);
			editor.addCommand(cancelCommand);

			editor.setCommandListener(new EditorCommandListener(this, editor));

			Display.getDisplay(this.getHost().getMidlet()).setCurrent(editor);

			return true;
		}

		return super.onKey(ga);
	}
	
	public final String getText() {
		return text.toString();
	}

	static Command getOkCommand(TextFieldItem item) {
		return item.okCommand;
	}
}
