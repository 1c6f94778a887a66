/*
 * A point with short coordinates that can be moved, scaled and compared by value. locateRelativeTo
 * classifies it against a directed segment from a first point to a second.
 */
package dare.mobile;

class ShortPoint
{
    short x;
    short y;
    
    ShortPoint(final int n, final int n2) {
        this.x = (short)n;
        this.y = (short)n2;
    }
    
    ShortPoint(final ShortPoint shortPoint) {
        this.x = shortPoint.x;
        this.y = shortPoint.y;
    }
    
    public boolean equals(final Object o) {
        final ShortPoint shortPoint = (ShortPoint)o;
        return shortPoint.x == this.x && shortPoint.y == this.y;
    }
    
    private static double magnitude(final int n, final int n2) {
        return Math.sqrt(n * n + n2 * n2);
    }
    
    final int locateRelativeTo(final ShortPoint shortPoint, final ShortPoint shortPoint2) {
        final int n = shortPoint2.x - shortPoint.x;
        final int n2 = shortPoint2.y - shortPoint.y;
        final int n3 = this.x - shortPoint.x;
        final int n4 = this.y - shortPoint.y;
        // This is the cross product of (second - first) with (this - first). Its sign separates
        // the two sides: positive gives 1 and negative gives 2. Zero means the point is on the
        // segment's line.
        final int n5 = n * n4 - n3 * n2;
        if (n5 > 0) {
            return 1;
        }
        if (n5 < 0) {
            return 2;
        }
        // A collinear point pointing the other way on either axis lies before the first point.
        // Example: first (0,0), second (4,0), this (-1,0) gives 4 * -1 < 0, so the result is 4.
        if (n * n3 < 0 || n2 * n4 < 0) {
            return 4;
        }
        // Farther than the second point gives 3; with the example segment, (6,0) gives 3.
        // Otherwise 6 or 7 marks an endpoint, and 5 a point strictly between, such as (2,0).
        if (magnitude(n, n2) < magnitude(n3, n4)) {
            return 3;
        }
        if (shortPoint.equals(this)) {
            return 6;
        }
        if (shortPoint2.equals(this)) {
            return 7;
        }
        return 5;
    }
    
    final void translate(final int n, final int n2) {
        this.x += n;
        this.y += n2;
    }
    
    final void scale(final double n, final double n2) {
        this.x = (short)MathUtil.round(this.x * n);
        this.y = (short)MathUtil.round(this.y * n2);
    }
    
    public String toString() {
        return "(" + this.x + ";" + this.y + ")";
    }
}
