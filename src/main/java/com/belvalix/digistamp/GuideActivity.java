/*
 * Shows a usage guide picked from a set of buttons. load_guide builds a scrolling column of images
 * named after the tapped button's tag and hides that button, and onBackPressed restores the
 * selection screen. The previous field links the two methods: it holds the hidden button, and when
 * it is non-null, back closes the guide instead of leaving the page. The frame's top margin
 * switches between 95 scaled units with a guide open and 159 on the selection screen.
 */
package com.belvalix.digistamp;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvalix.digistamp.model.CorrectSizeUtil;

public class GuideActivity extends Page {
	CorrectSizeUtil mCorrectSizeUtil;
	/**
	 * Button hidden by the last load_guide call; it is null while the selection screen is showing.
	 */
	protected View previous;
		 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	  
	 //setContentViewの呪文
	 	setContentView(R.layout.guide);
	 	 
	 	mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
	 	 //レイアウトを取得
	 	mCorrectSizeUtil.correctSize(findViewById(R.id.rl_root));
	 	mCorrectSizeUtil.setIsUseTag(false);
	 
	 	TextView title = (TextView) findViewById(R.id.title);
	 	title.setText("使い方ガイド");
	 
	 }
	 
		public void load_guide(View v) {
		    // スクロールを一回リセット
		    ScrollView scroll = (ScrollView) findViewById(R.id.guide_scroll);
		    // Scrolls to the top so a newly chosen guide does not open at the previous guide's
		    // scroll position.
		    scroll.fullScroll(ScrollView.FOCUS_UP);
		    
		    // 表示フレームの位置を変更する
		    LinearLayout frame = (LinearLayout) findViewById(R.id.base);
		    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 
							
							RelativeLayout.LayoutParams.WRAP_CONTENT);
		    // All margins pass through getValueAfterResize so they scale with the screen; the top
		    // margin of 95 here differs from the 159 restored by onBackPressed.
		    param.setMargins(CorrectSizeUtil.getValueAfterResize(20), CorrectSizeUtil.getValueAfterResize(95), CorrectSizeUtil.getValueAfterResize(20), CorrectSizeUtil.getValueAfterResize(20));
		    frame.setLayoutParams(param);
		    

		    // 中身の説明文画像を表示
		    LinearLayout guide = (LinearLayout) findViewById(R.id.guide);
		    // Clears the images of any earlier guide so they do not stack with the new ones.
		    guide.removeAllViews();
		    guide.setVisibility(View.VISIBLE);

		    // 各要素を動的に表示
		    int i = 0;
		    Resources resources = getResources();

		    // Images are looked up by name as guide_<tag>_<n>, starting at n = 1. For example, tag
		    // "3" tries guide_3_1, guide_3_2 and so on until getIdentifier returns 0 for a missing
		    // name.
		    while(true) {
		      // idを生成
		      i = i + 1;
		      int id = resources.getIdentifier("guide_" + String.valueOf(v.getTag()) + "_" + String.valueOf(i), "drawable", getPackageName());

		      // 画像表示用のviewを作って配置
		      ImageView guide_image = new ImageView(this);

		      // 画像サイズを取得
		      BitmapFactory.Options opts =  new BitmapFactory.Options( );
		      // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
		      // bitmap is allocated.
		      opts.inJustDecodeBounds = true;
		      BitmapFactory.decodeResource(getResources( ), id, opts);

		      // 横幅560で表示サイズを算出
		      int width = CorrectSizeUtil.getValueAfterResize(560);
		      // Keeps the image's aspect ratio at a width of 560 scaled units; for example, a
		      // 280×420 image at scale 1 gets a height of 560 / 280 × 420 = 840.
		      int height = Math.round(width * 1.0f / opts.outWidth * opts.outHeight);

		      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		      guide_image.setLayoutParams(lp);
		      guide_image.setImageResource(id);
		      guide_image.setAdjustViewBounds(true);
		      guide_image.setScaleType(ImageView.ScaleType.FIT_XY);

		      guide.addView(guide_image);

		      if ( id <= 0 ) {
		        break;
		      }
		    }

		    // タイトル要素を上書き
		    ImageView guide_title = (ImageView) findViewById(R.id.guide_title);
		    guide_title.setVisibility(View.VISIBLE);

		    // The title image is guide_title_<tag>, set as the background of guide_title.
		    int resource = getResources().getIdentifier("guide_title_" + v.getTag(), "drawable", getPackageName());
		    guide_title.setBackgroundResource(resource);

		    // 前のボタンを戻し、現在のボタンを消す
		    if (previous != null) {
		      // Shows the button hidden by the earlier choice again, so only the current guide's
		      // button stays hidden.
		      previous.setVisibility(View.VISIBLE);
		    }

		    v.setVisibility(View.GONE);
		    // Recorded so that onBackPressed knows a guide is open and which button to restore.
		    previous = v;
		  }
		  
		  
		  /**
		   * With a guide open, back hides the title and images, resets the scroll and frame
		   * layout, shows the hidden button again and clears previous. Only with no guide open
		   * does the normal back handling run.
		   */
		  @Override
		  public void onBackPressed() {
		    // 前のページが選択されていたら、選択画面に戻る
		    if (previous != null) {
		      // スクロールのサイズを戻す
		      ScrollView scroll = (ScrollView) findViewById(R.id.guide_scroll);
		      scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		      // タイトルを消す
		      ImageView guide_title = (ImageView) findViewById(R.id.guide_title);
		      guide_title.setVisibility(View.GONE);

		      // 画像を消す
		      LinearLayout guide = (LinearLayout) findViewById(R.id.guide);
		      guide.setVisibility(View.GONE);

		      // フレームサイズを戻す
		      LinearLayout frame = (LinearLayout) findViewById(R.id.base);
		      RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 
							
							RelativeLayout.LayoutParams.WRAP_CONTENT);
		      param.setMargins(CorrectSizeUtil.getValueAfterResize(20), CorrectSizeUtil.getValueAfterResize(159), CorrectSizeUtil.getValueAfterResize(20), CorrectSizeUtil.getValueAfterResize(20));
		      frame.setLayoutParams(param);

		      // 選択していたボタンを見える状態に戻す
		      previous.setVisibility(View.VISIBLE);

		      // 選択をリセット
		      previous = null;
		    // 直接の戻るの場合は、通常の戻る処理
		    } else {
		      super.onBackPressed();
		    }
		  }
}
