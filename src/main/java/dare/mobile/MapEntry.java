package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Map (track) entry loaded from a game data packfile.
 */
public final class MapEntry
{
    /** Map name */
    private String name;
    /** Description */
    private String description;
    /** Block data */
    private DataBlock data;
    /** Index in the array */
    private int index;

    /** Loads one map from a packfile */
    private MapEntry(final DataInputStream inputStream) throws IOException
    {
        // Field order here is the packfile record layout: two modified-UTF strings, one signed
        // index byte, then the block data; reordering these reads desynchronises every later map.
        name = inputStream.readUTF();
        this.description = inputStream.readUTF();
        // The stored byte is overwritten by readAll with the array position, so only the loop
        // order decides the final index.
        index = inputStream.readByte();
        data = new DataBlock(inputStream, null);
    }

    /**
     * Loads all maps from a packfile
     * @param inStream packfile data stream
     * @return Array of maps
     * @throws IOException if reading fails
     */
    public static MapEntry[] readAll(final InputStream inStream)
            throws IOException
    {
        final DataInputStream inputstream = new DataInputStream(inStream);
        // Read as a signed byte, so a count above 127 comes back negative and the array allocation
        // throws NegativeArraySizeException; a zero count yields an empty array.
        final int cntMaps = inputstream.readByte();
        final MapEntry[] maps = new MapEntry[cntMaps];
        for (int i = 0; i < cntMaps; i++)
        {
            maps[i] = new MapEntry(inputstream);
            // The index reflects position in the returned array, not the value read from the
            // stream.
            maps[i].setIndex(i);
        }
        return maps;
    }


    /** @return Map name */
    public final String getName()
    {
        return this.name;
    }


    /** @return Map description */
    public final String getDescription()
    {
        return this.description;
    }


    /** @return Map block data */
    public final DataBlock getData()
    {
        return this.data;
    }


    /** Sets map description */
    public final void setDescription(final String descr)
    {
        this.description = descr;
    }


    /** @return Index of the map in the packfile array */
    public final int getIndex()
    {
        return this.index;
    }


    /**
     * Sets the index in the packfile array
     * @param newIndex New index
     */
    public final void setIndex(final int newIndex)
    {
        index = newIndex;
    }
}
