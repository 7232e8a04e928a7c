/*
 * Checks the top screen, the side menu, push messages, the install referrer and network changes
 * against the replacement server through App. Most tests start an App with a balance, act through
 * clicks, menu entries or broadcasts, and wait with App.waitFor for asynchronous results before
 * asserting. Broadcasts go through broadcast so that the looper runs their receivers before the
 * next line. Network changes swap the shadow ConnectivityManager's active network and then send
 * the connectivity broadcast.
 */
package com.belvalix.digistamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.belvalix.digistamp.model.UserModel;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.BackendServer;

/** Top screen, menu, push, referrer, connectivity. */
@RunWith(RobolectricTestRunner.class)
public class TopAndMenuTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);

    @Test
    public void topScreenShowsPointTextsAndTheNews() {
        App app = App.start(37);
        // With 37 points the texts say that 13 more points bring one stamp.
        assertEquals("あと 13 Ptで スタンプ1個プレゼント", pointTexts(app));
        App.waitFor(() -> app.shown(R.id.news_frame));
        assertEquals("2024-06-01 10:00", app.text(R.id.news_time));
        WebView news = app.view(R.id.news_view);
        assertTrue(shadowOf(news).getLastLoadData().data.contains(">新しいスタンプが入荷しました<"));

        // A touch down at (1, 1) on the news view is enough to open news 1 in the support page's
        // web view.
        news.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(shadowOf((WebView) app.view(R.id.support_content)).getLastLoadedUrl().endsWith("/news/1/get"));

        app.server.point = 120;
        app.menu(0);
        App.waitFor(() -> app.text(R.id.pointText).equals("120"));
        // At 120 the first three texts are empty and leave only leading spaces, which trim
        // removes.
        assertEquals("スタンプ2個プレゼント", pointTexts(app).trim());

        App.waitFor(() -> app.shown(R.id.news_frame));
        List<JSONObject> kept = BackendServer.news;
        // BackendServer.news is static and shared by every test in the sandbox, so finally puts
        // the kept list back even when the wait fails.
        BackendServer.news = List.of();
        try {
            // The user leaves and comes back: the top screen refreshes.
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(app.base);
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(app.base);
            App.waitFor(() -> !app.shown(R.id.news_frame));
        } finally {
            BackendServer.news = kept;
        }
    }

    @Test
    public void topButtonsOpenTheirPages() {
        App app = App.start(10);
        for (Object[] button : new Object[][] {{"ためる", AdActivity.class}, {"ゲーム", Game.class},
                {"マイページ", MyActivity.class}, {"友達招待", InviteActivity.class}}) {
            app.click((String) button[0]);
            assertEquals(button[1], app.page().getClass());
            app.click(R.id.back);
            assertTrue(app.page() instanceof InfoActivity);
        }
        InfoActivity top = (InfoActivity) app.page();
        app.click("交換");
        // The exchange button opens a dimmed chooser rather than a page; the first back closes the
        // chooser, and only the second finishes TabInfo.
        assertTrue(app.shown(R.id.dim));
        top.onBackPressed();
        assertFalse(app.shown(R.id.dim));
        assertFalse(BaseActivity.TabInfo.isFinishing());
        top.onBackPressed();
        assertTrue(BaseActivity.TabInfo.isFinishing());
        app.click("交換").click("LINEスタンプ");
        assertTrue(app.page() instanceof ExchangeActivity);
        app.click(R.id.back).click("交換").click("クリエイターズスタンプ");
        assertTrue(app.page() instanceof CreatorActivity);
    }

    @Test
    public void menuOpensPagesAndBackClosesItFirst() {
        App app = App.start(10);
        app.menu(3);
        assertTrue(app.page() instanceof MyActivity);
        // Choosing a menu entry also closes the menu.
        assertFalse(BaseActivity.menu.isMenuShowing());

        app.menu(8);
        assertFalse(BaseActivity.menu.isMenuShowing());
        ImageView title = app.view(R.id.title_image);
        assertEquals(R.drawable.title_company, shadowOf(title.getDrawable()).getCreatedFromResId());
        // Entry 8 opens the company page, with its own title image and a URL built from
        // dataApiRoot.
        assertEquals(app.base.getString(R.string.dataApiRoot) + "page/1/company",
                shadowOf((WebView) app.view(R.id.support_content)).getLastLoadedUrl());

        app.click(R.id.menu);
        // With the menu open, back only closes the menu and the page stays; the next back returns
        // to the my page opened before.
        app.page().onBackPressed();
        assertFalse(BaseActivity.menu.isMenuShowing());
        assertTrue(app.page() instanceof SupportStatic);
        app.page().onBackPressed();
        assertTrue(app.page() instanceof MyActivity);

        app.click(R.id.menu).click(App.labelled(app.base.getWindow().getDecorView(), "閉じる ×"));
        assertFalse(BaseActivity.menu.isMenuShowing());
    }

    @Test
    public void pushToggleShowsAndSendsTheUsersState() {
        App app = new App(10);
        // The server value must be set before launch so that the switch reads 0 when it is first
        // shown.
        app.server.push = 0;
        app.launch();
        CompoundButton push = app.base.findViewById(R.id.push);
        assertFalse(push.isChecked());

        app.click(R.id.menu);
        push.performClick();
        // Each click flips both the server's value and UserModel's shared one.
        App.waitFor(() -> app.server.push == 1 && UserModel.sharedInstance().push == 1);
        push.performClick();
        App.waitFor(() -> app.server.push == 0 && UserModel.sharedInstance().push == 0);
    }

    @Test
    public void pushMessageNotifiesAndShowsADialog() {
        App.start(10);
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "お知らせ").putExtra("message", "コインが届きました");
        // The copy carries message_type deleted_messages, which produces neither notification 100
        // nor a dialog launch. The plain intent has no message_type, which the
        // GoogleCloudMessaging stub reads as an ordinary gcm message.
        broadcast(new Intent(push).putExtra("message_type", "deleted_messages"));
        assertNull(shadowOf(notifications).getNotification(100));
        assertNull(shadowOf(application).getNextStartedActivity());

        broadcast(push);
        assertEquals("コインが届きました", shadowOf(notifications).getNotification(100).tickerText.toString());
        Intent dialog = shadowOf(application).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The queued DialogActivity intent is started by hand, because launches are only recorded,
        // not run.
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("お知らせ: コインが届きました", alert.getTitle() + ": " + alert.getMessage());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The wake lock is released after ten seconds of looper time.
        App.idleFor(10 * 1000);
        assertFalse(lock.isHeld());
    }

    @Test
    public void installReferrerReachesTheServer() {
        App app = App.start(10);
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "friend"));
        App.waitFor(() -> "friend".equals(app.server.referrer));
    }

    @Test
    public void offlineRequestRunsOnReconnectAndLossAlertsOnce() {
        App app = App.start(10);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        network(null);
        // Losing the network shows one alert; a second loss while still offline adds none, as the
        // unchanged count below shows.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("ネットワークに接続できません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        app.server.point = 80;
        app.menu(0);
        network(null);
        App.waitFor(() -> app.shown(R.id.news_frame));
        // The point request made while offline has not run, so the text is empty; reconnecting
        // runs it and shows 80.
        assertEquals("", app.text(R.id.pointText));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        network(online);
        App.waitFor(() -> app.text(R.id.pointText).equals("80"));

        network(null);
        // After a reconnect, the next loss alerts again.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void bannerOpensTheAdUrl() {
        App app = App.start(10);
        app.click("おすすめアプリ");
        Intent browser = shadowOf(application).getNextStartedActivity();
        assertEquals(app.base.getString(R.string.adURL), browser.getDataString());
    }

    private void broadcast(Intent intent) {
        // sendBroadcast only queues delivery; idle runs the receivers before the caller asserts.
        application.sendBroadcast(intent);
        App.idle();
    }

    private void network(NetworkInfo info) {
        // null means there is no active network.
        shadowOf(connectivity).setActiveNetworkInfo(info);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Joins the four point texts in display order 1, 2, 4, 3 with single spaces.
     */
    private static String pointTexts(App app) {
        return app.text(R.id.pointText1) + " " + app.text(R.id.pointText2) + " "
                + app.text(R.id.pointText4) + " " + app.text(R.id.pointText3);
    }
}
