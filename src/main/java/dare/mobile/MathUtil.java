package dare.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Arithmetic, geometry and formatting helpers that CLDC 1.1 lacks. Angles are in radians with y
 * pointing up, 0 = east.
 */
public final class MathUtil {

    private static char[] digits = new char[]{
        '0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9'};

    private MathUtil() {
    }

    /** Nearest integer, halves up. NaN gives 0, infinities the int limits. */
    public static int round(double x) {
        return (int) Math.floor(x + 0.5);
    }

    public static int roundToInt(double x) {
        return round(x);
    }

    public static int toInt(double x) {
        return round(x);
    }

    public static int sign(double x) {
        return x > 0 ? 1 : (x < 0 ? -1 : 0);
    }

    public static int signum(int x) {
        return x > 0 ? 1 : (x < 0 ? -1 : 0);
    }

    /** Direction from (x1,y1) to (x2,y2) in [0, 2pi), y up. */
    public static double angle(int x1, int y1, int x2, int y2) {
        double a = Math.atan2(y1 - y2, x2 - x1);
        return a < 0 ? a + 2 * Math.PI : a;
    }

    public static double angleRadians(int x1, int y1, int x2, int y2) {
        return angle(x1, y1, x2, y2);
    }

    /** a - b in degrees, folded into [-180, 180). */
    public static int angleDifference(int a, int b) {
        int d = (a - b) % 360;
        if (d < -180) {
            d += 360;
        } else if (d >= 180) {
            d -= 360;
        }
        return d;
    }

    public static double distance(int x1, int y1, int x2, int y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Writes the digits right-aligned, ending at offset + slotSize - 1. With maxLen -1 it stops at
     * the last significant digit, so 42 in a slot of 4 gives "  42". Otherwise exactly maxLen
     * digits are written, zero-padded. The sign is dropped.
     */
    public static void formatNumber(int number, char[] chars, int maxLen, int offset, int slotSize) {
        int buffer = maxLen == -1 ? slotSize : maxLen;

        int i;
        for ( i = 0; i < buffer; ++i ) {
            int c = Math.abs( number % 10 );
            chars[ offset + slotSize - 1 - i ] = digits[ c ];

            number /= 10;
            if ( number == 0 && maxLen == -1 ) {
                break;
            }
        }

        // Starts one place left of the last written digit, because the loop exits by break before
        // incrementing i.
        for ( int p = offset + slotSize - i - 2; p >= offset; --p ) {
            chars[ p ] = 32;
        }
    }

    /** "MM:SS:hh", as the race clock shows it. */
    public static String formatTime(long ms) {
        char[] chars = "00:00:00".toCharArray();
        formatNumber((int) (ms % 1000 / 10), chars, 2, 6, 2);
        formatNumber((int) (ms % 60000 / 1000), chars, 2, 3, 2);
        formatNumber((int) (ms / 60000), chars, 2, 0, 2);
        return new String(chars);
    }

    /** Copies the stream to its end. A null stream (a missing resource) is an IOException. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        if (in == null) {
            throw new IOException("No stream");
        }
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
