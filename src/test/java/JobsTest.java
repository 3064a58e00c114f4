/*
 * Plays the game as a user would, one scenario per test, each starting a fresh Phone that close
 * shuts only while its game is still the current one. Keys are pressed by keypad digit and soft
 * key, and results are read back from the game's static fields, its dialog state and screen
 * pixels. Saved progress is checked in the "claw.cfg" record store through savedRecord, and a
 * Phone can be started on the records of an earlier one to test loading.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

/** One test a job of shared/jobs.md, each through the game started as a player starts it. */
public class JobsTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        // Tests that end the game themselves, or replace it with a second Phone, leave a different
        // current game, which is then not closed here.
        if (phone != null && MIDletBridge.getCurrentMIDlet() == phone.midlet) {
            phone.close();
        }
    }

    /** The record the game keeps in "claw.cfg": 50 level values, 10 statistics, 10 settings. */
    static int[] savedRecord(RecordStoreManager records) throws Exception {
        RecordStore store = records.openRecordStore("claw.cfg", false);
        // The newest record is taken to be the one whose id is one below the next id to be given
        // out, and its 70 ints are read as big-endian values.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        int[] values = new int[70];
        for (int i = 0; i < 70; i++) {
            values[i] = in.readInt();
        }
        store.closeRecordStore();
        return values;
    }

    @Test
    public void startShowsSplashQuestionIntroAndTitle() throws Exception {
        phone = new Phone();
        // The splash is detected by its colour, 0x3060a0, at (120, 160).
        phone.waitFor("the splash", () -> phone.pixel(120, 160) == 0x3060a0);
        phone.waitFor("the wipe", () -> phone.dialogMode() == 5);
        assertEquals(phone.text(33), phone.get(phone.dialog(), "title"));
        phone.waitFor("the question", () -> phone.dialogMode() == 2);
        assertEquals(phone.text(39), phone.dialogText());

        // Key 5 answers yes to the music question, which sets settings[0] to 1 and brings in menu
        // track 91.
        phone.press(Phone.digit(5));
        assertEquals(1, phone.ints("ClawMidlet", "settings")[0]);
        phone.waitFor("the menu music", () -> phone.track() == 91);
        assertEquals(3, phone.dialogMode());
        assertEquals(59, phone.get(phone.dialog(), "imageId"));
        // The right soft key turns the intro from picture 59 to 60, whose text must then scroll by
        // itself before a second press ends the intro at the title, state 1.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(60, phone.get(phone.dialog(), "imageId"));
        Object page = phone.get(phone.dialog(), "textScroller");
        int scroll = (Integer) phone.get(page, "scrollY");
        phone.waitFor("the page to scroll by", () -> (Integer) phone.get(page, "scrollY") > scroll);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the title", () -> phone.state() == 1 && phone.dialogMode() == 0);
    }

    @Test
    public void mainMenuMovesThroughItemsAndGoesBackToTitle() throws Exception {
        phone = new Phone();
        phone.toTitle(false);
        phone.toMenu();
        Object menuScreen = phone.menuScreen();
        assertEquals(20, ((int[]) phone.get(menuScreen, "menuItems"))[0]);
        // Key 8 moves the selection to item 21 and starts its picture wipe, and two presses of 2
        // after it select item 24.
        phone.press(Phone.digit(8));
        assertEquals(21, ((int[]) phone.get(menuScreen, "menuItems"))[(Integer) phone.get(menuScreen, "selectedItem")]);
        phone.waitFor("the help picture to wipe in", () -> (Integer) phone.get(menuScreen, "frameIndex") == 1 && (Integer) phone.get(menuScreen, "fillPercent") == 0);
        phone.press(Phone.digit(2));
        phone.press(Phone.digit(2));
        assertEquals(24, ((int[]) phone.get(menuScreen, "menuItems"))[(Integer) phone.get(menuScreen, "selectedItem")]);

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.state());
        phone.toMenu();
        // Setting lastActionTime just over 10 seconds before uptimeMillis makes the menu time out
        // to the title without a real wait.
        phone.set(menuScreen, "lastActionTime", (Integer) phone.get("ClawMidlet", "uptimeMillis") - 10001);
        phone.waitFor("the title after 10 s without a key", () -> phone.state() == 1);
    }

    @Test
    public void levelMapMovesCursorRefusesLockedAndGoesBack() throws Exception {
        phone = new Phone();
        phone.toMap();
        Object menuScreen = phone.menuScreen();
        // visibleCount grows as the map's nodes appear, and reaching 48 is waited for before the
        // title and subtitle are read.
        phone.waitFor("the nodes to appear", () -> (Integer) phone.get(menuScreen, "visibleCount") >= 48);
        assertEquals("Level 1", phone.get("MenuScreen", "title"));
        assertEquals(phone.text(36), phone.get("MenuScreen", "subtitle"));
        // The preview's bounds: level 1's walls and floor lie in columns 1 to 11, rows 0 to 12.
        assertArrayEquals(new byte[] {1, 11, 0, 12}, (byte[]) phone.get(menuScreen, "cellBounds"));

        phone.press(Phone.digit(6));
        assertEquals(1, phone.get(menuScreen, "cursorIndex"));
        assertEquals("Level 2", phone.get("MenuScreen", "title"));

        // Cursor 11 with key 4 tries a locked level: the cursor must stay put while dialog mode 1
        // shows message 0 until the right soft key dismisses it.
        phone.set(menuScreen, "cursorIndex", 11);
        phone.press(Phone.digit(4));
        assertEquals(11, phone.get(menuScreen, "cursorIndex"));
        assertEquals(1, phone.dialogMode());
        assertEquals(phone.text(0), phone.dialogText());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the message to end", () -> phone.dialogMode() == 0);

        // A second right soft key leaves the map for the main menu, state 2.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.state());
    }

    @Test
    public void levelIsPlayedToCompletionAndProgressKept() throws Exception {
        phone = new Phone();
        phone.toMap();
        phone.startLevel();
        Object level = phone.level();
        // Starting a level sets bit value 4 of settings[4], the flag that makes the main menu
        // offer Continue.
        assertEquals(4, phone.ints("ClawMidlet", "settings")[4] & 4);
        int row = (Integer) phone.get(level, "playerRow");

        // Level 1: the player starts on floor in column 5, with floor to the right up to a wall
        // in column 11.
        phone.down(Phone.digit(6));
        // Holding 6 walks to column 10, and eight more frames with the key still down must not
        // move the player into the wall in column 11.
        phone.waitFor("the player to walk", () -> (Integer) phone.get(level, "playerCol") == 10);
        phone.frames(8);
        assertEquals(10, phone.get(level, "playerCol"));
        phone.up(Phone.digit(6));
        // A tap steps one cell back, then holding walks on until the key is released.
        phone.press(Phone.digit(4));
        phone.down(Phone.digit(4));
        phone.frames(4);
        phone.up(Phone.digit(4));
        phone.frames(8);
        // The column where the player stops is only bounded between 6 and 8, since how many steps
        // fit in four frames depends on timing, and eight more frames must not move it.
        int stopped = (Integer) phone.get(level, "playerCol");
        assertTrue(stopped < 9 && stopped > 5);
        phone.frames(8);
        assertEquals(stopped, phone.get(level, "playerCol"));
        assertEquals(row, phone.get(level, "playerRow"));

        // collectAll picks up every object, and completion must show message 3, store a time above
        // 0 for level 1 and count one level in stats[5].
        phone.collectAll();
        assertEquals(phone.text(3), phone.dialogText());
        assertTrue(phone.levels()[0] > 0);
        assertEquals(1, phone.ints("ClawMidlet", "stats")[5]);
        // Key 5 closes the message and returns to the map with the cursor on level 2, and the
        // saved record must already hold level 1's time.
        phone.press(Phone.digit(5));
        phone.waitFor("the map", () -> phone.state() == 3 && (Integer) phone.get("ClawMidlet", "screenMode") == 1);
        assertEquals(1, phone.get(phone.menuScreen(), "cursorIndex"));
        assertTrue(savedRecord(phone.records())[0] > 0);
        // Going back to level 1 shows its best time as the subtitle.
        phone.press(Phone.digit(4));
        assertTrue(((String) phone.get("MenuScreen", "subtitle")).startsWith("Best time 0:"));
    }

    @Test
    public void inGameMenuResumesTogglesMusicAndQuits() throws Exception {
        phone = new Phone();
        phone.toMap();
        phone.startLevel();
        // The right soft key opens the in-game menu, screen mode 1 and state 13, and choosing item
        // 25 resumes the level in mode 2.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.get("ClawMidlet", "screenMode"));
        assertEquals(13, phone.state());
        assertArrayEquals(new int[] {25, 26, 22, 27}, Arrays.copyOf((int[]) phone.get(phone.menuScreen(), "menuItems"), 4));
        phone.choose(25);
        assertEquals(2, phone.get("ClawMidlet", "screenMode"));

        phone.press(Phone.RIGHT_SOFT);
        // Item 22 opens options from inside the level, where keys 2 and 5 turn music on, and the
        // track that plays must be the level's 89 rather than the menu's.
        phone.choose(22);
        assertEquals(5, phone.state());
        phone.press(Phone.digit(2));
        phone.press(Phone.digit(5));
        phone.waitFor("the level's music", () -> phone.track() == 89);
        phone.choose(31);
        assertEquals(13, phone.state());

        // Item 27 asks first, and quitting must leave level 1 at 0 and the menu screen no longer
        // marked as in a level.
        phone.choose(27);
        assertEquals(2, phone.dialogMode());
        phone.press(Phone.digit(5));
        phone.waitFor("the map", () -> phone.state() == 3 && phone.dialogMode() == 0);
        assertEquals(0, phone.levels()[0]);
        assertFalse((Boolean) phone.get(phone.menuScreen(), "inLevel"));
    }

    @Test
    public void newGameAsksThenResetsProgressKeepingMusic() throws Exception {
        phone = new Phone();
        phone.toTitle(true);
        // Progress is changed before the menu opens, with level 1 at 40, level 13 at 0, Continue
        // enabled and settings[2] at 5, so that the reset can be seen to undo it.
        phone.levels()[0] = 40;
        phone.levels()[12] = 0;
        phone.ints("ClawMidlet", "settings")[4] |= 4;
        phone.ints("ClawMidlet", "settings")[2] = 5;
        phone.toMenu();
        // With Continue enabled, the menu's first item is 19 rather than 20.
        assertEquals(19, ((int[]) phone.get(phone.menuScreen(), "menuItems"))[0]);
        phone.choose(20);
        assertEquals(2, phone.dialogMode());
        assertEquals(phone.text(41), phone.dialogText());
        // The reset must set level 1 to 0 and level 13 to -1, put the cursor on the first node and
        // keep settings[0] at 1 from toTitle(true).
        phone.press(Phone.digit(5));
        phone.waitFor("the map", () -> phone.state() == 3);
        assertEquals(0, phone.levels()[0]);
        assertEquals(-1, phone.levels()[12]);
        assertEquals(0, phone.get(phone.menuScreen(), "cursorIndex"));
        assertEquals(1, phone.ints("ClawMidlet", "settings")[0]);
    }

    @Test
    public void helpPagesTurnScrollAndShowIcons() throws Exception {
        phone = new Phone();
        phone.toTitle(false);
        phone.toMenu();
        phone.choose(21);
        assertEquals(4, phone.state());
        Object menuScreen = phone.menuScreen();
        // Help starts on page 1 of 6 with message 52; key 4 there goes round to page 6, and two
        // presses of 6 from page 5 go round to page 1.
        assertEquals(phone.text(52) + "1/6", phone.get(phone.get(menuScreen, "detailPanel"), "text"));
        phone.press(Phone.digit(4));
        assertEquals(phone.text(62) + "6/6", phone.get(phone.get(menuScreen, "detailPanel"), "text"));
        assertEquals(2, phone.get(menuScreen, "matchCount"));
        phone.press(Phone.digit(4));
        assertEquals(phone.text(60) + "5/6", phone.get(phone.get(menuScreen, "detailPanel"), "text"));
        assertEquals(phone.text(61), phone.get(phone.get(menuScreen, "listPanel"), "text"));
        phone.press(Phone.digit(6));
        phone.press(Phone.digit(6));
        assertEquals(phone.text(52) + "1/6", phone.get(phone.get(menuScreen, "detailPanel"), "text"));
        assertEquals(0, phone.get(menuScreen, "matchCount"));

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.state());
    }

    @Test
    public void optionsToggleMusicAndGoBack() throws Exception {
        phone = new Phone();
        phone.toTitle(false);
        assertEquals(0, phone.ints("ClawMidlet", "settings")[0]);
        phone.toMenu();
        phone.choose(22);
        assertEquals(5, phone.state());
        // Item 29 turns music on, playing track 91, and key 5 on the same item turns it off again,
        // giving track -1.
        phone.choose(29);
        assertEquals(1, phone.ints("ClawMidlet", "settings")[0]);
        phone.waitFor("the menu music", () -> phone.track() == 91);
        phone.press(Phone.digit(5));
        assertEquals(0, phone.ints("ClawMidlet", "settings")[0]);
        phone.waitFor("the music to stop", () -> phone.track() == -1);
        phone.choose(31);
        assertEquals(2, phone.state());
    }

    @Test
    public void aboutShowsVersionFromDescriptorAndStatistics() throws Exception {
        phone = new Phone();
        phone.toTitle(false);
        int[] stats = phone.ints("ClawMidlet", "stats");
        // 3725 seconds is 3600 + 120 + 5, so the statistics page must print it as 1 h 2 min 5 s.
        stats[7] = 3725;
        stats[5] = 3;
        stats[6] = 17;
        phone.toMenu();
        phone.choose(23);
        assertEquals(6, phone.state());
        Object menuScreen = phone.menuScreen();
        assertEquals("Claw|Version " + phone.midlet.getAppProperty("MIDlet-Version"), phone.get(phone.get(menuScreen, "listPanel"), "text"));
        assertNotEquals("1.0.0", phone.midlet.getAppProperty("MIDlet-Version"));
        phone.press(Phone.digit(6));
        assertEquals("Time played: 1 h 2 min 5 s|Levels completed: 3|Objects collected: 17", phone.get(phone.get(menuScreen, "listPanel"), "text"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.state());
    }

    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        phone = new Phone();
        phone.toTitle(true);
        phone.toMenu();
        phone.choose(24);
        assertEquals(phone.text(40), phone.dialogText());
        // The right soft key turns down the exit question and returns to the menu, while key 5 the
        // second time accepts it and ends the game.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the menu", () -> phone.state() == 2 && phone.dialogMode() == 0);
        phone.choose(24);
        phone.press(Phone.digit(5));
        phone.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // The saved record must hold level 1 at 0 and level 13 at -1, and record[60], which is
        // settings[0], at 1 because toTitle(true) turned music on.
        int[] record = savedRecord(phone.records());
        assertEquals(0, record[0]);
        assertEquals(-1, record[12]);
        assertEquals(1, record[60]);
    }

    @Test
    public void savedProgressIsReadAtStart() throws Exception {
        phone = new Phone();
        phone.toTitle(false);
        phone.toMenu();
        // The effect of this key sequence is checked only after a restart: level 48 must then be
        // 0, and the game must open in state 9.
        phone.press(Phone.digit(1), Phone.digit(2), Phone.digit(3), Phone.digit(6), Phone.digit(9), Phone.digit(8), Phone.digit(7), Phone.digit(4));
        phone.choose(24);
        phone.press(Phone.digit(5));
        phone.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);

        // The second Phone is started on the first one's record store, so what it shows can only
        // come from what the first one saved.
        phone = new Phone(240, 320, phone.records());
        phone.waitFor("the game", () -> phone.get("ClawMidlet", "menuScreen") != null);
        assertEquals(0, phone.levels()[47]);
        assertEquals(0, phone.ints("ClawMidlet", "settings")[0]);
        assertEquals(9, phone.state());
    }

    @Test
    public void pauseStopsMusicAndKeyFiveResumesIt() throws Exception {
        phone = new Phone();
        phone.toTitle(true);
        phone.waitFor("the menu music", () -> phone.get("SoundPlayer", "current") != null);
        assertEquals(91, phone.track());
        Object canvas = phone.get(phone.midlet, "screen");
        // Hiding and showing the canvas pauses the game, which must drop the music's player, paint
        // (5, 5) black and put some white pixels on row 166.
        phone.call(canvas, "hideNotify");
        phone.call(canvas, "showNotify");
        assertTrue((Boolean) phone.get("GameCanvas", "paused"));
        Object music = phone.get("SoundPlayer", "current");
        assertEquals(null, phone.get(music, "player"));
        phone.frames(2);
        assertEquals(0, phone.pixel(5, 5));
        int white = 0;
        for (int x = 60; x < 180; x++) {
            white += phone.pixel(x, 166) == 0xffffff ? 1 : 0;
        }
        assertTrue(white > 0);

        // Key 3 leaves the game paused, and only key 5 resumes it, after which the same music
        // object must get a player again for track 91.
        phone.press(Phone.digit(3));
        assertTrue((Boolean) phone.get("GameCanvas", "paused"));
        phone.press(Phone.digit(5));
        assertFalse((Boolean) phone.get("GameCanvas", "paused"));
        phone.waitFor("the music again", () -> phone.get(music, "player") != null);
        assertEquals(91, phone.get(music, "resourceId"));
    }

    @Test
    public void largeScreenShowsGameCentredBetweenBorders() throws Exception {
        // On a 320x400 screen the game keeps a 240x320 area centred between grey 0x404040 borders,
        // with x 10 and 310 in the borders, black above the game at y 20 and game pixels at the
        // centre.
        phone = new Phone(320, 400, null);
        phone.toTitle(false);
        assertEquals(240, phone.get("ScreenSize", "width"));
        assertEquals(320, phone.get("ScreenSize", "height"));
        phone.frames(2);
        assertEquals(0x404040, phone.pixel(10, 200));
        assertEquals(0x404040, phone.pixel(310, 200));
        assertEquals(0, phone.pixel(160, 20));
        assertNotEquals(0x404040, phone.pixel(160, 200));
    }
}
