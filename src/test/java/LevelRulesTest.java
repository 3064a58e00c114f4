/*
 * Drives the game's own level classes inside the emulated phone, checking sprite frame stepping,
 * the tile map's packed cells, and a level's walking, collecting and completion. One phone is
 * started once and brought to the first level's screen for all tests, so state that a test changes
 * stays for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a level rests on: sprite animation, the tile map's cells, walls, objects and completion. */
public class LevelRulesTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
        phone.toMap();
        phone.startLevel();
    }

    @AfterClass
    public static void close() {
        phone.close();
    }

    /**
     * Builds a game object from its first declared constructor, made accessible, on the event
     * thread so it is not created while a frame runs; args must fit that constructor.
     */
    private Object make(String type, Object... args) {
        return phone.onGame(() -> {
            java.lang.reflect.Constructor<?> constructor = phone.type(type).getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        });
    }

    @Test
    public void animationLoopsOrHoldsItsLastFrame() {
        // Animation 13, the stars, has four frames starting at frame 28.
        Object sprite = make("Sprite", 0);
        // With flags 0, four updates wrap the four frames back to the first.
        phone.call(sprite, "setAnimation", 13, 0, 1);
        int first = (Integer) phone.get(sprite, "frameIndex");
        for (int i = 0; i < 4; i++) {
            phone.call(sprite, "update");
        }
        assertEquals(first, phone.get(sprite, "frameIndex"));

        // With flags 1|32, six updates stop at the fourth frame, first + 3, instead of wrapping.
        phone.call(sprite, "setAnimation", 13, 1 | 32, 1);
        for (int i = 0; i < 6; i++) {
            phone.call(sprite, "update");
        }
        assertEquals(first + 3, phone.get(sprite, "frameIndex"));
    }

    @Test
    public void tileAccessorsKeepTheCellsObjectAndMarkIt() {
        Object map = make("TileMap", 13, 23);
        // The setter sets bit 15 of the stored short, so 0x0305 reads back as 0x8305, which as a
        // signed short is 0x8305 - 0x10000 = -31995.
        phone.call(map, "setTileRaw", 2, 1, 0x0305);
        assertEquals(0x8305 - 0x10000, phone.call(map, "getTileRaw", 2, 1));
        phone.call(map, "setTileRaw", 2, 1, 0x0305);
        short[] tiles = (short[]) phone.get(map, "tiles");
        // Cells are row-major and 13 wide, so column 2 of row 1 is index 13 + 2 = 15; the mark is
        // cleared to show that setTileIndex sets it again.
        tiles[13 + 2] &= 0x7fff;
        phone.call(map, "setTileIndex", 2, 1, 9);
        assertEquals(9, phone.call(map, "getTileIndex", 2, 1));
        // Only the low byte becomes 9; the high byte 0x03 stays and bit 15 is set again.
        assertEquals(0x8309 - 0x10000, phone.call(map, "getTileRaw", 2, 1));
        assertEquals(0, phone.call(map, "getTileRaw", 1, 2));
    }

    @Test
    public void wallsBlockObjectsAreCollectedAndTheLastCompletesTheLevel() {
        // Level 1: the player starts in column 5 of row 2, floor above it in row 1, a wall in row 0.
        Object level = phone.level();
        phone.press(Phone.digit(2));
        phone.waitFor("the step", () -> (Integer) phone.get(level, "stepTimer") == 0);
        phone.press(Phone.digit(2));
        // The second up step runs into the wall, so the player is still in row 1.
        phone.frames(4);
        assertEquals(1, phone.get(level, "playerRow"));

        Object map = phone.get(level, "map");
        // The step onto this cell clears its bits 8 to 11 and counts the object, and with two left
        // it is not the last.
        phone.call(map, "setTileRaw", 6, 1, 0x0300);
        phone.set(level, "objectsLeft", 2);
        int collected = phone.ints("ClawMidlet", "stats")[6];
        phone.press(Phone.digit(6));
        phone.waitFor("the step", () -> (Integer) phone.get(level, "stepTimer") == 0);
        assertEquals(0, (Integer) phone.call(map, "getTileRaw", 6, 1) >> 8 & 15);
        assertEquals(collected + 1, phone.ints("ClawMidlet", "stats")[6]);
        assertEquals(1, phone.get(level, "objectsLeft"));
        assertEquals(0, phone.dialogMode());

        // The last one: a time of 10 s does not replace a best of 5 s, but replaces 20 s.
        phone.call(map, "setTileRaw", 7, 1, 0x0200);
        // 120 ticks are the 10 s of the comment above, so 12 ticks make a second.
        phone.set(level, "ticks", 120);
        phone.levels()[0] = 5;
        phone.ints("ClawMidlet", "settings")[0] = 1;
        phone.press(Phone.digit(6));
        phone.waitFor("the level's end", () -> phone.dialogMode() == 4);
        assertEquals(5, phone.levels()[0]);
        assertEquals(1, phone.ints("ClawMidlet", "stats")[5]);
        assertTrue((Boolean) phone.get(phone.menuScreen(), "advancePending"));
        phone.waitFor("the jingle", () -> phone.track() == 93);
        assertEquals(false, phone.get("ClawMidlet", "looping"));

        phone.levels()[0] = 20;
        // Called directly, a time of 10 s replaces a best of 20, and a stored 0 is replaced even
        // by 3 ticks, recorded as 1.
        phone.call(level, "completeLevel");
        assertEquals(10, phone.levels()[0]);
        phone.levels()[0] = 0;
        phone.set(level, "ticks", 3);
        phone.call(level, "completeLevel");
        assertEquals(1, phone.levels()[0]);
    }
}
