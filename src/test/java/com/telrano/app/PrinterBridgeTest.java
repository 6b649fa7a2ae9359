/*
 * Drives the printer bridge both through ServerService's local socket and directly through its
 * bridge object. Shadows replace the BLE GATT link (MTU answers and a link loss on write) and the
 * USB connection (claimed interface and bulk transfers). A Recorder stream and
 * RecordingCharacteristic catch Bluetooth socket and characteristic writes. All of these write
 * into the shared static buffer got and the per-write size list sizes, which startService clears
 * before each test. A socket request is one header line of fields followed by the raw body, and
 * the reply is read until the server closes.
 */
package com.telrano.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.core.PrinterBridge;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrinterBridgeTest.MtuGatt.class, PrinterBridgeTest.RecordingUsb.class})
public class PrinterBridgeTest {
    // Address of the bonded classic printer and of the BLE device in the chunking test.
    static final String MAC = "AA:BB:CC:DD:EE:FF";
    // Every byte the bridge sends, across all transports, in arrival order.
    static final ByteArrayOutputStream got = new ByteArrayOutputStream();
    // One entry per recorded write, holding its length; the chunking asserts compare against this
    // list.
    static final List<Integer> sizes = new ArrayList<>();

    @Implements(BluetoothGatt.class)
    public static class MtuGatt extends ShadowBluetoothGatt {
        /**
         * The MTU each requestMtu reports back; tests set it before a BLE send.
         */
        static int mtu;

        @Implementation
        @Override
        protected boolean requestMtu(int asked) {
            // The answer arrives synchronously, so onMtuChanged fires before requestMtu returns.
            getGattCallback().onMtuChanged(null, mtu, BluetoothGatt.GATT_SUCCESS);
            return true;
        }

        /**
         * While true, every characteristic write reports a disconnect instead of writing.
         * startService resets it to false.
         */
        static boolean linkLost;

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic target, byte[] value, int type) {
            if (!linkLost) {
                return super.writeCharacteristic(target, value, type);
            }
            // The callback sees STATE_DISCONNECTED before the write returns a busy code, so the
            // bridge's send meets a dropped link mid-print.
            getGattCallback().onConnectionStateChange(null, 8, BluetoothProfile.STATE_DISCONNECTED);
            return BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsb extends ShadowUsbDeviceConnection {
        /**
         * Last interface the bridge claimed; the USB case checks it is the printer interface.
         */
        static UsbInterface claimed;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface claim, boolean force) {
            claimed = claim;
            return super.claimInterface(claim, force);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] data, int offset, int length, int timeout) {
            // Every transfer is recorded and reported as fully sent, so the bridge never sees a
            // short write.
            record(data, offset, length);
            return length;
        }
    }

    // Set as the shadow RFCOMM socket's output stream. The override never calls the pipe itself,
    // so it needs no connected reader.
    static class Recorder extends PipedOutputStream {
        @Override
        public void write(byte[] data, int offset, int length) {
            record(data, offset, length);
        }
    }

    // Records each value set on it; the BLE chunk sizes in sizes come from these calls.
    static class RecordingCharacteristic extends BluetoothGattCharacteristic {
        RecordingCharacteristic(String uuid, int properties) {
            super(UUID.fromString(uuid), properties, 0);
        }

        @Override
        public boolean setValue(byte[] value) {
            record(value, 0, value.length);
            return super.setValue(value);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServiceController<ServerService> controller;
    private ServerService service;
    private BluetoothAdapter adapter;

    // Synchronized because writes arrive on the bridge's threads while the test thread reads. Each
    // call appends one size and the bytes.
    static synchronized void record(byte[] data, int offset, int length) {
        sizes.add(length);
        got.write(data, offset, length);
    }

    @Before
    public void startService() throws Exception {
        // Clears the shared static recording and link state so one test's writes don't carry into
        // the next.
        sizes.clear();
        got.reset();
        MtuGatt.linkLost = false;
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = folder.getRoot().getPath();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Runs onCreate and onStartCommand. printerInfo, which ask reads, is only available after
        // this.
        controller = Robolectric.buildService(ServerService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    private BluetoothDevice device(String address, String name, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    private void recordSocket() throws Exception {
        // The bridge's later RFCOMM socket for MAC and serialPortUuid writes into a Recorder,
        // which the Bluetooth cases depend on.
        shadowOf(adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(PrinterBridge.serialPortUuid)).setOutputStream(new Recorder());
    }

    private UsbDevice usb(boolean granted) {
        // A vendor interface comes first and the printer-class (7) interface second, with an IN
        // endpoint 0x81 and an OUT endpoint 0x01. The bridge must pick the printer interface, not
        // the first one.
        UsbInterface other = new UsbInterface(0, 0, "vendor", 255, 0, 0);
        UsbInterface printer = new UsbInterface(1, 0, "printer", 7, 1, 2);
        other.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x02, 2, 64, 0)});
        printer.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new UsbInterface[] {other, printer});
        // Vendor id 0x1a2b and product id 3 make the address "1a2b:0003" used in the listing and
        // in the sends.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a2b, 3, 0, 0, 0, "ACME", "Termica", "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        // granted sets whether the shadow UsbManager reports permission for the device.
        shadowOf(service.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    private String ask(String fields, byte[] body) throws Exception {
        // printerInfo is "port token", split on the space.
        String[] info = service.printerInfo.split(" ");
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(info[0]))) {
            socket.setSoTimeout(20000);
            // Adds the token unless the fields already start with one. For example,
            // ask("acao:'listar'", ...) sends {token:'T',acao:'listar'} with T the real token.
            String header = "{" + (fields.startsWith("token") ? "" : "token:'" + info[1] + "',") + fields + "}\n";
            socket.getOutputStream().write(header.getBytes(UTF_8));
            socket.getOutputStream().write(body);
            // Closing the output marks the end of the body; the reply is then read to EOF, within
            // a 20 s timeout.
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    private String print(String connection, String address, byte[] data) throws Exception {
        // tamanho carries the body length, and the body follows the header line as raw bytes.
        return ask("acao:'imprimir',tamanho:" + data.length + ",conexao:'" + connection + "',endereco:'" + address + "'", data);
    }

    private static boolean logged(String line) {
        // The monitor list is shared with service threads, so it is read under its own lock.
        synchronized (ServerService.monitor) {
            return ServerService.monitor.contains(line);
        }
    }

    // Bonded devices come first in bonded order, classic as "bluetooth" and LE as "ble". Scanned
    // LE devices follow in any order, then USB. The scanned bonded LE device is not repeated
    // because connection and address match. The bonded classic printer appears again as "ble"
    // because its connection differs. The unnamed scan result is left out, since exactly one USB
    // entry fills the rest.
    @Test
    public void listsBondedThenScannedThenUsbDevicesOncePerConnectionAndAddress() throws Exception {
        BluetoothDevice bonded = device(MAC, "Termica BT", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothDevice bondedLe = device("11:22:33:44:55:66", "Etiqueta", BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(bonded, bondedLe)));
        for (BluetoothDevice seen : new BluetoothDevice[] {bondedLe, device("66:55:44:33:22:11", "Cupom", 2), bonded, device("77:55:44:33:22:11", null, 2)}) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(seen, null, -40, 0));
        }
        usb(true);
        JSONArray list = new JSONArray(ask("acao:'listar'", new byte[0]));
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            found.add(d.getString("conexao") + " " + d.getString("endereco") + " " + d.getString("nome"));
        }
        assertEquals(Arrays.asList("bluetooth " + MAC + " Termica BT (Bluetooth pareado)",
                "ble 11:22:33:44:55:66 Etiqueta (Bluetooth pareado, BLE)"), found.subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList("ble 66:55:44:33:22:11 Cupom (Bluetooth LE)", "ble " + MAC + " Termica BT (Bluetooth LE)")),
                new HashSet<>(found.subList(2, 4)));
        assertEquals(Arrays.asList("usb /dev/bus/usb/001/002 Termica (USB 1a2b:0003)"), found.subList(4, found.size()));
    }

    @Test
    public void printsToBluetoothPrinterOverSocket() throws Exception {
        recordSocket();
        // The reply is "ok" and the printer socket got exactly the body.
        assertEquals("ok", print("bluetooth", MAC, "Teste\n".getBytes(UTF_8)));
        assertEquals("Teste\n", got.toString("UTF-8"));
    }

    @Test
    public void errorsAreAnsweredAndLogged() throws Exception {
        // Each row pairs header fields with the expected error text. The body is 3 bytes, so
        // tamanho:9 gives incomplete data and tamanho:0 is rejected outright.
        String[][] cases = {
            {"token:'x',acao:'listar'", "token inválido"},
            {"acao:'imprimir',tamanho:0,conexao:'usb',endereco:'x'", "tamanho inválido"},
            {"acao:'imprimir',tamanho:9,conexao:'usb',endereco:'x'", "dados incompletos"},
            {"acao:'apagar'", "ação desconhecida"},
            {"acao:'imprimir',tamanho:3,conexao:'serial',endereco:'x'", "conexão serial não passa pela ponte"},
            {"acao:'imprimir',tamanho:3,conexao:'bluetooth',endereco:'12:34'", "endereço Bluetooth inválido: 12:34"},
            {"acao:'imprimir',tamanho:3,conexao:'usb',endereco:'1a2b:0003'", "impressora USB 1a2b:0003 não está conectada"},
        };
        for (String[] c : cases) {
            assertEquals("erro: " + c[1], ask(c[0], "abc".getBytes(UTF_8)));
            // Each error is also logged to the monitor with the "[impressoras] " prefix.
            assertTrue(c[1], logged("[impressoras] " + c[1]));
        }
        // With the adapter off, a Bluetooth print gets its own error before any device work.
        shadowOf(adapter).setEnabled(false);
        assertEquals("erro: o Bluetooth está desligado", print("bluetooth", MAC, new byte[1]));
    }

    @Test
    public void sendsInChunksOfEachTransport() throws Exception {
        PrinterBridge bridge = service.bridge;
        recordSocket();
        // A lower-case address with a "#1" suffix still reaches the recorded socket at MAC. 10000
        // bytes go as 4096 + 4096 + 1808.
        bridge.sendData("bluetooth", "aa:bb:cc:dd:ee:ff#1", new byte[10000]);
        assertEquals(Arrays.asList(4096, 4096, 1808), sizes);

        BluetoothGattService gattService = new BluetoothGattService(UUID.randomUUID(), 0);
        BluetoothGattCharacteristic plain = new RecordingCharacteristic("0000aa01-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE);
        gattService.addCharacteristic(plain);
        gattService.addCharacteristic(new RecordingCharacteristic("0000ff02-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        // On each connectGatt to MAC, the interceptor offers the service and reports the link as
        // connected.
        shadowOf(adapter.getRemoteDevice(MAC)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(gattService);
            shadowOf(gatt).notifyConnection(MAC);
        });
        // With MTU 185, 250 bytes go as 180 and 70. With MTU 100 they go as 97, 97 and 56, three
        // bytes under the MTU.
        MtuGatt.mtu = 185;
        sizes.clear();
        bridge.sendData("ble", MAC, new byte[250]);
        assertEquals(Arrays.asList(180, 70), sizes);
        MtuGatt.mtu = 100;
        sizes.clear();
        bridge.sendData("ble", MAC, new byte[250]);
        assertEquals(Arrays.asList(97, 97, 56), sizes);
        // The write-with-response characteristic is never set, so the bridge writes to the
        // write-without-response one.
        assertEquals(null, plain.getValue());
        MtuGatt.linkLost = true;
        // The send runs on its own thread so the wait can be bounded at 10 s. Its failure surfaces
        // as an ExecutionException carrying the disconnect message.
        Future<?> dropped = Executors.newSingleThreadExecutor().submit(() -> {
            bridge.sendData("ble", MAC, new byte[250]);
            return null;
        });
        assertEquals("a impressora BLE desconectou durante a impressão",
                assertThrows(ExecutionException.class, () -> dropped.get(10, TimeUnit.SECONDS)).getCause().getMessage());

        // Without permission the send fails at once, asking for access.
        UsbDevice device = usb(false);
        sizes.clear();
        assertTrue(assertThrows(IllegalStateException.class, () -> bridge.sendData("usb", "1A2B:0003", new byte[40000]))
                .getMessage().startsWith("autorize o acesso"));
        shadowOf(service.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // After access is granted, 40000 bytes go as 16384 + 16384 + 7232. The upper-case address
        // "1A2B:0003" still matches the device.
        bridge.sendData("usb", "1A2B:0003", new byte[40000]);
        assertEquals(Arrays.asList(16384, 16384, 7232), sizes);
        assertEquals("printer", RecordingUsb.claimed.getName());
    }
}
