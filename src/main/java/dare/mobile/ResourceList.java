/*
 * Reads a list of tile resources, each a registered StaticResource with horizontal and vertical
 * mirror flags. checkCollision tests whether a pixel lies in a tile's isometric diamond. One
 * static four-point Shape is reused by every instance for those tests.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceList
{

    private ResourceKey resources[];
    private static Shape scratch = new Shape();

    static
    {
        // Gives the shared shape four points, so getPoint(0) to getPoint(3) exist for
        // checkCollision.
        for(int i = 0; i < 4; i++)
            scratch.addPoint(0, 0);

    }

    public ResourceList(DataInputStream in)
        throws IOException
    {
        resources = null;
        // The count is a single unsigned byte, so a list holds at most 255 resources.
        int resourceCount = in.read();
        resources = new ResourceKey[resourceCount];
        for(int i = 0; i < resourceCount; i++)
        {
            int properties = in.read();
            // Bit 0 mirrors horizontally and bit 1 vertically.
            boolean mirrorH = (properties & 1) != 0;
            boolean mirrorV = (properties & 2) != 0;
            // Type ids are big-endian signed shorts, resolved against the registry filled by
            // StaticResource.loadAll.
            short typeId = in.readShort();
            StaticResource resource = StaticResource.getById(typeId);
            // One unknown id aborts the whole list.
            if(resource == null)
            {
                throw new IOException((new StringBuffer("Bad static resource type id: ")).append(typeId).toString());
            } else
            {
                resources[i] = new ResourceKey(resource, mirrorH, mirrorV);
            }
        }
    }

    public final boolean checkCollision(int laneA, int offsetA, int x, int y)
    {
        // Corners of the tile diamond: left, top, right, bottom
        ShortPoint cornerA = scratch.getPoint(0);
        ShortPoint cornerB = scratch.getPoint(1);
        ShortPoint cornerC = scratch.getPoint(2);
        ShortPoint cornerD = scratch.getPoint(3);
        // With the tile origin at (x0, y0), width 32 and height 16, the corners are (x0, y0+8),
        // (x0+16, y0), (x0+32, y0+8) and (x0+16, y0+16).
        cornerA.x = (short) Game.tileToPixelX(laneA, offsetA);
        cornerA.y = (short) (Game.tileToPixelY(laneA, offsetA) + Game.getTileHeight() / 2);
        cornerB.x = (short) (Game.tileToPixelX(laneA, offsetA) + Game.getTileWidth() / 2);
        cornerB.y = (short) Game.tileToPixelY(laneA, offsetA);
        cornerC.x = (short) (Game.tileToPixelX(laneA, offsetA) + Game.getTileWidth());
        cornerC.y = (short) (Game.tileToPixelY(laneA, offsetA) + Game.getTileHeight() / 2);
        cornerD.x = (short) (Game.tileToPixelX(laneA, offsetA) + Game.getTileWidth() / 2);
        cornerD.y = (short) (Game.tileToPixelY(laneA, offsetA) + Game.getTileHeight());
        return scratch.containsPoint(x, y);
    }

    public final ResourceKey getResource(int i)
    {
        return resources[i];
    }

    public static int toScreenX(int laneA, int offsetA)
    {
        return Game.tileToPixelX(laneA, offsetA);
    }

    public static int toScreenY(int laneA, int offsetA)
    {
        return Game.tileToPixelY(laneA, offsetA);
    }

    public final int getResourceCount()
    {
        return resources.length;
    }

    /**
     * Lists are equal when they have the same length and their ResourceKey entries are equal
     * pairwise, in order.
     */
    public final boolean equals(Object other)
    {
        ResourceList list = (ResourceList) other;
        if(list.resources.length != resources.length)
            return false;
        for(int i = 0; i < resources.length; i++)
            if(!resources[i].equals(list.resources[i]))
                return false;

        return true;
    }
}
