/*
 * Drives the my page and the pages it leads to through App against the replacement server, and
 * asserts on the views shown. Each test starts an App with a point balance and fills app.server
 * with coins, stamps or points. It then opens a page through my or a menu entry and waits with
 * App.waitFor for the server's answers before reading views. Helpers find views by tag in the
 * current page's window and read drawable resource ids through Robolectric shadows, so image
 * checks compare resource ids, not pixels. send covers the code-entry dialog round trip, and
 * started reads the activity launches that clicks queue.
 */
package com.belvalix.digistamp;

import static org.json.JSONObject.NULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

/** My page and the pages it leads to. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    @Test
    public void myPageShowsTheServersTotals() {
        App app = App.start(37);
        app.server.earned = 120;
        app.server.stamps.add(new JSONObject());
        my(app);
        // The totals come from the server, not from the start balance of 37: earned gives the
        // point total, and each entry of stamps counts as one stamp.
        assertEquals("120Pt", app.text(R.id.total_point));
        assertEquals("1個", app.text(R.id.total_stamp));
    }

    @Test
    public void guideTopicShowsItsImagesAndBackReturnsToTopics() {
        App app = my(App.start(0));
        app.click("使い方ガイド");
        // The topic is found by its tag anywhere in the current page's window, and tag 3 must lead
        // to the images named guide_3_*.
        View topic = tag(app, "3");
        app.click(topic);
        ViewGroup guide = app.view(R.id.guide);
        assertTrue(app.shown(R.id.guide) && !topic.isShown());
        assertEquals(R.drawable.guide_3_1, image(guide.getChildAt(0)));
        assertEquals(R.drawable.guide_3_2, image(guide.getChildAt(1)));
        assertEquals(R.drawable.guide_title_3, shadowOf(app.view(R.id.guide_title).getBackground()).getCreatedFromResId());

        app.click(R.id.back);
        assertTrue(topic.isShown() && !app.shown(R.id.guide) && !app.shown(R.id.guide_title));
    }

    @Test
    public void coinHistoryListsThisWeekAndAllInBlue() throws Exception {
        App app = App.start(0);
        String[] at = {time(2), time(1), time(0), "2020-01-06 10:00:00"};
        String[] type = {"exchange", "game", "ad_history", "invite"};
        // icons has only three entries because the invite row appears only in the all list, whose
        // rows are not checked for icons.
        int[] point = {-50, 2, 20, 10}, icons = {R.drawable.log_icon_koukan, R.drawable.log_icon_game, R.drawable.log_icon_dl};
        // Coins are added oldest first, but the rows are expected newest first (at[0] is two
        // seconds ahead), so the checked order cannot be plain insertion order.
        for (int i = 3; i >= 0; i--) {
            app.server.coins.add(new JSONObject().put("created", at[i]).put("type", type[i])
                    .put("type_name", type[i]).put("point", point[i]));
        }
        my(app).click("コイン獲得履歴");
        ListView list = app.view(R.id.history_list);
        App.waitFor(() -> list.getAdapter() != null);
        // Only three rows show by default: the 2020 entry is left out until the all button is
        // pressed, which makes the count 4.
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row joins date, description and point; for i = 0 this is the time with its space
            // turned into a newline, then exchange, then -50pt.
            assertEquals(at[i].replace(" ", "\n") + type[i] + point[i] + "pt",
                    text(row, R.id.date) + text(row, R.id.description) + text(row, R.id.point));
            assertEquals(icons[i], image(row.findViewById(R.id.icon)));
        }

        View all = tag(app, "all");
        app.click(all);
        App.waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(R.drawable.log_coin_blue_on, image(all));
        assertEquals(R.drawable.log_coin_pink_off, image(app.view(R.id.default_button)));
    }

    @Test
    public void stampHistoryRowsShowTheirStatusIconAndDate() throws Exception {
        App app = App.start(0);
        String now = time(0);
        // JSONObject.NULL keeps the key as a JSON null, whereas put with a plain null would remove
        // the key.
        Object[] status = {"bad_url", "sent", NULL, NULL}, used = {NULL, NULL, "2030-01-01 09:00:00", NULL};
        // Icons match by index: bad_url, sent, a used time, and none of these.
        int[] icons = {R.drawable.log_koukan_statusicon4, R.drawable.log_koukan_statusicon3,
            R.drawable.log_koukan_statusicon2, R.drawable.log_koukan_statusicon1};
        for (int i = 3; i >= 0; i--) { // rows of one time show the last made first
            app.server.stamps.add(new JSONObject().put("id", "1").put("title", "t" + i).put("queued", now)
                    .put("status", status[i]).put("used", used[i]));
        }
        my(app).click("スタンプ交換履歴");
        ListView list = app.view(R.id.stamp_list);
        App.waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals("t" + i, text(row, R.id.name));
            assertEquals(icons[i], image(row.findViewById(R.id.status)));
            // Only row 2 has a used time, and it shows that time; the others show their queued
            // time, each with the space turned into a newline.
            assertEquals((i == 2 ? used[i] : now).toString().replace(" ", "\n"), text(row, R.id.date));
        }
    }

    @Test
    public void inviteOpensLinesMessageWhenInstalledElseItsStorePage() {
        App app = my(App.start(0));
        app.click("友達招待");
        assertEquals(app.server.invite, app.text(R.id.code));
        View invite = app.button("LINEで招待する");
        app.click(invite);
        // Without LINE installed, the click opens LINE's store page; started takes the next queued
        // launch, so each click is read only once.
        assertEquals("https://play.google.com/store/apps/details?id=jp.naver.line.android&hl=ja", started());

        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Installing a package with LINE's name through the shadow package manager is enough for
        // the second click to take the other branch.
        shadowOf(app.base.getPackageManager()).installPackage(line);
        app.click(invite);
        String message = started();
        assertTrue(message, message.startsWith("line://msg/text/")
                && message.contains("market://details?id=com.belvalix.digistamp%0A招待コード：" + app.server.invite));
    }

    @Test
    public void inviteCodeCreditsOnceAndGoesBackElseFailsAndStays() {
        App app = App.start(20);
        String fail = "コードの受付に失敗しました";
        app.menu(6);
        // Both an unknown code and the user's own code are refused; the page stays on InviteCode
        // and the balance stays at 20.
        send(app, "NOSUCH", fail);
        send(app, app.server.invite, fail);
        assertTrue(app.page() instanceof InviteCode);
        assertEquals(20, app.server.point);

        // An unanswered request still ends in the failure dialog.
        String code = BackendServer.user("a-" + app.userId).invite;
        App.serverDown(() -> send(app, code, fail));
        // Another user's code is accepted: the balance goes from 20 to 30, and the app returns to
        // the top screen.
        send(app, code, "コードを受け付けました");
        assertTrue(app.page() instanceof InfoActivity);
        assertEquals("30", my(app).text(R.id.pointText));
        app.menu(6);
        // A second user's code is refused once one has been accepted, so the balance stays at 30.
        send(app, BackendServer.user("b-" + app.userId).invite, fail);
        assertEquals(30, app.server.point);
    }

    @Test
    public void treasureBoxCreditsItsWinOnceADay() {
        App app = App.start(20);
        app.click("ゲーム");
        View box = tag(app, "2");
        app.click(box);
        App.waitFor(() -> app.shown(R.id.explain_2));
        // win is read from the Game page once the result shows and indexes images below, where 0
        // means a loss.
        int win = ((Game) app.page()).win;
        // The server must both credit 20 + win and record the game day; the recorded day is what
        // blocks the second play below.
        App.waitFor(() -> app.server.point == 20 + win && !app.server.lastGameDay.isEmpty());
        assertEquals(R.drawable.box_open, image(box));
        app.click(R.id.alert);
        assertTrue(app.shown(R.id.explain));
        int[] images = {R.drawable.game_lost, R.drawable.game_end_1, R.drawable.game_end_2, R.drawable.game_end_3};
        assertEquals(images[win], image(app.view(R.id.explain_image)));

        app.click("トップへ戻る");
        App.waitFor(() -> app.page() instanceof InfoActivity && app.shown(R.id.news_frame)
                && app.text(R.id.pointText).equals("" + (20 + win)));
        // A second play on the same day shows the block view and leaves the server balance
        // unchanged.
        app.click("ゲーム").click(tag(app, "1"));
        App.waitFor(() -> app.shown(R.id.block));
        assertEquals(20 + win, app.server.point);
    }

    /**
     * Opens the my page with menu entry 3 and returns only when both the point text and the stamp
     * total are filled, that is, after the server's answers have arrived.
     */
    private static App my(App app) {
        app.menu(3);
        App.waitFor(() -> app.text(R.id.pointText).length() > 0 && app.text(R.id.total_stamp).length() > 0);
        return app;
    }

    /**
     * Enters code, presses 送信 and checks the title of the dialog that follows, then dismisses it
     * with its positive button and lets the looper run. The earlier dialog is kept because
     * ShadowAlertDialog keeps returning the last dialog shown; without the comparison, the wait
     * would pass at once on a previous send's dialog.
     */
    private static void send(App app, String code, String title) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) app.view(R.id.code)).setText(code);
        app.click("送信");
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /**
     * Formats a time the given number of seconds from now in the same form as 2020-01-06 10:00:00;
     * %<tT reuses the same argument for the time part.
     */
    private static String time(int seconds) {
        return String.format("%tF %<tT", LocalDateTime.now().plusSeconds(seconds));
    }

    /**
     * Takes, and so removes, the next activity launch recorded on the application and returns its
     * data URI as a string.
     */
    private static String started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches the current page's whole decor view and gives the first view with the tag, or null
     * when none has it.
     */
    private static View tag(App app, String tag) {
        return app.page().getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * Gives the resource id that the ImageView's drawable was made from, so the view must be an
     * ImageView whose drawable was set from a resource.
     */
    private static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
}
