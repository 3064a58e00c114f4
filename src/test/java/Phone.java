import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game's suite started in MicroEmulator, headless, as the README starts it: the jar on the
 * MIDlet class path, the descriptor for its properties, the record store in memory. Keys go to
 * the game's canvas and the game's fields are read on the emulator's event thread, between
 * frames; the game's classes are reached through the MIDlet class loader.
 */
final class Phone {
    // The right soft key's raw code, which GameCanvas maps to 11; digit(n) gives the keypad's.
    static final int RIGHT_SOFT = -7;

    private final Common emulator;
    /**
     * Headless screen; pixel reads the image the game last painted into it.
     */
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    final MIDlet midlet;
    private final Object canvas;

    Phone() throws Exception {
        // A 240 by 320 screen with records kept in memory.
        this(240, 320, null);
    }

    Phone(int width, int height, RecordStoreManager records) throws Exception {
        // The emulator takes its display, input and fonts from this context; resources are looked
        // up through the current MIDlet's class, so they come from the game's jar.
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // No platform request is carried out, and false tells the game so.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The jar sits beside the descriptor: target/claw.jad gives target/claw.jar. The pattern
        // is anchored, so only a trailing .jad changes.
        String jad = System.getProperty("midlet.jad", "target/claw.jad");
        String jar = jad.replaceAll("\\.jad$", ".jar");
        emulator = new Common(context);
        // --rms memory keeps the record store in memory; --resizableDevice sets the screen to
        // width by height.
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "" + width, "" + height, "--appclasspath", jar, "ClawMidlet", "--propertiesjad", jad));
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // A manager passed in replaces the memory store; it is set before initMIDlet so the game's
        // first load already reads from it.
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas is set some time after start, so it is polled for; keys sent before it exists
        // would have nowhere to go.
        waitFor("the game's canvas", () -> get(midlet, "screen") != null);
        canvas = get(midlet, "screen");
    }

    RecordStoreManager records() {
        return emulator.getRecordStoreManager();
    }

    /** Ends the game, as the phone does when it closes a MIDlet. */
    void close() {
        set("ClawMidlet", "appState", 3);
        // Waits until the bridge no longer reports this MIDlet, so a following Phone starts with a
        // new one.
        waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Runs on the emulator's event thread, between the game's frames. */
    <T> T onGame(Callable<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // callSerially runs the work on the event thread between frames; the future carries the
        // result or the exception back.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            // Any failure, whether a game exception or ten seconds without an answer, becomes an
            // AssertionError, so a test fails instead of hanging.
            return result.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void press(int key) {
        // Down and up are two separate event-thread calls.
        down(key);
        up(key);
    }

    void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    void down(int key) {
        onGame(() -> invoke(canvas, "keyPressed", key));
    }

    void up(int key) {
        onGame(() -> invoke(canvas, "keyReleased", key));
    }

    /** The digit key's raw code. */
    static int digit(int n) {
        // Keypad codes are the digits' character codes: digit(5) is 53.
        return '0' + n;
    }

    void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 30 s; each read inside the condition is its own event-thread
        // call.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the game run the given number of frames. */
    void frames(int count) {
        // frameTick is read once; >= still ends the wait if the counter passes end between two
        // polls.
        int end = (Integer) get("ClawMidlet", "frameTick") + count;
        waitFor(count + " frames", () -> (Integer) get("ClawMidlet", "frameTick") >= end);
    }

    /** The screen as last painted, 0xRRGGBB. */
    int pixel(int x, int y) {
        // The mask drops the alpha byte.
        return ((BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    // === the player's way through the screens ===

    Object menuScreen() {
        return get("ClawMidlet", "menuScreen");
    }

    Object dialog() {
        return get("ClawMidlet", "dialog");
    }

    Object level() {
        return get("ClawMidlet", "levelScreen");
    }

    /** The menu's state: 1 title, 2 main menu, 3 map, 4 help, 5 options, 6 about, 13 in-game menu. */
    int state() {
        return (Integer) get(menuScreen(), "state");
    }

    /** The dialog shown, or 0: 1 the character's message, 2 a question, 3 a page, 4 a message, 5 a wipe. */
    int dialogMode() {
        Object dialog = dialog();
        // A dialog object can remain after it is hidden, so dialogShown is checked first; mode is
        // read only when both hold.
        return (Boolean) get("ClawMidlet", "dialogShown") && dialog != null ? (Integer) get(dialog, "mode") : 0;
    }

    /** The text of the dialog shown. */
    Object dialogText() {
        return get(get(dialog(), "textScroller"), "text");
    }

    String text(int id) {
        return (String) call("ResourceArchive", "getString", id);
    }

    int[] ints(String type, String name) {
        return (int[]) get(type, name);
    }

    short[] levels() {
        return (short[]) get("ClawMidlet", "configValues");
    }

    /** The track last started: 89 + n a level's, 91 the menu's, 93 the jingle; -1 none. */
    int track() {
        return (Integer) get("ClawMidlet", "currentTrack");
    }

    /** Answers the music question and lets the two intro pages go by, to the blinking title. */
    void toTitle(boolean music) {
        waitFor("the music question", () -> dialogMode() == 2);
        // Digit 5 answers yes and the right soft key answers no.
        press(music ? digit(5) : RIGHT_SOFT);
        waitFor("the intro", () -> dialogMode() == 3);
        // One right soft key press for each intro page.
        press(RIGHT_SOFT, RIGHT_SOFT);
        waitFor("the title", () -> dialogMode() == 0 && state() == 1);
    }

    void toMenu() {
        press(digit(5));
        waitFor("the main menu", () -> state() == 2);
    }

    /** Moves down the menu shown to the item with that text and selects it. */
    void choose(int textId) {
        // At most ten steps down; if the text is not reached by then, the item then current is
        // selected.
        for (int i = 0; i < 10 && ((int[]) get(menuScreen(), "menuItems"))[(Integer) get(menuScreen(), "selectedItem")] != textId; i++) {
            press(digit(8));
        }
        press(digit(5));
    }

    /** From a new start, with music off, through the main menu's first item to the level map. */
    void toMap() {
        toTitle(false);
        toMenu();
        choose(20);
        waitFor("the level map", () -> state() == 3 && dialogMode() == 0);
    }

    /** Selects the level under the map's cursor and waits for the level screen. */
    void startLevel() {
        press(digit(5));
        waitFor("the level", () -> (Integer) get("ClawMidlet", "screenMode") == 2 && dialogMode() == 0);
    }

    /** Walks the level one cell at a time to the nearest object until none is left. */
    void collectAll() {
        Object level = level();
        Object map = get(level, "map");
        short[] cells = (short[]) get(map, "tiles");
        // Mode 4 is the message that ends the level; the wait below also stops on it, since the
        // last step brings it.
        while (dialogMode() != 4) {
            int key = nextStep(cells, (Integer) get(level, "playerCol"), (Integer) get(level, "playerRow"));
            press(key);
            waitFor("a step", () -> (Integer) get(level, "stepTimer") == 0 || dialogMode() == 4);
            cells = (short[]) get(map, "tiles");
        }
    }

    /** The key of the first step on a shortest way over floor (tiles 0 to 9) to an object. */
    private static int nextStep(short[] cells, int col, int row) {
        // Breadth-first search over a 13 by 14 grid with cell = row * 13 + col; each cell is
        // queued at most once, so 182 slots suffice.
        int[] first = new int[13 * 14];
        // first holds the key of the first step from the player toward each cell; -1 marks a cell
        // not yet reached.
        Arrays.fill(first, -1);
        int[] queue = new int[13 * 14];
        int head = 0;
        int tail = 0;
        queue[tail++] = row * 13 + col;
        first[row * 13 + col] = 0;
        // Right, left, down (row + 1) and up (row - 1), each with the digit that moves that way.
        int[][] moves = {{1, 0, digit(6)}, {-1, 0, digit(4)}, {0, 1, digit(8)}, {0, -1, digit(2)}};
        while (head < tail) {
            int cell = queue[head++];
            // The player's own cell is skipped, and only object values 2 to 15 count.
            if (cell != row * 13 + col && (cells[cell] >> 8 & 15) > 1) {
                return first[cell];
            }
            for (int[] move : moves) {
                int c = cell % 13 + move[0];
                int r = cell / 13 + move[1];
                // Only floor cells, low byte 0 to 9, are entered; an object one step right of the
                // player gives digit(6).
                if (c >= 0 && c < 13 && r >= 0 && r < 14 && first[r * 13 + c] < 0 && (cells[r * 13 + c] & 255) < 10) {
                    // Neighbours of the start get their own key; every other cell inherits the key
                    // of the cell it was reached from.
                    first[r * 13 + c] = cell == row * 13 + col ? move[2] : first[cell];
                    queue[tail++] = r * 13 + c;
                }
            }
        }
        throw new AssertionError("no object can be reached");
    }

    // === the game's classes, through the MIDlet class loader ===

    Class<?> type(String name) {
        try {
            // Game classes are on the MIDlet class path, not the test's, so they are loaded and
            // initialized through its loader.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String type, String name) {
        return onGame(() -> field(type(type), null, name));
    }

    Object get(Object owner, String name) {
        return onGame(() -> field(owner, name));
    }

    void set(String type, String name, Object value) {
        onGame(() -> {
            Field field = type(type).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
            return null;
        });
    }

    void set(Object owner, String name, Object value) {
        onGame(() -> {
            // Only fields declared by the owner's own class are found, not inherited ones; the
            // same holds for field and invoke.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
            return null;
        });
    }

    /** Calls a static method of a game class on the event thread. */
    Object call(String type, String name, Object... args) {
        return onGame(() -> invoke(type(type), null, name, args));
    }

    /** Calls a method of a game object on the event thread. */
    Object call(Object owner, String name, Object... args) {
        return onGame(() -> invoke(owner.getClass(), owner, name, args));
    }

    private static Object field(Object owner, String name) throws Exception {
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object invoke(Object owner, String name, Object... args) throws Exception {
        return invoke(owner.getClass(), owner, name, args);
    }

    /** Calls a method of a game class, or of a game object, on the calling thread. */
    static Object invoke(Class<?> type, Object owner, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            // The first declared method with that name and argument count is called; Method.invoke
            // unboxes arguments for primitive parameters.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
