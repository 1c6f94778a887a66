/*
 * Loads tile resource types from a stream into a static registry keyed by type id. Each record
 * supplies a class, a friction, a surface id and an image frame index. getById is the lookup
 * ResourceList uses. Each resource builds its CachedPicture from its class's images on first use,
 * and draw renders the frame with a transform.
 */
package dare.mobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StaticResource
{

    private int version;
    private int typeId;
    private int dataSize;
    private StaticResourceType resourceClass;
    private int surfaceId;
    private double friction;
    private int frameIndex;
    private CachedPicture cachedImage;
    private static Hashtable registry = new Hashtable();
    /**
     * Largest type id read so far; clearRegistry does not reset it.
     */
    private static int maxTypeId;

    private StaticResource(InputStream in)
        throws IOException
    {
        version = 1;
        typeId = 0;
        dataSize = 0;
        // Each record starts with a version byte and a size byte (1 to 255), followed by that many
        // body bytes.
        version = in.read();
        dataSize = in.read();
        if(dataSize <= 0)
            throw new IOException("Can't read static resource type: bad data size field");
        byte data[] = new byte[dataSize];
        int bytesRead = 0;
        int bytesLeft;
        bytesLeft = dataSize;
        // Loops because read may return fewer bytes than requested.
        do
        {
            int rc = in.read(data, bytesRead, bytesLeft);
            bytesLeft -= rc;
            bytesRead += rc;
        } while(bytesLeft > 0);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        // Body layout: short type id, short class id, a UTF string, two shorts and two bytes (all
        // skipped), then friction, surface and frame fields.
        typeId = dis.readShort();
        if(typeId > maxTypeId)
            maxTypeId = typeId;
        short classId = dis.readShort();
        resourceClass = StaticResourceType.forId(classId);
        if(resourceClass == null)
            throw new IOException((new StringBuffer("Bad static resource class id (")).append(classId).append(")").toString());
        dis.readUTF();
        dis.readShort();
        dis.readShort();
        dis.read();
        dis.read();
        // The friction byte is divided by 10 with a floor of 1.0: 25 gives 2.5, and 5 gives 0.5,
        // raised to 1.0.
        friction = dis.read() / 10D;
        if(friction < 1.0D)
            friction = 1.0D;
        // read returns -1 only at the end of data, which is clamped to surface 0.
        surfaceId = dis.read();
        if(surfaceId < 0)
            surfaceId = 0;
        // The stored int is divided by 128 to get the frame: 384 gives frame 3.
        frameIndex = dis.readInt() / 128;
        if(version > 1)
            return;
        dis.close();
    }

    public final String toString()
    {
        return (new StringBuffer("Resource type #")).append(typeId).append(" of class ").append(resourceClass).toString();
    }

    public static StaticResource getById(int resourceId)
    {
        return (StaticResource) registry.get(new Integer(resourceId));
    }

    public static void loadAll(InputStream in, LoadingScreen loadingScreen)
        throws IOException
    {
        // The registry is emptied first, so a load that fails part-way leaves only the records
        // read before the failure.
        registry.clear();
        DataInputStream dis = new DataInputStream(in);
        if(loadingScreen != null)
        {
            loadingScreen.setMessage(loadingScreen.localize("loading.staticrestypes", "Loading tiles"));
            loadingScreen.setProgress(0);
        }
        // Progress is i * 100 / count: with count 50, record 10 reports 20.
        int count = dis.readShort();
        for(int i = 0; i < count; i++)
        {
            StaticResource res = new StaticResource(dis);
            // put has already replaced the earlier entry when a duplicate id is detected, and then
            // the load aborts.
            if(registry.put(new Integer(res.typeId), res) != null)
                throw new IOException((new StringBuffer("Bad static resource type id - already used (")).append(res.typeId).append(")").toString());
            if(loadingScreen != null)
                loadingScreen.setProgress((i * 100) / count);
        }

        if(loadingScreen != null)
            loadingScreen.setProgress(100);
    }

    public static int getCount()
    {
        return registry.size();
    }

    public final CachedPicture getImage()
    {
        // The picture is built once per resource and reused on later calls.
        if(cachedImage == null)
            cachedImage = new CachedPicture(resourceClass.getImages());
        return cachedImage;
    }

    public final void draw(Graphics g, int x, int y, int flip)
    {
        // Draws frame frameIndex with color index 0, transformed by flip, at (x, y) with TOP |
        // LEFT anchor 20.
        Image img = getImage().loadImage(frameIndex, 0);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), flip, x, y, 20);
    }

    public final double getFriction()
    {
        return friction;
    }

    public final int getSurfaceId()
    {
        return surfaceId;
    }

    /**
     * Resources are equal exactly when their type ids match.
     */
    public final boolean equals(Object obj)
    {
        StaticResource other = (StaticResource) obj;
        if(typeId == other.typeId)
            return true;
        else
            return false;
    }

    public final int getFrameIndex()
    {
        return frameIndex;
    }

    public static void clearRegistry()
    {
        registry.clear();
    }
}
