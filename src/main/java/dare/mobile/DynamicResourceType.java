/*
 * Reads a table of numbered class names from a binary stream into a static registry, so later code
 * can look up a type by its numeric id and get its class name. load clears the registry and then
 * reads a short count followed by that many pairs of a short id and a UTF class name. It reports
 * percent progress to an optional loading screen as it goes. forId finds only ids added by the
 * latest load, and clearRegistry empties the table. maxTypeId keeps the highest id seen and is
 * reset by neither.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class DynamicResourceType {

    private int typeId;

    private String className;

    /**
     * Shared by all instances; keys are Integer ids and values are the types created by load.
     */
    private static Hashtable registry = new Hashtable();

    private static int maxTypeId = 0;

    private DynamicResourceType(int typeId, String className) {
        this.typeId = typeId;
        this.className = className;
        if (typeId > maxTypeId) {
            maxTypeId = typeId;
        }
    }

    public static DynamicResourceType forId(int typeId) {
        // Returns null when the id was not in the last loaded table, or after clearRegistry.
        return (DynamicResourceType) registry.get(new Integer(typeId));
    }

    public static void load(InputStream in, LoadingScreen progressListener)
            throws IOException {
        registry.clear();

        DataInputStream din = new DataInputStream(in);
        if (progressListener != null) {
            progressListener.setMessage(progressListener.localize("loading.dynresclasses",
                    "Loading object classes"));
            progressListener.setProgress(0);
        }
        // The count is a signed short, so a negative count makes the loop run zero times.
        short classCount = din.readShort();
        for (int i = 0; i < classCount; ++i) {
            int typeId = din.readShort();
            if (typeId > maxTypeId) {
                maxTypeId = typeId;
            }
            String className = din.readUTF();
            DynamicResourceType dynamicResourceType = new DynamicResourceType(typeId,
                    className);
            // A repeated id aborts the load with an IOException, and the entries read before it
            // stay in the registry.
            if (registry.put(new Integer(typeId), dynamicResourceType) != null) {
                throw new IOException("Bad dynamic resource type class id - already used ("
                        + typeId + ")");
            }
            if (progressListener != null) {
                // Progress is computed before the current entry counts, so with 4 classes it
                // reports 0, 25, 50 and 75, then 100 after the loop.
                progressListener.setProgress((i * 100) / classCount);
            }
        }
        if (progressListener != null) {
            progressListener.setProgress(100);
        }
    }

    public final String getClassName() {
        return className;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Dynamic resource class \"");
        sb.append(className);
        sb.append("\" id=");
        sb.append(typeId);

        return sb.toString();
    }

    public static void clearRegistry() {
        registry.clear();
    }
}
