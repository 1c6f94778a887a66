/*
 * Keeps a list of remote devices whose contains() matches by Bluetooth address, so a device
 * reported more than once during a search counts once.
 */
package dare.mobile.net.imp;

import java.util.Vector;

import javax.bluetooth.RemoteDevice;

final class DeviceAddressList extends Vector {

    DeviceAddressList(BluetoothConnector connector) {
    }

    public final boolean contains(Object remoteDevice) {
        RemoteDevice device = (RemoteDevice) remoteDevice;
        for (int i = 0; i < size(); i++) {
            RemoteDevice existingDevice = (RemoteDevice) elementAt(i);
            if (existingDevice.getBluetoothAddress().equals(device.getBluetoothAddress())) {
                return true;
            }
        }
        return false;
    }

}
