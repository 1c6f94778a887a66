package dare.mobile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One side of the link: a type byte and its payload per command, no length field. A reader thread
 * dispatches incoming commands to handleCommand. Writes and dispatches own the streams in turn;
 * an exchange (beginPacket to endPacket) also reads its reply, so the reader keeps off meanwhile.
 */
abstract class Channel implements Runnable {

    private final DataInputStream in;
    private final DataOutputStream out;
    private volatile boolean running = true;
    /** Thread that owns the streams, null when they are free */
    private Thread busy;
    private int depth;

    Channel(String name, DataInputStream in, DataOutputStream out) {
        this.in = in;
        this.out = out;
        new Thread(this, name).start();
    }

    public final void run() {
        try {
            // the subclass constructor assigns its fields meanwhile
            Thread.sleep(100L);
            while (running) {
                // Does not wait. While a writer or an exchange owns the streams, the reader skips
                // this round and sleeps.
                if (lock(false)) {
                    try {
                        if (in.available() > 0) {
                            // The lock is held here and is reentrant. handleCommand may read its
                            // payload and send from this thread without blocking.
                            handleCommand(in.readUnsignedByte());
                            // Skips the sleep, so queued commands are drained back to back. The
                            // finally block still unlocks.
                            continue;
                        }
                    } finally {
                        unlock();
                    }
                }
                Thread.sleep(20L);
            }
        } catch (Exception ex) {
            // Only the first failure while running is reported. After stop(), failures stay
            // silent.
            if (running) {
                running = false;
                onException(ex);
            }
        }
    }

    private synchronized boolean lock(boolean wait) {
        Thread current = Thread.currentThread();
        // The owning thread passes; only depth grows.
        while (busy != null && busy != current) {
            if (!wait) {
                return false;
            }
            try {
                // Interrupts are ignored and the wait goes on until the streams are free.
                wait();
            } catch (InterruptedException ex) { }
        }
        busy = current;
        depth++;
        return true;
    }

    private synchronized void unlock() {
        // Each lock needs exactly one unlock. The owner is cleared only when depth returns to 0.
        if (--depth == 0) {
            busy = null;
            notifyAll();
        }
    }

    public final DataInputStream getInputStream() {
        return in;
    }

    public final DataOutputStream getOutputStream() {
        return out;
    }

    public void handleCommand(int id) throws IOException {
        System.out.println("WARNING: Unknown command " + id);
    }

    /** Called by the reader on any failure while the channel runs. */
    public abstract void onException(Exception ex);

    /** Writes a command without payload; the reader keeps running. */
    final void sendCommand(int id) throws IOException {
        lock(true);
        try {
            out.writeByte(id);
        } finally {
            unlock();
        }
    }

    /** Owns the streams until endPacket, so the reply can be read by the caller. */
    final void beginPacket(int id) throws IOException {
        lock(true);
        // If writeByte throws, the lock stays held. The caller must still reach endPacket to
        // release it.
        out.writeByte(id);
    }

    final void endPacket() throws IOException {
        try {
            out.flush();
        } finally {
            unlock();
        }
    }

    final void flush() throws IOException {
        out.flush();
    }

    /** An unreliable packet is dropped while the streams are in use. */
    final void send(Packet packet, boolean reliable) throws IOException {
        DataInputStream data = packet.toInputStream();
        // The packet is copied out before locking, so the streams are held only for the write.
        byte[] bytes = new byte[data.available()];
        data.readFully(bytes);
        if (!lock(reliable)) {
            return;
        }
        try {
            out.write(bytes);
            out.flush();
        } finally {
            unlock();
        }
    }

    /** Ends the reader silently; the streams are closed by the caller. */
    final void stop() {
        // The reader leaves after its current command or within one 20 ms sleep.
        running = false;
    }
}
