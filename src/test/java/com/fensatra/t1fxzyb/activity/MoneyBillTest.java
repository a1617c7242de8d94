package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.fensatra.t1fxzyb.Screens;
import com.fensatra.t1fxzyb.TestSession;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import stub.ErpServer;

/** Money bills and branch bills, opened from their tiles' call as the program opens them. */
@RunWith(RobolectricTestRunner.class)
public class MoneyBillTest {

    private ErpServer server;

    @Before
    public void setUp() {
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the bill, picks its partner (if it has one), and adds two lines through 多选 and the account / subject picker. */
    private static BillActivity billWithTwoLines(int type, String name, String partner, String... lines) throws Exception {
        BillActivity bill = MoneyPickersTest.openBill(type, name);
        if (partner != null) MoneyPickersTest.pickPartner(bill, partner);
        MoneyPickersTest.showTab(bill, 1);
        MoneyPickersTest.click(bill.findViewById(com.fensatra.pro.R.id.multadd));
        ShadowActivity.IntentForResult pick = MoneyPickersTest.started(bill, AccountChoose.class);
        AccountChoose picker = MoneyPickersTest.openList(AccountChoose.class, pick.intent);
        Intent chosen = MoneyPickersTest.tickAccounts(picker, lines);
        org.robolectric.Shadows.shadowOf(bill).receiveResult(pick.intent, 75, chosen);
        NewMainActivityTest.waitFor(() -> {
            List<String> texts = Screens.visibleTexts(bill);
            for (String line : lines) if (texts.stream().noneMatch(t -> t.endsWith(":" + line))) return false;
            return true;
        });
        return bill;
    }

    /** A receipt takes two account lines. */
    @Test
    public void moneyBillTakesTwoLines() throws Exception {
        billWithTwoLines(101, "收款单", "华联超市", "现金", "建设银行");
    }

    /** A payment takes two account lines. */
    @Test
    public void paymentTakesTwoLines() throws Exception {
        billWithTwoLines(100, "付款单", "青岛啤酒华北分公司", "现金", "建设银行");
    }

    /** A general expense bill takes two expense subjects (Call 126). */
    @Test
    public void expenseBillTakesTwoSubjects() throws Exception {
        billWithTwoLines(103, "一般费用单", "华联超市", "运输费", "办公费");
    }
    /** A cash expense bill (no partner) takes two expense subjects. */
    @Test
    public void cashExpenseTakesTwoSubjects() throws Exception {
        billWithTwoLines(102, "现金费用单", null, "运输费", "办公费");
    }

    /** A fund transfer (no partner) takes two accounts. */
    @Test
    public void transferTakesTwoAccounts() throws Exception {
        billWithTwoLines(105, "转款单", null, "现金", "建设银行");
    }

    /** The money tiles open their new bills for the seed admin (their module rights, Call 85). */
    @Test
    public void moneyTilesOpen() throws Exception {
        TypesBills.Tiles tiles = new TypesBills.Tiles();
        for (String tile : new String[] {"skd", "fkd", "xjfyd", "ybfyd", "zkd"})
            org.junit.Assert.assertNotNull(tile + ": " + TypesBills.lastMessage(), tiles.tap(tile));
    }

    /** Types text into the edit field and leaves it, as the keyboard does (the field commits on focus loss). */
    private static void type(android.widget.EditText field, String text) {
        field.setText(text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** The visible edit fields of the bill with the id (the lines' 金额 fields, in line order). */
    private static List<android.widget.EditText> fields(android.view.View v, int id, List<android.widget.EditText> out) {
        if (v.getVisibility() != android.view.View.VISIBLE) return out;
        if (v.getId() == id && v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) fields(((android.view.ViewGroup) v).getChildAt(i), id, out);
        return out;
    }

    /** The first edit field after the label (a header row's input). */
    static android.widget.EditText fieldAfter(android.app.Activity a, String label) {
        List<android.view.View> all = new java.util.ArrayList<>();
        walk(a.getWindow().getDecorView(), all);
        boolean seen = false;
        for (android.view.View v : all) {
            if (v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())) seen = true;
            else if (seen && v instanceof android.widget.EditText) return (android.widget.EditText) v;
        }
        throw new AssertionError("no field after " + label + " in " + Screens.visibleTexts(a));
    }

    private static void walk(android.view.View v, List<android.view.View> out) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) walk(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    private String one(String sql, Object... args) throws Exception {
        try (java.sql.PreparedStatement ps = server.db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (java.sql.ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : null; }
        }
    }

    /**
     * Fills the two lines with 100 and 50, picks the paying account (cash) of the bills that have one (and pays the
     * whole 150 where the header takes an amount), posts the bill; the stand-in stores it with its total and its two
     * lines and moves the balances; the bill's list shows it. Returns the stored bill's id.
     */
    private String posts(int type, String name, String partner, boolean payAccount, String... lines) throws Exception {
        BillActivity bill = billWithTwoLines(type, name, partner, lines);
        List<android.widget.EditText> amounts = fields(bill.getWindow().getDecorView(), com.fensatra.pro.R.id.price, new java.util.ArrayList<>());
        assertTrue("amount fields: " + amounts.size(), amounts.size() == 2);
        type(amounts.get(0), "100");
        type(amounts.get(1), "50");
        NewMainActivityTest.waitFor(() -> bill.getPresenter5().getItemsAt(0).stream()
                .mapToDouble(o -> app.util.AppUtils.toBigDecimal(((app.bill.BillItem) o).get("单价")).doubleValue()).sum() == 150);
        MoneyPickersTest.showTab(bill, 0);
        if (payAccount) { // 现金 pays (the whole amount; the transfer's header takes it too)
            MoneyPickersTest.clickAfter(bill, "付款账户", "请选择");
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            NewMainActivityTest.waitFor(() -> { // the picker opens once the totals are counted
                ShadowActivity.IntentForResult next = org.robolectric.Shadows.shadowOf(bill).getNextStartedActivityForResult();
                if (next != null && AccountChoose.class.getName().equals(next.intent.getComponent().getClassName())) started[0] = next;
                return started[0] != null;
            });
            ShadowActivity.IntentForResult pick = started[0];
            AccountChoose picker = MoneyPickersTest.openList(AccountChoose.class, pick.intent);
            MoneyPickersTest.answer(bill, pick, 75, MoneyPickersTest.pick(picker, "账户名称", "现金", 75), "现金");
            if (type != 102) type(fieldAfter(bill, "付款金额"), "150"); // the cash expense's header takes no amount
        }
        MoneyPickersTest.clickAfter(bill, "经手人", "请选择"); // after the account: a staff without a default account keeps it
        ShadowActivity.IntentForResult staff = MoneyPickersTest.started(bill, EDchoiceActivility.class);
        EDchoiceActivility staffPicker = MoneyPickersTest.openList(EDchoiceActivility.class, staff.intent);
        MoneyPickersTest.answer(bill, staff, 63, MoneyPickersTest.pick(staffPicker, "职员名称", "李娜", 63), "李娜");
        List<String> shown = Screens.visibleTexts(bill);
        if (payAccount) assertEquals(shown.toString(), type == 102 ? "现金|" : "现金|150.00", shown.get(shown.indexOf("付款账户") + 1) + "|" + (type == 102 ? "" : fieldAfter(bill, "付款金额").getText()));
        int[] count = new int[1];
        String number = TypesBills.submit(bill, server, type, "过账", count);
        String id = one("SELECT 单据ID FROM 单据 WHERE 单据编号 = ?", number);
        assertEquals("150", one("SELECT CAST(金额 AS INTEGER) FROM 单据 WHERE 单据ID = ?", id));
        return id;
    }

    private String balance(String account) throws Exception {
        return one("SELECT printf('%.2f', 余额) FROM 账户 WHERE 账户名称 = ?", account);
    }

    private String owed(String column, String partner) throws Exception {
        return one("SELECT printf('%.2f', " + column + ") FROM 往来单位 WHERE 名称 = ?", partner);
    }

    /** A receipt posts with its total; its two accounts take the money in, the customer owes less. */
    @Test
    @Config(qualifiers = "w400dp-h1400dp") // every header row shown
    public void receiptPosts() throws Exception {
        posts(101, "收款单", "华联超市", false, "现金", "建设银行");
        assertEquals("5100.00|120050.00|1100.00", balance("现金") + "|" + balance("建设银行") + "|" + owed("应收余额", "华联超市"));
    }

    /** A payment posts; its two accounts pay out, the supplier is owed less. */
    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    public void paymentPosts() throws Exception {
        posts(100, "付款单", "青岛啤酒华北分公司", false, "现金", "建设银行");
        assertEquals("4900.00|119950.00|3450.00", balance("现金") + "|" + balance("建设银行") + "|" + owed("应付余额", "青岛啤酒华北分公司"));
    }

    /** A cash expense posts its two subjects; the cash account picked in its header pays them. */
    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    public void cashExpensePosts() throws Exception {
        posts(102, "现金费用单", null, true, "运输费", "办公费");
        assertEquals("4850.00|120000.00", balance("现金") + "|" + balance("建设银行"));
    }

    /** A general expense for a partner posts; cash pays it whole, so the partner is owed nothing more. */
    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    public void generalExpensePosts() throws Exception {
        posts(103, "一般费用单", "华联超市", true, "运输费", "办公费");
        assertEquals("4850.00|0.00", balance("现金") + "|" + owed("应付余额", "华联超市"));
    }

    /** A fund transfer posts; cash pays out what its two accounts take in. */
    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    public void transferPosts() throws Exception {
        posts(105, "转款单", null, true, "建设银行", "微信收款");
        assertEquals("4850.00|120100.00|50.00", balance("现金") + "|" + balance("建设银行") + "|" + balance("微信收款"));
    }

    /** A money bill whose lines carry no amount gets the code's message and nothing is stored. */
    @Test
    public void moneyBillWithoutAmountRefused() throws Exception {
        BillActivity bill = billWithTwoLines(101, "收款单", "华联超市", "现金", "建设银行");
        SalesBillTest.submit(bill, "过账");
        NewMainActivityTest.waitFor(() -> TypesBills.lastMessage().contains("科目金额合计和优惠金额不能同时为零"));
        assertEquals("0", one("SELECT count(*) FROM 单据 WHERE 单据类型ID = 101"));
    }

    /** Survey: each branch bill opens from its tile's call for an operator whose account set runs branches. */
    @Test
    public void branchBillsOpen() throws Exception {
        java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
        row.put("UserID", "1"); row.put("职员ID", "1"); row.put("职员名称", "王建国"); row.put("用户名", "admin");
        row.put("部门ID", "1"); row.put("机构ID", "1"); row.put("分支机构", "1");
        BaseApplication.setUser(new entry.User(row));
        StringBuilder failed = new StringBuilder();
        Object[] bills = {150, "机构发货单", 151, "机构收货单", 152, "机构发货退货单", 153, "机构收货退货单", 158, "机构要货单", 159, "机构要货确认单", 154, "机构发货单", 155, "机构收货单"};
        for (int i = 0; i < bills.length; i += 2) {
            try {
                BillActivity bill = MoneyPickersTest.openBill((Integer) bills[i], (String) bills[i + 1]);
                System.out.println("BRANCH " + bills[i] + ": " + Screens.visibleTexts(bill));
            } catch (Throwable e) {
                System.out.println("BRANCH " + bills[i] + " FAILED: " + e);
                e.printStackTrace(System.out);
                failed.append(bills[i]).append(' ');
            }
        }
        assertTrue("not opened: " + failed, failed.length() == 0);
    }
}
