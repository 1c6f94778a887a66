/*
 * Holds a rectangle's origin and size plus a layer; the constructor narrows them to short and
 * byte, so out-of-range values wrap.
 */
package dare.mobile;

final class ClipRegion
{

    short originX;
    short originY;
    short sizeX;
    short sizeY;
    byte layer;

    ClipRegion(int positionX, int positionY, int sizeX, int sizeY, int layer)
    {
        this.originX = (short) positionX;
        this.originY = (short) positionY;
        this.sizeX = (short) sizeX;
        this.sizeY = (short) sizeY;
        this.layer = (byte) layer;
    }
}
