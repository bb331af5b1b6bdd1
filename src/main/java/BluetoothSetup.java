/*
 * Obtains the local Bluetooth device and makes it GIAC-discoverable; any failure is swallowed,
 * possibly leaving localDevice null.
 */
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

public final class BluetoothSetup {
    public LocalDevice localDevice;

    public BluetoothSetup() {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        }
        catch (Exception ex) {
        }
    }
}
