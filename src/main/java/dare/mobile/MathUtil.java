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
        // Examples: 2.5 gives 3, -2.5 gives -2.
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
        // y1 - y2 turns screen y upward. Example: (0,0) to (0,-10) on screen gives pi/2.
        double a = Math.atan2(y1 - y2, x2 - x1);
        return a < 0 ? a + 2 * Math.PI : a;
    }

    public static double angleRadians(int x1, int y1, int x2, int y2) {
        return angle(x1, y1, x2, y2);
    }

    /** a - b in degrees, folded into [-180, 180). */
    public static int angleDifference(int a, int b) {
        // Java % keeps the dividend's sign, so d lies in (-360, 360) before folding. Example: a 10
        // and b 350 give -340, then 20.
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
        // Example with maxLen 2: 5 gives "05", and 123 gives "23" because only the low digits fit.
        for ( i = 0; i < buffer; ++i ) {
            // Taking abs of each remainder, instead of negating number first, also works for
            // Integer.MIN_VALUE.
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
        // Example: 83456 ms gives "01:23:45". Minutes above 99 show only their last two digits.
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
        // Neither stream is closed; the caller owns both.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** 1 when a is drawn after b (its pivot lies lower on the screen), -1 when higher, else 0. */
    public static int compareDepth(Body a, Body b) {
        return sign((a.getPixelY() + a.getOffsetY()) - (b.getPixelY() + b.getOffsetY()));
    }

    /** True when the frame rectangles of the two bodies overlap. */
    public static boolean intersects(Body a, Body b) {
        // The rectangles are half-open, so bodies that only touch at an edge do not intersect.
        return a.getPixelX() < b.getPixelX() + b.getWidth() && b.getPixelX() < a.getPixelX() + a.getWidth()
                && a.getPixelY() < b.getPixelY() + b.getHeight() && b.getPixelY() < a.getPixelY() + a.getHeight();
    }

    /** Frame rectangles: 0 apart, 2 when a lies fully inside b, else 1. */
    public static int intersect(Body a, Body b) {
        if (!intersects(a, b)) {
            return 0;
        }
        if (a.getPixelX() >= b.getPixelX() && a.getPixelX() + a.getWidth() <= b.getPixelX() + b.getWidth()
                && a.getPixelY() >= b.getPixelY() && a.getPixelY() + a.getHeight() <= b.getPixelY() + b.getHeight()) {
            return 2;
        }
        return 1;
    }

    /**
     * Resolves the contact of a car with another body. A car vertex inside the other's shape (for a
     * two-point wall: across its line from the car's pivot) pushes the car back from the nearest
     * edge; otherwise a vertex of the other inside the car's shape pushes the car off it. The other
     * body's hook is asked first, except for a car, which gets its own call; a crashable that
     * breaks lets the car pass. The handlers move the points they get, so all are fresh copies.
     */
    public static void collide(Body car, Body other, Level level) {
        DynamicMap map = level.getDynamicMap();
        Shape a = car.getCollisionBox();
        Shape b = other.getCollisionBox();
        int cx = car.getPixelX(), cy = car.getPixelY();
        int ox = other.getPixelX(), oy = other.getPixelY();
        boolean carObstacle = other.getController() instanceof CarController;
        ShortPoint v = new ShortPoint(0, 0);

        // A shape of fewer than two points has no edge to push against.
        if (b.pointCount() < 2) {
            return;
        }
        for (int i = 0; i < a.pointCount(); i++) {
            // Shape points are local to their body: adding the car's position gives world space,
            // and subtracting the other's position gives the other's frame. Values beyond the
            // short range wrap.
            v.x = (short) (a.getPoint(i).x + cx);
            v.y = (short) (a.getPoint(i).y + cy);
            if (b.pointCount() > 2 ? b.containsPoint(v.x - ox, v.y - oy)
                    : b.segmentsCross(cx + car.getOffsetX() - ox, cy + car.getOffsetY() - oy, v.x - ox, v.y - oy)) {
                Contact e = nearestEdge(b, ox, oy, v);
                ShortPoint f = e.perpendicularThrough(null, v).getP2();
                if (carObstacle || other.canMoveThrough(map, car, e, v, f)) {
                    car.canMoveThrough(map, other, e, v, f);
                }
                // Only the first vertex found inside is resolved per call.
                return;
            }
        }
        // The second pass needs area on both sides. It is skipped for two-point walls and for car
        // shapes under three points.
        for (int i = 0; b.pointCount() > 2 && a.pointCount() > 2 && i < b.pointCount(); i++) {
            v.x = (short) (b.getPoint(i).x + ox);
            v.y = (short) (b.getPoint(i).y + oy);
            if (a.containsPoint(v.x - cx, v.y - cy)) {
                ShortPoint f = nearestEdge(a, cx, cy, v).perpendicularThrough(null, v).getP2();
                if (carObstacle || other.checkVisibility(map, car, v, f, false, 0)) {
                    car.checkVisibility(map, other, f, v, false, 0);
                }
                return;
            }
        }
    }

    /** The edge of shape s (placed at sx, sy) nearest to the world point p, as a new world Contact. */
    private static Contact nearestEdge(Shape s, int sx, int sy, ShortPoint p) {
        int n = s.pointCount();
        int best = 0;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // p is moved into the shape's frame before the distance is measured.
            double d = Math.abs(s.getEdges(i)[1].signedDistance(p.x - sx, p.y - sy));
            if (d < min) {
                min = d;
                best = i;
            }
        }
        ShortPoint p1 = s.getPoint(best);
        // The modulo closes the polygon: the last edge runs back to point 0.
        ShortPoint p2 = s.getPoint((best + 1) % n);
        return new Contact(new ShortPoint(p1.x + sx, p1.y + sy), new ShortPoint(p2.x + sx, p2.y + sy));
    }

    /** Mirrors each point of src within a w x h frame into dest (callers pass the same shape). */
    public static void transformShape(Shape dest, Shape src, boolean flipX, boolean flipY, int w, int h) {
        for (int i = 0; i < src.pointCount(); i++) {
            ShortPoint p = src.getPoint(i);
            ShortPoint q = dest.getPoint(i);
            // Mirrors against w, not w-1. Example: w 32 maps x 5 to 27 and x 0 to 32.
            q.x = (short) (flipX ? w - p.x : p.x);
            q.y = (short) (flipY ? h - p.y : p.y);
        }
    }

    /**
     * Turns each point of src by rad about (ox, oy) into dest, counter-clockwise with y up, in the
     * ground plane: y is doubled before and halved after, as for the wheel points of a car.
     */
    public static void rotateShape(Shape dest, Shape src, int ox, int oy, double rad) {
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        for (int i = 0; i < src.pointCount(); i++) {
            ShortPoint p = src.getPoint(i);
            int dx = p.x - ox;
            // Doubling dy undoes the half-height ground projection before turning. Example: rad
            // pi/2, dx 10 and dy 0 give (ox, oy-5).
            int dy = (p.y - oy) * 2;
            ShortPoint q = dest.getPoint(i);
            q.x = (short) (ox + round(dx * cos + dy * sin));
            q.y = (short) (oy + round((-dx * sin + dy * cos) / 2));
        }
    }
}
