import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * Packs the plain sources of a folder into the resource archive that ResourceArchive reads, as
 * group file res.dat0 in the output folder: an int count, then offset, size and group of each
 * entry, then the entries. The folder's entries.txt says what each entry is made from.
 * Run by the build: java ResourcePacker.java SOURCE-FOLDER OUTPUT-FOLDER
 */
public class ResourcePacker {

    /**
     * Folder that every file named in entries.txt, and in the files it names, is resolved against.
     */
    private static Path source;

    public static void main(String[] args) throws Exception {
        source = Paths.get(args[0]);
        List<byte[]> entries = new ArrayList<>();
        // Each line's first word is the id of its first entry; a line that makes several entries,
        // as "grids" can, fills the ids after it in turn.
        for (String[] words : lines("entries.txt")) {
            int id = Integer.parseInt(words[0]);
            for (byte[] data : make(words)) {
                // Ids that no line reaches stay as empty entries of size 0, so each entry's id is
                // its place in the index; a later line with the same id replaces the earlier
                // entry.
                while (entries.size() <= id) {
                    entries.add(new byte[0]);
                }
                entries.set(id++, data);
            }
        }

        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        try (DataOutputStream archive = new DataOutputStream(Files.newOutputStream(out.resolve("res.dat0")))) {
            // Group 0's file holds the index first, so its entries start after it.
            int offset = 4 + 12 * entries.size();
            archive.writeInt(entries.size());
            for (byte[] data : entries) {
                archive.writeInt(offset);
                archive.writeInt(data.length);
                // The group field is 0 for every entry.
                archive.writeInt(0);
                offset += data.length;
            }
            for (byte[] data : entries) {
                archive.write(data);
            }
        }
    }

    /** The entries that one line of entries.txt makes, starting at its id. */
    private static List<byte[]> make(String[] words) throws Exception {
        List<byte[]> made = new ArrayList<>();
        switch (words[1]) {
            case "grids":
                made.addAll(grids(words[2]));
                break;
            case "picture":
                made.add(picture(words));
                break;
            case "frames":
                made.add(frames(words[2]));
                break;
            case "bytes":
            case "shorts":
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);
                for (String[] numbers : lines(words[2])) {
                    for (String number : numbers) {
                        if (words[1].equals("bytes")) {
                            // writeByte keeps only the low 8 bits and writeShort the low 16,
                            // big-endian, so out-of-range numbers wrap without an error.
                            data.writeByte(Integer.parseInt(number));
                        } else {
                            data.writeShort(Integer.parseInt(number));
                        }
                    }
                }
                made.add(bytes.toByteArray());
                break;
            case "midi":
                made.add(silence(Integer.parseInt(words[2])));
                break;
            case "strings":
                made.add(strings(words[2]));
                break;
            default:
                throw new IOException("unknown kind of entry: " + words[1]);
        }
        return made;
    }

    /**
     * Grids of characters, one entry each: byte columns, byte rows, then each cell as a
     * little-endian 16-bit value, tile in the low byte and object in the high byte. Lines
     * "key CHARACTER TILE OBJECT ..." say what a character stands for; a blank line ends a grid.
     */
    private static List<byte[]> grids(String file) throws IOException {
        Map<Character, Integer> cells = new HashMap<>();
        List<byte[]> grids = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        List<String> text = new ArrayList<>(Files.readAllLines(source.resolve(file)));
        // The added blank line ends the last grid even when the file has no blank line after it.
        text.add("");
        for (String line : text) {
            // A comment line is skipped, not taken as blank, so it never ends a grid.
            if (line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("key ")) {
                String[] key = line.split(" ");
                // Keys hold for every later grid until redefined; "key o 0 2" stores 0x200, object
                // 2 on tile 0. A tile above 255 would run into the object byte.
                cells.put(key[1].charAt(0), Integer.parseInt(key[2]) | Integer.parseInt(key[3]) << 8);
            } else if (!line.isEmpty()) {
                rows.add(line);
            } else if (!rows.isEmpty()) {
                ByteArrayOutputStream grid = new ByteArrayOutputStream();
                // Columns come from the first row alone; rows of other lengths are written as they
                // stand, and counts over 255 keep only their low 8 bits.
                grid.write(rows.get(0).length());
                grid.write(rows.size());
                for (String row : rows) {
                    for (char c : row.toCharArray()) {
                        Integer cell = cells.get(c);
                        if (cell == null) {
                            throw new IOException(file + ": no key for '" + c + "'");
                        }
                        grid.write(cell & 255);
                        grid.write(cell >> 8);
                    }
                }
                grids.add(grid.toByteArray());
                rows.clear();
            }
        }
        return grids;
    }

    /**
     * A blank placeholder: two big-endian shorts, width and height, then a PNG of one colour, or
     * with "cells W H" or "frames FILE" a colour of its own for each cell or frame.
     */
    private static byte[] picture(String[] words) throws IOException {
        int width = Integer.parseInt(words[2]);
        int height = Integer.parseInt(words[3]);
        int colour = Integer.parseInt(words[4], 16);
        List<int[]> areas = new ArrayList<>();
        // Area 0 is the whole picture in the given colour; every later area paints over it.
        areas.add(new int[] {0, 0, width, height});
        for (int i = 5; i < words.length; i++) {
            if (words[i].equals("cells")) {
                int cellWidth = Integer.parseInt(words[i + 1]);
                int cellHeight = Integer.parseInt(words[i + 2]);
                // Cells are laid out row by row from the top left; cells crossing the right or
                // bottom edge are clipped when painted.
                for (int y = 0; y < height; y += cellHeight) {
                    for (int x = 0; x < width; x += cellWidth) {
                        areas.add(new int[] {x, y, cellWidth, cellHeight});
                    }
                }
            } else if (words[i].equals("frames")) {
                for (String[] frame : lines(words[i + 1])) {
                    // Word 0 of a frame line is not used here; words 1 to 4 are x, y, width and
                    // height.
                    areas.add(new int[] {Integer.parseInt(frame[1]), Integer.parseInt(frame[2]), Integer.parseInt(frame[3]), Integer.parseInt(frame[4])});
                }
            }
        }

        int[] colours = new int[areas.size()];
        for (int k = 0; k < colours.length; k++) {
            // Area k shifts red, green and blue by 53k, 101k and 151k, each modulo 256: 0x102030
            // gives 0x4585C7 for k 1.
            int r = (colour >> 16) + 53 * k & 255;
            int g = (colour >> 8 & 255) + 101 * k & 255;
            int b = (colour & 255) + 151 * k & 255;
            colours[k] = r << 16 | g << 8 | b;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // "indexed" has to be the last word; each area's colour then has its own palette entry, so
        // setRGB finds it exactly.
        if (words[words.length - 1].equals("indexed")) {
            image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, colours.length, colours, 0, false, -1, 0));
        }
        for (int k = 0; k < colours.length; k++) {
            int[] area = areas.get(k);
            for (int y = area[1]; y < area[1] + area[3] && y < height; y++) {
                for (int x = area[0]; x < area[0] + area[2] && x < width; x++) {
                    image.setRGB(x, y, colours[k]);
                }
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(width);
        data.writeShort(height);
        ImageIO.write(image, "png", data);
        return bytes.toByteArray();
    }

    /**
     * Sprite frame sets with one set: short number of sets; short number of animations, short
     * length in words counting that first word, a first and end frame per animation, then six
     * words per frame.
     */
    private static byte[] frames(String file) throws IOException {
        List<String[]> frames = lines(file);
        // Lines must run in animation order with the highest animation last; ends[a] is one past
        // the last line of animation a.
        int animations = Integer.parseInt(frames.get(frames.size() - 1)[0]) + 1;
        int[] ends = new int[animations];
        for (int i = 0; i < frames.size(); i++) {
            ends[Integer.parseInt(frames.get(i)[0])] = i + 1;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(1);
        data.writeShort(animations);
        // 2 animations of 5 frames in all give 1 + 4 + 30 = 35.
        data.writeShort(1 + 2 * animations + 6 * frames.size());
        int first = 0;
        for (int end : ends) {
            // End is exclusive: ends {3, 5} are written as 0, 3 and 3, 5.
            data.writeShort(first);
            data.writeShort(end);
            first = end;
        }
        for (String[] frame : frames) {
            for (int i = 1; i <= 6; i++) {
                data.writeShort(Integer.parseInt(frame[i]));
            }
        }
        return bytes.toByteArray();
    }

    /** A MIDI file that plays nothing for the given seconds (at 120 beats a minute). */
    private static byte[] silence(int seconds) throws Exception {
        // At 96 ticks a beat and the standard default of 120 beats a minute, a second is 192
        // ticks.
        Sequence sequence = new Sequence(Sequence.PPQ, 96);
        // Only the end-of-track event is written, at 192 ticks a second: 5 seconds end at tick
        // 960.
        sequence.createTrack().add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), seconds * 192L));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, bytes);
        return bytes.toByteArray();
    }

    /** Lines "ID TEXT" as Latin-1 strings, each ended by a 0 byte, the id being the position. */
    private static byte[] strings(String file) throws IOException {
        List<String> texts = new ArrayList<>();
        for (String line : Files.readAllLines(source.resolve(file))) {
            // Unlike lines(), these lines are not trimmed, and everything after the first space,
            // further spaces included, is the text.
            if (line.isEmpty() || line.startsWith(";")) {
                continue;
            }
            // A line with no space fails here, as substring is given -1.
            int space = line.indexOf(' ');
            int id = Integer.parseInt(line.substring(0, space));
            // Ids with no line become empty strings, so they still take one 0 byte and keep later
            // ids in place.
            while (texts.size() <= id) {
                texts.add("");
            }
            texts.set(id, line.substring(space + 1));
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String text : texts) {
            // Characters outside Latin-1 are written as '?'.
            bytes.write(text.getBytes(StandardCharsets.ISO_8859_1));
            bytes.write(0);
        }
        return bytes.toByteArray();
    }

    /** The words of a file's lines, leaving out blank lines and those that start with ";". */
    private static List<String[]> lines(String file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(source.resolve(file))) {
            // Words may be separated by any run of spaces and tabs.
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith(";")) {
                lines.add(line.split("\\s+"));
            }
        }
        return lines;
    }
}
