/*
 * Robolectric tests of printing bills, labels and reports to a Bluetooth printer, cloud printers
 * and the network print component, and of saving and reloading print templates, against a stub ERP
 * server started and logged into per test. The Bluetooth printer is Robolectric's shadow adapter
 * with one bonded device. received starts a daemon thread that copies whatever the app writes to
 * that device's shadow socket into a buffer, which text decodes as GBK, so tests wait for a marker
 * in the output and then check the receipt text. The static helpers rows and serverDb read the
 * database through the static field current, which a test must set first, either directly or
 * through cloudAtStandIn. printVia, tapRow, click, choose and clickPositive walk the printer
 * choice screen and the dialogs a test meets.
 */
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
import java.util.List;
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

/** Printing: printers, templates, bills, labels and reports. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * Address of the shadow printer; picking it on the printer screen stores this value as the
     * default printer.
     */
    static final String PRINTER = "00:11:22:33:44:55";
    /**
     * The receipts are checked for Chinese text, so the printed bytes are decoded as GBK.
     */
    static final Charset GBK = Charset.forName("GBK");
    private ErpServer server;

    @Before
    public void setUp() {
        // Each test gets its own server and database; tearDown stops it.
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        app.util.AppUtils.clearCaches(); // as a new login's main screen does: no permissions of earlier sessions
        // Bluetooth connect and scan plus location are granted so the printer screen can list and
        // scan devices without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
    }

    @After
    public void tearDown() {
        app.util.StringUtils.tempBundle = null; // what a screen hands BluetoothMain stays static
        server.stop();
    }

    /** A paired, switched-on Bluetooth printer (Robolectric's shadow adapter and device). */
    static BluetoothDevice pairedPrinter() {
        // The adapter is switched on, and the printer named PT-58 is bonded and set as the only
        // bonded device; tapRow finds its row by that name.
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
        // The sink is the output side of the shadow socket for this device and service UUID, where
        // the app's writes appear.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Polls every 20 ms while the sink is empty; writes to bytes happen under its lock because
        // text reads it from the test thread.
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                while (true) {
                    if (sink.available() > 0) {
                        int n = sink.read(buf);
                        // The loop has no normal exit; it stops only when a read or sleep throws.
                        synchronized (bytes) { bytes.write(buf, 0, n); }
                    } else Thread.sleep(20);
                }
            } catch (Exception done) {
                // the test ended
            }
        });
        // As a daemon, the reader never keeps the JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
        return bytes;
    }

    static String text(ByteArrayOutputStream bytes) {
        // Taking the lock keeps a concurrent write from landing mid-copy; each call decodes the
        // whole buffer so far.
        synchronized (bytes) { return new String(bytes.toByteArray(), GBK); }
    }

    /** Printing a bill from its detail with no printer set opens the printer choice; the paired
     *  printer picked there gets the bill's lines and totals as ESC/POS. */
    @Test
    public void billDetailPrintsToBluetooth() throws Exception {
        OrdersDetail detail = BillQueryTest.openDetail("XS-0001");
        // Printing needs the bill loaded, so the test waits for at least 3 lines and the accounts
        // before tapping print.
        BillQueryTest.waitFor("the bill lines and accounts", () -> BillQueryTest.lines(detail.findViewById(R.id.listView)) >= 3 && BillQueryTest.loaded(detail));
        detail.findViewById(R.id.button).performClick();
        BillQueryTest.waitFor("the printer choice", () -> {
            // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
            // still receives it.
            Intent next = shadowOf(detail).peekNextStartedActivity();
            return next != null && BluetoothMain.class.getName().equals(next.getComponent().getClassName());
        });

        // The reader starts before the choice screen opens, so none of the receipt's bytes are
        // missed.
        ByteArrayOutputStream bytes = received(pairedPrinter());
        BluetoothMain choice = org.robolectric.Robolectric.buildActivity(BluetoothMain.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        BillQueryTest.waitFor("the device list", () -> shownList(choice) != null);
        // Bluetooth off: the tap asks to switch it on, and no 加载中… stays behind
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tapRow(shownList(choice), "PT-58");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // No shown dialog may still display the loading text after the refused tap.
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && BillQueryTest.texts(d.getWindow().getDecorView()).contains("加载中")));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tapRow(shownList(choice), "PT-58");
        // The print date label is the marker waited for before the receipt is checked.
        BillQueryTest.waitFor("the receipt", () -> text(bytes).contains("打印日期"));
        String receipt = text(bytes);
        assertTrue(receipt, receipt.contains("青岛啤酒经典"));
        assertTrue(receipt, receipt.contains("416.00"));
        assertTrue(receipt, receipt.contains("XS-0001"));
        assertTrue(receipt, receipt.contains("合计数量:13.00") && receipt.contains("摘要:华联超市周补货")
                && receipt.contains("制单人:王建国") && receipt.contains("联系电话:010-65880000"));
    }

    /** A posted, audited bill prints only with the posted-print right. */
    @Test
    public void postedPrintNeedsItsRight() throws Exception {
        try (java.sql.Statement st = server.db().createStatement()) {
            // The posted-print right is cleared in both the project rights table and the bill type
            // configuration.
            st.executeUpdate("UPDATE 项目权限 SET 权限 = 0 WHERE 权限项 = '打印过账单据'");
            st.executeUpdate("UPDATE 单据类型配置 SET 权限 = 0 WHERE 权限项 = '打印过账单据'");
        }
        OrdersDetail detail = BillQueryTest.openDetail("XS-0001");
        BillQueryTest.waitFor("the bill lines and accounts", () -> BillQueryTest.lines(detail.findViewById(R.id.listView)) >= 3 && BillQueryTest.loaded(detail));
        detail.findViewById(R.id.button).performClick();
        BillQueryTest.waitFor("the refusal", () -> BillQueryTest.latestDialogText().contains("未被授权执行该动作功能"));
        // The refusal dialog appears and no printer screen is started.
        assertEquals(null, shadowOf(detail).peekNextStartedActivity());
    }

    /** From the bill editor: 打印 opens the printer choice (none paired yet), then prints the bill as it stands;
     *  过账打印 prints the submitted bill through the choice and the bill list opens. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp")
    public void billFromEditorPrints() throws Exception {
        // A bare host activity for ConfigLoader.openBill; the bill screen it starts is built
        // separately below.
        AboutMe host = org.robolectric.Robolectric.buildActivity(AboutMe.class).setup().get();
        app.util.ConfigLoader.openBill(host, 1, "销售单", null);
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda hand the captured intent out, since locals used in
        // lambdas must be effectively final.
        BillQueryTest.waitFor("the bill screen", () -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);
        BillActivity bill = org.robolectric.Robolectric.buildActivity(BillActivity.class, next[0]).setup().get();
        BillQueryTest.waitFor("the bill form", () -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill).contains("往来单位"));
        SalesBillTest.pickPartner(bill);
        SalesBillTest.pickOutWarehouse(bill);
        SalesBillTest.addTwoLines(bill);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // no printer paired yet
        // Drains every activity started so far, so the next one dequeued is the printer choice.
        while (shadowOf(bill).getNextStartedActivity() != null) { } // the pickers started so far
        click(bill, "打印");
        // With nothing paired, the choice screen must list no printers and is backed out of.
        printVia(bill, null);

        // Pairing only now, so the second 打印 reaches the printer.
        ByteArrayOutputStream bytes = received(pairedPrinter());
        click(bill, "打印");
        printVia(bill, bytes);
        String receipt = text(bytes);
        assertTrue(receipt, receipt.contains("往来单位:华联超市") && receipt.contains("仓库:总仓") && receipt.contains("农夫山泉")
                && receipt.contains("伊利纯牛奶") && receipt.contains("合计数量:7.00") && receipt.contains("公司名称:示例商贸有限公司"));

        // The buffer is emptied so the posted bill's receipt is checked on its own.
        synchronized (bytes) { bytes.reset(); }
        SalesBillTest.submit(bill, "过账打印");
        printVia(bill, bytes);
        receipt = text(bytes);
        // rows reads through current, so it is set before the query.
        current = server;
        // The first bill whose number matches XS-2% is taken as the one just posted; its number
        // must appear on the receipt.
        String number = rows("SELECT 单据编号 FROM 单据 WHERE 单据编号 LIKE 'XS-2%'").get(0);
        assertTrue(receipt, receipt.contains("单据编号:" + number) && receipt.contains("往来单位:华联超市")
                && receipt.contains("伊利纯牛奶") && receipt.contains("合计数量:7.00") && receipt.contains("公司地址:北京市"));
        // After the posted print, the bill screen goes on to open the bill list.
        BillQueryTest.waitFor("the bill list", () -> {
            Intent list = shadowOf(bill).getNextStartedActivity();
            return list != null && list.getComponent().getClassName().endsWith("BaseFragmentActivity");
        });
    }

    /**
     * Every touchable TextView whose text equals the given text exactly is clicked, so two
     * matching views would both get a click.
     */
    static void click(BillActivity bill, String text) {
        for (android.view.View v : bill.getWindow().getDecorView().getTouchables())
            if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) v.performClick();
    }

    /** The printer choice the bill opened: with bytes, its printer prints the bill; without, it shows no printer and is left. */
    static void printVia(BillActivity bill, ByteArrayOutputStream bytes) throws Exception {
        Intent[] next = new Intent[1];
        // Waits until the bill has started its next activity and keeps that intent for the result
        // handed back at the end.
        BillQueryTest.waitFor("the printer choice", () -> (next[0] = shadowOf(bill).getNextStartedActivity()) != null);
        assertEquals(BluetoothMain.class.getName(), next[0].getComponent().getClassName());
        BluetoothMain choice = org.robolectric.Robolectric.buildActivity(BluetoothMain.class, next[0]).setup().get();
        BillQueryTest.waitFor("the device list", () -> shownList(choice) != null);
        if (bytes == null) {
            // Without bytes, an empty device list is expected and the screen is left with back.
            assertEquals(0, shownList(choice).getAdapter().getItemCount());
            choice.onBackPressed();
        } else {
            tapRow(shownList(choice), "PT-58");
            // With bytes, the wait holds until the print date label arrives and the choice screen
            // has finished.
            BillQueryTest.waitFor("the receipt", () -> text(bytes).contains("打印日期") && choice.isFinishing());
        }
        // Feeds the choice screen's result code and intent back to the bill, as the framework
        // would on finish.
        shadowOf(bill).receiveResult(next[0], shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
    }

    static java.util.List<String> rows(String sql) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Queries run one at a time on the shared connection; with current unset, this line throws
        // a NullPointerException.
        synchronized (current) {
            try (java.sql.Statement st = serverDb().createStatement(); java.sql.ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) out.add(rs.getString(1));
            } catch (java.sql.SQLException e) {
                // The SQLException is rethrown unchecked so rows can run inside waitFor lambdas.
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    private static ErpServer current;

    /**
     * The latest dialog may be either the AppCompat or the platform AlertDialog; both have their
     * positive button clicked.
     */
    static void clickPositive() {
        android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (latest instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) latest).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) latest).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static java.sql.Connection serverDb() {
        return current.db();
    }

    /** Points the cloud-print service at the stand-in, with the token the start-up fetches. */
    void cloudAtStandIn() {
        // Also sets current, so the tests that call this can query through rows.
        current = server;
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cloudprintserver", server.address()).commit();
        app.api.PrinterCloudApi.PrinterCloudApiFactory.INSTANCE.setAccessToken("yun-print-token-0001");
    }

    static androidx.recyclerview.widget.RecyclerView shownList(BluetoothMain screen) {
        androidx.fragment.app.Fragment f = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Null until the fragment and its view exist, which is what the device-list waits poll
        // for.
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recyclerView);
    }

    static void tapRow(androidx.recyclerview.widget.RecyclerView list, String text) throws Exception {
        BillQueryTest.waitFor("the row " + text, () -> {
            // measure(0, 0) passes UNSPECIFIED specs; laying out at 1000×2000 then creates the
            // child rows, and each poll repeats it because rows may arrive late.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            for (int i = 0; i < list.getChildCount(); i++)
                if (BillQueryTest.texts(list.getChildAt(i)).contains(text)) return true;
            return false;
        });
        // Only the first row containing the text is clicked.
        for (int i = 0; i < list.getChildCount(); i++)
            if (BillQueryTest.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
    }

    /** The default printer: a paired Bluetooth printer, then a bound cloud printer. */
    @Test
    public void chooseDefaultPrinter() throws Exception {
        pairedPrinter();
        cloudAtStandIn();
        // The default_print_set extra opens the screen for choosing the default printer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothMain.class).putExtra("default_print_set", true);
        BluetoothMain screen = org.robolectric.Robolectric.buildActivity(BluetoothMain.class, intent).setup().get();
        BillQueryTest.waitFor("the device list", () -> shownList(screen) != null);
        // a printer found by the scan joins the one paired printer
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(2, shownList(screen).getAdapter().getItemCount());
        tapRow(shownList(screen), "PT-58");
        // Picking the bonded printer stores its address as default_print, and the screen finishes.
        BillQueryTest.waitFor("the default printer", () -> PRINTER.equals(PrefsHelper.getUserValue(screen, "default_print", "")));
        assertTrue(screen.isFinishing());

        BluetoothMain again = org.robolectric.Robolectric.buildActivity(BluetoothMain.class, intent).setup().get();
        // The cloud tab lists the bound cloud printers; picking one stores a JSON default
        // containing its device_id.
        again.findViewById(R.id.print_cloud).performClick();
        BillQueryTest.waitFor("the cloud list", () -> shownList(again) != null && shownList(again).getAdapter().getItemCount() > 0);
        tapRow(shownList(again), "MCP58A0001");
        assertTrue(PrefsHelper.getUserValue(again, "default_print", "").contains("\"device_id\":\"MCP58A0001\""));
        // bind another cloud printer by its number and checksum (cloud service, then Call 198)
        androidx.fragment.app.Fragment cloud = again.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        android.view.ViewGroup container = cloud.requireView().findViewById(R.id.containerLayout);
        // The container's last child opens the dialog for binding a cloud printer.
        container.getChildAt(container.getChildCount() - 1).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The input form is the first child fragment of the dialog fragment tagged CloudPrinter.
        androidx.fragment.app.Fragment input = ((androidx.fragment.app.DialogFragment) cloud.getChildFragmentManager()
                .findFragmentByTag("CloudPrinter")).getChildFragmentManager().getFragments().get(0);
        ((com.google.android.material.textfield.TextInputLayout) input.requireView().findViewById(R.id.textInputLayout2)).getEditText().setText("MCP58B0002");
        ((com.google.android.material.textfield.TextInputLayout) input.requireView().findViewById(R.id.checksums_layout)).getEditText().setText("1234");
        input.requireView().findViewById(R.id.submit).performClick();
        // The list grows to 2 once the bind succeeds; the server then holds both printers in order
        // of s_ID, and the new device is marked bound.
        BillQueryTest.waitFor("the bound printer", () -> shownList(again).getAdapter().getItemCount() == 2);
        assertEquals(List.of("MCP58A0001", "MCP58B0002"), rows("SELECT u_Code FROM 云打印机登记 ORDER BY s_ID"));
        assertEquals(List.of("1"), rows("SELECT 已绑定 FROM 云打印设备 WHERE 设备ID = 'MCP58B0002'"));

        // the network print component: its test.api and the platform's PrintCheck answer, its address is kept
        BluetoothMain third = org.robolectric.Robolectric.buildActivity(BluetoothMain.class, intent).setup().get();
        confirmNetworkTab(third);
        BillQueryTest.waitFor("the component's address", () -> server.address().equals(PrefsHelper.getUserValue(third, "printerAddress", "")));
        // The two services are recorded in this order of request ID.
        assertEquals(List.of("PrintCheck", "test.api"), rows("SELECT 服务 FROM 打印服务请求 ORDER BY 请求ID"));
    }

    /** On the printer screen's network tab: the print component and the platform at the stand-in, confirmed. */
    private void confirmNetworkTab(BluetoothMain screen) {
        screen.findViewById(R.id.print_network).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // server.address() is split as host:port; element 1 is the port, so the address needs a
        // colon.
        String[] hostPort = server.address().split(":");
        ((android.widget.TextView) screen.findViewById(R.id.address)).setText(hostPort[0]);
        ((android.widget.TextView) screen.findViewById(R.id.portnum)).setText(hostPort[1]);
        ((android.widget.TextView) screen.findViewById(R.id.server_address)).setText(hostPort[0]);
        ((android.widget.TextView) screen.findViewById(R.id.server_port)).setText(hostPort[1]);
        screen.findViewById(R.id.confirm).performClick();
    }

    /** The same bill to a bound cloud printer, then to the remote print service. */
    @Test
    public void billToCloudAndRemotePrinter() throws Exception {
        cloudAtStandIn();
        // The default printer is a JSON cloud device, and the bill ends up as a cloud job holding
        // its lines and amounts.
        OrdersDetail detail = printToCloud("{\"device_id\":\"MCP58A0001\",\"devicetype_id\":1,\"devicetype_name\":\"MCP-58\"}");
        String page = rows("SELECT 内容 FROM 云打印任务 WHERE 设备ID = 'MCP58A0001' AND 订单号 LIKE 'XS-0001%'").get(0);
        assertTrue(page, page.contains("青岛啤酒经典") && page.contains("416.00"));

        // no default printer: the printer screen opens; its network tab's component prints the bill
        PrefsHelper.putUserValue(detail, "default_print", "");
        // With the default cleared, print opens the printer choice instead of printing at once.
        detail.findViewById(R.id.button).performClick();
        BillQueryTest.waitFor("the printer choice", () -> shadowOf(detail).peekNextStartedActivity() != null);
        BluetoothMain choice = org.robolectric.Robolectric.buildActivity(BluetoothMain.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        confirmNetworkTab(choice);
        BillQueryTest.waitFor("the style question", () -> BillQueryTest.latestDialogText().contains("是否使用默认样式打印"));
        // The positive answer to the default-style question sends the bill to the remote print
        // service.
        clickPositive();
        BillQueryTest.waitFor("the remote print", () -> !rows("SELECT 内容 FROM 打印服务请求 WHERE 服务 = 'print'").isEmpty());
        BillQueryTest.waitFor("the printer screen closed", choice::isFinishing);
        // One remote job for bill 1001 with style 21.
        assertEquals(List.of("1001|21"), rows("SELECT 单据ID || '|' || 样式ID FROM 远程打印任务"));
        String url = rows("SELECT 内容 FROM 打印服务请求 WHERE 服务 = 'print'").get(0);
        // The print request URL carries the bill number and the book name.
        assertTrue(url, url.contains("billno=PRT-1001-1") && url.contains("book=erp01"));
    }

    /** With a WIFI打印机 template (printType 3): the bill goes to a cloud printer of a model the app doesn't list. */
    @Test
    public void wifiTemplateToCloudPrinterOfAnotherModel() throws Exception {
        cloudAtStandIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlueToothPrinterSet.class)
                .putExtra("ordertypeid", 1).putExtra("ordertypename", "销售单").putExtra("modelKey", "");
        BlueToothPrinterSet set = org.robolectric.Robolectric.buildActivity(BlueToothPrinterSet.class, intent).setup().get();
        ((android.widget.Spinner) set.findViewById(R.id.printType)).setSelection(3);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Saving and uploading opens the choice that names the generic template; the test only
        // waits for it.
        set.findViewById(R.id.saveAndUpload).performClick();
        BillQueryTest.waitFor("the upload choice", () -> dialogTitles().contains("通用模板"));

        // devicetype_id 9 is a model the app doesn't list, yet the job still carries the bill's
        // lines.
        printToCloud("{\"device_id\":\"MCP58A0001\",\"devicetype_id\":9,\"devicetype_name\":\"XP-58\"}");
        String page = rows("SELECT 内容 FROM 云打印任务 WHERE 设备ID = 'MCP58A0001'").get(0);
        assertTrue(page, page.contains("青岛啤酒经典") && page.contains("416.00"));
    }

    /** Prints XS-0001 from its detail to the cloud printer the JSON names (the default printer) and waits for the job. */
    static OrdersDetail printToCloud(String printer) throws Exception {
        OrdersDetail detail = BillQueryTest.openDetail("XS-0001");
        BillQueryTest.waitFor("the bill lines and accounts", () -> BillQueryTest.lines(detail.findViewById(R.id.listView)) >= 3 && BillQueryTest.loaded(detail));
        // default_print and printType are set as user values before the tap, so print goes
        // straight to the cloud printer.
        PrefsHelper.putUserValue(detail, "default_print", printer);
        PrefsHelper.putUserValue(detail, "printType", 1);
        detail.findViewById(R.id.button).performClick();
        // Waits for any cloud job row, not one for a given device.
        BillQueryTest.waitFor("the cloud job", () -> !rows("SELECT 内容 FROM 云打印任务").isEmpty());
        return detail;
    }

    /** Picks an item of the latest list dialog. */
    static void choose(int which) {
        android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = latest instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) latest).getListView() : ((android.app.AlertDialog) latest).getListView();
        // The item view is built through the adapter so performItemClick gets a real view for that
        // position.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }

    static String dialogTitles() {
        StringBuilder out = new StringBuilder();
        // Texts of all dialogs still showing are joined, so a wait can look for a title in any of
        // them.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing()) out.append(BillQueryTest.texts(d.getWindow().getDecorView()));
        return out.toString();
    }

    /** A 销售单 template saved and uploaded (306) reloads from the server (307) on another phone. */
    @Test
    public void templateSavedAndReloaded() throws Exception {
        // Set directly because this test calls rows without cloudAtStandIn.
        current = server;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlueToothPrinterSet.class)
                .putExtra("ordertypeid", 1).putExtra("ordertypename", "销售单").putExtra("modelKey", "");
        BlueToothPrinterSet set = org.robolectric.Robolectric.buildActivity(BlueToothPrinterSet.class, intent).setup().get();
        android.widget.EditText printNum = set.findViewById(R.id.printNum);
        // A new template starts with 1 copy; it is changed to 2 before saving.
        assertEquals("1", printNum.getText().toString());
        printNum.setText("2");
        set.findViewById(R.id.saveAndUpload).performClick();
        BillQueryTest.waitFor("the upload choice", () -> dialogTitles().contains("通用模板"));
        // The first upload choice saves the generic template.
        choose(0);
        BillQueryTest.waitFor("the upload", () -> dialogTitles().contains("上传成功"));
        String saved = rows("SELECT 报表名称 || '|' || iType || '|' || 报表内容 FROM 打印模板 WHERE 单据类型ID = 1").get(0);
        // The stored template is named with 销售单 and 通用模板, has iType 0, and its content has
        // printNum 2.
        assertTrue(saved, saved.startsWith("销售单通用模板|0|") && saved.contains("\"printNum\":2"));

        PrefsHelper.putUserValue(set, "xsd", ""); // another phone: nothing saved here
        BlueToothPrinterSet other = org.robolectric.Robolectric.buildActivity(BlueToothPrinterSet.class, intent).setup().get();
        android.widget.EditText otherNum = other.findViewById(R.id.printNum);
        assertEquals("1", otherNum.getText().toString());
        // Reset lists the server's templates; picking the first brings back printNum 2.
        other.findViewById(R.id.reset).performClick();
        BillQueryTest.waitFor("the template list", () -> dialogTitles().contains("默认配置"));
        choose(0);
        assertEquals("2", otherNum.getText().toString());
    }

    /** The label task (modelKey = its class name) prints the chosen barcodes to the Bluetooth printer. */
    @Test
    public void labelPrintsTwoBarcodes() throws Exception {
        ByteArrayOutputStream bytes = received(pairedPrinter());
        // The choice array selects the first and third of the three barcodes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothMain.class)
                .putExtra("modelKey", print.BarcodeListPrintTask.Companion.getClassName())
                .putExtra("choice", new boolean[]{true, false, true})
                .putExtra("条码", "6901234567890").putExtra("辅助单位1条码", "6901234567891").putExtra("辅助单位2条码", "16901234567892");
        BluetoothMain screen = org.robolectric.Robolectric.buildActivity(BluetoothMain.class, intent).setup().get();
        BillQueryTest.waitFor("the device list", () -> shownList(screen) != null);
        tapRow(shownList(screen), "PT-58");
        // PRINT 1 is the marker waited for before the label is checked.
        BillQueryTest.waitFor("the label", () -> text(bytes).contains("PRINT 1"));
        String label = text(bytes);
        // The label carries BARCODE commands at x 40 with the 128 type for the chosen codes; the
        // unchosen second code never appears.
        assertTrue(label, label.contains("BARCODE 40,") && label.contains("\"128\"") && label.contains("\"6901234567890\"")
                && label.contains("\"16901234567892\""));
        assertTrue(label, !label.contains("6901234567891"));
    }

    /** The sales receipt summary (xsskhz) printed as a text report through the printer choice. */
    @Test
    public void reportPrintsToBluetooth() throws Exception {
        ByteArrayOutputStream bytes = received(pairedPrinter());
        android.os.Bundle report = new android.os.Bundle();
        report.putBoolean("report", true);
        report.putString("开始日期", "2026-12-01");
        report.putString("结束日期", "2026-12-17");
        java.util.Map<String, String> row = new java.util.HashMap<>();
        row.put("客户名称", "华联超市");
        row.put("销售金额", "416");
        row.put("实收金额", "300");
        row.put("欠款金额", "116");
        row.put("整单优惠", "0");
        // The report rows go in as a ParcelableList of maps, one map per row.
        report.putParcelable("list", new app.util.ParcelableList<>(List.of(row)));
        report.putString("销售金额合计", "416.00");
        app.util.StringUtils.tempBundle = report; // as ReportFragment.onSearchOpened hands it over
        BluetoothMain screen = org.robolectric.Robolectric.buildActivity(BluetoothMain.class,
                new Intent(RuntimeEnvironment.getApplication(), BluetoothMain.class)).setup().get();
        BillQueryTest.waitFor("the device list", () -> shownList(screen) != null);
        tapRow(shownList(screen), "PT-58");
        BillQueryTest.waitFor("the report", () -> text(bytes).contains("打印日期"));
        String printed = text(bytes);
        assertTrue(printed, printed.contains("销售收款汇总") && printed.contains("开始日期:2026-12-01"));
        // The total line is checked as 416 followed by a space, although 416.00 was put in the
        // bundle.
        assertTrue(printed, printed.contains("华联超市") && printed.contains("116") && printed.contains("销售金额合计:416 "));
    }
}
