package com.fensatra.t1fxzyb.activity;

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
import org.robolectric.shadows.ShadowActivity;
import stub.ErpServer;

/** C8 (money bills) and C12 (branch bills), opened from their tiles' call as the program opens them. */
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

    /** C8: a receipt takes two account lines. */
    @Test
    public void moneyBillTakesTwoLines() throws Exception {
        billWithTwoLines(101, "收款单", "华联超市", "现金", "建设银行");
    }

    /** C8: a payment takes two account lines. */
    @Test
    public void paymentTakesTwoLines() throws Exception {
        billWithTwoLines(100, "付款单", "青岛啤酒华北分公司", "现金", "建设银行");
    }

    /** C8: a general expense bill takes two expense subjects (Call 126). */
    @Test
    public void expenseBillTakesTwoSubjects() throws Exception {
        billWithTwoLines(103, "一般费用单", "华联超市", "运输费", "办公费");
    }
    /** C8: a cash expense bill (no partner) takes two expense subjects. */
    @Test
    public void cashExpenseTakesTwoSubjects() throws Exception {
        billWithTwoLines(102, "现金费用单", null, "运输费", "办公费");
    }

    /** C8: a fund transfer (no partner) takes two accounts. */
    @Test
    public void transferTakesTwoAccounts() throws Exception {
        billWithTwoLines(105, "转款单", null, "现金", "建设银行");
    }

    /** C12 (survey): each branch bill opens from its tile's call for an operator whose account set runs branches. */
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
