package dare.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.StreamConnection;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Host and client of a network race, both the game's own classes inside the running MIDlet, joined
 * by a local socket pair in place of the Bluetooth link. The phone's screen follows the client.
 */
public class NetworkTest {

    /** One end of the socket pair, standing in for a Bluetooth stream connection. */
    private static final class Link implements StreamConnection {
        private final Socket socket;
        /**
         * Volatile: set by the game's threads, read by the test's thread.
         */
        volatile boolean closed;

        Link(Socket socket) {
            this.socket = socket;
        }

        public InputStream openInputStream() throws IOException {
            return socket.getInputStream();
        }

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        /**
         * Only marks the close; the socket stays open, so tests can tell whether the game also
         * closed the streams, which closes the socket.
         */
        public void close() {
            closed = true;
        }
    }

    private Link hostEnd, clientEnd;
    private Object listener, host, client;

    /** Opens the Multiplayer menu, then connects a host link and a network player through it (HELLO). */
    private void connect() throws Exception {
        Phone.startAtMenu(new MemoryRecordStoreManager());
        Phone.press(Phone.FIRE);                                  // Play
        Phone.await("GameMenuScreen", 5000);
        Phone.pause(500);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                                  // Multiplayer
        listener = Phone.await("ConnectionListener", 5000);
        // Port 0 picks a free local port; the accepted socket becomes the client's end, the
        // connecting one the host's.
        ServerSocket server = new ServerSocket(0);
        hostEnd = new Link(new Socket("localhost", server.getLocalPort()));
        clientEnd = new Link(server.accept());
        server.close();
        host = Phone.make("dare.mobile.ServerLink", "Host", hostEnd, listener);
        client = Phone.make("dare.mobile.NetworkPlayer", "Guest", clientEnd, listener);
    }

    @After
    public void closeSockets() throws IOException {
        // clientEnd is set after hostEnd, so when it is non-null both sockets exist.
        if (clientEnd != null) {
            hostEnd.socket.close();
            clientEnd.socket.close();
        }
    }

    @Test(timeout = 60000)
    public void clientLoadsTheHostsTrackRacesAndEndsWhenTheHostLeaves() throws Exception {
        connect();
        assertEquals("Host", Phone.call(client, "getRemoteName"));
        assertEquals("Guest", Phone.call(host, "getTitle"));
        Phone.await("RaceSelectScreen", 5000);                    // the host picks the track

        // The host sends track and car and reads the client's answer; car 0 is a cancel
        Thread load = (Thread) Phone.make("dare.mobile.LoadMapThread", host, "/pkgs/maps/lake.dmf", 0, 3, 10, 0x0a3366cc, 1);
        load.start();
        Class player = client.getClass();
        Phone.call(player, "setSendCounterB", client, 0x0acc3333);
        Phone.call(player, "setSendCounterC", client, 2);
        // Counter A is written after B and C, so the answer is complete when it is set; 0 here is
        // the cancel.
        Phone.call(player, "setSendCounterA", client, 0);
        load.join(5000);
        Class link = host.getClass();
        assertEquals(0, Phone.call(link, "getStatusA", host));
        assertEquals(0x0acc3333, Phone.call(link, "getStatusB", host));
        assertEquals(2, Phone.call(link, "getStatusC", host));
        assertEquals(10, Phone.call(player, "getSendCounterD", client));
        assertEquals(0x0a3366cc, Phone.call(player, "getSendCounterE", client));
        assertEquals(1, Phone.call(player, "getSendCounterF", client));
        // The cancel leaves the host without a session.
        assertEquals(null, Phone.call(link, "getSession", host));

        // The client's race as a positive answer starts it: loaded, it tells the host it is ready
        Phone.pause(500);                                         // the client has seen the cancel
        Phone.call(player, "setSendCounterA", client, 11);
        Phone.call("unnamed.GameState", "setMedal", 0);  // controls help seen
        Object channel = Phone.call(player, "getProtocol", client);
        ((Thread) Phone.make("dare.mobile.NetworkGameThread", channel, "/pkgs/maps/lake.dmf", 0, 3)).run();
        // Polls read fields, not calls, as Phone.call requires.
        for (int i = 0; i < 50 && !Boolean.TRUE.equals(Phone.field(host, "ready")); i++) {
            Phone.pause(100);
        }
        assertEquals(true, Phone.field(host, "ready"));
        ((Thread) Phone.make("dare.mobile.StartCommandThread", host, System.currentTimeMillis())).run();
        Object race = Phone.await("RaceCanvas", 5000);
        // Up to 10 seconds for the overview and countdown before the race runs.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(Phone.field(race, "running")); i++) {
            Phone.pause(100);                                     // track overview, countdown
        }

        // A state packet moves the host's car and sets the race clock
        Object car = Phone.call(Phone.call(Phone.call(race, "getWorld"), "getDynamicMap"), "getDynamicItem", 0);
        Object x = Phone.field(car, "pixelX");
        Object packet = Phone.make("dare.mobile.Packet", 2);
        DataOutputStream out = (DataOutputStream) Phone.call(packet, "getOutput");
        out.writeByte(1);
        out.writeShort(0);                                        // item 0, the host's car
        out.writeShort(300);
        out.writeShort(200);
        out.writeByte(((Integer) Phone.call(car, "getState")).intValue());
        out.writeShort(90);                                       // heading, move angle, speed
        out.writeShort(90);
        out.writeShort(0);
        out.write(new byte[6]);                                   // gear, nitro, rpm, flags, velocity
        // A race clock of 12000 ms; the assert below allows up to one more second of running.
        out.writeLong(12000);
        Phone.call(Phone.call(link, "getChannel", host), "send", packet, true);
        for (int i = 0; i < 50 && Phone.field(car, "pixelX").equals(x); i++) {
            Phone.pause(100);
        }
        assertTrue(!Phone.field(car, "pixelX").equals(x));
        long clock = ((Long) Phone.call(Phone.call(race, "getRaceManager"), "getElapsedTime")).longValue();
        assertTrue("race clock " + clock, clock >= 12000 && clock < 13000);

        // The client's accelerator reaches the host; the host's finish time reaches the client
        Phone.display().keyPressed(Phone.UP);
        // Polls until the host's state field reads 4 while the accelerator is held.
        for (int i = 0; i < 50 && !Integer.valueOf(4).equals(Phone.field(host, "state")); i++) {
            Phone.pause(100);
        }
        assertEquals(4, Phone.field(host, "state"));
        Phone.display().keyReleased(Phone.UP);
        // Car 0 finishes at 65000 ms.
        Phone.call(host, "onCarFinished", 0, 65000);
        // The array is fetched once, so the poll only sees entries written into this same array.
        String[] times = (String[]) Phone.field(race, "positionNames");
        for (int i = 0; i < 50 && times[0] == null; i++) {
            Phone.pause(100);
        }
        assertTrue(times[0] != null);

        // The host leaves: the client's race ends back on the Multiplayer menu, its link closed
        Phone.call(host, "sendStop");
        Phone.await("ConnectionListener", 5000);
        Phone.pause(500);
        // Checks, after half a second, that the listener is still the screen shown.
        Phone.await("ConnectionListener", 100);                   // no fatal error after it
        assertTrue(clientEnd.closed);
    }

    @Test(timeout = 60000)
    public void clientLeavingBeforeTheRaceReturnsTheHostToItsMenu() throws Exception {
        connect();
        Phone.await("RaceSelectScreen", 5000);
        Phone.call(client, "closeConnection");
        Phone.await("ConnectionListener", 5000);
        assertTrue(clientEnd.closed);
    }

    @Test(timeout = 60000)
    public void clientLeavingAfterTheHostDroppedReleasesTheLink() throws Exception {
        connect();
        Phone.await("RaceSelectScreen", 5000);
        Phone.call(Phone.call(host.getClass(), "getChannel", host), "stop");   // the host's phone is gone
        hostEnd.socket.close();
        // The host's socket is closed, so this send is answered by a reset.
        Phone.call(client, "sendReady");                          // answered by a reset
        Phone.pause(500);
        Phone.call(client, "closeConnection");                    // so sending 25 fails
        // The link counts as released only if its streams were closed too, which closes the
        // socket.
        assertTrue(clientEnd.closed && clientEnd.socket.isClosed());
    }

    @Test(timeout = 60000)
    public void hostLeavingAfterTheClientDroppedStopsItsReader() throws Exception {
        connect();
        Phone.await("RaceSelectScreen", 5000);
        Object channel = Phone.call(host.getClass(), "getChannel", host);
        Phone.call(Phone.call(client.getClass(), "getProtocol", client), "stop");   // the client's phone is gone
        clientEnd.socket.close();
        Phone.call(host, "sendFinish", 0, 0);                     // answered by a reset
        Phone.pause(500);
        Phone.call(host, "sendStop");                             // so sending 25 fails
        // The host's reader must stop even though its last send failed.
        assertEquals(false, Phone.field(channel, "running"));
    }

    @Test
    public void refusedJoinReleasesTheLink() throws Exception {
        ServerSocket server = new ServerSocket(0);
        hostEnd = new Link(new Socket("localhost", server.getLocalPort()));
        clientEnd = new Link(server.accept());
        server.close();
        // Closing the host's end before the HELLO exchange makes joining fail.
        hostEnd.socket.close();                                   // the host says No
        try {
            // No listener is needed: the constructor fails before using one.
            new NetworkPlayer("Guest", clientEnd, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Can't connect to server"));
        }
        // a Bluetooth link is only released once its streams are closed too
        assertTrue(clientEnd.closed && clientEnd.socket.isClosed());
    }
}
