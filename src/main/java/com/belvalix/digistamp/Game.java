/*
 * Runs a one-shot treasure-box game inside the info tab. Tapping a box reloads the user and, if
 * the user's game value is not zero, draws a random prize tier into win, shows the opened box and
 * asks the user model to grant that many points under "game". The shared opened and win fields
 * then drive show_description, which swaps in the prize image, and show_description_after, which
 * works only once a box has been opened. quit_game returns control to InfoActivity in the same
 * tab.
 */
package com.belvalix.digistamp;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.UserModel;

import java.util.Random;

public class Game extends Page {
	CorrectSizeUtil mCorrectSizeUtil;
	/**
	 * Set on the first tap and never cleared, so each instance of this page opens at most one box.
	 */
	protected boolean opened = false;
	/**
	 * Prize tier from 0 to 3 chosen by the roll in open_box, where 0 is a loss; show_description
	 * reads it to pick the result image.
	 */
	protected int win = 0;
	
	 @Override
	 
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 
		 //タイトルバーを消す
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 
		 //setContentViewの呪文
		 setContentView(R.layout.game);
		 
		 mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
		 //レイアウトを取得
		 mCorrectSizeUtil.correctSize(findViewById(R.id.rl_root));
		 mCorrectSizeUtil.setIsUseTag(false);
		 
		 TextView title = (TextView) findViewById(R.id.title);
		 title.setText("宝箱を開けてコインをゲット！");
	 }
	 
	 public void open_box(final View v) {
		 // opened is set before the asynchronous user load starts, so further taps while the load
		 // runs are ignored.
		 if (opened == false) {
			 opened = true;
			 final Game game = this;
			 
	
			 user.loadData(new UserModel.callbackUser() {
				 public void run(Integer status) {
					 
					 // When the reloaded user's game value is 0, only the block layout is shown.
					 // Nothing is rolled and no points are given, but opened stays true.
					 if (game.user.game == 0) {
						 LinearLayout dim = (LinearLayout) findViewById(R.id.block);
						 dim.setVisibility(View.VISIBLE);
									 
					 } else {
				  
						 // アラートを表示する
						 TextView alert = (TextView) findViewById(R.id.alert);
						 alert.setVisibility(View.VISIBLE);
		  
						 // アラートを点滅させる
						 AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
						 anim.setDuration(500);
						 anim.setStartOffset(20);
						 anim.setRepeatMode(Animation.REVERSE);
						 anim.setRepeatCount(Animation.INFINITE);
		  
						 alert.startAnimation(anim);
		  
						 // 宝箱を開いた画像に変更する
						 ImageView box = (ImageView) v;
						 box.setImageResource(R.drawable.box_open);

						 // GAMEの結果を決める
						 Random rand = new Random();
						 int roll = rand.nextInt(100);
						 
		  
						 // The roll is 0 to 99. Rolls 0–9 give 3 (10%), 10–29 give 2 (20%) and
						 // 30–79 give 1 (50%), while 80–99 leave win at 0 (20%); for example, a
						 // roll of 25 gives 2.
						 if (roll < 10) {
							 win = 3;
						 } else if (roll < 30) {
							 win = 2;
						 } else if (roll < 80) {
							 win = 1;
						 }
		  
						 // そしてページを表示
						 Resources resources = getResources(); 
						 // The tapped box's tag selects the matching view by name, so a box tagged
						 // "2" resolves to the id explain_2.
						 ImageView box_image = (ImageView) findViewById(resources.getIdentifier("explain_" + String.valueOf(v.getTag()), "id", getPackageName()));
		  
						 // 不正解なら不正解の画像を表示する
						 if (win == 0) {
							 box_image.setImageResource(R.drawable.game_lost);
						 }
		  
						 // ポイントを付与
						 game.user.givePoint(win, "game", new UserModel.callbackUser() {
							 public void run(Integer status) {
								 game.user.loadData(new UserModel.callbackUser() {
								 public void run(Integer status) {
								 
								 }
								 });
								 
							 }
						 });
		  
						 box_image.setVisibility(View.VISIBLE);
					 }
					 
				 };
			 });
	 	}
	 	
	 }
	 
	 /**
	  * For a win, explain_image is replaced with the drawable game_end_<win>, for example
	  * game_end_3 for the top tier; a loss keeps the layout's default image.
	  */
	 public void show_description(View v) {
	 
		 // BlackオーバーレイをON
		 LinearLayout dim = (LinearLayout) findViewById(R.id.dim);
		 dim.setVisibility(View.VISIBLE);
	 
		 // アラートを隠す
		 TextView alert = (TextView) findViewById(R.id.alert);
	 
		 // アラート表示アニメーションが残っているのを消す処理
		 alert.clearAnimation();
	 
		 // 見えなくする処理
		 alert.setVisibility(View.INVISIBLE);
	 
		 // 当たりなら結果の画像を差し替える
		 if (win > 0) {
			 
			 ImageView explain_image = (ImageView) findViewById(R.id.explain_image);
			 Resources resources = getResources(); 
			 explain_image.setImageResource(resources.getIdentifier("game_end_" + String.valueOf(win), "drawable", getPackageName()));
		 
		 }
	 	 
		 // 説明を表示
		 LinearLayout explain = (LinearLayout) findViewById(R.id.explain);
		 explain.setVisibility(View.VISIBLE);
	 }
	 
	 /**
	  * Without this guard, the description could show before any box was opened, while win is
	  * still 0.
	  */
	 public void show_description_after(View v) {
		 if (opened) {
			 show_description(v);
		 }
	 }
	 
	 /**
	  * Runs the normal back action, then starts InfoActivity with CLEAR_TOP through the info tab's
	  * local activity manager and puts its decor view into the tab.
	  */
	 public void quit_game(View v) {
		 // 戻るボタンと同じ効果を発生させる
		 onBackPressed();
	 
		 // インフォページに移動
		 Intent intent=new Intent(BaseActivity.self,InfoActivity.class);
		 View view=BaseActivity.TabInfo.getLocalActivityManager()
		 .startActivity(InfoActivity.class.getName(),intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		 .getDecorView();
		 BaseActivity.TabInfo.replaceView(view,"InfoActivity");
	 }
	 
	 
}
