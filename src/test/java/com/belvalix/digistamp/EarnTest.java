/*
 * Each test starts the app with a seeded point balance and opens the ad page through the side
 * menu's second row. Helpers read the list's titles from adapter-made rows, the highlight and
 * state icons as their drawables' resource ids, and the intents the app started. install registers
 * a handler for the stubapp1 scheme so the app's installed-app check finds it; the tests then
 * compare the screen with the stub server's points, coin rows, properties and ad records.
 */
package com.belvalix.digistamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvalix.digistamp.model.UserModel;
import com.devsmart.android.ui.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad list by category, and completing an ad from its detail page. */
@RunWith(RobolectricTestRunner.class)
public class EarnTest {

    @Test
    public void categoriesShowAndEachListsItsOwnAds() {
        App app = App.start(30);
        app.menu(1);
        // Opening the page lists the first category's ads; the wait covers their arrival from the
        // server.
        App.waitFor(() -> titles(app).equals(List.of("パズルアプリ", "家計簿アプリ")));

        assertTrue(app.page() instanceof AdActivity);
        assertEquals("30", app.text(R.id.pointText2));
        // At 30 points the text asks for 20 more, a target of 50; at 120, below, it reads 0 rather
        // than a negative number.
        assertEquals("あと20PtでスタンプGET！", app.text(R.id.pointText3));
        HorizontalListView strip = app.view(R.id.category);
        assertEquals(2, strip.getChildCount());
        assertEquals("アプリ", ((TextView) strip.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("サービス", ((TextView) strip.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // tameru_on marks the selected category, tameru the others.
        assertEquals(R.drawable.tameru_on, icon(strip, 0));
        assertEquals(R.drawable.tameru, icon(strip, 1));

        // The category's icon moves the highlight and lists that category's ads.
        app.click(strip.getChildAt(1).findViewById(R.id.icon));
        App.waitFor(() -> titles(app).equals(List.of("レシピサイト", "動画サービス")));
        assertEquals(R.drawable.tameru, icon(strip, 0));
        assertEquals(R.drawable.tameru_on, icon(strip, 1));

        // A tap on the item itself lists its ads too.
        app.click(strip.getChildAt(0));
        App.waitFor(() -> titles(app).equals(List.of("パズルアプリ", "家計簿アプリ")));

        // The changed balance shows only after the page is opened again from the menu.
        app.server.point = 120;
        app.menu(1);
        App.waitFor(() -> app.text(R.id.pointText2).equals("120"));
        assertEquals("あと0PtでスタンプGET！", app.text(R.id.pointText3));
    }

    @Test
    public void schemeAdCompletesOnTheVisitAfterItsAppIsInstalled() {
        App app = App.start(10);
        app.menu(1);
        App.waitFor(() -> titles(app).size() == 2);
        // Row 0 is the scheme-type puzzle app worth 20 points.
        app.clickRow(app.view(R.id.listView_ad), 0);

        assertTrue(app.page() instanceof AdDetail);
        assertEquals("パズルアプリ", app.text(R.id.app));
        assertEquals("インストールして起動", app.text(R.id.category));
        assertEquals("20", app.text(R.id.point));
        // On the first visit the app records the app as absent, "0", on the server, then in its
        // own user copy.
        App.waitFor(() -> "0".equals(app.server.property.optString("existed_stubapp1")));
        App.waitFor(() -> "0".equals(UserModel.sharedInstance().property.optString("existed_stubapp1")));
        // 0 means the state image has no drawable, the not-yet-done look.
        assertEquals(0, state(app));
        // Drains any intent started earlier, so the next read sees only the tap's.
        nextStarted();
        app.click(R.id.state);
        assertEquals(Uri.parse("stubapp1://open"), nextStarted().getData());

        // Installing and reopening the detail finds the app present while the stored flag is "0",
        // which completes the ad.
        install();
        app.click(R.id.back);
        app.clickRow(app.view(R.id.listView_ad), 0);
        App.waitFor(() -> state(app) == R.drawable.complete);
        assertEquals("1", app.server.property.optString("existed_stubapp1"));
        // 10 + 20 = 30 points, credited once as one ad_history coin row.
        App.waitFor(() -> UserModel.sharedInstance().point == 30);
        assertEquals(30, app.server.point);
        assertEquals(1, app.server.coins.size());
        assertEquals("ad_history", app.server.coins.get(0).optString("type"));
        app.click(R.id.state);
        // A completed ad opens nothing.
        assertNull(nextStarted());

        app.menu(1);
        App.waitFor(() -> app.text(R.id.pointText2).equals("30"));
    }

    @Test
    public void otherTypesOpenTheirLinkUnlessTheServerReportsThemEarned() {
        App app = App.start(0);
        // Marks the service category's second ad, id 202, as earned on the server.
        app.server.creditedAds.add("202");
        app.menu(1);
        App.waitFor(() -> titles(app).size() == 2);
        // The link base comes from the app's resources, so the test follows its value.
        String root = app.base.getString(R.string.dataApiRoot);

        // adcrops: the app-driver link with the adcrops query.
        app.clickRow(app.view(R.id.listView_ad), 1);
        assertEquals("家計簿アプリ", app.text(R.id.app));
        nextStarted();
        app.click(R.id.state);
        // The second app ad opens a link built from the root, ad id 102 and the user ID, with a
        // fixed query.
        assertEquals(root + "ad/1/appdriver/102/" + app.userId + "?sad=0&suid=0", nextStarted().getDataString());

        app.click(R.id.back);
        HorizontalListView strip = app.view(R.id.category);
        app.click(strip.getChildAt(1).findViewById(R.id.icon));
        App.waitFor(() -> titles(app).size() == 2 && titles(app).get(0).equals("レシピサイト"));

        // An earned ad shows complete and opens nothing.
        app.clickRow(app.view(R.id.listView_ad), 1);
        assertEquals("動画サービス", app.text(R.id.app));
        // Waited for because the earned state arrives from the server after the page shows.
        App.waitFor(() -> state(app) == R.drawable.complete);
        app.click(R.id.state);
        assertNull(nextStarted());

        // click: the click link with the ad's id and the user.
        app.click(R.id.back);
        app.clickRow(app.view(R.id.listView_ad), 0);
        assertEquals("レシピサイト", app.text(R.id.app));
        app.click(R.id.state);
        assertEquals(root + "ad/1/click/201/" + app.userId, nextStarted().getDataString());
        // Opening a click-type link neither completes the ad nor credits points.
        assertEquals(0, state(app));
        assertEquals(0, app.server.point);
    }

    @Test
    public void schemeAppInstalledBeforeTheFirstVisitShowsInstalledAndCreditsNothing() {
        App app = App.start(10);
        // Installed before the ad page is ever opened.
        install();
        app.menu(1);
        App.waitFor(() -> titles(app).size() == 2);
        app.clickRow(app.view(R.id.listView_ad), 0);

        // An app already present gives the installed look rather than a task to do.
        assertEquals(R.drawable.installed, state(app));
        App.waitFor(() -> "1".equals(app.server.property.optString("existed_stubapp1")));
        // The visit is recorded for ad 101 even though nothing is credited.
        assertTrue(app.server.recordedAds.contains("101"));
        nextStarted();
        app.click(R.id.state);
        assertNull(nextStarted());

        // The stored flag keeps it installed on a later visit, still without points.
        App.waitFor(() -> "1".equals(UserModel.sharedInstance().property.optString("existed_stubapp1")));
        app.click(R.id.back);
        app.clickRow(app.view(R.id.listView_ad), 0);
        assertEquals(R.drawable.installed, state(app));
        // Balance, coin rows and credited ads all stay unchanged.
        assertEquals(10, app.server.point);
        assertTrue(app.server.coins.isEmpty() && app.server.creditedAds.isEmpty());
    }

    private static List<String> titles(App app) {
        ListView list = app.view(R.id.listView_ad);
        List<String> titles = new ArrayList<>();
        // A missing adapter gives an empty list, so waitFor keeps polling.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.ad)).getText().toString());
        }
        return titles;
    }

    private static int icon(HorizontalListView strip, int position) {
        return resId(((ImageView) strip.getChildAt(position).findViewById(R.id.icon)).getDrawable());
    }

    private static int state(App app) {
        return resId(((ImageView) app.view(R.id.state)).getDrawable());
    }

    private static int resId(Drawable drawable) {
        // No drawable maps to 0, which the state checks compare against.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /** Installs an app that opens "stubapp1://" links. */
    private static void install() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.stubapp1";
        info.activityInfo.name = "com.example.stubapp1.Main";
        // Only this exact intent resolves, the same one the app's scheme check builds from
        // "stubapp1" plus "://".
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stubapp1://")), info);
    }

    private static Intent nextStarted() {
        // Application-wide, so intents started by any activity show up; each read removes one, and
        // null means none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
