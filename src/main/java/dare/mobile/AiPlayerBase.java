package dare.mobile;

import java.util.Vector;

/**
 * A driver of the race: the human, a computer opponent or a network peer. The static registry holds
 * the drivers in race slot order; each driver holds the controllers of its cars.
 */
public class AiPlayerBase {

    /**
     * Race slot order is insertion order. get throws for a slot outside 0..getCount()-1; groupFor
     * does not.
     */
    private static final Vector players = new Vector();

    /** Owner of the controllers whose slot has no driver; it is in no race slot. */
    private static final AiPlayerBase nobody = new AiPlayerBase("");

    private final String name;

    private final Vector controllers = new Vector();

    public AiPlayerBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static void add(AiPlayerBase player) {
        players.addElement(player);
    }

    public static void clearAll() {
        players.removeAllElements();
    }

    public static int getCount() {
        return players.size();
    }

    public static AiPlayerBase get(int slot) {
        return (AiPlayerBase) players.elementAt(slot);
    }

    /** The driver of a race slot, or the shared placeholder for a slot without one. */
    public static AiPlayerBase groupFor(int slot) {
        // An out-of-range slot and a slot holding null both give the placeholder, so callers never
        // get null.
        AiPlayerBase player = slot >= 0 && slot < players.size() ? get(slot) : null;
        return player != null ? player : nobody;
    }

    public void register(Controller controller) {
        controllers.addElement(controller);
    }

    public void unregister(Controller controller) {
        // removeElement drops only the first match, so a controller registered twice needs two
        // unregisters.
        controllers.removeElement(controller);
    }

    public int getControllerCount() {
        return controllers.size();
    }

    public Controller getController(int index) {
        return (Controller) controllers.elementAt(index);
    }

    /** Called when the level has been built and at every restart. */
    void init(Level level) {
    }

    /** Called every simulation step, after the physics. */
    public void update(Level level) {
    }

    /** Called every frame of the race loop. */
    public void update() {
    }

    public void reset() {
    }

    public void dispose() {
        // Only this driver's list is emptied; its registry entry stays.
        controllers.removeAllElements();
    }

    /** Called for every driver when car {@code car} finishes the race after {@code timeMs}. */
    public void onCarFinished(int car, int timeMs) {
    }
}
