/*
 * Checks that the progress record saves and loads, that cleared levels unlock the next group of
 * twelve and show the ending, how the map cursor moves, and the key sequence that opens every
 * level. Each test starts its own phone at the level map, so changed progress does not carry over.
 * In the level array -1 is a locked level and 0 an open, uncleared one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of the saved record, the groups' unlocking, and moving on the level map. */
public class ProgressAndMapTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.toMap();
    }

    @After
    public void close() {
        phone.close();
    }

    /**
     * Fills the game's level array in place on the event thread, so no frame sees it half changed;
     * to is exclusive.
     */
    private void setLevels(int from, int to, int value) {
        short[] levels = phone.levels();
        phone.onGame(() -> {
            Arrays.fill(levels, from, to, (short) value);
            return null;
        });
    }

    @Test
    public void recordRoundTripsAndAShortRecordFallsBackToDefaults() {
        setLevels(0, 48, 7);
        phone.ints("ClawMidlet", "stats")[7] = 3600;
        phone.ints("ClawMidlet", "settings")[2] = 30;
        phone.call("ClawMidlet", "saveConfig");
        phone.call("ClawMidlet", "resetDefaults");
        phone.call("ClawMidlet", "loadConfig");
        assertEquals(7, phone.levels()[47]);
        assertEquals(3600, phone.ints("ClawMidlet", "stats")[7]);
        assertEquals(30, phone.ints("ClawMidlet", "settings")[2]);

        int[] shortRecord = new int[10];
        Arrays.fill(shortRecord, 5);
        // A record of only ten ints is not used, so loading falls back to the defaults: first
        // level open, next group locked.
        phone.call("ResourceArchive", "writeRecordInts", "claw.cfg", shortRecord);
        phone.call("ClawMidlet", "loadConfig");
        assertEquals(0, phone.levels()[0]);
        assertEquals(-1, phone.levels()[12]);
        assertEquals(512, phone.ints("ClawMidlet", "settings")[4]);
        assertEquals(-1, phone.ints("ClawMidlet", "settings")[1]);
    }

    @Test
    public void fourClearedLevelsOpenTheNextGroupAndTheLastShowsTheEnding() {
        Object menuScreen = phone.menuScreen();
        setLevels(0, 3, 20);
        // Entering the map state runs the unlock check; three cleared levels of group 0 are not
        // enough.
        phone.call(menuScreen, "setState", 3);
        assertEquals(-1, phone.levels()[12]);
        assertEquals(0, phone.dialogMode());

        setLevels(3, 4, 20);
        phone.call(menuScreen, "setState", 3);
        // The fourth clear opens levels 12 to 23, leaves 24 locked, and shows the character's
        // message with text 1.
        assertEquals(0, phone.levels()[12]);
        assertEquals(0, phone.levels()[23]);
        assertEquals(-1, phone.levels()[24]);
        assertEquals(1, phone.dialogMode());
        assertEquals(phone.text(1), phone.dialogText());
        phone.press(Phone.RIGHT_SOFT);

        // Four clears in the last group, levels 36 to 39, show the ending page with image 61 and
        // set settings[5], after which entering the map again shows no dialog.
        setLevels(36, 40, 20);
        phone.call(menuScreen, "setState", 3);
        assertEquals(3, phone.dialogMode());
        assertEquals(61, phone.get(phone.dialog(), "imageId"));
        assertEquals(1, phone.ints("ClawMidlet", "settings")[5]);
        phone.press(Phone.RIGHT_SOFT);
        phone.call(menuScreen, "setState", 3);
        assertEquals(0, phone.dialogMode());
    }

    private int cursorAfter(int from, int key) {
        phone.set(phone.menuScreen(), "cursorIndex", from);
        phone.press(key);
        return (Integer) phone.get(phone.menuScreen(), "cursorIndex");
    }

    @Test
    public void cursorTakesTheNeighbourThatLiesInTheKeysDirection() {
        // With all levels open, only the map's layout decides each move.
        setLevels(0, 48, 0);
        // Row 1 runs left to right from node 0, row 2 back from node 3 under node 2. A step
        // against the key's direction is never taken; one across it is.
        assertEquals(0, cursorAfter(0, Phone.digit(4)));
        assertEquals(1, cursorAfter(0, Phone.digit(2)));
        assertEquals(1, cursorAfter(0, Phone.digit(6)));
        assertEquals(0, cursorAfter(1, Phone.digit(4)));
        assertEquals(3, cursorAfter(2, Phone.digit(8)));
        assertEquals(2, cursorAfter(3, Phone.digit(2)));
        assertEquals(5, cursorAfter(4, Phone.digit(4)));
        // Group 1 runs down its first column from node 12, below node 11.
        assertEquals(12, cursorAfter(11, Phone.digit(8)));
        assertEquals(13, cursorAfter(12, Phone.digit(8)));
        assertEquals(11, cursorAfter(12, Phone.digit(2)));
        // The cursor is kept in settings[2], which here holds 11 from the last move.
        assertEquals(11, phone.ints("ClawMidlet", "settings")[2]);
    }

    @Test
    public void theKeySequenceOpensEveryLevelOnlyWhenTypedInOrder() {
        for (int key : new int[] {1, 2, 3, 6, 1, 9, 8, 7, 4}) {
            phone.press(Phone.digit(key));
        }
        // A stray 1 inside the sequence opens nothing.
        assertEquals(-1, phone.levels()[12]);
        for (int key : new int[] {1, 2, 3, 6, 9, 8, 7, 4}) {
            phone.press(Phone.digit(key));
        }
        short[] open = new short[48];
        // The exact sequence sets all 48 levels to 0.
        assertArrayEquals(open, Arrays.copyOf(phone.levels(), 48));
    }
}
