/*
 * Each test walks a full exchange through the visible pages: choosing a stamp or typing a creator
 * stamp name, entering a LINE ID, confirming, then checking the completion panel against the stub
 * server's balance, stamp rows and coin rows. Server balances are changed mid-flow to show that
 * the server's refusal, not the app's own copy, decides, and that the app's balance is refreshed
 * from the refusing answer. openStamp and image are helpers for the grid and drawable checks.
 */
package com.belvalix.digistamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvalix.digistamp.model.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Stamp exchange, creator stamp exchange and the flow guide. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

    /**
     * Texts the app shows; they must match character for character, line breaks included.
     */
    static final String NO_LINE = "LINE URLが入力されておりません";
    static final String NO_NAME = "スタンプ名が未入力です。";
    static final String SHORT = "コインが不足しています。\n必要コインが貯まりましたら、スタンプの\n交換をお願いします。";
    static final String NEVER_EARNED = "コインが不足しています。\nクリエイターズスタンプの交換は必ず一度\n50コインまで貯める必要があります。";

    @Test
    public void stampExchangeSpendsThePriceAndShowsComplete() {
        App app = App.start(120);
        app.click("交換").click("LINEスタンプ");
        assertTrue(app.page() instanceof ExchangeActivity);
        // Position 1 is stamp 2, priced 100.
        openStamp(app, 1);
        assertEquals("うさぎの日常", app.text(R.id.stamp_title));
        assertEquals("100Pt", app.text(R.id.required));
        // koukan_button is the enabled look; koukan_ng_button marks a price above the balance.
        assertEquals(R.drawable.koukan_button, image(app.view(R.id.proceed_button)));
        app.click(R.id.proceed_button);
        assertTrue(app.shown(R.id.input));
        assertEquals("うさぎの日常", app.text(R.id.stamp_title_input));

        // With the LINE field empty, the alert appears and the flow stays on the input step.
        app.click("次へ");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(NO_LINE, shadowOf(alert).getMessage().toString());
        alert.dismiss();
        assertTrue(app.shown(R.id.input));
        assertFalse(app.shown(R.id.confirm));

        ((EditText) app.view(R.id.line)).setText("my-line");
        app.click("次へ");
        assertEquals("my-line", app.text(R.id.line_confirm));
        app.click("交換する");
        App.waitFor(() -> app.shown(R.id.complete));
        // 120 − 100 = 20.
        assertEquals(20, app.server.point);
        JSONObject row = app.server.stamps.get(0);
        // The new row has id 2, the stamp's title, and JSON null for status and used.
        assertEquals("2 うさぎの日常 true true", row.opt("id") + " " + row.opt("title") + " "
                + (row.opt("status") == JSONObject.NULL) + " " + (row.opt("used") == JSONObject.NULL));
        // queued must read as a four-digit year, month and day, then eight characters of digits
        // and colons.
        assertTrue(row.optString("queued").matches("\\d{4}-\\d\\d-\\d\\d [\\d:]{8}"));
        assertEquals(-100, app.server.coins.get(0).optInt("point"));

        app.click("トップへ");
        App.waitFor(() -> app.page() instanceof InfoActivity && app.text(R.id.pointText).equals("20"));
        // Back from the top page returns to the exchange page with its completion panel hidden.
        app.page().onBackPressed();
        assertTrue(app.page() instanceof ExchangeActivity);
        assertFalse(app.shown(R.id.complete));
    }

    @Test
    public void stampExchangeNeedsThePriceOnTheAppAndOnTheServer() {
        App app = App.start(50);
        app.menu(2);
        assertTrue(app.page() instanceof ExchangeActivity);
        openStamp(app, 1);
        // 50 points is below stamp 2's 100.
        assertEquals(R.drawable.koukan_ng_button, image(app.view(R.id.proceed_button)));
        app.click(R.id.proceed_button);
        assertTrue(app.shown(R.id.error_point));
        assertFalse(app.shown(R.id.input));
        // The shortfall notice hides itself within 3000 ms of fake time.
        App.idleFor(3000);
        assertFalse(app.shown(R.id.error_point));
        app.click("キャンセル");
        assertFalse(app.shown(R.id.dim));

        // Stamp 1 is affordable at 50.
        openStamp(app, 0);
        assertEquals(R.drawable.koukan_button, image(app.view(R.id.proceed_button)));
        app.click(R.id.proceed_button);
        assertTrue(app.shown(R.id.input));
        // Spent elsewhere meanwhile: the server refuses and changes nothing.
        app.server.point = 40;
        ((EditText) app.view(R.id.line)).setText("my-line");
        app.click("次へ").click("交換する");
        // The app's copy turns 40 only once the refusing answer, which carries user data, has
        // arrived; that marks when to check.
        App.waitFor(() -> UserModel.sharedInstance().point == 40);
        assertFalse(app.shown(R.id.complete));
        // The confirm step stays open, so the same button can be tried again.
        assertTrue(app.shown(R.id.confirm));
        assertEquals(40, app.server.point);
        assertTrue(app.server.stamps.isEmpty());
        assertTrue(app.server.coins.isEmpty());

        // Earned again: the same step goes through, and back closes the completion too.
        app.server.point = 50;
        app.click("交換する");
        App.waitFor(() -> app.shown(R.id.complete));
        app.page().onBackPressed();
        assertFalse(app.shown(R.id.complete) || app.shown(R.id.dim));
    }

    @Test
    public void creatorChecksShowTheirOwnMessages() {
        App app = new App(60);
        // Set before launch so the app loads a user that has never earned anything.
        app.server.earned = 0;
        app.launch();
        app.click("交換").click("クリエイターズスタンプ");
        assertTrue(app.page() instanceof CreatorActivity);
        app.click("交換する");
        // An empty name is caught before any balance check.
        assertEquals(NO_NAME, app.text(R.id.error_message));
        assertTrue(app.shown(R.id.error_display));
        ((EditText) app.view(R.id.stamp_name)).setText("くま");
        app.click("交換する");
        // With earned at 0 this message shows even though 60 points would cover the 50 price.
        assertEquals(NEVER_EARNED, app.text(R.id.error_message));
        assertFalse(app.shown(R.id.dim));

        app.server.point = 49;
        app.server.earned = 49;
        // Reopening the top page reloads the user with the new balance.
        app.menu(0);
        App.waitFor(() -> app.text(R.id.pointText).equals("49"));
        app.click("交換").click("クリエイターズスタンプ");
        ((EditText) app.view(R.id.stamp_name)).setText("くま");
        app.click("交換する");
        // 49 points with some earnings gives the plain shortfall message.
        assertEquals(SHORT, app.text(R.id.error_message));
        assertFalse(app.shown(R.id.dim));
    }

    @Test
    public void creatorExchangeRecordsTheStampThenShowsTheFlowGuide() {
        App app = App.start(50);
        app.click("交換").click("クリエイターズスタンプ");
        ((EditText) app.view(R.id.stamp_name)).setText("くま 1/2");
        app.click("交換する");
        assertTrue(app.shown(R.id.input));
        assertEquals("くま 1/2", app.text(R.id.stamp_title_input));
        app.click("次へ");
        assertEquals(NO_LINE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(app.shown(R.id.input));
        assertFalse(app.shown(R.id.confirm));

        ((EditText) app.view(R.id.line)).setText("my-line");
        app.click("次へ");
        assertEquals("くま 1/2", app.text(R.id.stamp_title_confirm));
        // Spent elsewhere meanwhile: the server refuses, and no completion shows.
        app.server.point = 40;
        app.click("交換する");
        // Waiting on the app's own balance shows the refusing answer has arrived before completion
        // is checked.
        App.waitFor(() -> UserModel.sharedInstance().point == 40);
        assertFalse(app.shown(R.id.complete));
        app.server.point = 50;
        app.click("交換する");
        App.waitFor(() -> app.shown(R.id.complete));
        // 50 − 50 = 0: the creator stamp costs 50.
        assertEquals(0, app.server.point);
        JSONObject row = app.server.stamps.get(0);
        assertEquals("くま 1/2 my-line", row.opt("title") + " " + row.opt("line"));
        assertEquals(-50, app.server.coins.get(0).optInt("point"));

        app.click("交換の流れ");
        assertTrue(app.page() instanceof FlowActivity);
        LinearLayout guide = app.view(R.id.guide);
        List<Integer> images = new ArrayList<>();
        // Children without a drawable are skipped; the rest must be the three guide images in
        // order.
        for (int i = 0; i < guide.getChildCount(); i++) {
            ImageView image = (ImageView) guide.getChildAt(i);
            if (image.getDrawable() != null) {
                images.add(image(image));
            }
        }
        assertEquals(List.of(R.drawable.guide_7_1, R.drawable.guide_7_2, R.drawable.guide_7_3), images);
    }

    /** Taps a stamp of the grid once its stamps are in (positions 0 and 1 are stamps 1 and 2). */
    private static void openStamp(App app, int position) {
        GridView grid = app.view(R.id.stamp);
        // The grid fills once the stamp list arrives; at least two are needed for both positions.
        App.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 2);
        // A fresh adapter row stands in for the tapped cell.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        App.idle();
        assertTrue(app.shown(R.id.exchange));
    }

    private static int image(ImageView view) {
        // Resource id the drawable was made from; the view must have a drawable.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
