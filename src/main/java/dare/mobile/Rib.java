/*
 * Holds a segment between two ShortPoint endpoints and answers geometric queries on it: an
 * inclusive bounding-box hit test and a scaled signed distance to the line through both points.
 * Setting or moving endpoints calls recompute, an empty hook here that subclasses can override.
 */
package dare.mobile;

class Rib {

    private ShortPoint p1, p2;

    
    /** Creates a new instance of Rib
     */
    Rib(ShortPoint p1, ShortPoint p2) {

        this.p1 = p1;
        this.p2 = p2;

        // recompute runs here only when both endpoints exist, while setPoints and translate call
        // it without this check.
        if (p1 != null && p2 != null) {
            recompute();
        }
    }


    final ShortPoint getP1() {
        return (p1);
    }


    final ShortPoint getP2() {
        return (p2);
    }


    final void setPoints(ShortPoint p1, ShortPoint p2) {
        this.p1 = p1;
        this.p2 = p2;
        recompute();
    }


    final boolean contains(int x, int y) {
        final int minX = Math.min(p1.x, p2.x);
        final int minY = Math.min(p1.y, p2.y);
        final int maxX = Math.max(p1.x, p2.x);
        final int maxY = Math.max(p1.y, p2.y);

        // The box is inclusive, so with endpoints (0,0) and (4,2) the point (4,1) is inside and
        // (5,1) is not.
        if (x < minX || x > maxX || y < minY || y > maxY) {
            return (false);
        }

        return (true);
    }


    final void translate(int tx, int ty, boolean translateAreaToo) {
        if (p1 != null) {
            p1.translate(tx, ty);
        }

        if (p2 != null) {
            p2.translate(tx, ty);
        }

        recompute();
    }


    public String toString() {
        return ("Rib P1 = " + p1 + " P2=" + p2);
    }


    protected void recompute() {
    }


    // the vertical component of the rib's length is weighted by 4 in the divisor
    final double signedDistance(double x, double y) {
        // The sign tells which side of the line from p1 to p2 the point lies on: with p1=(0,0),
        // p2=(2,0) and point (1,1), the result is 2*2/sqrt(4)=2. Coincident endpoints give 0/0,
        // which is NaN.
        return (2d * ((p1.y - p2.y) * x + (p2.x - p1.x) * y +
            (p1.x * p2.y - p2.x * p1.y)) /
            Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) +
            (((p2.y - p1.y) * (p2.y - p1.y)) << 2)));
    }


    // two ribs are equal when their first and second points are equal in order
    public boolean equals(Object o) {
        if (!(o instanceof Rib)) {
            return (false);
        }
        Rib r = (Rib) o;

        // Endpoints match by identity or equals, and two nulls count as equal, so a rib with its
        // points reversed is not equal to the original.
        if (r.p1 == p1 || r.p1 != null && p1 != null && r.p1.equals(p1)) {
            if (r.p2 == p2 || r.p2 != null && p2 != null && r.p2.equals(p2)) {
                return (true);
            }
        }

        return (false);
    }
}
