package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import app.util.ConfigLoader;
import com.fensatra.t1fxzyb.Screens;
import com.fensatra.t1fxzyb.TestSession;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import stub.ErpServer;

/** The pickers a bill uses, each opened the way the bill (or its tile) opens it. */
@RunWith(RobolectricTestRunner.class)
public class MoneyPickersTest {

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

    // ------------------------------------------------------------------ helpers (also MoneyBillTest's)

    /** Opens a new bill of the type from its tile's call (ConfigLoader.openBill) and waits for its fields. */
    public static BillActivity openBill(int type, String name) throws InterruptedException {
        org.robolectric.android.controller.ActivityController<AboutMe> c = Robolectric.buildActivity(AboutMe.class);
        c.get().setTheme(com.fensatra.pro.R.style.AppTheme_NoActionBar);
        AboutMe host = c.setup().get();
        ConfigLoader.openBill(host, type, name, null);
        Intent[] next = new Intent[1];
        NewMainActivityTest.waitFor(() -> {
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing())
                throw new AssertionError("dialog: " + Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            return (next[0] = Shadows.shadowOf(host).getNextStartedActivity()) != null;
        });
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, next[0]).setup().get();
        NewMainActivityTest.waitFor(() -> Screens.visibleTexts(bill).contains(name));
        settle(20);
        return bill;
    }

    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
    }

    /** Clicks the value view (or whatever is clickable around it) showing text after the label. */
    static void clickAfter(android.app.Activity a, String label, String text) {
        List<android.view.View> all = new ArrayList<>();
        collect(a.getWindow().getDecorView(), all);
        boolean seen = false;
        for (android.view.View v : all) {
            CharSequence t = ((android.widget.TextView) v).getText();
            if (label.contentEquals(t)) seen = true;
            else if (seen && text.contentEquals(t)) { click(v); return; }
        }
        throw new AssertionError("no " + text + " after " + label + " in " + Screens.visibleTexts(a));
    }

    static void click(android.view.View v) {
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null;
        assertNotNull("nothing clickable", v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void collect(android.view.View v, List<android.view.View> out) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof android.widget.TextView) out.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /** The picker the bill started for a result. */
    static ShadowActivity.IntentForResult started(android.app.Activity from, Class<?> picker) {
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(from).getNextStartedActivityForResult();
        // starts are listed app-wide: pass over a late one of an earlier screen (the bill itself)
        while (pick != null && !picker.getName().equals(pick.intent.getComponent().getClassName()))
            pick = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no picker started", pick);
        assertEquals(picker.getName(), pick.intent.getComponent().getClassName());
        return pick;
    }

    /** Opens a list picker with the intent it was started with and waits for its first rows. */
    public static <T extends MenuSearchActivity> T openList(Class<T> cls, Intent intent) throws InterruptedException {
        T picker = Robolectric.buildActivity(cls, intent).setup().get();
        try {
            NewMainActivityTest.waitFor(() -> !rows(picker).isEmpty());
        } catch (AssertionError e) {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            throw new AssertionError("no rows: " + Screens.visibleTexts(picker)
                    + (d == null ? "" : " dialog: " + NewMainActivityTest.dialogText(d)));
        }
        return picker;
    }

    /** The rows the picker's list holds. */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> rows(MenuSearchActivity picker) {
        List<Map<String, String>> out = new ArrayList<>();
        ListAdapter adapter = picker.contentList.getAdapter();
        if (adapter == null) return out;
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Map) out.add((Map<String, String>) adapter.getItem(i));
        return out;
    }

    public static List<String> column(MenuSearchActivity picker, String name) {
        List<String> out = new ArrayList<>();
        for (Map<String, ?> row : rows(picker)) out.add(row.get(name) == null ? null : String.valueOf((Object) row.get(name)));
        return out;
    }

    /** Types text into the search box, presses the keyboard's search key and waits for the list to change to match. */
    public static void search(MenuSearchActivity picker, String text, String column) throws InterruptedException {
        picker.searchText.setText(text);
        picker.searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        NewMainActivityTest.waitFor(() -> !rows(picker).isEmpty()
                && column(picker, column).stream().allMatch(v -> v != null && v.contains(text)));
    }

    /** Taps the row whose column holds value; returns the result the picker set. */
    static Intent pick(MenuSearchActivity picker, String column, String value, int resultCode) {
        int index = column(picker, column).indexOf(value);
        assertTrue(value + " not in " + column(picker, column), index >= 0);
        picker.contentList.performItemClick(null, index + picker.contentList.getHeaderViewsCount(), 0);
        ShadowLooper.idleMainLooper();
        assertTrue("picker stayed open", picker.isFinishing());
        assertEquals(resultCode, Shadows.shadowOf(picker).getResultCode());
        return Shadows.shadowOf(picker).getResultIntent();
    }

    /** Hands the picker's answer back to the bill and waits until the bill shows text. */
    static void answer(BillActivity bill, ShadowActivity.IntentForResult pick, int code, Intent data, String text) throws InterruptedException {
        Shadows.shadowOf(bill).receiveResult(pick.intent, code, data);
        try {
            NewMainActivityTest.waitFor(() -> Screens.visibleTexts(bill).contains(text));
        } catch (AssertionError e) {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            throw new AssertionError("no " + text + ": " + Screens.visibleTexts(bill)
                    + (d == null ? "" : " dialog: " + NewMainActivityTest.dialogText(d)));
        }
    }

    // ------------------------------------------------------------------ jobs

    /** The partner picker of a sales bill lists the partners (Call 61), filters by name, and the pick fills the bill. */
    @Test
    public void partnerPickerFillsBill() throws Exception {
        BillActivity bill = openBill(1, "销售单");
        clickAfter(bill, "往来单位", "请选择");
        ShadowActivity.IntentForResult pick = started(bill, CustomerManage.class);
        CustomerManage picker = openList(CustomerManage.class, pick.intent);
        assertTrue(column(picker, "名称").toString(), column(picker, "名称").containsAll(List.of("华联超市", "永辉便利店")));
        search(picker, "永辉", "名称");
        assertEquals(List.of("永辉便利店"), column(picker, "名称"));
        Intent chosen = pick(picker, "名称", "永辉便利店", 1);
        assertEquals("2", chosen.getStringExtra("往来单位ID"));
        answer(bill, pick, 1, chosen, "永辉便利店");
    }

    /** The staff picker (Call 63) of a sales bill's 经手人 lists, filters and fills the bill. */
    @Test
    public void staffPickerFillsBill() throws Exception {
        BillActivity bill = openBill(1, "销售单");
        clickAfter(bill, "经手人", "请选择");
        ShadowActivity.IntentForResult pick = started(bill, EDchoiceActivility.class);
        assertEquals(63, pick.intent.getIntExtra("callno", 0));
        EDchoiceActivility picker = openList(EDchoiceActivility.class, pick.intent);
        assertTrue(column(picker, "职员名称").containsAll(List.of("王建国", "李娜", "张伟")));
        search(picker, "李", "职员名称");
        Intent chosen = pick(picker, "职员名称", "李娜", 63);
        assertEquals("2", chosen.getStringExtra("职员ID"));
        answer(bill, pick, 63, chosen, "李娜");
    }
    /** Shows the bill's tab (0 the header, 1 the lines) as a swipe would. */
    static void showTab(BillActivity bill, int tab) throws InterruptedException {
        ((androidx.viewpager2.widget.ViewPager2) bill.findViewById(com.fensatra.pro.R.id.view_pager)).setCurrentItem(tab, false);
        settle(5);
    }

    /** Picks a partner in the bill through its CustomerManage. */
    static void pickPartner(BillActivity bill, String name) throws InterruptedException {
        clickAfter(bill, "往来单位", "请选择");
        ShadowActivity.IntentForResult pick = started(bill, CustomerManage.class);
        CustomerManage picker = openList(CustomerManage.class, pick.intent);
        answer(bill, pick, 1, pick(picker, "名称", name, 1), name);
        settle(10);
    }

    /** Ticks the rows (by 账户名称) of a multi-choice AccountChoose and confirms; returns its answer. */
    static Intent tickAccounts(AccountChoose picker, String... names) throws InterruptedException {
        for (String name : names) {
            int row = column(picker, "账户名称").indexOf(name);
            assertTrue(name + " in " + column(picker, "账户名称"), row >= 0);
            android.view.View item = picker.contentList.getAdapter().getView(row + picker.contentList.getHeaderViewsCount(), null, picker.contentList);
            item.findViewById(com.fensatra.pro.R.id.checked).performClick();
        }
        picker.moreButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("account picker stayed open", picker.isFinishing());
        assertEquals(75, Shadows.shadowOf(picker).getResultCode());
        return Shadows.shadowOf(picker).getResultIntent();
    }

    /** A receipt's 多选 opens the account picker (Call 75); nothing ticked is refused; two ticked accounts become two lines. */
    @Test
    public void accountPickerAddsTwoLines() throws Exception {
        BillActivity bill = openBill(101, "收款单");
        pickPartner(bill, "华联超市");
        showTab(bill, 1);
        click(bill.findViewById(com.fensatra.pro.R.id.multadd));
        ShadowActivity.IntentForResult pick = started(bill, AccountChoose.class);
        AccountChoose picker = openList(AccountChoose.class, pick.intent);
        assertTrue(column(picker, "账户名称").toString(), column(picker, "账户名称").containsAll(List.of("现金", "建设银行", "预收账款")));
        assertTrue(!column(picker, "账户名称").contains("预付账款"));
        picker.moreButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("请先选择账户", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Intent chosen = tickAccounts(picker, "现金", "建设银行");
        answer(bill, pick, 75, chosen, "账户名称:建设银行");
        assertTrue(Screens.visibleTexts(bill).contains("账户名称:现金"));
    }
    /** A sales bill's 添加 opens the goods picker (Call 60), which lists and filters the goods; a tap returns it into the bill. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp") // every header row shown
    public void goodsPickerAddsLine() throws Exception {
        BillActivity bill = openBill(1, "销售单");
        SalesBillTest.pickOutWarehouse(bill); // goods are added for the chosen warehouse
        showTab(bill, 1);
        click(bill.findViewById(com.fensatra.pro.R.id.singleadd));
        ShadowActivity.IntentForResult pick = started(bill, GoodsSelectListActivity.class);
        GoodsSelectListActivity picker = openList(GoodsSelectListActivity.class, pick.intent);
        List<String> names = column(picker, "名称");
        assertTrue(names.toString(), names.size() > 1);
        String wanted = names.get(1);
        search(picker, wanted, "名称");
        picker.contentList.performItemClick(null, column(picker, "名称").indexOf(wanted) + picker.contentList.getHeaderViewsCount(), 0);
        NewMainActivityTest.waitFor(picker::isFinishing);
        assertEquals(9, Shadows.shadowOf(picker).getResultCode());
        answer(bill, pick, 9, Shadows.shadowOf(picker).getResultIntent(), wanted);
    }
}
