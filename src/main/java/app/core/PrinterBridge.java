package app.core;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Pair;

import com.telrano.app.ServerService;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ponte local que lista impressoras Bluetooth, BLE e USB e envia dados a elas. */
public final class PrinterBridge {

    /**
     * Used for both the secure and the insecure RFCOMM socket in sendData.
     */
    public static final UUID serialPortUuid =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final ServerService service;
    public final app.core.ReflectedFunctionRef log;
    /**
     * 32 lowercase hex characters built from 16 random bytes; startServer returns it after the
     * port.
     */
    public final String token;
    public final java.util.concurrent.ExecutorService executor;
    /**
     * Stays null until the first startServer call, which stores it so later calls reuse the same
     * bound socket.
     */
    public java.net.ServerSocket serverSocket;

    public PrinterBridge(ServerService service,
                         app.core.ReflectedFunctionRef log) {
        this.service = service;
        this.log = log;
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        StringBuilder builder = new StringBuilder();
        for (byte value : randomBytes) {
            // Formatting a negative byte with %02x gives its unsigned value, so -1 becomes "ff",
            // and each byte always adds exactly two characters.
            builder.append(String.format("%02x", value));
        }
        this.token = builder.toString();
        this.executor = java.util.concurrent.Executors.newCachedThreadPool();
    }

    /** Abre uma porta local livre, inicia a escuta e devolve "porta token". */
    public String startServer() throws java.io.IOException {
        java.net.ServerSocket existing = serverSocket;
        if (existing == null) {
            existing = new java.net.ServerSocket(
                    0, 8, java.net.InetAddress.getByName("127.0.0.1"));
            serverSocket = existing;
        }
        Thread listener = new Thread(new ConnectionTask(existing, this, 1), "ponte-impressoras");
        // As a daemon thread, the listener does not keep the process alive on its own.
        listener.setDaemon(true);
        listener.start();
        // Example result: "41235 " followed by the 32-character token.
        return existing.getLocalPort() + " " + token;
    }

    /**
     * Reads one byte at a time up to '\n' or end of stream, drops the '\n' but keeps any '\r', and
     * decodes the bytes as UTF-8. If the stream ends at once, the result is an empty string.
     */
    public static String readLine(java.io.InputStream inputStream) throws java.io.IOException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        while (true) {
            int value = inputStream.read();
            if (value == -1 || value == '\n') break;
            buffer.write(value);
            // The size is checked after each write, so the 4097th byte before a newline throws.
            if (buffer.size() > 4096) throw new IllegalStateException("cabeçalho grande demais");
        }
        return buffer.toString("UTF-8");
    }

    /**
     * Builds a JSON array of {conexao, endereco, nome} objects. Paired devices are added first,
     * then scanned BLE devices, then USB devices, and insertion order is kept.
     */
    public JSONArray listDevices() throws org.json.JSONException {
        JSONArray devices = new JSONArray();
        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<>();
        android.bluetooth.BluetoothAdapter adapter = null;
        android.bluetooth.BluetoothManager manager =
                service.getSystemService(android.bluetooth.BluetoothManager.class);
        if (manager != null) adapter = manager.getAdapter();
        // With no adapter, or with Bluetooth switched off, the Bluetooth and BLE steps are
        // skipped, and USB devices are still listed.
        if (adapter != null && adapter.isEnabled()) {
            try {
                for (android.bluetooth.BluetoothDevice device : adapter.getBondedDevices()) {
                    // Only devices of type LE count as "ble"; any other type, dual-mode included,
                    // is listed as "bluetooth".
                    boolean ble = device.getType() == android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE;
                    String connection = ble ? "ble" : "bluetooth";
                    String name = device.getName();
                    if (name == null) {
                        name = device.getAddress();
                    }
                    addDevice(seen, devices, connection, device.getAddress(),
                            name + " (Bluetooth pareado" + (ble ? ", BLE" : "") + ")");
                }
            } catch (Throwable ignored) {
                /* Sem acesso aos pareados, a lista segue com o resto. */
            }
            // Dispositivos BLE por perto também entram, pareados ou não.
            List<Pair<String, String>> found;
            try {
                // The scan blocks this thread for about four seconds. If it fails, found is null
                // and the whole scan result is skipped.
                found = scanBleDevices(adapter);
            } catch (Throwable ignored) {
                found = null;
            }
            if (found != null) {
                for (Pair<String, String> device : found) {
                    // A paired BLE device found again by the scan has the same "ble address" key,
                    // so it keeps its paired-device label and is not added twice.
                    addDevice(seen, devices, "ble", device.first,
                            device.second + " (Bluetooth LE)");
                }
            }
        }
        android.hardware.usb.UsbManager usbManager =
                service.getSystemService(android.hardware.usb.UsbManager.class);
        if (usbManager != null) {
            java.util.HashMap<String, android.hardware.usb.UsbDevice> list = usbManager.getDeviceList();
            if (list != null) {
                for (android.hardware.usb.UsbDevice device : list.values()) {
                    String name = device.getProductName();
                    if (name == null) name = "Impressora USB";
                    // Four hex digits each: vendor 0x1a2b and product 0x3c give "1a2b:003c", the
                    // same form sendData accepts as a USB address.
                    String id = String.format("%04x:%04x", device.getVendorId(), device.getProductId());
                    // The device name is used as the address, and the USB branch of sendData
                    // matches it exactly.
                    addDevice(seen, devices, "usb", device.getDeviceName(),
                            name + " (USB " + id + ")");
                }
            }
        }
        return devices;
    }

    /**
     * The key joins transport and address, so the same address can appear once for each transport;
     * a repeated key leaves devices unchanged.
     */
    public static void addDevice(java.util.LinkedHashSet<String> seen,
                                 JSONArray devices,
                                 String connection,
                                 String address,
                                 String name) throws org.json.JSONException {
        if (seen.add(connection + " " + address)) {
            devices.put(new JSONObject()
                    .put("conexao", connection)
                    .put("endereco", address)
                    .put("nome", name));
        }
    }

    /** Procura dispositivos BLE por 4 segundos e devolve pares (endereço, nome). */
    public static List<Pair<String, String>> scanBleDevices(
            android.bluetooth.BluetoothAdapter adapter) throws InterruptedException {
        android.bluetooth.le.BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // With no LE scanner, for example when the adapter is off, the result is an empty list and
        // no scan starts.
        if (scanner == null) return Collections.emptyList();
        LinkedHashMap<String, String> found = new LinkedHashMap<>();
        android.bluetooth.le.ScanCallback callback =
                new app.core.ScanResultCollector(found);
        scanner.startScan(callback);
        // Fixed scan window. An interrupt during the sleep throws InterruptedException out of this
        // method before stopScan runs.
        Thread.sleep(4000L);
        try {
            // A failing stopScan is ignored, so whatever was collected is still returned.
            scanner.stopScan(callback);
        } catch (Throwable ignored) {
        }
        List<Pair<String, String>> devices;
        // The map is copied into address/name pairs while holding found's monitor, in the map's
        // insertion order.
        synchronized (found) {
            devices = new ArrayList<>(found.size());
            for (java.util.Map.Entry<String, String> e : found.entrySet()) {
                devices.add(new Pair<>(e.getKey(), e.getValue()));
            }
        }
        return devices;
    }

    /**
     * Turns a stored address into a remote device and throws IllegalStateException if there is no
     * adapter, Bluetooth is off, or the MAC is invalid.
     */
    public BluetoothDevice findBluetoothDevice(String address) {
        BluetoothManager manager = service.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            throw new IllegalStateException("este aparelho não tem Bluetooth");
        }
        if (!adapter.isEnabled()) {
            throw new IllegalStateException("o Bluetooth está desligado");
        }
        // O que vem depois de '#' não faz parte do endereço.
        int hash = address.indexOf('#');
        String mac = hash == -1 ? address : address.substring(0, hash);
        // checkBluetoothAddress accepts only uppercase hex, so "aa:bb:cc:dd:ee:ff#2" becomes
        // "AA:BB:CC:DD:EE:FF" before validation.
        mac = mac.toUpperCase(Locale.ROOT);
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw new IllegalStateException("endereço Bluetooth inválido: ".concat(address));
        }
        return adapter.getRemoteDevice(mac);
    }

    /**
     * Blocks until every byte has been handed to the device and the link is closed. A transport
     * other than "bluetooth", "usb" or "ble" falls through to the final exception.
     */
    public void sendData(String transport, String address, byte[] data)
            throws IOException, InterruptedException {
        if (transport.equals("bluetooth")) {
            BluetoothDevice device = findBluetoothDevice(address);
            BluetoothManager manager = service.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter != null) {
                // Cancelling discovery before connecting stops an ongoing discovery from slowing
                // the RFCOMM connection.
                adapter.cancelDiscovery();
            }
            BluetoothSocket socket = null;
            BluetoothSocket secure = null;
            try {
                // Tries the secure socket first. Any failure, including an exception thrown while
                // creating it, falls through to the insecure socket.
                secure = device.createRfcommSocketToServiceRecord(serialPortUuid);
                secure.connect();
                socket = secure;
            } catch (Throwable ignored) {
                /* Se a conexão segura falhar, fecha o socket e tenta a insegura. */
                try {
                    if (secure != null) secure.close();
                } catch (IOException closeError) {
                    /* O socket já está inutilizável. */
                }
            }
            if (socket == null) {
                socket = device.createInsecureRfcommSocketToServiceRecord(serialPortUuid);
                try {
                    socket.connect();
                } catch (IOException e) {
                    // If the insecure attempt also fails, that socket is closed and its
                    // IOException reaches the caller.
                    socket.close();
                    throw e;
                }
            }
            try (BluetoothSocket open = socket) {
                OutputStream outputStream = open.getOutputStream();
                int offset = 0;
                while (offset < data.length) {
                    // Writes in blocks of at most 4096 bytes; for example, 10000 bytes go out as
                    // 4096, 4096 and 1808.
                    int count = Math.min(4096, data.length - offset);
                    outputStream.write(data, offset, count);
                    offset += count;
                }
                outputStream.flush();
                // Dá tempo para a impressora receber tudo antes de fechar.
                Thread.sleep(data.length / 20 + 400L);
            }
            return;
        } else if (transport.equals("usb")) {
            UsbManager usbManager = service.getSystemService(UsbManager.class);
            if (usbManager == null) {
                throw new IllegalStateException("este aparelho não tem USB host");
            }
            // O endereço pode ser o nome do aparelho ou "vendor:product".
            UsbDevice device = null;
            // The first device whose name equals the address, or whose vendor:product id equals
            // the lowercased address, is chosen, so "1A2B:003C" matches too.
            for (UsbDevice candidate : usbManager.getDeviceList().values()) {
                if (Objects.equals(candidate.getDeviceName(), address)) {
                    device = candidate;
                    break;
                }
                String id = String.format("%04x:%04x", candidate.getVendorId(), candidate.getProductId());
                if (id.equals(address.toLowerCase(Locale.ROOT))) {
                    device = candidate;
                    break;
                }
            }
            if (device == null) {
                throw new IllegalStateException("impressora USB " + address + " não está conectada");
            }
            if (!usbManager.hasPermission(device)) {
                // From Android S on, a PendingIntent must declare its mutability, and it is
                // mutable so the USB service can add its result extras.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                usbManager.requestPermission(device,
                        PendingIntent.getBroadcast(service, 0,
                                new Intent("com.telrano.app.USB_PERMISSION").setPackage(service.getPackageName()),
                                flags));
                // The permission request is answered asynchronously, so this call always fails,
                // and the caller must send again once access is granted.
                throw new IllegalStateException("autorize o acesso à impressora USB na tela do aparelho e tente de novo");
            }
            List<UsbInterface> interfaces = new ArrayList<>(device.getInterfaceCount());
            for (int index = 0; index < device.getInterfaceCount(); index++) {
                interfaces.add(device.getInterface(index));
            }
            List<UsbInterface> ordered = new ArrayList<>(interfaces);
            if (ordered.size() > 1) {
                // Interfaces are ordered by PrinterInterfaceFirstComparator, so the interfaces it
                // ranks first are searched first for an endpoint.
                Collections.sort(ordered, new PrinterInterfaceFirstComparator());
            }
            // Primeira interface com um endpoint bulk de saída.
            UsbInterface printerInterface = null;
            UsbEndpoint outEndpoint = null;
            // Takes the first bulk OUT endpoint found, scanning each interface's endpoints in
            // index order.
            for (UsbInterface candidate : ordered) {
                for (int index = 0; index < candidate.getEndpointCount(); index++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(index);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        printerInterface = candidate;
                        outEndpoint = endpoint;
                        break;
                    }
                }
                if (outEndpoint != null) {
                    break;
                }
            }
            if (outEndpoint == null) {
                throw new IllegalStateException("o aparelho USB não parece uma impressora");
            }
            UsbDeviceConnection connection = usbManager.openDevice(device);
            if (connection == null) {
                throw new IllegalStateException("não deu para abrir a impressora USB");
            }
            try {
                // Passing true forces the claim, detaching any kernel driver that holds the
                // interface.
                if (!connection.claimInterface(printerInterface, true)) {
                    throw new IllegalStateException("impressora USB ocupada");
                }
                int offset = 0;
                while (offset < data.length) {
                    // Sends at most 16384 bytes per transfer with a 10 s timeout and advances by
                    // the count actually sent; 40000 bytes go out as 16384, 16384 and 7232 when
                    // each transfer is accepted in full.
                    int sent = connection.bulkTransfer(outEndpoint, data, offset,
                            Math.min(16384, data.length - offset), 10000);
                    // A zero or negative result counts as failure and aborts; the finally block
                    // still closes the connection.
                    if (sent <= 0) {
                        throw new IllegalStateException("a impressora USB não aceitou os dados");
                    }
                    offset += sent;
                }
                // The interface is released only after a full send; on any throw, connection.close
                // runs alone.
                connection.releaseInterface(printerInterface);
                return;
            } finally {
                connection.close();
            }
        } else if (transport.equals("ble")) {
            // The callback's latches and fields carry connection, service discovery, MTU and write
            // results from the GATT thread to this waiting thread.
            BleGattCallback callback = new BleGattCallback(this, address);
            BluetoothGatt gatt = findBluetoothDevice(callback.address)
                    .connectGatt(service, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                throw new IllegalStateException("não deu para abrir o Bluetooth LE");
            }
            try {
                // Fails if no connection arrives within 15 s, or if the callback recorded a
                // disconnect reason; that reason goes into the message.
                if (!callback.connectedLatch.await(15L, TimeUnit.SECONDS) || callback.disconnectReason != null) {
                    String error = callback.disconnectReason;
                    throw new IllegalStateException("a impressora BLE não conectou ("
                            + (error == null ? "sem resposta" : error) + ")");
                }
                gatt.discoverServices();
                if (!callback.servicesLatch.await(10L, TimeUnit.SECONDS) || callback.disconnectReason != null) {
                    throw new IllegalStateException("serviços BLE não encontrados");
                }
                // The MTU request is best effort. The 3 s wait's result is ignored, and
                // callback.mtu is read as it stands when the chunk size is computed below.
                gatt.requestMtu(185);
                callback.mtuLatch.await(3L, TimeUnit.SECONDS);
                List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
                // Writable characteristics are gathered from every service in discovery order.
                for (BluetoothGattService gattService : gatt.getServices()) {
                    characteristics.addAll(gattService.getCharacteristics());
                }
                List<BluetoothGattCharacteristic> writable = new ArrayList<>();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if ((characteristic.getProperties()
                            & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writable.add(characteristic);
                    }
                }
                // UUIDs preferidos para a característica de escrita.
                List<String> preferredUuids = Arrays.asList("2af1", "49535343-8841-43f4-a8d4-ecbe34729bb3",
                        "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f", "0000ff02");
                BluetoothGattCharacteristic target = null;
                search:
                for (BluetoothGattCharacteristic candidate : writable) {
                    for (String preferred : preferredUuids) {
                        String uuid = candidate.getUuid().toString();
                        if (uuid.toLowerCase(Locale.ROOT).contains(preferred.toLowerCase(Locale.ROOT))) {
                            target = candidate;
                            break search;
                        }
                    }
                }
                if (target == null) {
                    target = writable.isEmpty() ? null : writable.get(0);
                    if (target == null) {
                        throw new IllegalStateException("a impressora BLE não tem característica de escrita");
                    }
                }
                boolean withoutResponse =
                        (target.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                target.setWriteType(withoutResponse
                        ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                // The 3 bytes subtracted from the MTU are the ATT header. An MTU of 185 gives 182,
                // capped to 180; an MTU of 23 gives 20, which is also the floor.
                int chunkSize = Math.max(20, Math.min(180, callback.mtu - 3));
                int offset = 0;
                while (offset < data.length) {
                    byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(offset + chunkSize, data.length));
                    // A fresh latch is set before each write, so a completion from the previous
                    // chunk cannot release this one.
                    callback.writeLatch = new CountDownLatch(1);
                    boolean accepted;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        accepted = gatt.writeCharacteristic(target, chunk, target.getWriteType())
                                == BluetoothStatusCodes.SUCCESS;
                    } else {
                        target.setValue(chunk);
                        accepted = gatt.writeCharacteristic(target);
                    }
                    if (!accepted) {
                        // A dropped link refuses every write, so it ends the loop instead of a retry.
                        if (callback.disconnectReason != null) {
                            throw new IllegalStateException("a impressora BLE desconectou durante a impressão");
                        }
                        // Fila de escrita cheia: espera e tenta o mesmo pedaço de novo.
                        Thread.sleep(30L);
                        // The same offset is retried after 30 ms, so a refused chunk is resent
                        // rather than skipped.
                        continue;
                    }
                    // The wait result is ignored: after 2 s without a completion, the loop still
                    // moves on unless a disconnect was recorded.
                    callback.writeLatch.await(2L, TimeUnit.SECONDS);
                    if (callback.disconnectReason != null) {
                        throw new IllegalStateException("a impressora BLE desconectou durante a impressão");
                    }
                    if (withoutResponse) {
                        // Writes without response get no acknowledgement, so a 15 ms pause paces
                        // the chunks.
                        Thread.sleep(15L);
                    }
                    offset += chunk.length;
                }
                // A final 500 ms pause comes before the finally block disconnects and closes the
                // GATT link.
                Thread.sleep(500L);
                return;
            } finally {
                gatt.disconnect();
                gatt.close();
            }
        }
        throw new IllegalStateException("conexão " + transport + " não passa pela ponte");
    }

}
