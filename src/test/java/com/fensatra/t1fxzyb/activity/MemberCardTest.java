/*
 * Drives the member card screens under Robolectric against a stub ERP server, which is started and
 * logged in as admin before each test and stopped after it. One test searches a card by number
 * from the "vip" tile, answers the card's password prompt and checks the figures in the detail
 * dialog. The other opens the card check screen as a bill would, picks a card in choose mode and
 * reads the card back from the result intent. Each screen is built from the intent the previous
 * one started, and asynchronous work is awaited with waitFor or drained with idleMainLooper before
 * any text is read.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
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

/** Member cards searched and viewed (with the card password), and picked into a bill. */
@RunWith(RobolectricTestRunner.class)
public class MemberCardTest {
    private ErpServer server;

    @Before
    public void setUp() throws Exception {
        app.util.ConfigLoader.clearCaches();
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        // INSERT OR REPLACE lets this grant to UserID 1 succeed whether or not the row already
        // exists.
        GoodsStockTest.sql(server, "INSERT OR REPLACE INTO 项目权限 (UserID, 权限项, 权限) VALUES (1, '过生日会员查询', 1)");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * getShownDialogs also keeps dialogs that were dismissed, so only those still showing add
     * their texts.
     */
    private static String dialogTexts() {
        StringBuilder all = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) all.append(WarningsGoodsTest.texts(d.getWindow().getDecorView()));
        return all.toString();
    }

    /** The "vip" tile's search by card number lists the card; a password card opens after its password. */
    @Test
    public void memberCardSearchAndView() throws Exception {
        // The password is stored in TokenCodec's encoded form, while the dialog below is given the
        // plain 8888.
        GoodsStockTest.sql(server, "UPDATE 会员卡 SET 密码 = ? WHERE 卡号 = 'VIP0002'", app.util.TokenCodec.INSTANCE.encode("8888"));
        // The activity class comes from the app's tile map under the key "vip", so the search
        // opens as the tile opens it.
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), app.util.AppUtils.getActivityClasses().get("vip"));
        MemberShipSearch search = Robolectric.buildActivity(MemberShipSearch.class, tile).setup().get();
        ((EditText) search.findViewById(R.id.cardno)).setText("VIP0002");
        search.findViewById(R.id.search).performClick();
        // The search screen only starts the result list, so the list is built from the intent it
        // started.
        Intent next = Shadows.shadowOf(search).getNextStartedActivity();
        MemberShipResult result = Robolectric.buildActivity(MemberShipResult.class, next).setup().get();
        List<String> rows = WarningsGoodsTest.rows(result);
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).contains("VIP0002") && rows.get(0).contains("刘洋"));

        ListView list = WarningsGoodsTest.find(result.getWindow().getDecorView(), ListView.class);
        // The position is offset by the header count so the first data row is clicked.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        NewMainActivityTest.waitFor(() -> dialogTexts().contains("请输入此会员卡密码"));
        androidx.appcompat.app.AlertDialog ask = null;
        // The last showing AlertDialog is kept as the password prompt.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d instanceof androidx.appcompat.app.AlertDialog) ask = (androidx.appcompat.app.AlertDialog) d;
        WarningsGoodsTest.find(ask.getWindow().getDecorView(), EditText.class).setText("8888");
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the intent, because a lambda may only capture
        // effectively final locals.
        Intent[] detail = new Intent[1];
        NewMainActivityTest.waitFor(() -> (detail[0] = Shadows.shadowOf(result).getNextStartedActivity()) != null);
        MemberShipDetail page = Robolectric.buildActivity(MemberShipDetail.class, detail[0]).setup().get();
        // Draining the main looper lets the detail dialog show before its texts are read.
        ShadowLooper.idleMainLooper();
        String shown = dialogTexts();
        assertTrue(shown, shown.contains("卡号:VIP0002") && shown.contains("持卡人:刘洋") && shown.contains("有效积分:300")
                && shown.contains("储值余额:120") && shown.contains("累计消费金额:980"));
    }

    /** A bill's card pick (MemberShipCheck) lists the card (Call 300), shows its stored value, checks it (305) and returns it. */
    @Test
    public void pickCardIntoBill() throws Exception {
        Intent fromBill = new Intent(RuntimeEnvironment.getApplication(), MemberShipCheck.class)
                .putExtra("ordertypeid", 1).putExtra("orderdate", "2026-12-17").putExtra("departid", 1);
        MemberShipCheck check = Robolectric.buildActivity(MemberShipCheck.class, fromBill).setup().get();
        ((EditText) check.findViewById(R.id.cardno)).setText("VIP0001");
        check.findViewById(R.id.search).performClick();
        // The check screen starts the list for a result, and the ischoose extra puts the list into
        // choose mode.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = Shadows.shadowOf(check).getNextStartedActivityForResult();
        assertTrue(pick.intent.getBooleanExtra("ischoose", false));
        MemberShipResult result = Robolectric.buildActivity(MemberShipResult.class, pick.intent).setup().get();
        List<String> rows = WarningsGoodsTest.rows(result);
        assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).contains("张敏"));

        ListView list = WarningsGoodsTest.find(result.getWindow().getDecorView(), ListView.class);
        // The row view is built straight from the adapter so that its spec and checkBox children
        // can be clicked.
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.spec).performClick(); // 查看详情
        ShadowLooper.idleMainLooper();
        String shown = dialogTexts();
        // (?s) lets the dot match line breaks, and 500 must follow 储值余额 with no comma or asterisk
        // in between.
        assertTrue(shown, shown.matches("(?s).*储值余额[^,*]*500.*"));
        row.findViewById(R.id.checkBox).performClick();
        result.findViewById(R.id.action_view).performClick();
        // Ticking the row and confirming makes the list set its result and finish, so finishing
        // marks the result as ready to read.
        NewMainActivityTest.waitFor(result::isFinishing);
        app.util.ParcelableMap<?, ?> card = Shadows.shadowOf(result).getResultIntent().getParcelableExtra("membercard");
        assertNotNull(card);
        assertEquals("VIP0001", String.valueOf(card.getMap().get("卡号")));
    }
}
