/*
 * Robolectric tests that drive the photo capture, bill image and visit sign-in screens against a
 * stub ERP server, then check the rows that server's database holds. setUp clears the config
 * caches and FileProvider roots, starts and logs into the server, points the printtokenserver
 * preference at it, grants the location and camera permissions and fixes a GPS last-known
 * location. The shadowed Geocoder turns that location into one fixed address. takePhoto plays the
 * camera's part by writing JPEG bytes into the file the capture intent named and then delivering
 * RESULT_OK. records and count read the server's tables.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.TestSession;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stub.ErpServer;

/** Photos with location, bill image attachments, visit sign-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PhotoSignInTest.StreetGeocoder.class)
public class PhotoSignInTest {
    /** The device's geocoder: every location lies on one street (the location client asks a new Geocoder each time). */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Reporting a geocoder as present lets the app resolve the fix to an address instead of
         * skipping geocoding.
         */
        @org.robolectric.annotation.Implementation
        protected static boolean isPresent() {
            return true;
        }

        @org.robolectric.annotation.Implementation
        protected java.util.List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Every lookup returns the same single address at the queried coordinates, so the
            // location text on each screen contains the street the tests wait for.
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "北京市东城区东长安街1号");
            address.setFeatureName("天安门广场");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return Collections.singletonList(address);
        }
    }

    private ErpServer server;

    @Before
    public void setUp() throws Exception {
        // Clearing before the server starts keeps configuration loaded in an earlier test from
        // leaking into this one.
        app.util.ConfigLoader.clearCaches();
        // FileProvider still holds roots that point at the previous test's cache dirs; clearing
        // them makes the camera URIs resolve against this test's dirs.
        forgetFileRoots();
        server = TestSession.startServer();
        TestSession.loginAsAdmin(server);
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preference is in place before any screen reads it.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("printtokenserver", server.address()).commit();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // With GPS enabled and a last-known fix set, the location client gets a position without
        // waiting for updates.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9087);
        here.setLongitude(116.3975);
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so each test gets a fresh database.
        server.stop();
    }

    /** FileProvider keeps its roots per authority for the process, while each test has its own cache dirs. */
    static void forgetFileRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is absent, and setUp then
        // fails for every test.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Encodes a blank w×h RGB image with ImageIO; only a valid JPEG is needed, not its content.
     */
    static byte[] jpeg(int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The photo grid's slots (PhotoFragment's RecyclerView under root), laid out. */
    static RecyclerView grid(View root) {
        // Measuring at 480 exact by at most 1600 and laying out creates the view holders; without
        // layout, findViewHolderForAdapterPosition returns null.
        RecyclerView list = WarningsGoodsTest.find(root, RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Taps the photo slot at position and answers the camera as it would: the photo written into the file asked for. */
    static void takePhoto(Activity host, RecyclerView list, int position, byte[] photo) throws Exception {
        // The slot at position must be laid out, or the holder is null and this line throws.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes where the app's FileProvider URI points: the external cache dir when
        // there is one, else the internal cache, under the URI's last path segment.
        File dir = host.getExternalCacheDir() != null ? host.getExternalCacheDir() : host.getCacheDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, uri.getLastPathSegment()))) {
            out.write(photo);
        }
        // No data intent, as a camera returns when EXTRA_OUTPUT was given.
        Shadows.shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Idling lets the app process the result; re-laying out the grid then binds the new
        // thumbnail before the next slot is tapped.
        ShadowLooper.idleMainLooper();
        grid((View) list.getParent());
    }

    private String records() throws Exception {
        StringBuilder out = new StringBuilder();
        // Each record becomes one line of '|'-joined columns; callers pass it as the assertion
        // message so a failure shows every record.
        try (ResultSet rs = server.db().createStatement().executeQuery("SELECT * FROM 拍照记录")) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) out.append(rs.getString(i)).append('|');
                out.append('\n');
            }
        }
        return out.toString();
    }

    private int count(String sql) throws Exception {
        try (ResultSet rs = server.db().createStatement().executeQuery(sql)) {
            // -1 when the query returns no row, kept distinct from a count of 0.
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    /** Two photos of one type with the location and a partner are submitted (Call 166) and uploaded (AddMobPhotos.api). */
    @Test
    public void photosWithLocation() throws Exception {
        // The pzgl tile opens TakePicActivity; the wait holds until the photo fragment is attached
        // and the location text shows the geocoded street.
        TakePicActivity draft = (TakePicActivity) app.report.ReportKit.tap(app.report.ReportKit.home("", "pzgl"), "2:pzgl");
        WarningsGoodsTest.waitOn(draft, () -> draft.getSupportFragmentManager().findFragmentById(R.id.parent_ll) != null
                && ((android.widget.TextView) draft.findViewById(R.id.loaction_tv)).getText().toString().contains("东长安街"));
        // The same intent is used to reopen the screen, which is how the saved draft gets
        // restored.
        Intent tile = draft.getIntent();
        draft.findViewById(R.id.choose_tv).performClick();
        ShadowActivity.IntentForResult partner = Shadows.shadowOf(draft).getNextStartedActivityForResult();
        assertTrue(partner.intent.getComponent().getClassName().endsWith("CustomerManage"));
        // Result code 1 with the partner ID and name extras is what the partner picker hands back.
        Shadows.shadowOf(draft).receiveResult(partner.intent, 1, new Intent().putExtra("往来单位ID", "1").putExtra("名称", "华联超市"));
        RecyclerView list = grid(draft.getSupportFragmentManager().findFragmentById(R.id.parent_ll).getView());
        // Two photos go into slots 1 and 2 of the grid.
        takePhoto(draft, list, 1, jpeg(64, 48));
        takePhoto(draft, list, 2, jpeg(64, 48));
        // the save button keeps a draft; the tile opened again restores it and submits its photos
        draft.findViewById(R.id.filter).performClick();
        // Saving finishes the screen; the draft is picked up by the next takePic.
        assertTrue(draft.isFinishing());
        TakePicActivity pic = takePic(tile);
        pic.findViewById(R.id.action_view).performClick();
        NewMainActivityTest.waitFor(pic::isFinishing);
        assertEquals("提交并上传图片成功", ShadowToast.getTextOfLatestToast());
        // Expects exactly one record for partner 1 with 2 photos, the geocoded street in its
        // address and photo type 1, plus two image rows.
        assertEquals(records(), 1, count("SELECT count(*) FROM 拍照记录 WHERE 往来单位ID = 1 AND 照片数 = 2 AND 地址 LIKE '%东长安街%' AND 照片类型ID = 1"));
        assertEquals(2, count("SELECT count(*) FROM 拍照图片 WHERE 照片类型ID = 1"));
        // a saved draft submitted before any photo is taken keeps its partner
        TakePicActivity only = takePic(tile);
        only.findViewById(R.id.choose_tv).performClick();
        Shadows.shadowOf(only).receiveResult(Shadows.shadowOf(only).getNextStartedActivityForResult().intent, 1,
                new Intent().putExtra("往来单位ID", "1").putExtra("名称", "华联超市"));
        only.findViewById(R.id.filter).performClick();
        TakePicActivity early = takePic(tile);
        early.findViewById(R.id.action_view).performClick();
        // Submitting a draft with no photos is refused with a toast, and the screen stays open.
        assertEquals("请拍摄照片", ShadowToast.getTextOfLatestToast());
        early.finish();
        // A fourth opening still shows the partner picked before the refused submit.
        assertEquals("华联超市", ((android.widget.TextView) takePic(tile).findViewById(R.id.customer_tv)).getText().toString());
    }

    /**
     * Opens a fresh TakePicActivity from the tile's intent and applies the same wait as after a
     * tap.
     */
    private static TakePicActivity takePic(Intent tile) throws Exception {
        TakePicActivity pic = Robolectric.buildActivity(TakePicActivity.class, tile).setup().get();
        WarningsGoodsTest.waitOn(pic, () -> pic.getSupportFragmentManager().findFragmentById(R.id.parent_ll) != null
                && ((android.widget.TextView) pic.findViewById(R.id.loaction_tv)).getText().toString().contains("东长安街"));
        return pic;
    }

    /** A bill's image sheet uploads two photos (addBSImageBill.api) and shows them again (BSImageBill.api). */
    @Test
    public void billImages() throws Exception {
        // The theme is set before setup(), so it is already in place when onCreate inflates the
        // views.
        org.robolectric.android.controller.ActivityController<AboutMe> c = Robolectric.buildActivity(AboutMe.class);
        c.get().setTheme(R.style.AppTheme_NoActionBar);
        AboutMe host = c.setup().get();
        android.os.Bundle args = new android.os.Bundle();
        // The order ID 1001 and type 1 passed here are the ones the 单据图片 count checks.
        args.putInt("orderid", 1001);
        args.putInt("ordertypeid", 1);
        app.report.BillImageSheet sheet = new app.report.BillImageSheet();
        sheet.setArguments(args);
        sheet.show(host.getSupportFragmentManager(), "images");
        ShadowLooper.idleMainLooper();
        RecyclerView list = grid(sheet.getView());
        // The bill sheet's photo slots start at 0, unlike the photo screen's slots 1 and 2 above.
        takePhoto(host, list, 0, jpeg(40, 30));
        takePhoto(host, list, 1, jpeg(40, 30));
        sheet.getView().findViewById(R.id.confirm).performClick();
        // The upload runs asynchronously, so the test polls for the success toast.
        WarningsGoodsTest.waitOn(host, () -> "图片更新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, count("SELECT count(*) FROM 单据图片 WHERE 单据ID = 1001 AND 单据类型ID = 1"));

        // A second sheet with the same arguments must load the two stored images from the server.
        app.report.BillImageSheet again = new app.report.BillImageSheet();
        again.setArguments(args);
        again.show(host.getSupportFragmentManager(), "images2");
        ShadowLooper.idleMainLooper();
        // Each poll lays the grid out again because the images arrive later; it passes once the
        // first slot's ImageView has a drawable.
        NewMainActivityTest.waitFor(() -> {
            RecyclerView shown = grid(again.getView());
            RecyclerView.ViewHolder first = shown.findViewHolderForAdapterPosition(0);
            return first != null && ((ImageView) first.itemView).getDrawable() != null;
        });
    }

    /** The ddqd tile records a sign-in at the partner with the location (Call 166, no photos). */
    @Test
    public void visitSignIn() throws Exception {
        // The ddqd tile opens SignInActivity; its field list shows the geocoded street once the
        // location resolves.
        SignInActivity sign = (SignInActivity) app.report.ReportKit.tap(app.report.ReportKit.home("", "ddqd"), "2:ddqd");
        WarningsGoodsTest.waitOn(sign, () -> WarningsGoodsTest.rowsNow(sign).toString().contains("东长安街"));
        android.widget.ListView list = sign.findViewById(R.id.field_list);
        // Submitting before a partner is picked only toasts a request to choose one.
        sign.findViewById(R.id.action_view).performClick();
        assertEquals("请选择往来单位", ShadowToast.getTextOfLatestToast());
        // Row 2 of the field list starts the partner picker.
        list.performItemClick(null, 2, 2);
        ShadowActivity.IntentForResult partner = Shadows.shadowOf(sign).getNextStartedActivityForResult();
        assertNotNull(partner);
        Shadows.shadowOf(sign).receiveResult(partner.intent, 1, new Intent().putExtra("往来单位ID", "2").putExtra("名称", "永辉便利店"));
        assertTrue(WarningsGoodsTest.rowsNow(sign).toString().contains("往来单位:永辉便利店"));
        sign.findViewById(R.id.action_view).performClick();
        WarningsGoodsTest.waitOn(sign, sign::isFinishing);
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        // One record for partner 2 with no photos, photo type 0 and employee ID 1.
        assertEquals(records(), 1, count("SELECT count(*) FROM 拍照记录 WHERE 往来单位ID = 2 AND 照片数 = 0 AND 照片类型ID = 0 AND 职员ID = 1"));
    }
}
