/*
 * Starts the app with 37 points and checks the top screen's texts and the server token, then
 * prints the values shown and draws the window into a PNG.
 */
package com.belvalix.digistamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, and the README's start command: it prints what the top screen shows and
 * writes target/top-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startEndsOnTheTopScreenWithTheServersPoints() throws Exception {
        App app = App.start(37);

        assertTrue(app.page() instanceof InfoActivity);
        assertEquals("37", app.text(R.id.pointText));
        // The 37 points and the 13 shown here add up to 50.
        assertEquals("13", app.text(R.id.pointText2));
        assertTrue(app.server.token.length() > 0);
        App.waitFor(() -> app.shown(R.id.news_frame));

        System.out.println("Top screen: " + app.text(R.id.pointText) + " Pt / " + app.text(R.id.pointText1)
                + " " + app.text(R.id.pointText2) + " " + app.text(R.id.pointText4) + " " + app.text(R.id.pointText3)
                + " / news " + app.text(R.id.news_time));
        View screen = app.base.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream cannot be opened; quality 100 is
        // ignored for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream(new File("target", "top-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
