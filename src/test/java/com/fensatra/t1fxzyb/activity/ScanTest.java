package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.EditText;
import androidx.preference.PreferenceManager;
import app.report.ScanDialogFragment;
import com.baijunty.scanner.ScannerView;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** Camera scan from the main screen, hardware scanner broadcasts, scan options and preferences. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("printtokenserver", server.address()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A camera preview frame (its luminance plane) showing the code as a QR symbol. */
    static byte[] frame(String text, int side) throws Exception {
        BitMatrix m = new com.google.zxing.MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] y = new byte[side * side];
        for (int r = 0; r < side; r++) for (int c = 0; c < side; c++) y[r * side + c] = (byte) (m.get(c, r) ? 0 : 255);
        return y;
    }

    /** The main screen's "+" -> scan opens the camera scanner (ScanDialogFragment). */
    private static ScanDialogFragment openScanner(NewMainActivity main) throws InterruptedException {
        main.findViewById(R.id.action_view).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.qrsacn).performClick();
        ShadowLooper.idleMainLooper();
        ScanDialogFragment[] scanner = new ScanDialogFragment[1];
        NewMainActivityTest.waitFor(() -> (scanner[0] = (ScanDialogFragment) main.getSupportFragmentManager().findFragmentByTag("scanner")) != null
                && scanner[0].getView() != null && scanner[0].isResumed());
        return scanner[0];
    }

    /** A QR code read by the camera opens the goods list filtered by it, showing the goods it names. */
    @Test
    public void cameraScanOpensTheGoods() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NewMainActivity main = NewMainActivityTest.open();
        ScanDialogFragment scanner = openScanner(main);
        ScannerView view = scanner.getView().findViewById(R.id.scannerView);
        assertEquals(android.view.View.GONE, scanner.getView().findViewById(R.id.scansetLyaout).getVisibility());
        NewMainActivityTest.waitFor(() -> {
            try {
                return view.onPreviewFrame(frame("6921168509256", 240), 240, 240);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        while (next != null && !GoodsManage.class.getName().equals(next.getComponent().getClassName()))
            next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("6921168509256", next.getStringExtra("filter"));
        List<String> rows = WarningsGoodsTest.rows(Robolectric.buildActivity(GoodsManage.class, next).setup().get());
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).contains("农夫山泉"));

        // A patch description read the same way goes out as a local broadcast.
        Intent[] patch = new Intent[1];
        broadcast.LocalBroadcast.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                patch[0] = intent;
            }
        }, new IntentFilter("com.fensatra.pro.message"));
        view.onCodeScanned("{\"apkMd5\":\"a1\",\"url\":\"http://127.0.0.1/p.apk\",\"checkMd5\":true,\"patchMd5\":\"b2\",\"timeStamp\":5}");
        NewMainActivityTest.waitFor(() -> patch[0] != null);
        entry.PatchInfo info = patch[0].getParcelableExtra("patch");
        assertEquals("b2", info.getPatchMd5());
    }

    /** Without the camera permission the scanner shows the app's own refusal. */
    @Test
    public void scanWithoutCameraPermissionIsRefused() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        NewMainActivity main = NewMainActivityTest.open();
        main.findViewById(R.id.action_view).performClick();
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qrsacn).performClick();
        ShadowLooper.idleMainLooper();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(main).getLastRequestedPermission();
        assertNotNull("no permission request", asked);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        String warning = main.getString(R.string.permissWarning);
        boolean shown = false;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            shown |= WarningsGoodsTest.texts(d.getWindow().getDecorView()).contains(warning);
        assertTrue("no refusal shown", shown);
    }

    /** A PDA scanner's broadcast fills the focused field of the screen in front. */
    @Test
    public void hardwareScannerFillsFocusedField() throws Exception {
        MemberShipSearch search = Robolectric.buildActivity(MemberShipSearch.class).setup().get();
        EditText card = search.findViewById(R.id.cardno);
        card.requestFocus();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.scanner.scan").putExtra("result", " VIP0003 "));
        ShadowLooper.idleMainLooper();
        assertEquals("VIP0003", card.getText().toString());
    }

    /** A sales bill's scanner adds the goods of a barcode (Call 195) with the quantity read (read again, to the same line), and of a serial number with the serial option on (Call 80), a second serial of that serial-managed goods making its line 2; posted, the serials leave stock. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp") // every header row shown
    public void scanIntoBill() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GoodsStockTest.sql(server, "UPDATE 商品 SET 序列号管理 = 1 WHERE 商品ID = 11");
        // SN-QD-0002 back in stock (the seed has it sold by XS-0001): a sale takes only serials in stock (Call 114)
        GoodsStockTest.sql(server, "UPDATE 序列号 SET 出库单据ID = NULL WHERE 序列号 = 'SN-QD-0002'");
        AboutMe host = Robolectric.buildActivity(AboutMe.class).setup().get();
        app.util.ConfigLoader.openBill(host, 1, "销售单", null);
        Intent[] open = new Intent[1];
        NewMainActivityTest.waitFor(() -> (open[0] = Shadows.shadowOf(host).getNextStartedActivity()) != null);
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, open[0]).setup().get();
        SalesBillTest.waitFor(() -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill).contains("往来单位"), () -> "");
        SalesBillTest.pickPartner(bill);
        SalesBillTest.pickOutWarehouse(bill);
        com.google.android.material.tabs.TabLayout tabs = WarningsGoodsTest.find(bill.getWindow().getDecorView(), com.google.android.material.tabs.TabLayout.class);
        tabs.getTabAt(1).select(); // 商品明细
        ShadowLooper.idleMainLooper();
        ScannerView view = scanner(bill);
        NewMainActivityTest.waitFor(() -> view.onCodeScanned("6907992500133"));
        // the line counts the 1 read (not negated, not replaced by its single batch row's 数量 0) at its price
        SalesBillTest.waitFor(() -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill).contains("数量合计:1.00")
                && com.fensatra.t1fxzyb.Screens.visibleTexts(bill).stream().anyMatch(t -> t.matches("成交金额:3(\\.0+)?")), () -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill));
        // the same code read again (the scanner stays open) adds to the line
        NewMainActivityTest.waitFor(() -> view.onCodeScanned("6907992500133"));
        SalesBillTest.waitFor(() -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill).containsAll(List.of("条目数量:1", "数量合计:2.00")), () -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill));
        // a payment row on the bill (收款账户 现金), which Call 80 carries among its values
        MoneyPickersTest.showTab(bill, 0);
        MoneyPickersTest.clickAfter(bill, "收款账户", "请选择");
        org.robolectric.shadows.ShadowActivity.IntentForResult[] account = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        NewMainActivityTest.waitFor(() -> { // the picker opens once the totals are counted
            org.robolectric.shadows.ShadowActivity.IntentForResult next = Shadows.shadowOf(bill).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().endsWith(".AccountChoose")) account[0] = next;
            return account[0] != null;
        });
        MoneyPickersTest.answer(bill, account[0], 75, MoneyPickersTest.pick(MoneyPickersTest.openList(AccountChoose.class, account[0].intent), "账户名称", "现金", 75), "现金");
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // the serial option on: the serial number read names its goods
        ScannerView again = scanner(bill);
        ((app.report.ScanSettingsFragment) bill.getSupportFragmentManager().findFragmentByTag("f1").getChildFragmentManager().findFragmentByTag("scanner"))
                .getView().findViewById(R.id.serialScan).performClick();
        NewMainActivityTest.waitFor(() -> again.onCodeScanned("SN-QD-0001"));
        SalesBillTest.waitFor(() -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill).containsAll(List.of("条目数量:2", "青岛啤酒经典", "数量合计:3.00")),
                () -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill));
        // 青岛啤酒经典 is serial-managed (set above), so a second serial read onto its line makes it 2
        NewMainActivityTest.waitFor(() -> again.onCodeScanned("SN-QD-0002"));
        SalesBillTest.waitFor(() -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill).containsAll(List.of("条目数量:2", "数量合计:4.00")),
                () -> com.fensatra.t1fxzyb.Screens.visibleTexts(bill));
        // posted, its serials leave stock with the bill (the serial chooser, Call 110, and the serial-number status report read 出库单据ID)
        String number = TypesBills.submit(bill, server, 1, "过账", new int[1]);
        assertEquals("SN-QD-0001,SN-QD-0002", BranchBillsTest.TestSql.one(server, "SELECT group_concat(序列号) FROM (SELECT n.序列号 FROM 序列号 n "
                + "JOIN 单据 b ON b.单据ID = n.出库单据ID WHERE b.单据编号 = ? ORDER BY n.序列号)", number));
    }

    /** The bill's goods page (tab 商品明细) and its 扫描: the camera scanner, ready to read. */
    static ScannerView scanner(BillActivity bill) throws InterruptedException {
        SalesBillTest.clickText(bill, "扫描");
        androidx.fragment.app.FragmentManager goods = bill.getSupportFragmentManager().findFragmentByTag("f1").getChildFragmentManager();
        NewMainActivityTest.waitFor(() -> goods.findFragmentByTag("scanner") != null && goods.findFragmentByTag("scanner").isResumed());
        return goods.findFragmentByTag("scanner").getView().findViewById(R.id.scannerView);
    }

    /** The scan options (single scan, serial scan per bill type) are kept where the bill screens read them. */
    @Test
    public void scanOptionsAreStored() throws Exception {
        AboutMe host = Robolectric.buildActivity(AboutMe.class).setup().get();
        app.report.ScanSettingsFragment options = new app.report.ScanSettingsFragment();
        options.setSourceType(1);
        options.setSerialHidden(false);
        options.show(host.getSupportFragmentManager(), "options");
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.VISIBLE, options.getView().findViewById(R.id.scansetLyaout).getVisibility());
        assertEquals("扫描序列号", ((android.widget.CheckBox) options.getView().findViewById(R.id.serialScan)).getText().toString());
        options.getView().findViewById(R.id.single).performClick();
        options.getView().findViewById(R.id.serialScan).performClick();
        assertTrue(options.isSingleScan());
        assertTrue(app.util.PrefsHelper.getUserValue(host, "single_scan", false));
        assertTrue(app.util.PrefsHelper.getBookValue(host, 1, "preferences_serial", false));
    }

    /** The settings tab's camera-scan entry opens PreferencesActivity with R.xml.preferences, which holds no entry. */
    @Test
    public void cameraScanPreferences() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)
                .putExtra("title", "摄像头扫描设置").putExtra("scan", true);
        PreferencesActivity page = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        app.report.SettingsFragment settings = (app.report.SettingsFragment) page.getSupportFragmentManager().findFragmentById(R.id.content);
        assertEquals(0, settings.getPreferenceScreen().getPreferenceCount()); // no entry that nothing reads
    }
}
