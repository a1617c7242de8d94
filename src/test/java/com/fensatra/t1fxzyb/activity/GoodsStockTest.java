/*
 * Exercises the goods list, the stock query screens, the goods detail, the full-screen image
 * viewer and the price-tracking configuration, against an ErpServer started and logged into as
 * admin before each test. goodsList builds the goods list with an optional search filter and is
 * shared with the goods-entry tests. sql runs a parameterised update on the server's database, so
 * a test can grant permissions or add photos before opening a screen. Each test builds a screen
 * with Robolectric, catches the intent it starts, and builds the next screen from that intent. It
 * then checks the shown rows and, where a file is served, the bytes at its address.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.Screens;
import com.fensatra.t1fxzyb.TestSession;
import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stub.ErpServer;

/** Goods list, stock query, goods detail, full-screen images, price-tracking flags. */
@RunWith(RobolectricTestRunner.class)
public class GoodsStockTest {
    private ErpServer server;

    @Before
    public void setUp() {
        // Cached configuration from an earlier test is cleared, so permissions and flags come from
        // this test's server.
        app.util.ConfigLoader.clearCaches();
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** GoodsManage as the "sp" tile opens it (ShowItemKeys.openReport), or as the main screen's scan does with "filter". */
    static GoodsManage goodsList(String filter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), app.util.AppUtils.getActivityClasses().get("sp"));
        intent.putExtra("title", "商品信息列表");
        // With a null filter the extra is left out and the unfiltered list opens.
        if (filter != null) intent.putExtra("filter", filter);
        // setup takes the activity through create, start and resume. Its rows load afterwards, so
        // callers wait for them.
        return Robolectric.buildActivity(GoodsManage.class, intent).setup().get();
    }

    static void sql(ErpServer server, String sql, Object... args) throws Exception {
        try (PreparedStatement ps = server.db().prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, so args[i] binds to parameter i + 1. The try
            // block closes the statement even when the update throws.
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /** The list, a search by barcode (the main screen's scan) and by code, and a category of the tree. */
    @Test
    public void goodsListSearchAndTree() throws Exception {
        List<String> all = WarningsGoodsTest.rows(goodsList(null));
        // The seed holds four goods, so the unfiltered list shows four rows.
        assertEquals(all.toString(), 4, all.size());
        // A barcode and a goods code both go through the same filter extra, and each narrows the
        // list to one goods.
        List<String> byBarcode = WarningsGoodsTest.rows(goodsList("6921168509256"));
        assertTrue(byBarcode.toString(), byBarcode.size() == 1 && byBarcode.get(0).contains("农夫山泉"));
        List<String> byCode = WarningsGoodsTest.rows(goodsList("0201"));
        assertTrue(byCode.toString(), byCode.size() == 1 && byCode.get(0).contains("伊利纯牛奶"));

        GoodsManage manage = goodsList(null);
        WarningsGoodsTest.rows(manage);
        android.view.ViewGroup container = manage.findViewById(R.id.listContainer); // the list, then the goods-type radio row under it
        // The container is measured at exactly 480 × 800 and laid out so that child positions are
        // known. The radio row must start no higher than the list's bottom, so the two do not
        // overlap.
        container.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 480, 800);
        assertTrue(container.getChildAt(1).getTop() >= container.getChildAt(0).getBottom());
        manage.ensureDefaultMenu();
        ListView menu = manage.findViewById(R.id.menulist);
        // The category menu is filled asynchronously, so the wait holds until it has at least four
        // entries.
        NewMainActivityTest.waitFor(() -> menu.getAdapter().getCount() >= 4);
        int dairy = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (WarningsGoodsTest.texts(menu.getAdapter().getView(i, null, menu)).contains("乳制品")) dairy = i;
        assertTrue("no category 乳制品", dairy >= 0);
        menu.getAdapter().getView(dairy, null, menu).findViewById(R.id.itemName).performClick();
        ListView list = WarningsGoodsTest.find(manage.getWindow().getDecorView(), ListView.class);
        // Header and footer views are subtracted, so only goods rows are counted.
        NewMainActivityTest.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        assertTrue(WarningsGoodsTest.rows(manage).get(0).contains("伊利纯牛奶"));
    }

    /** NowStockSearch (a scanned barcode names the goods, Call 12) -> NowStockList (Call 91) -> a row's stock per warehouse (StockListDetal, Call 115), in the large unit. */
    @Test
    public void stockQuery() throws Exception {
        // INSERT OR REPLACE makes the grant work whether or not a row for user 1 and this item
        // already exists.
        sql(server, "INSERT OR REPLACE INTO 项目权限 (UserID, 权限项, 权限) VALUES (1, '库存状况表', 1)");
        // the list's filter choice as its dialog saves it: no zero, no negative, no stopped goods (photos or not)
        app.util.PrefsHelper.putUserValue(RuntimeEnvironment.getApplication(), NowStockList.class.getName(), 7L);
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), app.util.AppUtils.getActivityClasses().get("kc"));
        NowStockSearch search = Robolectric.buildActivity(NowStockSearch.class, tile).setup().get();
        android.widget.EditText name = search.findViewById(R.id.goodsname);
        // The scan arrives as a broadcast with the code under result, and the search screen names
        // the goods from it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.scanner.scan").putExtra("result", "16907992500130"));
        NewMainActivityTest.waitFor(() -> "伊利纯牛奶".contentEquals(name.getText()));
        search.findViewById(R.id.search).performClick();
        Intent[] next = new Intent[1];
        NewMainActivityTest.waitFor(() -> (next[0] = Shadows.shadowOf(search).getNextStartedActivity()) != null);
        NowStockList stock = Robolectric.buildActivity(NowStockList.class, next[0]).setup().get();
        List<String> rows = WarningsGoodsTest.rows(stock);
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).contains("伊利纯牛奶") && rows.get(0).contains("368"));
        // the title's choice 辅助单位1: the 提 of 16; 总仓 has 320, 300 available -> 20, 18.75
        stock.findViewById(R.id.title).performClick();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.week).performClick();
        // In 提 of 16, the total 368 reads 368 / 16 = 23, shown as 23.00提.
        NewMainActivityTest.waitFor(() -> WarningsGoodsTest.rowsNow(stock).toString().contains("23.00提"));
        ListView list = WarningsGoodsTest.find(stock.getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent detail = Shadows.shadowOf(stock).getNextStartedActivity();
        assertEquals(StockListDetal.class.getName(), detail.getComponent().getClassName());
        StockListDetal perStore = Robolectric.buildActivity(StockListDetal.class, detail).setup().get();
        List<String> stores = WarningsGoodsTest.rows(perStore);
        // Per warehouse, 总仓's 320 and 300 become 20 and 18.75 提. 门店仓's 368 − 320 = 48 becomes 48 /
        // 16 = 3.
        assertTrue(stores.toString(), stores.size() == 2 && stores.get(0).contains("总仓") && stores.get(0).contains("18.75") && stores.get(0).contains("20")
                && stores.get(1).contains("门店仓") && stores.get(1).contains("3"));
    }

    /** A list row opens GoodsDescription, which shows the goods record of Call 13 with its units. */
    @Test
    public void goodsDetail() throws Exception {
        GoodsManage manage = goodsList("0101");
        WarningsGoodsTest.rows(manage);
        ListView list = WarningsGoodsTest.find(manage.getWindow().getDecorView(), ListView.class);
        // The first data row after the headers is clicked, which starts GoodsDescription for
        // result.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = Shadows.shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(GoodsDescription.class.getName(), next.intent.getComponent().getClassName());
        GoodsDescription detail = Robolectric.buildActivity(GoodsDescription.class, next.intent).setup().get();
        // The wait ends when the auxiliary unit row appears; the rows are then read again for the
        // name, the unit and the retail price.
        NewMainActivityTest.waitFor(() -> WarningsGoodsTest.rowsNow(detail).toString().contains("辅助单位1名称:箱"));
        String shown = WarningsGoodsTest.rows(detail).toString();
        assertTrue(shown, shown.contains("名称:青岛啤酒经典") && shown.contains("单位:瓶") && shown.contains("零售价:6"));
    }

    /** A goods photo in the list opens ImageDetail on the address where the stand-in serves the stored photo. */
    @Test
    public void imagesFullScreen() throws Exception {
        // A 37 × 23 PNG is encoded to bytes and stored as photo 1 of goods 12. The goods' index
        // list is set to 1 so that the list row shows a photo.
        java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(37, 23, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(png, "png", bytes);
        sql(server, "INSERT INTO 商品图片 (商品ID, 序号, 缩略图, 图片) VALUES (12, 1, 0, ?)", bytes.toByteArray());
        sql(server, "UPDATE 商品 SET 图片序号集合 = '1' WHERE 商品ID = 12");
        GoodsManage manage = goodsList("0102");
        WarningsGoodsTest.rows(manage);
        ListView list = WarningsGoodsTest.find(manage.getWindow().getDecorView(), ListView.class);
        // The row view is produced straight from the adapter, so its ImageView can be found
        // without a layout pass.
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        android.widget.ImageView photo = WarningsGoodsTest.find(row, android.widget.ImageView.class);
        assertNotNull(photo);
        photo.performClick();
        Intent next = Shadows.shadowOf(manage).getNextStartedActivity();
        String[] urls = next.getStringArrayExtra("urlPaths");
        // Exactly one address is passed on, and it must carry the encoded parameter 12%2C1%2C1, in
        // which %2C is an encoded comma.
        assertTrue(java.util.Arrays.toString(urls), urls.length == 1 && urls[0].contains("Imge.api?Param=12%2C1%2C1"));
        ImageDetail detail = Robolectric.buildActivity(ImageDetail.class, next).setup().get();
        androidx.viewpager2.widget.ViewPager2 pages = WarningsGoodsTest.find(detail.getWindow().getDecorView(), androidx.viewpager2.widget.ViewPager2.class);
        // One address gives one page in the ViewPager2.
        assertEquals(1, pages.getAdapter().getItemCount());
        // the page's address answers with the stored photo (Glide's drawing of it is not waited for)
        try (java.io.InputStream in = new java.net.URL(urls[0]).openStream()) {
            // The bytes served at the address must equal the PNG stored above, byte for byte.
            assertTrue(java.util.Arrays.equals(bytes.toByteArray(), in.readAllBytes()));
        }
    }

    /** ConfigLoader "price_tracked" merges both Call 140 answers into the bill screens' flags. */
    @Test
    public void priceTrackingFlags() throws Exception {
        org.robolectric.android.controller.ActivityController<AboutMe> c = Robolectric.buildActivity(AboutMe.class);
        // The theme is set on the not-yet-created activity, so setup creates it with that theme.
        c.get().setTheme(R.style.AppTheme_NoActionBar);
        Activity host = c.setup().get();
        // The callback's map is kept in a one-element array, so the lambda can store it and the
        // wait can poll for it.
        app.util.ConfigLoader.PermissionMap[] flags = new app.util.ConfigLoader.PermissionMap[1];
        // The loader takes a BaseActivity host and the key price_tracked, and reports its merged
        // map through the callback.
        new app.util.ConfigLoader((BaseActivity) host, "price_tracked").loadWithCallback(map -> flags[0] = map);
        NewMainActivityTest.waitFor(() -> flags[0] != null);
        // Both the sales bill flag and the sales order flag must come back as Boolean.TRUE.
        assertEquals(Boolean.TRUE, flags[0].get("销售单默认价格跟踪"));
        assertEquals(Boolean.TRUE, flags[0].get("销售订单默认价格跟踪"));
    }
}
