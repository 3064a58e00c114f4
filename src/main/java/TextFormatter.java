/*
 * Builds messages from format strings in ResourceArchive and provides random numbers and 16.16
 * fixed-point helpers. formatMessage copies the format into a shared StringBuffer, replacing each
 * %d with the next intArgs value and each %s with the next stringArgs value, so callers fill those
 * arrays from index 0 before each call.
 */
import java.util.Random;

final class TextFormatter {
    static String[] stringArgs = new String[8];
    static int[] intArgs = new int[8];
    private static StringBuffer buffer = new StringBuffer(128);
    private static Random random = new Random();

    static String formatMessage(int id) {
        String format = ResourceArchive.getString(id);
        buffer.setLength(0);
        int mode = 0;
        int zeroPad = 0;
        int width = 0;
        int intIdx = 0;
        int strIdx = 0;

        for(int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (mode == 0) {
                if (c == '%') {
                    mode = 1;
                    zeroPad = 0;
                } else {
                    buffer.append(c);
                }
            } else if (c >= '0' && c <= '9') {
                if (width == 0 && c == '0') {
                    zeroPad = 1;
                }

                width = width * 10 + (c - '0');
            } else {
                switch (c) {
                    case 'd':
                        int val = intArgs[intIdx++];
                        if (width > 0) {
                            int div = 1;

                            for(int digit = 0; digit < width; ++digit) {
                                div *= 10;
                            }

                            // Emits only the lowest width digits, e.g. val 12345 with width 3
                            // gives 345, and with %05d and val 42 gives 00042; without zero
                            // padding leading zeros are dropped, but the last digit is always kept.
                            while (div > 1) {
                                val %= div;
                                div /= 10;
                                if (zeroPad == 1 || val / div != 0 || div == 1) {
                                    zeroPad = 1;
                                    buffer.append(val / div);
                                }
                            }
                        } else {
                            buffer.append(val);
                        }
                        break;
                    case 's':
                        buffer.append(stringArgs[strIdx]);
                        // Each string argument is cleared once used, so it must be set again
                        // before the next message; an unset slot appends "null".
                        stringArgs[strIdx++] = null;
                        break;
                    default:
                        // Any other character ends the spec and is copied, so %% gives a single %.
                        buffer.append(c);
                }

                mode = 0;
                width = 0;
            }
        }

        return buffer.toString();
    }

    /**
     * Returns a value from min to max inclusive, e.g. (3, 7) gives 3..7.
     */
    static final int randomInt(int min, int max) {
        // max+1-min must not be zero, or the remainder throws ArithmeticException.
        int rand = Math.abs(random.nextInt() % (max + 1 - min));
        return rand + min;
    }

    /**
     * Multiplies two 16.16 fixed-point values, keeping 16 fraction bits of the 64-bit product.
     */
    private static int fixedMultiply(int a, int b) {
        long product = (long)a * b;
        return (int)(product >> 16);
    }

    /**
     * Builds the integer square root bit by bit from bit 15 down, keeping each bit whose square
     * stays within a; e.g. 10 gives 3.
     */
    static int fixedSqrt(int a) {
        int result = 0;
        int mask = 32768;

        do {
            result ^= mask;
            if (result * result > a) {
                result ^= mask;
            }

            mask >>= 1;
        } while(mask != 0);

        return result;
    }

    public static int fixedSin(int a) {
        int angle = a & Integer.MAX_VALUE;
        int sign = 1;
        // The angle is reduced modulo 411774 and folded into 0 to 102943, with the sign negative
        // in the second half of the range.
        angle %= 411774;
        if (angle > 102943 && angle <= 205887) {
            angle = 205887 - angle;
        } else if (angle > 205887 && angle <= 308830) {
            angle -= 205887;
            sign = -1;
        } else if (angle > 308830) {
            angle = 411774 - angle;
            sign = -1;
        }

        // Evaluates angle*(65536 - 10882*s + 498*s*s) with s = angle squared, each product shifted
        // down 16 bits.
        int squared = fixedMultiply(angle, angle);
        int term = fixedMultiply(498, squared);
        term -= 10882;
        term = fixedMultiply(term, squared);
        term += 65536;
        term = fixedMultiply(term, angle);
        return sign * term;
    }
}
