/*
 * Reads a resource archive split into numbered files: the path followed by a group number. File 0
 * starts with an index of entries, each holding an offset, a size and a group, so group 0's total
 * size also includes that index. Only one group's bytes are kept in groupData, and every accessor
 * first calls loadGroup, which reads the whole group file when a different group is needed. The
 * class also stores int arrays in a record store and serves strings from a language table through
 * a 10-slot round-robin cache.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class ResourceArchive {

	private static String resourceBase;
	private static int[]  entries;
	private static int    entryCount;
	private static int    loadedGroup = -1;
	private static byte[] groupData;
	private static int[]  groupSizes;
	private static int    maxGroupSize;
	private static int    accessCount;
	private static int[]  crcTable;
	private static int    callCount = 0;
	private static byte[] stringData;
	private static int[]  stringOffsets;
	private static String[] stringCache = new String[10];
	private static short[] stringCacheKeys = new short[10];
	private static int    stringCacheNext;
	private static short[] stringCacheIndex;

	// reads the archive index: offset, size and group of every entry
	static void open(String path) {
		resourceBase = path;
		try {
			DataInputStream in = new DataInputStream(
				resourceBase.getClass().getResourceAsStream(resourceBase + 0));
			entryCount = in.readInt();
			entries = new int[entryCount * 3];
			int maxGroup = 0;
			for (int i = 0; i < entryCount; i++) {
				int offset = in.readInt();
				int size = in.readInt();
				int group = in.readInt();
				entries[i * 3] = offset;
				entries[i * 3 + 1] = size;
				entries[i * 3 + 2] = group;
				// The group of the last entry sets the size of groupSizes, so the index must list
				// its highest group last.
				maxGroup = group;
			}
			in.close();
			groupSizes = new int[maxGroup + 1];
			// Group 0's file begins with the index: 4 bytes for the count plus 12 per entry, for
			// example 124 bytes for 10 entries.
			groupSizes[0] = 4 + entryCount * 12;
			for (int i = 0; i < entryCount; i++) {
				groupSizes[entries[i * 3 + 2]] += entries[i * 3 + 1];
				if (groupSizes[entries[i * 3 + 2]] > maxGroupSize) {
					maxGroupSize = groupSizes[entries[i * 3 + 2]];
				}
			}
		} catch (Exception e) {
		}
	}

	static synchronized InputStream openStream(int entry) {
		if (!loadGroup(entry)) {
			return null;
		}
		return new ByteArrayInputStream(groupData, entries[entry * 3], getEntrySize(entry));
	}

	private static synchronized boolean loadGroup(int entry) {
		accessCount++;
		int group = entries[entry * 3 + 2];
		if (loadedGroup == group) {
			return true;
		}
		try {
			// The buffer stops holding the old group here, so a failed read leaves no group loaded.
			loadedGroup = -1;
			int size = groupSizes[group];
			// The buffer is reused when it is big enough. It is reallocated at the exact group
			// size when too small or when it is above 10000 bytes.
			if (groupData == null || groupData.length < size || groupData.length > 10000) {
				groupData = null;
				System.gc();
				groupData = new byte[size];
			}
			InputStream in = resourceBase.getClass().getResourceAsStream(resourceBase + group);
			int pos = 0;
			// read may return fewer bytes than asked, so the loop keeps going until the group is
			// full or the stream ends.
			for (int n = 0; pos < size && n >= 0; pos += n) {
				n = in.read(groupData, pos, size - pos);
			}
			in.close();
			loadedGroup = group;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static int getEntrySize(int entry) {
		return entries[entry * 3 + 1];
	}

	static synchronized byte[] readEntry(int entry, byte[] buf, int off, int entryOff, int len) {
		try {
			if (!loadGroup(entry)) {
				return null;
			}
			if (buf == null) {
				buf = new byte[getEntrySize(entry)];
			}
			if (buf == null) {
				return null;
			}
			// A len of 0 or less means the rest of the entry from entryOff. For a 100-byte entry
			// with entryOff 4, that is 96 bytes, then cut to the space left in buf.
			if (len <= 0) {
				len = getEntrySize(entry) - entryOff;
			}
			if (len > buf.length - off) {
				len = buf.length - off;
			}
			System.arraycopy(groupData, entries[entry * 3] + entryOff, buf, off, len);
			return buf;
		} catch (Exception e) {
			return null;
		}
	}

	static synchronized void readEntryInts(int entry, int[] outVals) {
		if (loadGroup(entry)) {
			int pos = entries[entry * 3];
			// Two big-endian 16-bit values. The high byte is not masked, so each value is signed.
			outVals[0] = (groupData[pos] << 8) + (groupData[pos + 1] & 255);
			outVals[1] = (groupData[pos + 2] << 8) + (groupData[pos + 3] & 255);
		}
	}

	static synchronized Image createImage(int entry) {
		if (loadGroup(entry)) {
			try {
				// Each image entry has a 4-byte header before the image bytes, which this skips.
				int len = getEntrySize(entry) - 4;
				return Image.createImage(groupData, entries[entry * 3] + 4, len);
			} catch (Exception e) {
			}
		}
		return null;
	}

	// greys the PNG palette (PLTE chunk) and recomputes the chunk's CRC
	static Image createGrayscaleImage(int entry) {
		int len = getEntrySize(entry) - 4;
		byte[] d = new byte[len];
		readEntry(entry, d, 0, 4, len);
		byte[] palMarker = {80, 76, 84, 69};
		int palOffset = 0;
		int palLen = 0;
		for (int i = 0; i < len - 4; i++) {
			palOffset = i;
			for (int k = 0; k < 4; k++) {
				if (d[i + k] != palMarker[k]) {
					palOffset = 0;
				}
			}
			if (palOffset != 0) {
				// The chunk length is taken from the two bytes just before the type, which are the
				// low half of the big-endian length field.
				palLen = ((d[palOffset - 1] & 255) + ((d[palOffset - 2] & 255) << 8));
				break;
			}
		}
		if (palOffset > 0) {
			palOffset += 4;
			for (int i = palOffset; i < palOffset + palLen; i += 3) {
				// The grey level is the sum of the three channels divided by 4, so white (765)
				// becomes 191.
				int v = (d[i] & 255) + (d[i + 1] & 255) + (d[i + 2] & 255);
				v /= 4;
				d[i] = (byte) v;
				d[i + 1] = (byte) v;
				d[i + 2] = (byte) v;
			}
			// The CRC covers the chunk type and data (4 + palLen bytes) and is written big-endian
			// right after the data.
			int crcPos = palOffset + palLen;
			int crcLen = 4 + palLen;
			int crcOff = palOffset - 4;
			if (crcTable == null) {
				crcTable = new int[256];
				// Builds the standard reflected CRC-32 table once and keeps it for later calls.
				for (int i = 0; i < 256; i++) {
					int c = i;
					for (int k = 8; --k >= 0;) {
						if ((c & 1) != 0) {
							c = 0xEDB88320 ^ c >>> 1;
						} else {
							c >>>= 1;
						}
					}
					crcTable[i] = c;
				}
			}
			int crc = -1;
			while (--crcLen >= 0) {
				crc = crcTable[(crc ^ d[crcOff++]) & 255] ^ crc >>> 8;
			}
			crc = ~crc;
			d[crcPos++] = (byte) (crc >>> 24);
			d[crcPos++] = (byte) (crc >>> 16);
			d[crcPos++] = (byte) (crc >>> 8);
			d[crcPos] = (byte) crc;
		}
		return Image.createImage(d, 0, len);
	}

	// reads the first record of a record store as big-endian ints
	static final int[] readRecordInts(String name) {
		accessCount++;
		RecordStore rs = null;
		int[] result = null;
		try {
			// A missing store throws and gives null. A null rs then makes the close throw, and
			// that error is swallowed.
			rs = RecordStore.openRecordStore(name, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte[] data = re.nextRecord();
			int count = 1 + (data.length - 1) / 4;
			result = new int[count];
			int pos = 0;
			for (int i = 0; i < count; i++) {
				result[i] = (data[pos++] & 255) << 24;
				result[i] |= (data[pos++] & 255) << 16;
				result[i] |= (data[pos++] & 255) << 8;
				result[i] |= data[pos++] & 255;
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return result;
	}

	static final int writeRecordInts(String name, int[] data) {
		accessCount++;
		try {
			// Deleting first leaves the new record as the store's only one, so readRecordInts
			// reads it back.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		RecordStore rs = null;
		int recordId = 0;
		try {
			rs = RecordStore.openRecordStore(name, true);
			try {
				byte[] buf = new byte[data.length << 2];
				int pos = 0;
				for (int i = 0; i < data.length; i++) {
					int v = data[i];
					buf[pos++] = (byte) (v >>> 24);
					buf[pos++] = (byte) (v >>> 16);
					buf[pos++] = (byte) (v >>> 8);
					buf[pos++] = (byte) v;
				}
				recordId = rs.addRecord(buf, 0, buf.length);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		// Returns the new record id, or 0 when the store could not be written.
		return recordId;
	}

	// strings are null-terminated, packed into a single byte buffer per language
	public static String getString(int index) {
		callCount++;
		// stringCacheIndex maps a string index to its cache slot, or -1 when the string is not
		// cached.
		int slot = stringCacheIndex[index];
		if (slot == -1) {
			slot = stringCacheNext;
			short evictee = stringCacheKeys[slot];
			// Evicting a slot clears the old owner's mapping, so that string is rebuilt on its
			// next request.
			if (evictee != -1) {
				stringCacheIndex[evictee] = -1;
			}
			stringCacheKeys[slot] = (short) index;
			int start = stringOffsets[index << 1];
			int len = stringOffsets[(index << 1) + 1];
			StringBuffer sb = new StringBuffer(len + 1);
			while (len > 0) {
				// Each byte becomes one char from 0 to 255, so the table is read as single-byte
				// text.
				sb.append((char) (stringData[start++] & 255));
				len--;
			}
			stringCache[slot] = sb.toString();
			stringCacheIndex[index] = (short) slot;
			if (++stringCacheNext >= 10) {
				stringCacheNext = 0;
			}
		}
		return stringCache[slot];
	}

	public static void loadStringTable(int entry) {
		for (int i = 0; i < 10; i++) {
			stringCache[i] = null;
			stringCacheKeys[i] = -1;
		}
		stringData = readEntry(entry, null, 0, 0, -1);
		// Holds up to 112 strings as pairs of start and length. For the bytes "Hi\0Yo\0", string 0
		// is start 0 with length 2 and string 1 is start 3 with length 2.
		stringOffsets = new int[224];
		stringCacheIndex = new short[112];
		for (int i = 0; i < 112; i++) {
			stringCacheIndex[i] = -1;
		}
		byte[] data = stringData;
		int pos = 0;
		int str = 0;
		int start = 0;
		while (str < 112 && pos < data.length) {
			int b = data[pos++] & 255;
			if (b == 0 || pos == data.length) {
				stringOffsets[str << 1] = start;
				stringOffsets[(str << 1) + 1] = pos - start - 1;
				start = pos;
				str++;
			}
		}
	}
}
