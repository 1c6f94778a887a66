/*
 * Holds static resource types keyed by id in a class-wide Hashtable. load reads them from a binary
 * stream: a short count, then for each type a short id and a UTF name. It reports progress to an
 * optional loading screen. Each type loads its image set lazily from a path built from its name.
 * unloadAll drops those image sets and empties the registry.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class StaticResourceType
{
    private String name;
    private int id;
    private FontLoader imageSet;
    private static Hashtable registry;
    /**
     * The largest id seen so far; neither load nor unloadAll resets it.
     */
    private static int maxId;
    
    static {
        registry = new Hashtable();
    }
    
    private StaticResourceType(final int id, final String name) {
        this.id = id;
        this.name = name;
        if (id > maxId) {
            maxId = id;
        }
    }
    
    public static StaticResourceType forId(final int n) {
        return (StaticResourceType)registry.get(new Integer(n));
    }
    
    public static void load(final InputStream inputStream, final LoadingScreen loadingScreen) throws IOException {
        registry.clear();
        final DataInputStream dataInputStream = new DataInputStream(inputStream);
        if (loadingScreen != null) {
            loadingScreen.setMessage(loadingScreen.localize("loading.staticresclasses", "Loading tiles classes"));
            loadingScreen.setProgress(0);
        }
        // A count of 0 skips the loop, so the progress division never runs with a zero divisor.
        for (short n = dataInputStream.readShort(), n2 = 0; n2 < n; ++n2) {
            final short n3 = dataInputStream.readShort();
            if (n3 > maxId) {
                maxId = n3;
            }
            final StaticResourceType staticResourceType = new StaticResourceType(n3, dataInputStream.readUTF());
            // A repeated id aborts loading with an IOException. Types read before it stay
            // registered, and the duplicate replaces the earlier entry.
            if (registry.put(new Integer(n3), staticResourceType) != null) {
                throw new IOException("Bad static resource type class id - already used (" + n3 + ")");
            }
            if (loadingScreen != null) {
                // Progress shows the share completed before each entry: with 4 types it reports 0,
                // 25, 50 and 75, then 100 after the loop.
                loadingScreen.setProgress(n2 * 100 / n);
            }
        }
        if (loadingScreen != null) {
            loadingScreen.setProgress(100);
        }
    }
    
    public final String toString() {
        return "Static resource class \"" + this.name + "\" id = " + this.id;
    }
    
    public static void unloadAll() {
        final Enumeration elements = registry.elements();
        while (elements.hasMoreElements()) {
            final StaticResourceType staticResourceType = (StaticResourceType)elements.nextElement();
            staticResourceType.imageSet = null;
        }
        registry.clear();
    }
    
    /**
     * The image set is built on first call from /pkgs/imgs/<name>.spp and reused until unloadAll
     * clears it.
     */
    public final FontLoader getImages() {
        if (this.imageSet == null) {
            this.imageSet = new FontLoader("/pkgs/imgs/" + this.name + ".spp", false);
        }
        return this.imageSet;
    }
}
