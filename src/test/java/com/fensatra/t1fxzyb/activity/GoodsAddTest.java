/*
 * Drives the goods-entry screen end to end under Robolectric, against an ErpServer that is started
 * and logged into as admin before each test and stopped after it. Helpers lay out the unit price
 * table, reach a cell by column, type into a cell by firing its focus listener, and pick a unit
 * from the unit dictionary fragment. The tests click through the screens, wait on their
 * asynchronous loads, and then read the rows the save left in the server's database. They rely on
 * the seeded goods, units and codes, such as the next code 0103 and goods 11.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import java.sql.ResultSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stub.ErpServer;

/** A goods added through GoodsAddActivity with two units, a price, barcodes and a photo. */
@RunWith(RobolectricTestRunner.class)
public class GoodsAddTest {
    private ErpServer server;

    @Before
    public void setUp() throws Exception {
        // State cached by earlier tests is cleared first, so each test sees only this test's
        // server.
        app.util.ConfigLoader.clearCaches();
        PhotoSignInTest.forgetFileRoots();
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the view holder at an adapter position of the unit price table, or null when that
     * position is not among the laid-out rows.
     */
    private static RecyclerView.ViewHolder row(GoodsAddActivity add, int position) {
        RecyclerView table = add.getBinding().unitList;
        // A RecyclerView creates holders only during layout, so the table is measured at an exact
        // 1080 px width and at most 1200 px height, then laid out. Without this the lookup finds
        // no holder.
        table.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        table.layout(0, 0, 1080, 1200);
        return table.findViewHolderForAdapterPosition(position);
    }

    /** Cell i of a price-table row (R.array.goodsPrices column i). */
    private static TextView cell(GoodsAddActivity add, int position, int i) {
        View v = row(add, position).itemView;
        ViewGroup fixed = v.findViewById(R.id.titlecolum), scrolling = v.findViewById(R.id.scrolllayout);
        // Columns 0 and 1 sit in the fixed title part of the row and the rest in its scrolling
        // part. Column 13, for example, is child 11 of the scrolling layout.
        return (TextView) (i < 2 ? fixed.getChildAt(i) : scrolling.getChildAt(i - 2));
    }

    /** Types into a cell and leaves it, as its focus listener expects. */
    private static void type(TextView cell, String text) {
        cell.setText(text);
        // setText alone does not commit the value, so the listener is called with hasFocus false.
        // Idling the main looper then runs whatever the listener posted.
        cell.getOnFocusChangeListener().onFocusChange(cell, false);
        ShadowLooper.idleMainLooper();
    }

    /** The unit cell opens the unit dictionary (Call 128); the unit picked comes back to the row. */
    private static void pickUnit(GoodsAddActivity add, int position, String unit) throws InterruptedException {
        // Clicking the unit column of the row shows the UnitSelectFragment, which loads its list
        // asynchronously.
        cell(add, position, 1).performClick();
        ShadowLooper.idleMainLooper();
        app.report.UnitSelectFragment units = add.getUnitList();
        // The wait ends only once the fragment has a view and its list holds at least five units,
        // so the search below runs over the loaded dictionary.
        NewMainActivityTest.waitFor(() -> units.getView() != null && WarningsGoodsTest.find(units.getView(), RecyclerView.class).getAdapter().getItemCount() >= 5);
        RecyclerView list = PhotoSignInTest.grid(units.getView());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            // Every entry whose text equals the wanted unit is clicked; each item view is itself
            // the TextView that shows the unit.
            if (unit.contentEquals(((TextView) item).getText())) item.performClick();
        }
        // action_view confirms the choice and hands the unit back to the row, as the check on
        // column 1 then shows.
        units.getView().findViewById(R.id.action_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(unit, cell(add, position, 1).getText().toString());
    }

    @Test
    public void addGoodsWithTwoUnitsPriceAndPhoto() throws Exception {
        GoodsManage manage = GoodsStockTest.goodsList(null);
        WarningsGoodsTest.rows(manage);
        manage.findViewById(R.id.action_view).performClick();
        ShadowActivity.IntentForResult[] open = new ShadowActivity.IntentForResult[1];
        // The started intent is caught inside the wait and kept in a one-element array, because a
        // lambda can only assign to an element of an effectively final local.
        NewMainActivityTest.waitFor(() -> (open[0] = Shadows.shadowOf(manage).getNextStartedActivityForResult()) != null);
        GoodsAddActivity add = Robolectric.buildActivity(GoodsAddActivity.class, open[0].intent).setup().get();
        // The screen fetches a code for the new goods; waiting for the expected 0103 shows that
        // its loading is done.
        NewMainActivityTest.waitFor(() -> "0103".contentEquals(add.getBinding().code.getText()));

        // no name yet: the code's own message
        add.findViewById(R.id.action_view).performClick();
        assertEquals("请输入商品名称", ShadowToast.getTextOfLatestToast());

        add.getBinding().name.setText("怡宝纯净水");
        add.getBinding().category.performClick();
        ShadowActivity.IntentForResult category = Shadows.shadowOf(add).getNextStartedActivityForResult();
        // The category field starts a picker for result with callno 76. The test answers it itself
        // with request code 76 and category ID 1, without running the picker.
        assertEquals(76, category.intent.getIntExtra("callno", 0));
        Shadows.shadowOf(add).receiveResult(category.intent, 76, new Intent().putExtra("商品名称", "酒水饮料").putExtra("s_ID", "1"));
        NewMainActivityTest.waitFor(() -> "酒水饮料".contentEquals(add.getBinding().category.getText()));

        // Row 0 is the header, row 1 the base unit, and row 2 the auxiliary unit that the header
        // click below adds. Picking for row 2 works only after that click.
        pickUnit(add, 1, "瓶");
        type(cell(add, 1, 13), "2.5"); // 零售价 of the base unit
        cell(add, 0, 0).performClick(); // header: add an auxiliary unit
        ShadowLooper.idleMainLooper();
        pickUnit(add, 2, "箱");
        // With conversion 12 and the base retail price 2.5 set above, the box's retail price
        // follows as 12 × 2.5 = 30.0. The query below expects that value under 单位ID 2.
        type(cell(add, 2, 2), "12"); // 换算率: its prices follow the base unit's
        ((EditText) add.getBinding().barCodeLayout.getChildAt(0).findViewById(R.id.barCode)).setText("6901234567892");
        ((EditText) add.getBinding().barCodeLayout.getChildAt(1).findViewById(R.id.barCode)).setText("16901234567899");

        // A photo taken in the goods photo grid
        View photos = add.findViewById(R.id.imageLayout);
        RecyclerView grid = PhotoSignInTest.grid(photos);
        // The photo is an 800 × 600 JPEG placed in the grid of the goods photo layout.
        PhotoSignInTest.takePhoto(add, grid, 1, PhotoSignInTest.jpeg(800, 600));

        add.findViewById(R.id.action_view).performClick();
        // The save is asynchronous, so the toast is read only after the screen is finishing.
        NewMainActivityTest.waitFor(add::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        // One query reads four things for the goods saved under code 0103: its photo index list,
        // its count of unit rows, the retail price of unit 2, and its count of photo rows.
        try (ResultSet rs = server.db().createStatement().executeQuery(
                "SELECT g.商品ID, g.图片序号集合, (SELECT count(*) FROM 商品单位 u WHERE u.商品ID = g.商品ID), "
                        + "(SELECT u.零售价 FROM 商品单位 u WHERE u.商品ID = g.商品ID AND u.单位ID = 2), "
                        + "(SELECT count(*) FROM 商品图片 i WHERE i.商品ID = g.商品ID) FROM 商品 g WHERE g.商品编码 = '0103'")) {
            assertTrue(rs.next());
            assertEquals("1", rs.getString(2));
            assertEquals(2, rs.getInt(3));
            assertEquals(30.0, rs.getDouble(4), 0.001);
            assertEquals(2, rs.getInt(5));
        }
        // The saved goods must be found both by its code and by its second barcode, and each
        // search must give exactly one row that names it.
        for (String search : new String[]{"0103", "16901234567899"}) {
            List<String> rows = WarningsGoodsTest.rows(GoodsStockTest.goodsList(search));
            assertTrue(search + rows, rows.size() == 1 && rows.get(0).contains("怡宝纯净水"));
        }
    }

    /** The unit dictionary's add button opens UnitFormFragment; the unit saved (Call 197) is listed for picking. */
    @Test
    public void addUnitToDictionary() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GoodsAddActivity.class);
        GoodsAddActivity add = Robolectric.buildActivity(GoodsAddActivity.class, intent).setup().get();
        // Two table rows mean the header and the empty base-unit row are in place.
        NewMainActivityTest.waitFor(() -> add.getBinding().unitList.getAdapter().getItemCount() == 2);
        cell(add, 1, 1).performClick();
        ShadowLooper.idleMainLooper();
        app.report.UnitSelectFragment units = add.getUnitList();
        NewMainActivityTest.waitFor(() -> units.getView() != null && WarningsGoodsTest.find(units.getView(), RecyclerView.class).getAdapter().getItemCount() >= 5);
        // The filter button of the unit fragment opens the add-unit dialog, registered under the
        // tag addUnit in the fragment's parent manager.
        units.getView().findViewById(R.id.filter).performClick();
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.Fragment dialog = units.getParentFragmentManager().findFragmentByTag("addUnit");
        NewMainActivityTest.waitFor(() -> dialog.getView() != null || ((androidx.fragment.app.DialogFragment) dialog).getDialog() != null);
        View form = ((androidx.fragment.app.DialogFragment) dialog).getDialog().getWindow().getDecorView();
        // collect gathers the form's EditTexts in child order. Input 0 takes the unit name and
        // input 1 the code that the final query checks.
        RecyclerView fields = PhotoSignInTest.grid(WarningsGoodsTest.find(form, RecyclerView.class));
        List<EditText> inputs = new java.util.ArrayList<>();
        collect(fields, inputs);
        // the form keeps an entry when its field loses focus
        inputs.get(1).setText("T2");
        // The code is entered before the name, and each is committed by calling its focus listener
        // with hasFocus false.
        inputs.get(1).getOnFocusChangeListener().onFocusChange(inputs.get(1), false);
        inputs.get(0).setText("桶");
        inputs.get(0).getOnFocusChangeListener().onFocusChange(inputs.get(0), false);
        ShadowLooper.idleMainLooper();
        View submit = null;
        // The submit control is the bound holder whose text is 提交; positions without a holder are
        // skipped.
        for (int i = 0; i < fields.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = fields.findViewHolderForAdapterPosition(i);
            if (h != null && h.itemView instanceof TextView && "提交".contentEquals(((TextView) h.itemView).getText())) submit = h.itemView;
        }
        submit.performClick();
        // The new unit must appear in the dictionary, which then lists six entries.
        WarningsGoodsTest.waitOn(add, () -> WarningsGoodsTest.find(units.getView(), RecyclerView.class).getAdapter().getItemCount() == 6);
        // The join checks that exactly one unit named 桶 has the code T2 in its info row.
        try (ResultSet rs = server.db().createStatement().executeQuery("SELECT count(*) FROM 计量单位 n JOIN 计量单位信息 i ON i.单位ID = n.单位ID WHERE n.单位名称 = '桶' AND i.编码 = 'T2'")) {
            assertTrue(rs.next() && rs.getInt(1) == 1);
        }
    }

    /** Turned with the add-unit dialog open: the screen comes back with its photo grid, the dialog closed. */
    @Test
    public void turnedWithUnitDialogOpen() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GoodsAddActivity.class);
        org.robolectric.android.controller.ActivityController<GoodsAddActivity> screen = Robolectric.buildActivity(GoodsAddActivity.class, intent).setup();
        NewMainActivityTest.waitFor(() -> screen.get().getBinding().unitList.getAdapter().getItemCount() == 2);
        cell(screen.get(), 1, 1).performClick();
        ShadowLooper.idleMainLooper();
        app.report.UnitSelectFragment units = screen.get().getUnitList();
        NewMainActivityTest.waitFor(() -> units.getView() != null);
        units.getView().findViewById(R.id.filter).performClick();
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity as a configuration change does, and returns
        // the new instance.
        GoodsAddActivity turned = screen.recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(null, turned.getSupportFragmentManager().findFragmentByTag("addUnit"));
        // The photo grid must come back with at least one item. The check allows for the grid or
        // its adapter not existing yet while the wait runs.
        NewMainActivityTest.waitFor(() -> {
            RecyclerView grid = WarningsGoodsTest.find(turned.findViewById(R.id.imageLayout), RecyclerView.class);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0;
        });
    }

    /** Edit: GoodsDescription's edit button opens the goods in GoodsAddActivity; a new name is saved, units and prices kept. */
    @Test
    public void editGoodsFromDetail() throws Exception {
        // Goods 11 gets a stored photo row (序号 1, 缩略图 0, a 40 × 30 JPEG), and its index list is
        // set to 1.
        try (java.sql.PreparedStatement ps = server.db().prepareStatement("INSERT INTO 商品图片 VALUES (11, 1, 0, ?)")) {
            ps.setBytes(1, PhotoSignInTest.jpeg(40, 30));
            ps.executeUpdate(); // a photo stored before: the edit keeps it
        }
        server.db().createStatement().executeUpdate("UPDATE 商品 SET 图片序号集合 = '1' WHERE 商品ID = 11");
        server.db().createStatement().executeUpdate("UPDATE 商品 SET 商品属性 = 2, 成本算法 = 1 WHERE 商品ID = 11"); // 组合商品, 先进先出: kept by the edit
        // The detail is reached as a user reaches it: the list filtered by code 0101, then its
        // first data row after the headers clicked.
        GoodsManage manage = GoodsStockTest.goodsList("0101");
        WarningsGoodsTest.rows(manage);
        android.widget.ListView list = WarningsGoodsTest.find(manage.getWindow().getDecorView(), android.widget.ListView.class);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        GoodsDescription detail = Robolectric.buildActivity(GoodsDescription.class, Shadows.shadowOf(manage).getNextStartedActivityForResult().intent).setup().get();
        NewMainActivityTest.waitFor(() -> WarningsGoodsTest.rowsNow(detail).toString().contains("辅助单位1名称:箱"));
        detail.findViewById(R.id.action_view).performClick();
        ShadowActivity.IntentForResult[] open = new ShadowActivity.IntentForResult[1];
        WarningsGoodsTest.waitOn(detail, () -> (open[0] = Shadows.shadowOf(detail).getNextStartedActivityForResult()) != null);
        GoodsAddActivity edit = Robolectric.buildActivity(GoodsAddActivity.class, open[0].intent).setup().get();
        // Three table rows are the header, the base unit and the 箱 unit loaded from the goods.
        WarningsGoodsTest.waitOn(edit, () -> edit.getBinding().unitList.getAdapter().getItemCount() == 3);
        assertEquals("青岛啤酒经典", edit.getBinding().name.getText().toString());
        assertEquals("箱", cell(edit, 2, 1).getText().toString());
        edit.getBinding().name.setText("青岛啤酒经典500");
        // Only the name changes. The save must keep two unit rows, 箱's retail price of 70.0, the
        // one photo row, the index list 1, and the attributes 2 and 1.
        edit.findViewById(R.id.action_view).performClick();
        WarningsGoodsTest.waitOn(edit, edit::isFinishing);
        // SQLite's || joins 商品属性 and 成本算法 with a space, so the kept values read back as "2 1".
        try (ResultSet rs = server.db().createStatement().executeQuery(
                "SELECT g.商品名称, (SELECT count(*) FROM 商品单位 u WHERE u.商品ID = 11), "
                        + "(SELECT u.零售价 FROM 商品单位 u WHERE u.商品ID = 11 AND u.单位ID = 2), "
                        + "(SELECT count(*) FROM 商品图片 i WHERE i.商品ID = 11), g.图片序号集合, g.商品属性 || ' ' || g.成本算法 FROM 商品 g WHERE g.商品ID = 11")) {
            assertTrue(rs.next());
            assertEquals("青岛啤酒经典500", rs.getString(1));
            assertEquals(2, rs.getInt(2));
            assertEquals(70.0, rs.getDouble(3), 0.001);
            assertEquals(1, rs.getInt(4));
            assertEquals("1", rs.getString(5));
            assertEquals("2 1", rs.getString(6));
        }
    }

    /**
     * Walks the view tree depth first, adding each EditText before looking into any children it
     * has.
     */
    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
