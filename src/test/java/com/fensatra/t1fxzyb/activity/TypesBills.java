package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import app.report.BaseScanFragment;
import app.util.ConfigLoader;
import com.fensatra.t1fxzyb.Screens;
import entry.ShowItemKeys;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Helpers of the "types" bill tests: a new bill opened from its tile the way the home screen opens it. */
final class TypesBills {
    private TypesBills() {}

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** Lets the clock run 2 s: the presenter applies its permissions (and registers its header hooks) 300 ms after they load. */
    static void ready() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Types text into the input id of the goods row of goods on bill page page and commits it as the input loses its focus. */
    static void typeInRow(BillActivity bill, int page, String goods, int id, String text) throws InterruptedException {
        MoneyPickersTest.showTab(bill, page);
        ready();
        androidx.recyclerview.widget.RecyclerView list = page(bill, page).findViewById(com.fensatra.pro.R.id.recyclerView);
        org.junit.Assert.assertEquals("goods list shown", android.view.View.VISIBLE, list.getVisibility());
        android.view.View row = null;
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), goods) != null) row = list.getChildAt(i);
        assertNotNull("no row " + goods + " in " + texts(bill), row);
        android.widget.EditText input = row.findViewById(id);
        org.junit.Assert.assertTrue(goods + ": input not editable", input.isEnabled() && input.isFocusable());
        input.setText(text);
        input.getOnFocusChangeListener().onFocusChange(input, false);
        settle();
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(40); }
    }

    /** The tile host (a BaseScanFragment, as on the home screen) and the module permissions it holds. */
    static final class Tiles {
        final BaseFragmentActivity host;
        final BaseScanFragment fragment;
        final ConfigLoader.PermissionMap model;

        Tiles() throws InterruptedException {
            ConfigLoader.clearCaches();
            Intent hostIntent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                    .putExtra("className", BaseScanFragment.class.getName());
            host = Robolectric.buildActivity(BaseFragmentActivity.class, hostIntent).setup().get();
            fragment = (BaseScanFragment) host.getSupportFragmentManager().getFragments().get(0);
            AtomicReference<ConfigLoader.PermissionMap> m = new AtomicReference<>();
            new ConfigLoader(fragment, "model").loadWithCallback(m::set);
            waitFor("module permissions", () -> m.get() != null);
            model = m.get();
        }

        /** Taps the new-bill tile of modelKey; returns the screen it starts (null when none starts). */
        Intent tap(String modelKey) throws InterruptedException {
            while (Shadows.shadowOf(host).getNextStartedActivity() != null) { /* drop earlier starts */ }
            new ShowItemKeys(ShowItemKeys.NEW_ORDER, modelKey).startActivity(fragment, model);
            AtomicReference<Intent> next = new AtomicReference<>();
            String title = support.OrderTypes.getTitles().get(modelKey);
            for (int i = 0; i < 100 && next.get() == null; i++) {
                ShadowLooper.idleMainLooper();
                Intent started = Shadows.shadowOf(host).getNextStartedActivity();
                // starts list app-wide: only the bill screen of this tile counts
                if (started != null && title.equals(started.getStringExtra("ordertypename"))) next.set(started);
                if (started == null) Thread.sleep(50);
            }
            return next.get();
        }

        /** Opens the bill screen of modelKey's tile. */
        BillActivity open(String modelKey) throws InterruptedException {
            Intent intent = tap(modelKey);
            assertNotNull(modelKey + ": the tile started no screen", intent);
            BillActivity bill = Robolectric.buildActivity(BillActivity.class, intent).setup().get();
            settle();
            return bill;
        }
    }


    static android.view.View find(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE) return null;
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { android.view.View f = find(g.getChildAt(i), text); if (f != null) return f; }
        }
        return null;
    }

    /** Clicks the clickable view around the text (a header row by its label, a button by its word). */
    static void click(android.app.Activity a, String text) {
        android.view.View v = find(a.getWindow().getDecorView(), text);
        assertNotNull("no view " + text + " in " + texts(a), v);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null;
        assertNotNull("nothing clickable around " + text, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }


    private static android.view.View clickable(android.view.View v) {
        if (v.getVisibility() != android.view.View.VISIBLE) return null;
        if (v.hasOnClickListeners()) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { android.view.View f = clickable(g.getChildAt(i)); if (f != null) return f; }
        }
        return null;
    }

    /** Clicks the header row labelled label: the row itself or the value beside the label. */
    static void clickRow(android.app.Activity a, String label) {
        android.view.View v = find(a.getWindow().getDecorView(), label);
        assertNotNull("no row " + label + " in " + texts(a), v);
        android.view.View target = null;
        while (target == null && v.getParent() instanceof android.view.View) {
            v = (android.view.View) v.getParent();
            target = clickable(v);
        }
        assertNotNull("nothing clickable around " + label, target);
        target.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the header row labelled label and answers its picker with resultCode and the row's columns. */
    static String pick(BillActivity bill, String label, int resultCode, String... columns) throws InterruptedException {
        clickRow(bill, label);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = Shadows.shadowOf(bill).getNextStartedActivityForResult();
        assertNotNull(label + ": no picker", started);
        Intent row = new Intent();
        for (int k = 0; k < columns.length; k += 2) row.putExtra(columns[k], columns[k + 1]);
        Shadows.shadowOf(bill).receiveResult(started.intent, resultCode, row);
        settle();
        return started.intent.getComponent().getClassName();
    }

    /** A goods row as the goods query (Call 60) hands it to the picker. */
    static java.util.Map<String, Object> goods(int id, String name, int unitId, String unit, double price, double qty, int storeId, String store) {
        java.util.Map<String, Object> g = new java.util.HashMap<>();
        Object[] empty = {"可用数量", 100.0, "库存数量", 100.0, "商品ID", id, "名称", name, "商品编码", "G" + id, "规格", "", "型号", "", "条码", "", "成本算法", "", "保质期", "", "产地", "", "税率", 0.0, "成本价", price / 2, "特价", "", "批次", "", "备注1", "", "赠品", false, "仓库ID", storeId, "仓库名称", store, "ListID", 0, "单位ID", unitId, "单位名称", unit, "换算率", 1.0, "批号", "", "出厂日期", "", "保质期截止日期", "", "单价", price, "数量", qty, "金额", 0.0, "折扣", 100.0, "折后单价", price, "折后金额", 0.0, "成本金额", 0.0, "第二计量单位ID", 0, "第二计量单位", "", "第二换算率", 0.0, "第二计量数量", 0.0, "notes", "", "pos", 0, "序列号", "", "List_ID", 0, "Bill_ID", 0, "货位名称", "", "货位ID", 0, "货位名称1", "", "货位ID1", 0, "保质期单位", "", "批次单据编号_ID", 0, "批次单据编号_Code", "", "源单据编号", "", "含税单价", price, "含税金额", 0.0, "备注2", "", "备注3", "", "序列号管理ID", 0, "验货数量", 0.0, "inTray", false, "outTray", false, "批号及保质期管理", false, "应计成本费用", 0.0, "运费税金", 0.0, "商品属性", 0, "批次赠送标识", false};
        for (int k = 0; k < empty.length; k += 2) g.put((String) empty[k], empty[k + 1]);
        for (String column : new String[] {"金额", "折后金额", "含税金额"}) g.put(column, price * qty); // as the picker computes them
        g.put("成本金额", price / 2 * qty);
        return g;
    }

    /** Clicks 添加 on the goods page and answers the goods picker (result 9, CommonData.bundle) with rows. */
    @SafeVarargs
    static String addGoods(BillActivity bill, java.util.Map<String, Object>... rows) throws InterruptedException {
        click(bill, "添加");
        org.robolectric.shadows.ShadowActivity.IntentForResult started = Shadows.shadowOf(bill).getNextStartedActivityForResult();
        assertNotNull("no goods picker", started);
        android.os.Bundle chosen = new android.os.Bundle();
        chosen.putParcelable("selectedList", new app.util.ParcelableList<>(java.util.Arrays.asList(rows)));
        app.util.CommonData.setBundle(chosen);
        Shadows.shadowOf(bill).receiveResult(started.intent, 9, new Intent().putExtra("ok", true));
        String last = String.valueOf(rows[rows.length - 1].get("名称"));
        for (int i = 0; i < 80 && !texts(bill).contains(last); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        settle();
        return started.intent.getComponent().getClassName();
    }


    /** The totals the bill's presenter computes for goods list index (BaseListPresenter.amountsAt). */
    static entry.BillAmounts amounts(BillActivity bill, int index) throws InterruptedException {
        AtomicReference<entry.BillAmounts> got = new AtomicReference<>();
        AtomicReference<Throwable> failed = new AtomicReference<>();
        ((app.bill.BaseListPresenter<?, ?, ?, ?>) bill.getPresenter5()).amountsAt(index)
                .subscribe(bill.getLifecycle(), got::set, failed::set);
        waitFor("totals of list " + index, () -> got.get() != null || failed.get() != null);
        if (failed.get() != null) throw new AssertionError("totals failed", failed.get());
        return got.get();
    }

    /** Sets a system setting (Call 97, for every bill type) in the stand-in's database. */
    static void setting(stub.ErpServer server, String name, int value) throws java.sql.SQLException {
        try (java.sql.PreparedStatement ps = server.db().prepareStatement("INSERT OR REPLACE INTO 系统配置 (类型ID, 内容, 值) VALUES (0, ?, ?)")) {
            ps.setString(1, name);
            ps.setInt(2, value);
            ps.executeUpdate();
        }
    }

    /** The latest message dialog's text. */
    static String lastMessage() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null ? "" : NewMainActivityTest.dialogText(d);
    }


    /** The lines of goods list index as "name qty×price=amount" (the amount the line computed). */
    static List<String> lines(BillActivity bill, int index) {
        List<String> out = new java.util.ArrayList<>();
        for (Object o : bill.getPresenter5().getItemsAt(index)) {
            app.bill.BillItem item = (app.bill.BillItem) o;
            out.add(item.get("名称") + " " + item.get("数量") + "×" + item.get("单价") + "=" + item.get("金额") + "/" + item.get("折后金额"));
        }
        return out;
    }

    /**
     * 提交 with the choice named choice, confirmed; waits for the list screen the bill opens and returns the
     * number the stand-in gave the stored bill of typeId (its lines counted into lines[0]).
     */
    /** Clicks the submit menu and confirms the choice (提交, 保存草稿 …) in its dialog. */
    static void submitAs(BillActivity bill, String choice) throws InterruptedException {
        ready();
        Shadows.shadowOf(bill).clickMenuItem(BillActivity.MENU_SUBMIT);
        waitFor("submit choices", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListAdapter options = dialog.getListView().getAdapter();
        int at = -1;
        for (int i = 0; i < options.getCount(); i++) if (choice.equals(String.valueOf(options.getItem(i)))) at = i;
        org.junit.Assert.assertTrue("no choice " + choice, at >= 0);
        dialog.getListView().performItemClick(null, at, at);
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static String submit(BillActivity bill, stub.ErpServer server, int typeId, String choice, int[] lines) throws Exception {
        return submit(bill, server, typeId, 0, choice, lines);
    }

    /** The same for the bill billId (0: the newest of typeId); its list shows it and no other bill of its type. */
    static String submit(BillActivity bill, stub.ErpServer server, int typeId, int billId, String choice, int[] lines) throws Exception {
        while (Shadows.shadowOf(bill).getNextStartedActivity() != null) { /* the pickers started so far */ }
        submitAs(bill, choice);
        AtomicReference<Intent> list = new AtomicReference<>();
        for (int i = 0; i < 200 && list.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(bill).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().endsWith("BaseFragmentActivity")) list.set(next);
            else Thread.sleep(50);
        }
        String number = null;
        try (java.sql.PreparedStatement ps = server.db().prepareStatement(
                "SELECT b.单据编号, (SELECT count(*) FROM 单据明细 d WHERE d.单据ID = b.单据ID) FROM 单据 b WHERE b.单据类型ID = ? AND ? IN (0, b.单据ID) ORDER BY b.单据ID DESC LIMIT 1")) {
            ps.setInt(1, typeId);
            ps.setInt(2, billId);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { number = rs.getString(1); lines[0] = rs.getInt(2); }
            }
        }
        assertNotNull("no list opened: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " / " + lastMessage() + " / " + texts(bill) + " / stored " + number, list.get());
        assertNotNull("no bill of type " + typeId + " stored", number);
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, list.get()).setup().get();
        String n = number;
        waitFor("bill " + number + " in its list", () -> shown(screen).contains(n));
        try (java.sql.PreparedStatement ps = server.db().prepareStatement("SELECT 单据编号 FROM 单据 WHERE 单据类型ID = ? AND 单据编号 <> ?")) {
            ps.setInt(1, typeId);
            ps.setString(2, n);
            try (java.sql.ResultSet rs = ps.executeQuery()) { // the list searches for the saved bill's number
                while (rs.next()) org.junit.Assert.assertFalse(rs.getString(1) + " listed too", shown(screen).contains(rs.getString(1)));
            }
        }
        return number;
    }

    /** The texts a screen shows outside its input boxes (a list's search box holds the number searched for). */
    static String shown(android.app.Activity a) {
        StringBuilder out = new StringBuilder();
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>(List.of(a.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            android.view.View v = views.pop();
            if (v.getVisibility() != android.view.View.VISIBLE) continue;
            if (v instanceof android.widget.TextView && !(v instanceof android.widget.EditText)) out.append(((android.widget.TextView) v).getText()).append(" | ");
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.push(((android.view.ViewGroup) v).getChildAt(i));
        }
        return out.toString();
    }

    static List<String> texts(android.app.Activity a) {
        return Screens.visibleTexts(a);
    }
    /** The view of bill page page (0 the header, 1 the first goods list, 2 the exchange's in list). */
    static android.view.View page(BillActivity bill, int page) {
        return ((androidx.fragment.app.Fragment) ((app.bill.BasePresenter<?>) bill.getPresenter5()).getTabView(page)).requireView();
    }

    /** addGoods through the 添加 of goods page page (2: the exchange's in side); waits for its list to hold the rows. */
    @SafeVarargs
    static void addGoodsOn(BillActivity bill, int page, java.util.Map<String, Object>... rows) throws InterruptedException {
        android.view.View add = find(page(bill, page), "添加");
        assertNotNull("no 添加 on page " + page, add);
        add.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = Shadows.shadowOf(bill).getNextStartedActivityForResult();
        assertNotNull("no goods picker", started);
        android.os.Bundle chosen = new android.os.Bundle();
        chosen.putParcelable("selectedList", new app.util.ParcelableList<>(java.util.Arrays.asList(rows)));
        app.util.CommonData.setBundle(chosen);
        Shadows.shadowOf(bill).receiveResult(started.intent, 9, new Intent().putExtra("ok", true));
        waitFor("lines on page " + page, () -> bill.getPresenter5().getItemsAt(page - 1).size() >= rows.length);
        settle();
    }
}
