/*
 * Represents one placed map item: its pixel position, type, heading, color index, flag bits,
 * argument string and an optional controller that the type creates. An item is built either from a
 * type directly or from a binary record, and any attached controller is registered with the AI
 * group chosen by the item's layer. Positions are stored in pixels and converted to and from tile
 * units through the game's offset and scale. Many queries prefer the controller when one is
 * present and fall back to the stored fields otherwise, and the heading in degrees selects the
 * animation frame.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Body {

	// Static
	
	private static final Random randomizer = new Random(System.currentTimeMillis()
					* System.currentTimeMillis());
	
	// Instance
	
	private byte state = 0;
	private short pixelX;
	private short pixelY;
	private ResourceType type;
	private Controller controller;
	private byte layer;
	/**
	 * Heading in degrees; getDirection turns it into a frame index, and advance wraps it at 360
	 * only for layer 0 types.
	 */
	private short heading;
	/**
	 * Index into the type's color table, as returned by findOrAddIndex and truncated to a byte.
	 */
	private byte colorIndex;
	/**
	 * Value 1 means flipped, value 2 mirrored and value 4 locked; see the matching accessors.
	 */
	private byte flags;
	private String arguments = "";
	/**
	 * -1 sets all eight bits, so hasFlag reports true for indexes 0 to 7 until a record supplies
	 * the mask.
	 */
	private byte enabledMask = -1;
	
	/**
	 * The controller is created with item index 0, and refreshController runs last so it parses
	 * the type description now held in arguments.
	 */
	public Body(ResourceType type, boolean flag1, boolean flag2, DynamicMap dynamicMap) {
		this.type = type;
		controller = type.createController(this, dynamicMap, 0);
		layer = 0;
		colorIndex = 0;
		flags = 0;
		arguments = type.getDescription();
		refreshController();
	}

	/**
	 * Record layout: short type id, int x, int y, byte state, packed flags/layer byte, int color,
	 * two UTF strings of which the first is discarded, short enabled mask and short heading.
	 */
	public Body(DataInputStream in, DynamicMap dynamicMap, int itemIndex,
			boolean autoAttachController) throws IOException {
		short idx = in.readShort();
		ResourceType resource = ResourceType.getById(idx);
		// The controller is still null here, so no onMove callback fires.
		setPosition(in.readInt(), in.readInt());
		state = in.readByte();
		byte b = in.readByte();
		// The top three bits become the flags and the low four the layer, so bit 4 is dropped;
		// 0x65 gives flags 3 (flipped and mirrored) and layer 5. A byte with its top bit set is
		// sign-extended first, so 0xE0 gives flags -1.
		flags = (byte) (b >>> 5);
		int layerIdx = b & 15;
		int raceIdx = in.readInt();
		
		// The rest of the record is read before throwing, which leaves the stream at the end of
		// this record.
		if (resource == null) {
			in.readUTF();
			in.readUTF();
			in.readShort();
			in.readShort();
			
			throw new IOException("Invalid dynamic type id: " + idx);
		}
		
		type = resource;
		
		// A color with zero RGB takes the type default; an alpha byte of 255 is replaced by the
		// high byte of 167772160, so 0xFF123456 becomes 167772160 | 0x123456, and a result equal
		// to 167772160 alone then becomes 0.
		if ((raceIdx & 16777215) == 0) {
			raceIdx = type.getColor();
		} else {
			int alpha = (raceIdx & -16777216) >>> 24;
			
			if (alpha == 255)
				raceIdx = 167772160 | (raceIdx & 16777215);
		}
		
		if (raceIdx == 167772160)
			raceIdx = 0;
		
		System.out.println("Loading item of type: " + resource + " color 0x"
				+ Integer.toHexString(raceIdx));
		colorIndex = (byte) type.findOrAddIndex(raceIdx);
		
		if (autoAttachController)
			controller = type.createController(this, dynamicMap, itemIndex);
		else
			controller = null;
		
		// The layer must be set before registering, because groupFor picks the group by layer.
		layer = (byte) layerIdx;
		
		if (controller != null)
			AiPlayerBase.groupFor(layer).register(controller);
		
		in.readUTF();
		arguments = in.readUTF();
		
		if (arguments.equals("")) {
			arguments = type.getDescription();
		}
		
		// Only the low eight bits of the short are kept.
		enabledMask = (byte) in.readShort();
		// Arguments are applied before the heading is read, so the controller still sees heading 0
		// at this point.
		refreshController();
		heading = in.readShort();
	}
	
	/**
	 * The old controller leaves its layer group before the new one joins. Existing non-empty
	 * arguments are kept across the type change, and unlike the stream constructor, only the
	 * zero-RGB default is applied to the color, with no alpha rewrite.
	 */
	public final void changeType(ResourceType resource, DynamicMap dynamicMap,
			int itemIndex, int tuning, int raceId) {
		if (controller != null)
			AiPlayerBase.groupFor(layer).unregister(controller);
		
		controller = resource.createController(this, dynamicMap, itemIndex);
		
		if (controller instanceof CarController) {
			CarController carController = (CarController) controller;
			carController.setTuning(tuning);
		}
		
		if (controller != null)
			AiPlayerBase.groupFor(layer).register(controller);
		
		type = resource;
		
		if (arguments.equals("")) {
			arguments = type.getDescription();
		}
		
		if ((raceId & 0xffffff) == 0)
			raceId = type.getColor();
		
		colorIndex = (byte) type.findOrAddIndex(raceId);
		refreshController();
		heading = heading;
	}
	
	public final ResourceType getType() {
		return type;
	}
	
	/**
	 * Inverse of setPosition: (pixel - offset) / scale, rounded.
	 */
	public final int getTileX() {
		return MathUtil.round(((double) pixelX - (double) Game.getOffsetX())
				/ Game.getScale().doubleValue());
	}
	
	public final int getTileY() {
		return MathUtil.round(((double) pixelY - (double) Game.getOffsetY())
				/ Game.getScale().doubleValue());
	}

	/**
	 * pixel = offset + round(pos * scale); with offset 10 and scale 2, a position of 3 gives pixel
	 * 16, and getTileX maps 16 back to 3. Results are truncated to short.
	 */
	public final void setPosition(double posX, double posY) {
		pixelX = (short) (Game.getOffsetX() + MathUtil.round(posX
				* Game.getScale().floatValue()));
		pixelY = (short) (Game.getOffsetY() + MathUtil.round(posY
				* Game.getScale().floatValue()));
		
		if (controller != null)
			controller.onMove(posX, posY);
	}
	
	public final int getPixelX() {
		return pixelX;
	}
	
	public final int getPixelY() {
		return pixelY;
	}
	
	public final Image getImage() {
		return type.getImage(getDirection(), colorIndex);
	}
	
	public final int getWidth() {
		return type.getWidthValue();
	}
	
	public final int getHeight() {
		return type.getHeightValue();
	}
	
	public final int getState() {
		return state;
	}
	
	public final void setState(int split) {
		state = (byte) split;
	}
	
	/**
	 * Layer 0 types spin by loadFlags * 15 degrees per call, wrapping at 360. Types with
	 * controller id 2 defer to their controller, or without one, and unless the state is -3, add
	 * loadFlags degrees and snap back to frame 0 once the last frame is reached.
	 */
	public final void advance(Level level) {
		if (type.getLayer() == 0) {
			heading = (short) ((heading + type.getLoadFlags() * 15) % 360);
		} else if (type.getControllerId() == 2) {
			if (controller != null)
				controller.update(this, level);
			else if (state != -3) {
				heading = (short) (heading + type.getLoadFlags());
				
				if (getDirection() == type.getFrameCountValue() - 1)
					setFrame(0);
			}
		}
	}
	
	public final void reset(DynamicMap dynamicMap) {
		if (controller != null)
			controller.onUpdate(dynamicMap);
	}
	
	public final void refreshController() {
		if (controller != null)
			controller.applyArguments();
	}
	
	/**
	 * round(heading * frames / 360), with a result equal to frames wrapping to 0; for 8 frames a
	 * heading of 350 rounds to 8 and so returns 0.
	 */
	public final int getDirection() {
		int direction = MathUtil.round(((double) heading * (double) type
				.getFrameCountValue()) / 360D);
		
		if (direction >= type.getFrameCountValue())
			direction = 0;
		
		return direction;
	}
	
	/**
	 * Layer 1 types use per-frame areas; every other layer uses the single base area.
	 */
	public final Shape getRenderBox() {
		if (type.getLayer() == 1)
			return type.getBaseFrameArea(getDirection(), isFlipped(),
					isMirrored());

		return type.getBaseArea(isFlipped(), isMirrored());
	}

	public final Shape getCollisionBox() {
		if (type.getLayer() == 1)
			return type.getFrameArea(getDirection(), isFlipped(), isMirrored());

		return type.getArea(isFlipped(), isMirrored());
	}
	
	public final void setHeading(int newHeading) {
		heading = (short) newHeading;
	}
	
	public final int getHeading() {
		return heading;
	}
	
	public final void update(Level level) {
		if (controller != null)
			controller.update(this, level);
	}

	/**
	 * Integer division: frame 3 of 8 gives heading 135.
	 */
	public final void setFrame(int frame) {
		heading = (short) (frame * 360 / type.getFrameCountValue());
	}

	public final int getFrameCount() {
		return type.getFrameCountValue();
	}

	public final AiPlayerBase getDriver() {
		return AiPlayerBase.groupFor(layer);
	}

	public final Controller getController() {
		return controller;
	}

	public final boolean hitTest(int pixelX, int pixelY) {
		return CachedPicture.isPixelSet(getImage(), pixelX, pixelY,
				isFlipped(), isMirrored());
	}

	/**
	 * Without a controller, movement is always allowed.
	 */
	final boolean canMoveThrough(DynamicMap dynamicMap, Body remoteItem,
			Contact contact, ShortPoint point1, ShortPoint point2) {
		if (controller != null)
			return controller.canMoveBetween(dynamicMap, this, remoteItem, contact,
				point1, point2);

		return true;
	}
	
	/**
	 * Without a controller this returns true; the controller is always called with false and 0 as
	 * its last two arguments.
	 */
	final boolean checkVisibility(DynamicMap dynamicMap, Body remoteItem,
			ShortPoint point1, ShortPoint point2, boolean flag, int time) {
		if (controller != null)
			return controller.canCrossBetween(dynamicMap, this, remoteItem,
					point1, point2, false, 0);

		return true;
	}
	
	public final int getAbsoluteX() {
		return getOffsetX() + getTileX();
	}

	public final int getAbsoluteY() {
		return getOffsetY() + getTileY();
	}
	
	/**
	 * Shifts the stored pixel by the type offset scaled into pixels.
	 */
	public final int getScreenX() {
		return pixelX
				+ MathUtil.round((double) getOffsetX()
						* Game.getScale().doubleValue());
	}
	
	public final int getScreenY() {
		return pixelY
				+ MathUtil.round((double) getOffsetY()
						* Game.getScale().doubleValue());
	}
	
	public final int getOffsetX() {
		return type.getOffsetX(isFlipped());
	}
	
	public final int getOffsetY() {
		return type.getOffsetY(isMirrored());
	}
	
	public final double getSpeed() {
		if (controller != null)
			return controller.getSpeed();

		return 0.0D;
	}

	public final Image getShadowImage() {
		return type.getFadedImage(colorIndex, getDirection());
	}

	/**
	 * Locked only when the type is see-through and bit value 4 is set.
	 */
	public final boolean isLocked() {
		if (type.isSeeThrough() && (flags & 4) != 0)
			return true;

		return false;
	}
	
	/**
	 * Locking a type that is not see-through does nothing, while unlocking clears the bit in every
	 * case.
	 */
	public final void setLocked(boolean locked) {
		if (locked) {
			if (type.isSeeThrough())
				flags |= 4;
		} else {
			flags = (byte) (flags & ~4);
		}
	}
	
	public final String getArguments() {
		return arguments;
	}
	
	public final boolean isFlipped() {
		if ((flags & 1) != 0)
			return true;

		return false;
	}
	
	public final boolean isMirrored() {
		if ((flags & 2) != 0)
			return true;

		return false;
	}
	
	/**
	 * enabledMask is sign-extended, so when its bit 7 is set, indexes 8 and above also test true.
	 */
	public final boolean hasFlag(int idx) {
		if ((enabledMask & 1 << idx) != 0)
			return true;

		return false;
	}
	
	/**
	 * The type offset is removed first, then the pixel is converted to tile units for onMove. The
	 * controller is notified before the stored pixel changes.
	 */
	public final void setTilePosition(int x, int y) {
		x -= type.getOffsetX(isFlipped());
		y -= type.getOffsetY(isMirrored());

		double tx = ((double) x - (double) Game.getOffsetX())
				/ Game.getScale().doubleValue();
		double ty = ((double) y - (double) Game.getOffsetY())
				/ Game.getScale().doubleValue();

		if (controller != null)
			controller.onMove(tx, ty);

		pixelX = (short) x;
		pixelY = (short) y;
	}
	
	/**
	 * A controller's pixel position takes priority over the stored one.
	 */
	public final int getDisplayX() {
		if (controller != null)
			return controller.getPixelX();

		return pixelX;
	}
	
	public final int getDisplayY() {
		if (controller != null)
			return controller.getPixelY();

		return pixelY;
	}
	
}
