/*
 * Drives the training race through the running game from first run to results and restart, then
 * checks a car sprite sheet's frames. The menu helper reaches GO; after that the test mostly
 * writes car fields (position, heading, speed) by reflection and polls game fields until the race
 * manager, collisions or the AI react. Wall, cone, checkpoints and end node are read from the
 * loaded world, so placements follow the map. Lap counts are read from the manager's own array, so
 * its updates show without another lookup.
 */
package dare.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** The training race against "Rival" on park.dmf, driven through the running game. */
public class RaceTest {

    /**
     * Reads any numeric field as a double, so int, float and double fields compare alike.
     */
    private static double num(Object target, String name) throws Exception {
        return ((Number) Phone.field(target, name)).doubleValue();
    }

    /** First run, Play, Training, the controls box, Start; returns the race canvas at GO. */
    private static Object startTraining() throws Exception {
        Phone.start();
        Phone.await("OptionsScreen", 15000);
        // The first run shows two options pages of the same class, so the pause lets the first
        // leave before the second is awaited; without it await would return the page just
        // confirmed.
        Phone.press(Phone.LEFT_SOFT);
        Phone.pause(500);
        Phone.await("OptionsScreen", 5000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("MainMenu", 5000);
        Phone.press(Phone.FIRE);
        Phone.await("GameMenuScreen", 5000);
        // Three DOWN presses then FIRE pick Training, the fourth game-menu entry.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.await("MenuCanvas", 15000);
        Phone.press(Phone.LEFT_SOFT);
        final Object race = Phone.await("RaceCanvas", 15000);
        // Start (the right soft key) is pressed only once canStart is set, then the race counts as
        // at GO when paused clears; the polls read fields, as Phone's reflection note asks.
        Phone.waitFor("Start", 5000, () -> (Boolean) Phone.field(race, "canStart"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("GO", 10000, () -> !(Boolean) Phone.field(race, "paused"));
        return race;
    }

    /** Puts the car's top-left at (x, y) in map units, heading east at the given speed. */
    private static void place(Object car, double x, double y, double speed) throws Exception {
        // Both heading and moveAngle are zeroed so the car faces and travels east; speed is
        // written directly, without the throttle key.
        Phone.set(car, "heading", 0.0);
        Phone.set(car, "moveAngle", 0.0);
        Phone.set(car, "posX", x);
        Phone.set(car, "posY", y);
        Phone.set(car, "speed", speed);
    }

    /**
     * Returns the first dynamic item whose type name matches; the loop has no bound, so a missing
     * type ends in an ArrayIndexOutOfBoundsException from elementAt.
     */
    private static Object item(Object race, String type) throws Exception {
        Vector items = (Vector) Phone.field(Phone.field(Phone.field(race, "world"), "dynamicMap"), "items");
        for (int i = 0; ; i++) {
            if (type.equals(Phone.field(Phone.field(items.elementAt(i), "type"), "name"))) {
                return items.elementAt(i);
            }
        }
    }

    /** Drops the car on its next checkpoint and waits until the race manager has taken it. */
    private static void nextCheckpoint(Object car) throws Exception {
        final Vector next = (Vector) Phone.field(car, "collectedObjects");
        final Object node = next.elementAt(0);
        // The car is put back on the node at speed 0 on every poll so it stays there; the wait
        // ends only when the list's head is a different node, so a list left empty keeps polling
        // until the 2000 ms timeout.
        Phone.waitFor("checkpoint", 2000, () -> {
            place(car, num(node, "x"), num(node, "y"), 0);
            Phone.pause(100);
            return !next.isEmpty() && next.elementAt(0) != node;
        });
    }

    /** The centre pixel of frame 5 of a car sheet, loaded plain, tinted and/or faded (ghost). */
    private static int centre(Object sheet, int colour, boolean tint, int alpha) throws Exception {
        int[] pixel = new int[1];
        // MIDP getRGB with offset 0, scan length 1 copies the single pixel at (24, 24) of the
        // frame into pixel[0].
        Phone.call(Phone.call(sheet, "getImage", 5, colour, tint, alpha), "getRGB", pixel, 0, 1, 24, 24, 1, 1);
        return pixel[0];
    }

    @Test
    public void trainingRaceDrivesCollidesCountsLapsFinishesAndRestarts() throws Exception {
        final Object race = startTraining();
        Object[] cars = (Object[]) Phone.field(race, "cars");
        final Object player = cars[0];
        final Object rival = cars[1];
        assertTrue("the rival's more tuned brakes raise its brake rating",
            num(rival, "brakesStat") > num(player, "brakesStat") && num(rival, "brakeRating") > num(player, "brakeRating"));
        double x = num(player, "posX");
        Phone.display().keyPressed(Phone.UP);
        Phone.pause(2000);
        assertTrue("throttle moves the car east, its heading", num(player, "posX") > x + 30);
        double heading = num(player, "heading");
        Phone.display().keyPressed(Phone.LEFT);
        Phone.pause(1000);
        Phone.display().keyReleased(Phone.LEFT);
        Phone.display().keyReleased(Phone.UP);
        // Adding 360 before the modulo keeps the change in 0..359 across the wrap: heading 350 to
        // 10 gives (10 - 350 + 360) % 360 = 20, a left turn.
        double turned = (num(player, "heading") - heading + 360) % 360;
        assertTrue("steering left turns the car left by " + turned, turned > 15 && turned < 180);

        double wall = num(Phone.field(Phone.field(Phone.field(race, "world"), "dynamicMap"), "rightWall"), "pixelX");
        // Placed 150 to the left of the wall at speed 20, the car must reach it within the 1.5 s
        // pause.
        place(player, wall - 150, 420, 20);
        Phone.pause(1500);
        // Right edge taken as posX plus 48; it may stop up to 20 short of the wall or overlap it
        // by at most 4.
        double right = num(player, "posX") + 48;
        assertTrue("car stopped at the wall, right edge " + right, right > wall - 20 && right <= wall + 4);
        Object cone = item(race, "cone");
        place(player, num(cone, "pixelX") - 120, num(cone, "pixelY") - 3, 20);
        Phone.pause(1000);
        assertEquals("a fast hit knocks the cone over", -3, num(cone, "state"), 0);
        // The rival must have passed node 2 before the laps start, so it is still racing when the
        // player finishes.
        Phone.waitFor("rival past its second node", 8000, () -> ((Number) Phone.field(rival, "waypoint")).intValue() >= 2);

        Object manager = Phone.field(race, "raceManager");
        int[] laps = (int[]) Phone.field(manager, "lapCounts");
        nextCheckpoint(player);
        assertEquals(1, laps[0]);
        nextCheckpoint(player);
        Object track = Phone.field(Phone.field(manager, "race"), "data");
        Object end = ((Vector) Phone.field(track, "nodes")).elementAt(((Number) Phone.field(track, "endIndex")).intValue());
        // The end node is reached with checkpoints still pending in this lap, so the count must
        // stay at 1.
        place(player, num(end, "x"), num(end, "y"), 0);
        Phone.pause(300);
        assertEquals("the end node without the lap's checkpoints", 1, laps[0]);
        while (laps[0] == 1) {
            nextCheckpoint(player);
        }
        assertEquals("the end node after all checkpoints in order", 2, laps[0]);
        // Checkpoints are collected until hudVisible is set; the results then give positions {0,
        // -1}, -1 for the rival who has not finished.
        while (!(Boolean) Phone.field(race, "hudVisible")) {
            nextCheckpoint(player);
        }
        assertArrayEquals("results: the player first, the rival still racing", new int[] {0, -1},
            (int[]) Phone.field(race, "positions"));

        Phone.press(Phone.RIGHT_SOFT);
        // After restart positions[0] goes back to -1; laps, finishedCount, start positions and the
        // cone's state -1 are then checked as reset.
        Phone.waitFor("restart", 3000, () -> ((int[]) Phone.field(race, "positions"))[0] == -1);
        assertEquals(0, num(race, "finishedCount"), 0);
        assertArrayEquals(new int[2], (int[]) Phone.field(Phone.field(race, "raceManager"), "lapCounts"));
        for (int i = 0; i < 2; i++) {
            assertEquals("car " + i + " back at its start", num(cars[i], "startX"), num(cars[i], "posX"), 0);
        }
        assertEquals("the cone stands again", -1, num(cone, "state"), 0);
    }

    @Test
    public void aSpriteSheetDrawsAFrameWithoutTheTintAndFadeOfItsEarlierLoads() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        Object sheet = Phone.make("dare.mobile.FontLoader", "/pkgs/imgs/car0.spp", Boolean.FALSE);
        int plain = centre(sheet, 0, false, 0);
        int red = centre(sheet, 0x0aff0000, true, 0);
        // A ghost load with alpha 500 between two tinted loads; the second tinted pixel must match
        // the first, so no fade is left behind.
        centre(sheet, 0x0aff0000, true, 500);
        assertEquals("the tinted frame is opaque again after its ghost", red, centre(sheet, 0x0aff0000, true, 0));
        assertEquals("the plain frame has no tint", plain, centre(sheet, 0, false, 0));
    }
}
