package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import app.util.PrefsHelper;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import stub.ErpServer;

/** Printing (issue 16): printers, templates, bills, labels and reports. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    static final String PRINTER = "00:11:22:33:44:55";
    static final Charset GBK = Charset.forName("GBK");
    private ErpServer server;

    @Before
    public void setUp() {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A paired, switched-on Bluetooth printer (Robolectric's shadow adapter and device). */
    static BluetoothDevice pairedPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(device).setName("PT-58");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return device;
    }

    /** Collects what the app writes to the printer's socket (the shadow socket's sink). */
    static ByteArrayOutputStream received(BluetoothDevice device) throws Exception {
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (true) {
                    if (sink.available() > 0) {
                        int n = sink.read(buf);
                        synchronized (bytes) { bytes.write(buf, 0, n); }
                    } else Thread.sleep(20);
                }
            } catch (Exception done) {
                // the test ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        return bytes;
    }

    static String text(ByteArrayOutputStream bytes) {
        synchronized (bytes) { return new String(bytes.toByteArray(), GBK); }
    }

    /** D5: printing a bill from its detail: no printer set opens the printer choice; with a
     *  paired default printer the bill's lines and totals go out as ESC/POS. */
    @Test
    public void billDetailPrintsToBluetooth() throws Exception {
        OrdersDetail detail = BillQueryTest.openDetail("XS-0001");
        BillQueryTest.waitFor("the bill lines", () -> BillQueryTest.lines(detail.findViewById(R.id.listView)) >= 3);
        detail.findViewById(R.id.button).performClick();
        BillQueryTest.waitFor("the printer choice", () -> {
            Intent next = shadowOf(detail).peekNextStartedActivity();
            return next != null && BluetoothMain.class.getName().equals(next.getComponent().getClassName());
        });

        ByteArrayOutputStream bytes = received(pairedPrinter());
        PrefsHelper.putUserValue(detail, "default_print", PRINTER);
        PrefsHelper.putUserValue(detail, "printType", 0);
        detail.findViewById(R.id.button).performClick();
        BillQueryTest.waitFor("the receipt", () -> text(bytes).contains("打印日期"));
        String receipt = text(bytes);
        assertTrue(receipt, receipt.contains("青岛啤酒经典"));
        assertTrue(receipt, receipt.contains("416.00"));
        assertTrue(receipt, receipt.contains("XS-0001"));
    }
}
