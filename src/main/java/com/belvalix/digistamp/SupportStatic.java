/*
 * Shows a static support page whose title and content come from the launching intent. The "page"
 * extra selects the drawable title_<page>, which is scaled to a fixed height while keeping its
 * aspect ratio. The "api" extra is an API path loaded into a WebView on each refresh, but only
 * while NetworkModel reports a connection.
 */
package com.belvalix.digistamp;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.NetworkModel;

public class SupportStatic extends Page  {
    CorrectSizeUtil mCorrectSizeUtil;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_static);

        this.mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
        this.mCorrectSizeUtil.correctSize(this.findViewById(R.id.rl_root));
        this.mCorrectSizeUtil.setIsUseTag(false);

        ImageView imageView = (ImageView)this.findViewById(R.id.title_image);

        String name = this.getIntent().getStringExtra("page");
        int imageId = this.getResources().getIdentifier("title_"+name, "drawable", this.getPackageName());

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so outWidth and outHeight get filled without allocating a
        // bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), imageId, options);

        int resizeHeight = CorrectSizeUtil.getValueAfterResize(42);
        // The 1f forces float math. If resizeHeight were 63, a 200×50 image would get a width of
        // round(63/50×200) = 252.
        int resizeWidth = Math.round(resizeHeight * 1f / options.outHeight * options.outWidth);

        // The cast requires the image's parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

        layoutParams.width = resizeWidth;
        layoutParams.height = resizeHeight;

        imageView.setLayoutParams(layoutParams);


        imageView.setImageDrawable(getResources().getDrawable(imageId));
    }

    @Override
    public void onRefresh(View view){
        super.onRefresh(view);
        if(NetworkModel.connected) {
            String api = this.getIntent().getStringExtra("api");

            WebView view_page = (WebView)this.findViewById(R.id.support_content);

            // Cookies are applied before loadUrl, so they are in place for the first request.
            NetworkModel.setCookie(view_page);
            // With a WebViewClient set, clicked links load inside the WebView instead of opening a
            // browser.
            view_page.setWebViewClient(new WebViewClient());
            view_page.loadUrl(DataModel.apiLink(api));
            view_page.setBackgroundColor(Color.TRANSPARENT);

            NetworkModel.handleLinks(view_page, this);
        }
    }
}
