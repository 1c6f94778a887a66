/*
 * Acts as a player whose updates go over a network link: it wraps a Channel built over an opened
 * stream connection and sends local race state and control commands to the other side. Each call
 * to update writes a full setup packet of every car and object. Finish, prepare, restart, pause,
 * unpause and stop go out as their own packets or commands. The session must be set through
 * setSession before setup, pause or unpause is sent. The static accessors let package code read
 * and change the link's private state.
 */
package dare.mobile;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Network link to a remote player
 */
public final class ServerLink extends AiPlayerBase
{
    /** Channel to communicate with player data over */
    private Channel channel;
    /** The client has reported that it is ready */
    private boolean ready = false;
    /** Flags */
    private int flags = 0;
    /** Link state */
    private int state = 0;
    /** Receiver of information about connection establishing process */
    private ConnectionListener listener;
    /** Session title */
    private String title;
    /** Address */
    private String localName;
    /** Link status A */
    private int statusA;
    /** Link status B */
    private int statusB;
    /** Link status C */
    private int statusC;
    /** Race session */
    private RaceCanvas session;
    /** Clock shift for network players */
    private long clockOffset;
    /** Last send time */
    long lastTime = 0;
    /** If player is active/inactive */
    private boolean active = false;


    /**
     * Creates a new connection instance, designated by both the local player's name and
     * given stream connection
     * @param localName Local player's name
     * @param connection Opened stream connection to the remote
     * @param xListener Listener receiving session change event
     * @throws IOException if the connection streams can't be opened
     */
    public ServerLink(final String localName,
            final StreamConnection connection,
            final ConnectionListener xListener) throws IOException
    {
        super(localName);
        listener = xListener;
        this.localName = localName;
        // The channel gets this link, both streams of the connection and the listener; an
        // IOException from opening either stream goes to the caller of the constructor.
        channel = new NetworkCommandHandler(this, localName,
                connection.openDataInputStream(), connection.openDataOutputStream(),
                xListener);
    }


    /**
     * Sends the setup of all cars and objects with their attributes
     */
    public final void sendSetup()
    {
        try
        {
            // Setup packet
            final Packet packet = new Packet(2);
            final DataOutputStream outputStream = packet.getOutput();
            final int carCount = Game.getReadCount();
            final int objectCount = Game.getItemCount();
            // writeByte keeps only the low eight bits of the total.
            outputStream.writeByte(carCount + objectCount);
            for (int i = 0; i < carCount; i++)
            {
                final Body body = Game.getSprite(i);
                final Controller controller = body.getController();
                outputStream.writeShort(controller.getItemIndex());
                // Positions are rounded to whole units and written as 16-bit shorts.
                final int posX = MathUtil.round(body.getController().getPosX());
                final int posY = MathUtil.round(body.getController().getPosY());
                outputStream.writeShort(posX);
                outputStream.writeShort(posY);
                outputStream.writeByte(body.getState());
                outputStream.writeShort(body.getHeading());
                outputStream.writeShort(MathUtil.round(controller.getMoveAngle()));
                outputStream.writeShort(MathUtil.round(body.getController().getSpeed()));
                // Car specific data
                if (controller instanceof CarController)
                {
                    final CarController cc = (CarController) controller;
                    outputStream.writeByte(cc.getDisplayGear());
                    // Nitro and rpm are sent in hundreds by integer division, so an rpm of 4570
                    // goes out as 45.
                    outputStream.writeByte(cc.getNitroAmount() / 100);
                    outputStream.writeByte(cc.getRpm() / 100);
                    outputStream.writeByte(cc.getStateFlags());
                    outputStream.writeByte(MathUtil.round(cc.getVelocityX()));
                    outputStream.writeByte(MathUtil.round(cc.getVelocityY()));
                }
                else
                {
                    // Transfer blanks
                    for (int i2 = 0; i2 < 6; i2++)
                    {
                        outputStream.writeByte(0);
                    }
                }
            }
            // Objects use the same record layout and follow all cars, so the first object is entry
            // number carCount in the packet.
            for (int i = 0; i < objectCount; i++)
            {
                final Body body = Game.getItem(i);
                final Controller controller = body.getController();
                outputStream.writeShort(body.getController().getItemIndex());
                final int posX = MathUtil.round(body.getController().getPosX());
                final int posY = MathUtil.round(body.getController().getPosY());
                outputStream.writeShort(posX);
                outputStream.writeShort(posY);
                outputStream.writeByte(body.getState());
                outputStream.writeShort(body.getHeading());
                outputStream.writeShort(MathUtil.round(controller.getMoveAngle()));
                outputStream.writeShort(MathUtil.round(body.getController().getSpeed()));
                if (controller instanceof CarController)
                {
                    final CarController cc = (CarController) controller;
                    outputStream.writeByte(cc.getDisplayGear());
                    outputStream.writeByte(cc.getNitroAmount() / 100);
                    outputStream.writeByte(cc.getRpm() / 100);
                    outputStream.writeByte(cc.getStateFlags());
                    outputStream.writeByte(MathUtil.round(cc.getVelocityX()));
                    outputStream.writeByte(MathUtil.round(cc.getVelocityY()));
                }
                else
                {
                    // Transfer blanks
                    for (int i2 = 0; i2 < 6; i2++)
                    {
                        outputStream.writeByte(0);
                    }
                }
            }
            // session must have been set with setSession; otherwise getRaceManager is called on
            // null and the exception is not caught here, since only IOException is.
            outputStream.writeLong(session.getRaceManager().getElapsedTime());
            outputStream.flush();
            // With at least one car the packet is sent unreliably, and update sends a fresh one on
            // each call; with no cars it is sent reliably.
            if (carCount > 0)
            {
                channel.send(packet, /*reliable =*/false);
            }
            else
            {
                channel.send(packet, /*reliable =*/true);
            }
            // Buffers are swapped and items cleared only after the send returns; an IOException
            // earlier skips both.
            Game.swapBuffers();
            Game.clearItems();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /** Streams the setup every frame */
    public final void update()
    {
        sendSetup();
    }


    /** Shares a finish with the other player */
    public final void onCarFinished(final int car, final int time)
    {
        // The car index becomes the id byte and the time the int value of packet 21, so only the
        // low eight bits of the car index are sent.
        sendFinish(car, time);
    }


    /** Tells the other player the race is left */
    public final void dispose()
    {
        super.dispose();
        // The parent's dispose runs before the stop command goes out.
        sendStop();
    }


    /** Sends the prepare command */
    public final void sendPrepare() throws IOException
    {
        System.out.println("Sending PREPEARE command");
        // Unlike the other senders, an IOException from this command goes to the caller.
        channel.sendCommand(18);
        System.out.println("Sending PREPEARE command complete");
    }


    /**
     * Shares option with the other player
     * @param id Option id
     * @param value New value to share
     */
    public final void sendFinish(final int id, final int value)
    {
        // Packet 21 carries one id byte and a four-byte value and is sent reliably.
        try
        {
            // Options packet
            final Packet packet = new Packet(21);
            packet.getOutput().writeByte(id);
            packet.getOutput().writeInt(value);
            packet.getOutput().flush();
            channel.send(packet, true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /** @return Session title */
    public final String getTitle()
    {
        return this.title;
    }


    /** Send stop command */
    public final void sendStop()
    {
        try
        {
            // channel.stop sits in finally, so the channel is stopped even when sending or
            // flushing the stop command fails.
            channel.sendCommand(25);
            channel.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            channel.stop();
        }
    }


    /** Sends the restart command with the given time shifted by the clock offset */
    public final void sendRestart(final long time)
    {
        try
        {
            System.out.println("Send restart");
            final Packet packet = new Packet(22);
            // The time is shifted by the offset stored with setClockOffset; 1000 with an offset of
            // 250 is sent as 1250, and before any offset is set it goes unchanged.
            packet.getOutput().writeLong(time + clockOffset);
            packet.getOutput().flush();
            channel.send(packet, true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A failed restart send is reported through Midlet.fatalError after the stack trace is
            // printed.
            Midlet.fatalError("Can't send restart command: " + e.getClass()
                    + " with message " + e.getMessage());
        }
    }


    /** Sends the pause command */
    public final void sendPause()
    {
        try
        {
            System.out.println("Send pause");
            final Packet packet = new Packet(23);
            // Pause and unpause carry the race manager's current elapsed time, so both also need
            // session set.
            packet.getOutput().writeLong(session.getRaceManager().getElapsedTime());
            packet.getOutput().flush();
            channel.send(packet, true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Midlet.fatalError("Can't send pause command: " + e.getClass()
                    + " with message " + e.getMessage());
        }
    }


    /** Sends the unpause command */
    public final void sendUnpause()
    {
        try
        {
            System.out.println("Send unpause");
            final Packet packet = new Packet(24);
            packet.getOutput().writeLong(session.getRaceManager().getElapsedTime());
            packet.getOutput().flush();
            channel.send(packet, true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Midlet.fatalError("Can't send unpause command: " + e.getClass()
                    + " with message " + e.getMessage());
        }
    }


    /** @return If setup info is received */
    public final boolean isReady()
    {
        return ready;
    }


    /** @return If player is active */
    public final boolean isActive()
    {
        return active;
    }


    /**
     * These static accessors give package code access to the link's private fields; each setter
     * returns the value it stored.
     */
    static String localNameOf(final ServerLink server)
    {
        return server.localName;
    }


    static String setTitle(final ServerLink server, final String title)
    {
        return server.title = title;
    }


    static String titleOf(final ServerLink server)
    {
        return server.title;
    }


    static boolean setActive(final ServerLink server, final boolean active)
    {
        return server.active = active;
    }


    static boolean readActive(final ServerLink server)
    {
        return server.active;
    }


    static long setClockOffset(final ServerLink server, final long clockOffset)
    {
        return server.clockOffset = clockOffset;
    }


    static long getClockOffset(final ServerLink server)
    {
        return server.clockOffset;
    }


    static ConnectionListener getListener(final ServerLink server)
    {
        return server.listener;
    }


    static Channel getChannel(final ServerLink server)
    {
        return server.channel;
    }


    static RaceCanvas getSession(final ServerLink server)
    {
        return server.session;
    }


    static int setState(final ServerLink server, final int state)
    {
        return server.state = state;
    }


    static boolean flagsDiffer(final ServerLink server, final int mask)
    {
        // Compares the masked bits of flags and state: with flags 5, state 1 and mask 4 the values
        // are 4 and 0, so true; with mask 1 both are 1, so false.
        if ((server.flags & mask) != (server.state & mask))
        {
            return true;
        }
        return false;
    }


    static boolean hasFlag(final ServerLink server, final int mask)
    {
        // Tests state, not flags, and is true when any bit of the mask is set there; state 2 with
        // mask 6 gives true.
        if ((server.state & mask) != 0)
        {
            return true;
        }
        return false;
    }


    static int setFlags(final ServerLink server, final int flags)
    {
        return server.flags = flags;
    }


    static int getState(final ServerLink server)
    {
        return server.state;
    }


    static boolean markReady(final ServerLink server, final boolean ready)
    {
        return server.ready = true;
    }


    static int setStatusA(final ServerLink server, final int statusA)
    {
        return server.statusA = statusA;
    }


    static int setStatusB(final ServerLink server, final int statusB)
    {
        return server.statusB = statusB;
    }


    static int setStatusC(final ServerLink server, final int statusC)
    {
        return server.statusC = statusC;
    }


    static int getStatusA(final ServerLink server)
    {
        return server.statusA;
    }


    static RaceCanvas setSession(final ServerLink server,
            final RaceCanvas session)
    {
        return server.session = session;
    }


    static int getStatusB(final ServerLink server)
    {
        return server.statusB;
    }


    static int getStatusC(final ServerLink server)
    {
        return server.statusC;
    }
}
