/*
 * Shows the usage guide as a vertical column of images. After the layout is sized, load_guide
 * scrolls to the top, clears the guide container and adds one ImageView for each numbered drawable
 * guide_7_1, guide_7_2 and so on, until a number has no resource.
 */
package com.belvalix.digistamp;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvalix.digistamp.model.CorrectSizeUtil;

public class FlowActivity extends Page {
    CorrectSizeUtil mCorrectSizeUtil;
    protected View previous;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flow);
        mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
        mCorrectSizeUtil.correctSize(findViewById(R.id.rl_root));
        mCorrectSizeUtil.setIsUseTag(false);
        TextView tv = (TextView)findViewById(R.id.title);
        tv.setText( "使い方ガイド" );
        load_guide();
    }
    
    public void load_guide() {
        ScrollView sv = (ScrollView) findViewById(R.id.guide_scroll);
        sv.fullScroll(ScrollView.FOCUS_UP);
        LinearLayout view = (LinearLayout) findViewById(R.id.guide);
        // Clearing first keeps repeated loads from stacking duplicate images.
        view.removeAllViews();
        view.setVisibility( View.VISIBLE );
        int index = 0;
        int guide_id = 0;
        do {
            // The index is pre-incremented, so the first name is guide_7_1. getIdentifier returns
            // 0 once a number has no drawable, and that ends the loop.
            guide_id = getResources().getIdentifier( "guide_7_" + String.valueOf(++index), "drawable", getPackageName() ); 
            ImageView imageView = new ImageView( this );
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, which gives the image's pixel size without loading the
            // bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), guide_id, options);
            
            int w = CorrectSizeUtil.getValueAfterResize( 560 );
            // The height keeps the aspect ratio at width w. If w came out as 560, a 1120 by 800
            // image gives round(560 / 1120 * 800) = 400.
            int h = Math.round(w * 1.0F / options.outWidth * options.outHeight);
            
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
            imageView.setLayoutParams(lp);
            imageView.setImageResource( guide_id );
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType( ImageView.ScaleType.FIT_XY );
            view.addView( imageView );
        } while ( guide_id > 0 );
        
    }
}
