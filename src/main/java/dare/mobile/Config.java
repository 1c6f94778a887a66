/*
 * Holds screen width, height and scale in a lazily created singleton; load replaces it with stream
 * values, otherwise getInstance gives 128x64 at scale 1.
 */
package dare.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Config {

    private static Config instance;

    private int width;
    private int height;
    private float scale = 1f;

    Config() {
        width  = 128;
        height = 64;
        scale = 1.0f;
    }

    /**
     * The stream holds two ints, an int that is read and discarded, then a float, read big-endian
     * by DataInputStream.
     */
    private Config(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        width = in.readInt();
        height = in.readInt();
        in.readInt();
        scale = in.readFloat();
     }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return height;
    }

    final float getScale() {
        return scale;
    }

    static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    static void load(InputStream is) throws IOException {
        instance = new Config(is);
    }
}
