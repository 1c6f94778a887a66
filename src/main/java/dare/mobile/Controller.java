/*
 * Base type for item controllers. A static name table maps a controller index to a class in this
 * package loaded by reflection, and index 0 stands for no controller. An instance is attached to
 * one Body and item index; its default hooks do nothing, allow movement, deny crossing and report
 * the body's own position.
 */
package dare.mobile;

public class Controller {
	private static String[] controllerNames = {
		"<EMPTY CONTROLLER>",
		"CarController",
		"CrashableController"
	};
	
	/**
	 * An index outside the table throws ArrayIndexOutOfBoundsException; index 0 gives null, and a
	 * class that fails to load is logged and also gives null.
	 */
	static Class loadControllerClass(int type) {
		String controllerName = controllerNames[type];
		
		if (controllerName.equals(controllerNames[0]))
			return null;
		
		try {
			return Class.forName("dare.mobile."+ controllerName);
		} catch (Exception e) {
			System.err.println("WARNING: Can't create controller ("
					+ controllerName + ") - " + e.getClass());
		}
		
		return null;
	}
	
	/**
	 * Matching is by the "." + name suffix; null or an unmatched class maps to 0.
	 */
	static int indexOfController(Class controllerClass) {
		if (controllerClass == null)
			return 0;
		
		String className = controllerClass.getName();
		
		for (int i = 0; i < controllerNames.length; ++i)
			if (className.endsWith("." + controllerNames[i]))
				return i;
		
		return 0;
	}
	
	private Body item;
	/**
	 * Stays -1 until attach is called.
	 */
	private short itemIndex = -1;
	
	final void attach(Body item, int itemIndex) {
		this.item = item;
		this.itemIndex = (short) itemIndex;
	}
	
	final Body getBody() {
		return item;
	}
	
	boolean update(Body body, Level level) {
		return false;
	}
	
	boolean canMoveBetween(DynamicMap dynamicMap, Body localItem,
			Body remoteItem, Contact contact, ShortPoint point1, ShortPoint point2) {
		return true;
	}

	boolean canCrossBetween(DynamicMap dynamicMap, Body localItem,
			Body remoteItem, ShortPoint point1, ShortPoint point2, boolean flag,
			int params) {
		return false;
	}
	
	double getSpeed() {
		return 0.0;
	}
	
	double getPosX() {
		return item.getTileX();
	}
	
	double getPosY() {
		return item.getTileY();
	}
	
	double getMoveAngle() {
		return 0.0f;
	}
	
	final int getItemIndex() {
		return itemIndex;
	}

	/**
	 * Requires attach first, since it reads the body's arguments. IllegalArgumentException from
	 * parsing is logged, not propagated.
	 */
	void applyArguments() {
		try {
			parseArguments(item.getArguments());
		} catch (IllegalArgumentException e) {
			ErrorLog.warn("Can't parse controller arguments for item (" +
					e.getMessage() + ")", e);
		}
	}
	
	void parseArguments(String args) {}
	
	int getPixelX() {
		return item.getPixelX();
	}
	
	int getPixelY() {
		return item.getPixelY();
	}
	
	void onMove(double tx, double ty) {}
	
	void onUpdate(DynamicMap dynamicMap) {}
	
	void initialize() {}
	
}
