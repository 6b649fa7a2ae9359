/*
 * Turns the asynchronous GATT callbacks into one-shot latches that a waiting thread can block on,
 * and keeps the negotiated MTU and the first failure reason in volatile fields for that thread to
 * read. A disconnect releases the connection, services and write latches together, so a waiter on
 * any of them wakes at once and can check disconnectReason rather than sit out its timeout.
 */
package app.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import java.util.concurrent.CountDownLatch;

/**
 * GATT callback that records connection progress in latches the caller can wait on.
 */
public final class BleGattCallback extends BluetoothGattCallback {

    public final CountDownLatch connectedLatch;
    public final CountDownLatch servicesLatch;
    public volatile CountDownLatch mtuLatch;
    public volatile CountDownLatch writeLatch;

    /**
     * Stays at 23 until a successful MTU exchange replaces it; a failed exchange still opens
     * mtuLatch but leaves this value as it was.
     */
    public volatile int mtu = 23; // default spec
    public volatile String disconnectReason = null;
    public final String address;

    /**
     * @param address address of the remote device
     */
    public BleGattCallback(PrinterBridge bridge, String address) {
        this.address = address;
        connectedLatch = new CountDownLatch(1);
        servicesLatch = new CountDownLatch(1);
        mtuLatch = new CountDownLatch(1);
        writeLatch = new CountDownLatch(1);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        // A refused write is kept like a disconnect, so the print fails instead of losing data.
        if (status != BluetoothGatt.GATT_SUCCESS && disconnectReason == null) {
            disconnectReason = "escrita recusada (status " + status + ")";
        }
        writeLatch.countDown();
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connectedLatch.countDown();
        } else {
            // Only the first reason is kept, so a refused write followed by a disconnect still
            // reports the refusal.
            if (disconnectReason == null) {
                disconnectReason = "desconectou (status " + status + ")";
            }
            connectedLatch.countDown();
            servicesLatch.countDown();
            writeLatch.countDown();
        }
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mtu = newMtu;
        }
        // Counted down on any status, so a waiter is not left hanging when the MTU request fails.
        mtuLatch.countDown();
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        servicesLatch.countDown();
    }
}
