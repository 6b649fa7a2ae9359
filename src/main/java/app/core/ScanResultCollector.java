package app.core;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.LinkedHashMap;

/**
 * Collects the names of scanned BLE devices keyed by their address; devices without a name are skipped.
 */
public final class ScanResultCollector extends ScanCallback {

    public final LinkedHashMap<String, String> devices;

    /**
     * @param devices map that receives device names by address
     */
    public ScanResultCollector(LinkedHashMap<String, String> devices) {
        this.devices = devices;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // The name advertised in the scan record is preferred over the device's own name.
        String name = record != null ? record.getDeviceName() : null;
        if (name == null) {
            name = result.getDevice().getName();
            if (name == null) {
                return;
            }
        }
        // Callers reading devices must lock the same map, since scan callbacks write to it.
        synchronized (devices) {
            // A repeat address overwrites the name but keeps its first insertion position.
            devices.put(result.getDevice().getAddress(), name);
        }
    }
}
