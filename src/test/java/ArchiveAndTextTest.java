/*
 * Drives one running game, started before the first test and closed after the last, to check the
 * resource archive, the string table and its cache, palette picture variants, the picture cache's
 * budget, message formatting and text layout with scrolling. Game classes and members are reached
 * through Phone by names given as strings. Every test shares that one game, so any static state a
 * test changes is put back before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under every screen: the archive, the string table, pictures and text layout. */
public class ArchiveAndTextTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
        // Blocks until the game shows dialog mode 2, so every test starts with the game past its
        // start-up screens.
        phone.waitFor("the music question", () -> phone.dialogMode() == 2);
    }

    @AfterClass
    public static void close() {
        phone.close();
    }

    @Test
    public void entriesAreReadAtTheirIndexedPlaceInTheirGroup() throws Exception {
        byte[] file;
        // The archive is read from the jar beside the descriptor named by the midlet.jad property,
        // target/claw.jad if unset, by swapping the .jad ending for .jar.
        try (JarFile jar = new JarFile(System.getProperty("midlet.jad", "target/claw.jad").replaceAll("\\.jad$", ".jar"))) {
            file = jar.getInputStream(jar.getEntry("res.dat0")).readAllBytes();
        }
        DataInputStream index = new DataInputStream(new java.io.ByteArrayInputStream(file));
        // The index is an entry count and then three ints per entry, offset, size and a group that
        // must be 0, read in that order by the loop below.
        int count = index.readInt();
        Class<?> archive = phone.type("ResourceArchive");
        // Each entry is read on the game's side with a null buffer, and the test expects the whole
        // entry back as a new array.
        byte[][] read = phone.onGame(() -> {
            byte[][] entries = new byte[count][];
            for (int entry = 0; entry < count; entry++) {
                entries[entry] = (byte[]) Phone.invoke(archive, null, "readEntry", entry, null, 0, 0, 0);
            }
            return entries;
        });
        for (int entry = 0; entry < count; entry++) {
            int offset = index.readInt();
            int size = index.readInt();
            assertEquals(0, index.readInt());
            // Each result must match the raw file's bytes at that entry's indexed offset and size.
            assertArrayEquals(Arrays.copyOfRange(file, offset, offset + size), read[entry]);
        }

        // Part of an entry into part of a buffer: node 1's position, (100, 40).
        byte[] buffer = new byte[6];
        // The first two buffer bytes stay 0, so writing starts at buffer index 2, and the four
        // bytes after it are the two shorts 100 and 40.
        phone.call("ResourceArchive", "readEntry", 66, buffer, 2, 4, 4);
        assertArrayEquals(new byte[] {0, 0, 0, 100, 0, 40}, buffer);
        int[] size = new int[2];
        // readEntryInts fills the array from entry 56, which here gives 120 and 80.
        phone.call("ResourceArchive", "readEntryInts", 56, size);
        assertArrayEquals(new int[] {120, 80}, size);
    }

    @Test
    public void stringsStayRightThroughTheCacheAndALanguageReload() {
        // Reading 13 ids first fills the string cache, which has 10 keys, past its size, so the
        // reads that follow must still be right after eviction.
        for (int id = 19; id <= 31; id++) {
            phone.text(id);
        }
        assertEquals("Continue", phone.text(19));
        assertEquals("Back", phone.text(31));
        assertEquals("Level %d", phone.text(38));

        // Language -1 must empty the cache, setting all 10 keys to -1, and strings read after it
        // must still come out right, id 4 being empty.
        phone.call("ClawMidlet", "setLanguage", -1);
        short[] keys = (short[]) phone.get("ResourceArchive", "stringCacheKeys");
        short[] cleared = new short[10];
        Arrays.fill(cleared, (short) -1);
        assertArrayEquals(cleared, keys);
        assertEquals("New game", phone.text(20));
        assertEquals("", phone.text(4));
        assertEquals("Level %d", phone.text(38));
    }

    @Test
    public void greyVariantOfAPalettePictureAndBack() {
        int[] pixel = new int[1];
        // The pixel at (10, 10) is read back through getRGB and masked to drop alpha before its
        // colour is compared.
        phone.call("ImageCache", "setVariant", 74, 1);
        ((Image) phone.call("ImageCache", "getImage", 74)).getRGB(pixel, 0, 1, 10, 10, 1, 1);
        // 0x3c7a3c: (60 + 122 + 60) / 4 = 60 in each channel.
        assertEquals(0x3c3c3c, pixel[0] & 0xffffff);
        // Variant 0 must bring back the picture's own colours rather than the grey ones.
        phone.call("ImageCache", "setVariant", 74, 0);
        ((Image) phone.call("ImageCache", "getImage", 74)).getRGB(pixel, 0, 1, 10, 10, 1, 1);
        assertEquals(0x3c7a3c, pixel[0] & 0xffffff);
    }

    @Test
    public void aPictureLargerThanTheWholeBudgetStillLoads() {
        // Picture 61 (160x100) is first shown with the ending; under this budget it outgrows the
        // whole cache.
        Object budget = phone.get("ImageCache", "maxCachePixels");
        // The budget is put back in finally because it is static state of the game that the other
        // tests share.
        phone.set("ImageCache", "maxCachePixels", 1000);
        try {
            assertEquals(160, ((Image) phone.call("ImageCache", "getImage", 61)).getWidth());
        } finally {
            phone.set("ImageCache", "maxCachePixels", budget);
        }
    }

    private String format(int id, int... values) {
        // Arguments go in through the static intArgs array, which formatMessage reads.
        System.arraycopy(values, 0, phone.ints("TextFormatter", "intArgs"), 0, values.length);
        return (String) phone.call("TextFormatter", "formatMessage", id);
    }

    @Test
    public void formatPadsWithZerosAndKeepsTheLowestDigits() {
        assertEquals("Best time 2:05", format(37, 2, 5));
        assertEquals("12:00", format(2, 12, 0));
        // 123 under message 2 gives 23: only the two lowest digits are kept, padded with a zero
        // where needed.
        assertEquals("0:23", format(2, 0, 123));
        assertEquals("Level 48", format(38, 48));

        ((String[]) phone.get("TextFormatter", "stringArgs"))[0] = "9.9";
        assertEquals("Claw|Version 9.9", phone.call("TextFormatter", "formatMessage", 66));
        // The string argument must be cleared once used, so a later format cannot pick it up
        // again.
        assertNull(((String[]) phone.get("TextFormatter", "stringArgs"))[0]);
    }

    @Test
    public void textWrapsAtBarsAndWidthAndScrollsWithinItsLimits() throws Exception {
        // TextScroller's constructor is not public, so it is made on the game's side through
        // reflection.
        Object text = phone.onGame(() -> {
            java.lang.reflect.Constructor<?> make = phone.type("TextScroller").getDeclaredConstructor();
            make.setAccessible(true);
            return make.newInstance();
        });
        int line = (Integer) phone.get(text, "lineHeight");
        // "||" leaves an empty line between the two words, making three lines, and a view given as
        // ten lines tall shrinks to those three.
        phone.call(text, "layout", "one||two", 0, 0, 200, line * 10, 0);
        assertEquals(3, phone.get(text, "lineCount"));
        assertEquals(line * 3, phone.get(text, "viewHeight"));

        phone.call(text, "layout", "aaaa bbbb cccc dddd eeee ffff gggg hhhh", 0, 0, 80, line * 2, 0);
        int lines = (Integer) phone.get(text, "lineCount");
        assertEquals(true, lines > 2);
        short[] offsets = (short[]) phone.get(text, "lineOffsets");
        for (int i = 0; i < lines; i++) {
            // Each line's length must be 4, 9, 14 and so on, whole four-letter words with single
            // spaces between them, so no word is split.
            assertEquals(4, (offsets[2 * i + 1] - offsets[2 * i]) % 5);
        }

        // Scrolling past either end must clamp: after 20 updates the view stops with its last two
        // lines showing, and after scrolling back it stops at 0.
        phone.call(text, "scrollLines", 100);
        for (int i = 0; i < 20; i++) {
            phone.call(text, "updateScroll");
        }
        assertEquals(true, phone.call(text, "isAtEnd"));
        assertEquals(lines * line - 2 * line, phone.get(text, "scrollY"));
        phone.call(text, "scrollLines", -100);
        for (int i = 0; i < 20; i++) {
            phone.call(text, "updateScroll");
        }
        assertEquals(0, phone.get(text, "scrollY"));

        // Flag 1 adds a blank view above the text, where scrolling starts.
        phone.call(text, "layout", "one|two|three|four", 0, 0, 200, line * 2, 1);
        // The blank view is two lines tall here, so scrollY starts at minus that height.
        assertEquals(-2 * line, phone.get(text, "scrollY"));
    }
}
