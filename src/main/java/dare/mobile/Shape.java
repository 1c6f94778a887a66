package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Shape {

    private Vector points = new Vector();

    // Reusable structures for testing intersection
    private ShortPoint testPoint = new ShortPoint( 0, 0 );
    /**
     * Both edge holders are static, so every Shape shares them and each getEdges call overwrites
     * the pair returned by the previous call, whichever shape made it.
     */
    private static Contact[] segments = new Contact[ 2 ];
    static {
        for ( int i = 0; i < segments.length; i++ ) {
            segments[ i ] = new Contact( null, null );
        }
    }
    /**
     * Static scratch points used by segmentsCross; a second call, from any shape, overwrites them.
     */
    private static ShortPoint scratchA = new ShortPoint( 0, 0 );
    private static ShortPoint scratchB = new ShortPoint( 0, 0 );

    Shape() {
        super();
    }

    Shape( Shape originalShape ) {
        this.copyScaled( originalShape );
    }

    /**
     * Vytvoří obrazec z proudu dat.
     *
     * @param dis Proud dat.
     * @throws IOException vyjeme, pokud nastane potíž při čtení z proudu.
     */
    Shape( DataInputStream dis ) throws IOException {
        super();

        // The point count is a single unsigned byte, 0 to 255; at end of stream read() returns -1
        // and setSize throws.
        int count = dis.read();
        // The vector is sized first so each point can be stored by index with setElementAt.
        this.points.setSize( count );

        for ( int i = 0; i < count; i++ ) {
            short x = dis.readShort();
            short y = dis.readShort();
            this.points.setElementAt( new ShortPoint( x, y ), i );
        }
    }

    /**
     * Přidá bod do tvaru.
     *
     * @param x Souřednice X.
     * @param y Souřednice Y.
     */
    final void addPoint( int x, int y ) {
        this.points.addElement( new ShortPoint( x, y ) );
    }

    /**
     * Vrátí počet bodů v tvaru.
     *
     * @return Počet bodů v tvaru.
     */
    final int pointCount() {
        return this.points.size();
    }

    /**
     * Vrátí souřadnice bodu v tvaru.
     *
     * @param p č. bodu.
     * @return Souřadnice bodu.
     */
    final ShortPoint getPoint( int p ) {
        return (ShortPoint)this.points.elementAt( p );
    }

    /**
     * Zkontroluje, zda tvar obsahuje zadaný bod, ne-li vrátí false.
     *
     * @param xpt X-ová souřednice ůkontrolovaného bodu.
     * @param ypt Y-ová souřednice kontrolovaného bodu.
     * @return Check výsledek.
     */
    final boolean containsPoint( int xpt, int ypt ) {
        // Coordinates are truncated to short, so values outside -32768..32767 wrap before testing.
        this.testPoint.x = (short)xpt;
        this.testPoint.y = (short)ypt;

        boolean returnVal = false;
        int partResult;
        int action;

        ShortPoint arraypt;
        ShortPoint arraypt2;

        // Even-odd ray test: each edge the point's horizontal ray crosses toggles the result, and
        // the last point links back to point 0 to close the polygon.
        for ( int i = 0; i < this.points.size(); i++ ) {
            arraypt = (ShortPoint)this.points.elementAt( i );
            arraypt2 = i < this.points.size() - 1 ? (ShortPoint)this.points.elementAt( i + 1 ) : (ShortPoint)this.points.elementAt( 0 );

            // poloha bodu vůči hraně arraypt -> arraypt2
            partResult = testPoint.locateRelativeTo( arraypt, arraypt2 );
            switch ( partResult ) {
                case 1:
                    // The half-open y range (one end strict, one inclusive) counts a vertex shared
                    // by two edges once, not twice.
                    action = arraypt.y < testPoint.y && testPoint.y <= arraypt2.y ? 2 : 3;
                    break;
                case 2:
                    action = arraypt2.y < testPoint.y && testPoint.y <= arraypt.y ? 2 : 3;
                    break;
                case 5:
                case 6:
                case 7:
                    // Results 5, 6 and 7 count as inside at once, so a point on the boundary is
                    // reported as contained.
                    action = 1;
                    break;
                default:
                    action = 3;
                    break;
            }

            switch ( action ) {
                case 1:
                    returnVal = true;
                    // Setting i to size ends the loop early after a boundary hit.
                    i = this.points.size();
                    break;
                case 2:
                    returnVal = !returnVal;
                    break;
                default:
                    break;
            }
        }
        return returnVal;
    }

    /**
     * Zkopíruje body z jiného tvaru a přepočítá je podle měřítka hry.
     *
     * @param originalShape Reference na originální tvar.
     */
    private void copyScaled( Shape originalShape ) {
        int size = originalShape.points.size();
        this.points.setSize( size );
        for ( int i = 0; i < size; i++ ) {
            // The scale is applied to each coordinate and truncated toward zero; for example x =
            // 10 at scale 1.5 gives 15, and x = 3 gives 4.
            int nx = (int)( originalShape.getPoint( i ).x * Game.getScale().doubleValue() );
            int ny = (int)( originalShape.getPoint( i ).y * Game.getScale().doubleValue() );
            this.points.setElementAt( new ShortPoint( nx, ny ), i );
        }
    }

    /**
     * Zkontroluje, zda spojnice bodů [p1, p2] a [p3, p4] protíná přímku
     * danou prvními dvěma body tvaru.
     *
     * @param p1 1. souřadnice X.
     * @param p2 1. souřadnice Y.
     * @param p3 2. souřadnice X.
     * @param p4 2. souřadnice Y.
     * @return true, pokud body leží na opačných stranách přímky.
     */
    final boolean segmentsCross( int p1, int p2, int p3, int p4 ) {
        scratchB.x = (short)p3;
        scratchB.y = (short)p4;

        scratchA.x = (short)p1;
        scratchA.y = (short)p2;

        // Needs at least two points, or getPoint throws. Only the line through points 0 and 1 is
        // tested, not the whole outline.
        int s1 = this.scratchA.locateRelativeTo( this.getPoint( 0 ), this.getPoint( 1 ) );
        int s2 = this.scratchB.locateRelativeTo( this.getPoint( 0 ), this.getPoint( 1 ) );
        // True when the points lie on opposite sides (1 and 2); a second point with result 5 also
        // counts as a crossing, but a first point with result 5 does not.
        return s1 == 1 && ( s2 == 2 || s2 == 5 ) || s1 == 2 && ( s2 == 1 || s2 == 5 );
    }

    /**
     * Returns the edges into and out of vertex p, wrapping at both ends: with 4 points, p = 0
     * gives edges 3-0 and 0-1. Returns null for fewer than two points.
     */
    final Contact[] getEdges( int p ) {
        if ( this.points.size() > 1 ) {
            int p1 = p > 0 ? p - 1 : this.points.size() - 1;
            int p3 = p < this.points.size() - 1 ? p + 1 : 0;

            ShortPoint pt1 = this.getPoint( p1 );
            ShortPoint pt2 = this.getPoint( p );
            ShortPoint pt3 = this.getPoint( p3 );

            segments[ 0 ].setPoints( pt1, pt2 );
            segments[ 1 ].setPoints( pt2, pt3 );
            return segments;
        }

        return null;
    }
}
