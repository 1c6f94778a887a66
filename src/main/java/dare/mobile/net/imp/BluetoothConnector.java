/*
 * Wraps the javax.bluetooth API for two roles: as a server it makes the device discoverable,
 * accepts stream connections and keeps them until stop() closes them, and as a client it runs a
 * device inquiry and then a service search on each device found. The client path is driven by the
 * stack's DiscoveryListener callbacks. deviceDiscovered() starts a service search, or queues the
 * device when maxTransactions searches are running. serviceSearchCompleted() frees the slot and
 * pulls the next queued device, and servicesDiscovered() hands each found service URL to the
 * listener. Once the inquiry is over and no searches remain, the search state is reset and the
 * listener is told to show its count; initLocalDevice() must run first.
 */
package dare.mobile.net.imp;

import dare.mobile.ConnectionListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import unnamed.ConnectionManager;

public class BluetoothConnector extends ConnectionManager implements DiscoveryListener {

    private LocalDevice localDevice;

    private StreamConnectionNotifier serverNotifier;

    /**
     * Connections returned by acceptConnection(); stop() closes them all together.
     */
    private Vector connections = new Vector();

    /**
     * Devices whose service search was started during the current search, matched by address
     * rather than by object.
     */
    private DeviceAddressList seenDevices = new DeviceAddressList(this);

    /**
     * Upper bound on concurrent service searches, read from bluetooth.sd.trans.max in
     * initLocalDevice(); it stays 1 if that value does not parse.
     */
    private int maxTransactions = 1;

    /**
     * Raised in deviceDiscovered() when a search starts and lowered in serviceSearchCompleted().
     */
    private int activeTransactions = 0;

    /**
     * Holds the ids of running service searches; -1 marks a free slot. It is sized again in
     * initLocalDevice() from the stack's transaction limit.
     */
    private int[] transactionIds = new int[maxTransactions];

    /**
     * Last service record seen for each transaction, keyed by Integer id; it is cleared when a
     * search ends or is cancelled.
     */
    private Hashtable serviceRecords = new Hashtable();

    /**
     * True from startSearch() until the search ends or is cancelled; while it is false,
     * deviceDiscovered() drops devices and the listener is not called.
     */
    private boolean searching = false;

    private ConnectionListener listener;

    private DiscoveryAgent discoveryAgent;

    private UUID serviceUuid;

    /**
     * Devices found while every slot was busy, taken first-in first-out as slots free up.
     */
    private Vector pendingDevices = new Vector();

    /**
     * A search only finishes once this is true and activeTransactions is zero.
     */
    private boolean inquiryDone = true;

    /**
     * Stores the id in the first slot holding -1; if no slot is free the id is not recorded.
     */
    private void addTransaction(int transId) {
    	for (int i = 0; i < transactionIds.length; i++) {
    		if (transactionIds[i] == -1) {
    			transactionIds[i] = transId;
    			return;
    		}
    	}
    }

    /**
     * Prepares the local device; it must run before openServer() or
     * startSearch(), which use localDevice.
     */
    public final void initLocalDevice() {
        try {
            localDevice = LocalDevice.getLocalDevice();
            String transCountProp = LocalDevice.getProperty("bluetooth.sd.trans.max");
            try {
                maxTransactions = Integer.parseInt(transCountProp);
            } catch (NumberFormatException nfe) {
                System.err.println("WARNING: Bad property bluetooth.sd.trans.max value");
            }
            // The new array holds zeros, not -1, so startSearch() must mark the slots free before
            // any id is added.
            transactionIds = new int[maxTransactions];
        } catch (BluetoothStateException bse) {
            throw new IllegalStateException("Can't initialize local device " +
            		"(" + bse.getClass() + " with message " + bse.getMessage() + ")");
        }
    }    

    public final void openServer(String url) throws IOException {
        // GIAC makes the device visible to any general inquiry, so clients can find the server.
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        serverNotifier = (StreamConnectionNotifier) Connector.open(url, Connector.READ_WRITE);
    	System.out.println("Server started at device: " + localDevice.getBluetoothAddress());
        System.out.println("Server address is: " + url);
    }

    public final StreamConnection acceptConnection(StringBuffer fromAddress, StringBuffer fromName) throws IOException {
    	if (serverNotifier == null) {
    		throw new IllegalStateException("Illegal server state");
    	}
    	System.out.println("Waiting for incoming connections...");
        // Blocks until a client connects.
        StreamConnection connection = (StreamConnection) serverNotifier.acceptAndOpen();
        System.out.println("Device connected!!!");

        RemoteDevice remoteDevice = RemoteDevice.getRemoteDevice(connection);
        // Both buffers act as out-parameters and are cleared before they are refilled; if the name
        // cannot be read, the bracketed address is used instead.
        fromAddress.setLength(0);
        fromAddress.append(remoteDevice.getBluetoothAddress());
        fromName.setLength(0);
        try {
            fromName.append(remoteDevice.getFriendlyName(false));
        } catch (IOException ioe) {
            fromName.append("[" + fromAddress + "]");
        }

        System.out.println("Incoming connection query!!!");
        connections.addElement(connection);
        return connection;
    }

    public final void closeServer() throws IOException {
    	serverNotifier.close();
    }

    /**
     * Closes all remaining connections
     */
    public final void stop() throws IOException {
    	for (Enumeration e = connections.elements() ; e.hasMoreElements() ;) {
    		StreamConnection connection = (StreamConnection) e.nextElement();
    		try {
    			connection.close();
    		} catch (Exception e2) {
    			// Nothing to do here
    		}
    	}
    	connections.removeAllElements();
        // Errors from closing single connections are ignored, so every connection gets its close
        // attempt before the notifier is closed.
        serverNotifier.close();
    }

    public final StreamConnection openUrl(String url) throws IOException {
    	return (StreamConnection) Connector.open(url, Connector.READ_WRITE);
    }
    
    /**
     * Starts a device inquiry; each found device is searched for the service with the given UUID.
     */
    public final void startSearch(String uuid, ConnectionListener controller) {
    	searching = true;
    	listener = controller;
    	discoveryAgent = localDevice.getDiscoveryAgent();
    	// Marks every slot free with -1, which addTransaction() and cancelSearch() rely on.
    	for (int i = 0; i < transactionIds.length; i++) {
    		transactionIds[i] = -1;
    	}
    	activeTransactions = 0;
    	seenDevices.removeAllElements();
    	pendingDevices.removeAllElements();
    	// The uuid argument is a long-form UUID string.
    	serviceUuid = new UUID(uuid, false);
    	try {
    		inquiryDone = false;
    		// Results come back through this object's DiscoveryListener callbacks.
    		discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
    	} catch (BluetoothStateException bse) {
    		throw new IllegalStateException("Can't initialize serach " +
            		"(" + bse.getClass() + " with message " + bse.getMessage() + ")");
    	}
    }

    public final void cancelSearch() {
    	// Does nothing if startSearch() never ran; clearing searching first makes late callbacks
    	// drop devices and skip the listener.
    	if (discoveryAgent != null) {
    		searching = false;
    		discoveryAgent.cancelInquiry(this);
    		inquiryDone = true;
    		for (int i = 0; i < transactionIds.length; i++) {
    			if (transactionIds[i] != -1) {
    				discoveryAgent.cancelServiceSearch(transactionIds[i]);
    			}
    			transactionIds[i] = -1;
    		}
    		pendingDevices.removeAllElements();
    		serviceRecords.clear();
    		seenDevices.removeAllElements();
    		System.out.println("Search cancelled");
    	}    	
    }    

    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		// Any exception in this callback is printed and swallowed, so it does not propagate into
		// the Bluetooth stack's callback thread.
		try {
    	if (!searching) {
    		return;
    	}
        if (seenDevices.contains(btDevice)) {
        	// Ignoring already processed device
            return;
        }
        String logInfo;
        String devAddress = btDevice.getBluetoothAddress();
        logInfo = "[" + devAddress + "]";
        String devName = null;

        try {
            // Passing true asks the remote device itself; on an IOException the device is not
            // added to seenDevices, so a later report of it is tried again.
            devName = btDevice.getFriendlyName(true);

            System.out.println("Found device: " + devName + " address " + devAddress);
            
        	// For example, with maxTransactions 1 and one search running, a second device goes
        	// into pendingDevices and waits for serviceSearchCompleted().
        	if (activeTransactions >= maxTransactions) {
            	System.out.println("Added device to queue: " + devName);
    			pendingDevices.addElement(btDevice);
        		return;
        	}        	

            int transId;
        	// searchServices() returns -1 when the stack refuses to start the search.
        	if ((transId = searchServices(btDevice)) != -1) {
        		System.out.println("Processing device: " + devName + " address " + devAddress + " transaction " + transId);
                seenDevices.addElement(btDevice);
        		activeTransactions++;
        		addTransaction(transId);
        		System.out.println("Transaction started: " + transId);
        	} else {
        		System.out.println("Processing cancelled for device: " + devName);
        		// XXX: May cause recursive calls :(
           		if ((activeTransactions < maxTransactions) && (pendingDevices.size() > 0)) {
           			RemoteDevice newDevice = (RemoteDevice) pendingDevices.elementAt(0);
           			pendingDevices.removeElementAt(0);
           			deviceDiscovered(newDevice, null);
           		}
        	}
        } catch (IOException ex) {
            System.err.println("WARNING: Can't get device friendly name for device " + devAddress);
        }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }    

    public void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
    	System.out.println("Services discovered for transaction " + transId);
        // Only the last service record is processed
        for (int i = servRecord.length - 1; i < servRecord.length; i++) {
        	try {
	            RemoteDevice btDevice = servRecord[i].getHostDevice();
	         
	            String devAddress = btDevice.getBluetoothAddress();
	            String logInfo = "[" + devAddress + "]";            
	            String devName = null;
	            try {
	                devName = btDevice.getFriendlyName(false);
	                System.out.println("Found service record: device " + devName + " URL " + servRecord[i].getConnectionURL(0, false));
	                Integer transIdInt = new Integer(transId);
	                ServiceRecord lostRecord;
	                // Hashtable.put returns the record it replaced for the same transaction id, or
	                // null.
	                if ((lostRecord = (ServiceRecord) serviceRecords.put(transIdInt, servRecord[i])) != null) {
	                	// A previous record of the same transaction was replaced
	                	System.out.println("WARNING: Ignored service record with connection string " + lostRecord.getConnectionURL(0, false));
	                }
	                // After cancelSearch() late callbacks still store records but no longer notify the
	                // listener.
	                if (searching) {
	                	String connectionUrl = servRecord[i].getConnectionURL(0, false);
	                	btDevice.getBluetoothAddress();
	                	listener.addDevice(devName, connectionUrl);
	                }
	            } catch (IOException ex) {
	            	System.err.println("WARNING: Can't get device friendly name for device " + btDevice.getBluetoothAddress());
	            	return;
	            }
        	} catch (Exception e) {
        		e.printStackTrace();
        		System.err.println("WARNING: Can't init remote device " + servRecord[i].getHostDevice().getBluetoothAddress());
        	}
        }
    }

  public void serviceSearchCompleted(int transID, int respCode) {
    // Frees the slot of the finished transaction so addTransaction() can reuse it.
    for (int i = 0; i < transactionIds.length; i++) {
      if (transactionIds[i] == transID) {
        transactionIds[i] = -1;
        break;
      }
    }
    // Every completion is counted here, whatever respCode says, so failed or cancelled searches
    // also free their slot.
    activeTransactions--;
  	// The freed slot goes to the next queued device before the end check, so a search ends only
  	// after the queue has drained.
  	if (pendingDevices.size() > 0) {
  		RemoteDevice newDevice = (RemoteDevice) pendingDevices.elementAt(0);
  		pendingDevices.removeElementAt(0);
  		deviceDiscovered(newDevice, null);
  	}
  	// Example: the inquiry has finished, the last search completes, and activeTransactions drops
  	// from 1 to 0, so the state is reset and the listener shows its count once.
  	if (inquiryDone && activeTransactions == 0 && searching) {
  		synchronized(this) {
  			searching = false;
	  		pendingDevices.removeAllElements();
	  		serviceRecords.clear();
	  		seenDevices.removeAllElements();
	  		listener.showFoundCount();
  		}
  	}
  }

  //implement method in DiscoveryListener
  public void inquiryCompleted(int discType) {
  	// While devices are still queued, finishing waits until the queue drains through
  	// serviceSearchCompleted().
  	if (searching && (activeTransactions < maxTransactions) && (pendingDevices.size() > 0)) {
  		// inquiryDone is set before the queued device is started, so the last
  		// serviceSearchCompleted() can end the search.
  		inquiryDone = true;
  		RemoteDevice newDevice = (RemoteDevice) pendingDevices.elementAt(0);
  		pendingDevices.removeElementAt(0);
  		deviceDiscovered(newDevice, null);
  	} else {
  		inquiryDone = true;        
    	// With nothing running, and the branch above not taken, this is the only place the search
    	// can end.
    	if (activeTransactions == 0 && searching) {
    		synchronized(this) {
	    		searching = false;
		  		pendingDevices.removeAllElements();
		  		serviceRecords.clear();
		  		seenDevices.removeAllElements();
	    		listener.showFoundCount();
    		}
    	}
  	}
  }

  /**
   * Method to start service discovery on one device.
   * 
   * @param device
   * @return the transaction id, or -1 if the search could not be started
   */
  private int searchServices(RemoteDevice device) {
      try {
    	// A null attribute set fetches the default attributes; only records matching serviceUuid
    	// are returned.
    	return discoveryAgent.searchServices(null, new UUID []{serviceUuid}, device, this);
      } catch (BluetoothStateException e) {
        String logInfo = "Can't search services on device " + device.getBluetoothAddress() +
            " (BluetoothStateException with message: " + e.getMessage() + ")";
        return -1;
      }
  }

}
