/*
 * Checks HomeActivity from its start: the finger animation and the page sizes it stores in
 * TongYaoContext, the click sound and the song list intent, and exit on a second back press.
 * Further tests cover the promo pager built from the bundled list with icons fetched from the
 * server, the three outcomes of tapping a promoted app, and a downloaded promo list taking effect
 * at the next start. The last test checks the calls to outside services, which are logged under
 * the tag stub.
 */
package com.myapp.tongyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.myapp.tongyao.sound.SoundManager;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppRunner {

    /**
     * Names of the icon files served under tuiguang; all are copies of ic_favorite.png, so a shown
     * icon can be compared with that image.
     */
    private static final String[] ICONS = {"huahua", "tangshi", "gushi", "yueyu", "yingwen", "kapian"};

    /** The server holds the same promo list as the one bundled, and its icons. */
    @Before
    public void promo() throws Exception {
        // Copied before every test, which restores the bundled list after the test that overwrites
        // it with nine apps and then with none.
        File dir = new File(folder, "tuiguang");
        dir.mkdirs();
        Files.copy(Paths.get("res/raw/tongyao_tuiguang.json"), new File(dir, "tongyao_tuiguang.json").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        for (String icon : ICONS) {
            Files.copy(Paths.get("res/drawable/ic_favorite.png"), new File(dir, icon + ".png").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static ViewGroup promoPage(HomeActivity home, int position) {
        // A page's app views are the children of its container layout; this throws
        // NullPointerException when the page is not built.
        return (ViewGroup) page(home, R.id.home_flash_pager, position).findViewById(R.id.home_flash_containerLayout);
    }

    private static String title(View app) {
        return ((TextView) app.findViewById(R.id.appText)).getText().toString();
    }

    @Test
    public void opensWithFingerAnimationAndPageSize() {
        HomeActivity home = startHome();
        assertNotNull(home.findViewById(R.id.fingerView).getAnimation());
        assertTrue(home.findViewById(R.id.fingerView).getAnimation().hasStarted());
        // Robolectric's screen is 320dp wide and 470dp high.
        assertEquals(2, TongYaoContext.pageItemNum);
        // (470 - 285) / 2 is 185 / 2, which integer division makes 92.
        assertEquals((470 - 285) / 2, TongYaoContext.lineLength);
    }

    @Test
    public void songsButtonClicksAndOpensTheSongList() {
        HomeActivity home = startHome();
        home.findViewById(R.id.tongYaoButton).performClick();
        // soundPool is private and static in SoundManager, so it is read by reflection to check
        // that the click resource was played.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.bg_button_click_3));
        assertEquals(new ComponentName(home, TongYaoPageActivity.class),
                shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void backTwiceExits() {
        HomeActivity home = startHome();
        // Both presses are sent one straight after the other; the first only shows the hint toast,
        // and the second finishes the activity.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.text_click_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void promoPagerShowsTheAppsFourAPage() throws Exception {
        HomeActivity home = startHome();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_flash_pager);
        // The bundled list fills page 0 with four apps and page 1 with the remaining two, six in
        // all.
        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup first = promoPage(home, 0);
        assertEquals(4, first.getChildCount());
        assertEquals("宝宝学画画", title(first.getChildAt(0)));
        // Only the first app carries the new-arrival badge.
        assertEquals(View.VISIBLE, first.getChildAt(0).findViewById(R.id.newArrivalBtn).getVisibility());
        assertEquals(View.INVISIBLE, first.getChildAt(1).findViewById(R.id.newArrivalBtn).getVisibility());
        final ImageView icon = (ImageView) first.getChildAt(0).findViewById(R.id.appButton);
        // The icon arrives from the server asynchronously, so the test polls until the shown
        // bitmap matches the served PNG.
        waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeFile("res/drawable/ic_favorite.png")));

        // The left arrow is hidden on the first page and the right arrow on the last.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.navigateLeft).getVisibility());
        pager.setCurrentItem(1);
        idle();
        assertEquals(2, promoPage(home, 1).getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.navigateLeft).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.navigateRight).getVisibility());
        pager.setCurrentItem(0);
        idle();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.navigateLeft).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.navigateRight).getVisibility());
    }

    @Test
    public void tappingAnAppStartsItOrOpensItsMarketPage() {
        HomeActivity home = startHome();
        View app = promoPage(home, 0).getChildAt(0);
        String pkg = "com.example.huahua";

        // With the app not installed and no market activity present, the tap opens a web page.
        app.performClick();
        assertEquals(Uri.parse("http://www.appmaker.example/tongyao"), shadowOf(home).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        // Once an activity resolves the market intent, the tap opens the app's market details page
        // instead.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(market, resolveInfo("com.example.market"));
        app.performClick();
        assertEquals(market.getData(), shadowOf(home).getNextStartedActivity().getData());

        PackageInfo installed = new PackageInfo();
        installed.packageName = pkg;
        shadowOf(home.getPackageManager()).installPackage(installed);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        // When the app is installed with a launcher activity, the app itself is started through
        // the component that this ResolveInfo names.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo(pkg));
        app.performClick();
        assertEquals(new ComponentName(pkg, pkg + ".Main"), shadowOf(home).getNextStartedActivity().getComponent());
    }

    private static ResolveInfo resolveInfo(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    @Test
    public void downloadedPromoListIsShownAtTheNextStart() throws Exception {
        List<String> apps = new ArrayList<String>();
        // Nine apps at four a page make 3 pages, holding 4, 4 and 1.
        for (int i = 1; i <= 9; i++) {
            apps.add("{\"appName\":\"新应用" + i + "\",\"appPackageName\":\"com.example.new" + i
                    + "\",\"imageUrl\":\"http://www.appmaker.example/tuiguang/huahua.png\"}");
        }
        // The list is encoded as GBK, and the title check after the next start shows that the
        // names come through.
        Files.write(new File(folder, "tuiguang/tongyao_tuiguang.json").toPath(),
                ("{\"extendList\":[" + String.join(",", apps) + "]}\n").getBytes(Charset.forName("GBK")));
        // This start fetches the list in a background task; waitForTasks lets that task store the
        // file before the check.
        startHome().finish();
        waitForTasks();
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "tongyao/vedio/tongyao.json").exists());

        HomeActivity home = startHome();
        // The stored nine-app list is used, not the bundled six.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.home_flash_pager)).getAdapter().getCount());
        assertEquals("新应用1", title(promoPage(home, 0).getChildAt(0)));
        waitForTasks();

        // A later download empties the stored list while a start still pages through the old one.
        Files.write(new File(folder, "tuiguang/tongyao_tuiguang.json").toPath(), "{\"extendList\":[]}\n".getBytes());
        home = startHome();
        waitForTasks();
        ((ViewPager) home.findViewById(R.id.home_flash_pager)).setCurrentItem(1);
        idle();
        // Moving to page 1 made the pager build page 2 after the stored list had been emptied;
        // that page holds no apps instead of failing.
        assertEquals(0, promoPage(home, 2).getChildCount());
    }

    @Test
    public void outsideServicesReachTheirStandIns() throws Exception {
        HomeActivity home = startHome();
        // The rate-us button, then a song list opened from a fresh HomeActivity, so that the calls
        // from both activities are logged.
        home.findViewById(R.id.rateusBotton).performClick();
        TongYaoPageActivity list = openSongList();
        list.findViewById(R.id.feedbackButton).performClick();
        list.findViewById(R.id.shareButton).performClick();
        List<String> calls = new ArrayList<String>();
        // Each outside-service call is logged under the tag stub, with the call as the message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("stub")) {
            calls.add(item.msg);
        }
        assertTrue(calls.contains("UmengUpdateAgent.update"));
        assertTrue(calls.contains("UMFeedbackService.enableNewReplyNotification AlertDialog"));
        assertTrue(calls.contains("MobclickAgent.onResume"));
        assertTrue(calls.contains("UMFeedbackService.openUmengFeedbackSDK"));
        // Counted exactly, so a missing or an extra call fails the test.
        assertEquals(2, java.util.Collections.frequency(calls, "ExchangeViewManager.addView 7"));
    }
}
