/*
 * Sends the race start from its own thread: command 15, then an 8-byte start time shifted by the
 * stored clock offset, then a flush of the channel. A failed send is printed and then ends the
 * application through Midlet.fatalError.
 */
package dare.mobile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class StartCommandThread extends Thread {

    private final long time;

    private final ServerLink owner;

    StartCommandThread(final ServerLink owner, final long time) {
        this.owner = owner;
        this.time = time;
    }

    public final void run() {
        try {
            System.out.println("Sending start command");
            ServerLink.getChannel(owner).sendCommand(15);
            {
                // The long is built in a byte buffer and written to the channel's stream in one
                // call after the command code.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);

                // Example: a local start at 20000 ms with an offset of 500 is sent as 20500, the
                // same moment on the remote side's clock.
                dout.writeLong(time + ServerLink.getClockOffset(owner));
                dout.flush();

                ServerLink.getChannel(owner).getOutputStream().write(bout.toByteArray());
            }
            ServerLink.getChannel(owner).flush();
            System.out.println("Sending start command complete");
        } catch (IOException e1) {
            System.out.println("WARNING: Can't send start command (" + e1.getClass()
                    + " with message: " + e1.getMessage() + ")");
            // As with restart, pause and unpause, a start the other side never gets is fatal: the
            // local countdown runs on its own.
            Midlet.fatalError("Can't send start command: " + e1.getClass()
                    + " with message " + e1.getMessage());
        }

    }
}
