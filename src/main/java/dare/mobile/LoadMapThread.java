/*
 * Runs on its own thread the exchange that asks the peer on ServerLink's channel to load a map. It
 * sends command 19 with the map name, map id, lap count and the host's car, color and tuning. It
 * then reads three status ints back. When the first status is positive, it starts the network game
 * through Midlet with all three statuses and stores the result as the link's session.
 */
package dare.mobile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class LoadMapThread extends Thread
{

    private final String mapName;
    private final int mapId;
    private final int laps;
    private final int hostCar;
    private final int hostColor;
    private final int hostTuning;
    private final ServerLink client;

    LoadMapThread(ServerLink client, String mapName, int mapId, int laps, int hostCar, int hostColor, int hostTuning)
    {
        this.client = client;
        this.mapName = mapName;
        this.mapId = mapId;
        this.laps = laps;
        this.hostCar = hostCar;
        this.hostColor = hostColor;
        this.hostTuning = hostTuning;
    }

    public final void run()
    {
        try
        {
            System.out.println("Sending LOAD command");
            // Command 19 is sent and then the parameters; the reply is three ints read in this
            // order before endPacket.
            ServerLink.getChannel(client).beginPacket(19);
            System.out.println("Sending LOAD command data...");
            // Parameters are buffered and sent in one write: a length-prefixed modified UTF-8 name
            // followed by five big-endian ints.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream paramsStream = new DataOutputStream(baos);
            paramsStream.writeUTF(mapName);
            paramsStream.writeInt(mapId);
            paramsStream.writeInt(laps);
            paramsStream.writeInt(hostCar);
            paramsStream.writeInt(hostColor);
            paramsStream.writeInt(hostTuning);
            paramsStream.flush();
            ServerLink.getChannel(client).getOutputStream().write(baos.toByteArray());
            ServerLink.getChannel(client).getOutputStream().flush();
            System.out.println("Sending LOAD command complete. Waiting for response...");
            DataInputStream netInput = ServerLink.getChannel(client).getInputStream();
            // The statuses must be read as A, B, C before endPacket, matching the order the peer
            // writes them.
            ServerLink.setStatusA(client, netInput.readInt());
            ServerLink.setStatusB(client, netInput.readInt());
            ServerLink.setStatusC(client, netInput.readInt());
            ServerLink.getChannel(client).endPacket();
            System.out.println("LOAD command complete. Starting map loading...");
            // A zero or negative first status is treated as a cancel and only logged.
            if(ServerLink.getStatusA(client) > 0)
                ServerLink.setSession(client, Midlet.startNetworkGame(ServerLink.getListener(client), mapName, mapId, laps, client, null, hostCar, hostColor, hostTuning, ServerLink.getStatusA(client), ServerLink.getStatusB(client), ServerLink.getStatusC(client)));
            else   
                System.out.println("Cancelled by client");
        } catch(IOException ex)
        {
            // Any IOException ends the exchange with a log message, and no session is set.
            ex.printStackTrace();
            System.out.println("WARNING: Command LOAD fault");
        }
    }
}
