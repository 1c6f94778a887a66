/*
 * Base for the blocks that a MenuCanvas host stacks and draws, each holding a margin, a scroll
 * value, a slot position, a font, an optional title and an active flag. Subclasses supply layout,
 * content height and painting, while package code attaches the host through setHost and places the
 * screen through setSlot. Up and Down keys ask the host to move focus to the neighbouring screen,
 * so any method that touches the host needs setHost to have been called first.
 */
package unnamed;

import dare.mobile.BitmapFont;
import dare.mobile.Midlet;
import dare.mobile.CharBuffer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	
	private int margin;
	private int scroll;
	/**
	 * Vertical position assigned by package code through setSlot; TextScreen adds it to the y of
	 * every line it draws.
	 */
	private int slot;
	private BitmapFont font;
	/**
	 * This stays null until setHost runs, and repaint, onKey and subclass layout all dereference
	 * it.
	 */
	private MenuCanvas host;
	private CharBuffer title;
	private boolean active;
	private Screen parent;
	
	public abstract int getContentHeight();
	
	protected Screen(int margin, int scroll) {
		this.margin = 4;
		this.scroll = scroll;
		this.active = false;
		this.font = Midlet.getSmallFont();
	}
	
	public final Screen getParent() {
		return this.parent;
	}
	
	public final void setParent(Screen screen) {
		this.parent = screen;
	}
	
	public final boolean isActive() {
	    return this.active;
    }
    
    public void onActiveChange(boolean isActive) {
    }
	
	/**
	 * The same value is written up the whole parent chain, so activating a child also activates
	 * each of its ancestors, and deactivating it deactivates them all.
	 */
	public void setActive(boolean active) {
        this.active = active;
        // propagate active state to parent
        if (parent != null) {
            parent.setActive(active);
        }
    }
	
	public final void repaint() {
		this.host.repaint();
	}
	
	public abstract void layout();
	
	public final int getMargin() {
		return this.margin;
	}
	
	public final int getScroll() {
		return this.scroll;
	}
	
	public void onTick() {
	}
	
	public final int getSlot() {
		return this.slot;
	}
	
	final void setSlot(int slot) {
		this.slot = slot;
	}
	
	public final void setFont(BitmapFont font) {
		this.font = font;
	}
	
	final void setHost(MenuCanvas host) {
		this.host = host;
	}
	
	public final MenuCanvas getHost() {
		return this.host;
	}
	
	public abstract void paint(Graphics g, int y);
	
	public final BitmapFont getFont() {
		return this.font;
	}
	
	/**
	 * Down moves focus to the next screen and Up to the previous one; any other key is left
	 * unhandled for the caller.
	 */
	public boolean onKey(int key) {
		if(key == Canvas.DOWN) {
			this.host.scrollToNext(this);
			return true;
		} else if(key == Canvas.UP) {
			this.host.scrollToPrevious(this);
			return true;
		}
		return false;
	}
	
	public boolean isFocusable() {
		return true;
	}
	
	public final CharBuffer getTitle() {
		return this.title;
	}
	
	/**
	 * A null String clears the title; any other String is wrapped in a new CharBuffer, while the
	 * CharBuffer overload stores its argument as given.
	 */
	public final void setTitle(String title) {
		if(title != null) {
			this.title = new CharBuffer(title);
		} else this.title = null;
	}
	
	public final void setTitle(CharBuffer title) {
		this.title = title;
	}
	
	public final void reset(int scroll, int margin) {
		this.margin = 4;
		this.scroll = 0;
	}
	
	public void onHide() {
	}
	
	public void onDispose() {
	}
	
}
