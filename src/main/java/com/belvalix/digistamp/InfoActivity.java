/*
 * Main page of the info tab: it shows the user's points and how many stamp gifts they are worth,
 * plus a news summary in a WebView, and it has buttons that open other pages inside the tab.
 * onRefresh reloads the user for the point texts and then fetches the news through load_news.
 * Every navigation method starts its target with CLEAR_TOP in the tab's local activity manager and
 * swaps the target's decor view into the tab. The _exchange_on flag ties go_exchange,
 * exchange_cancel and backPressed together, so back closes the exchange overlay before it leaves
 * the page.
 */
package com.belvalix.digistamp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.LetterSpacingTextView;
import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.UserModel;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends Page implements View.OnTouchListener {
	CorrectSizeUtil mCorrectSizeUtil;
	
	  public int _changed = 0;
	  /**
	   * True while the exchange overlay (dim) is shown; backPressed reads it.
	   */
	  public boolean _exchange_on = false;
	  public JSONObject _ad = new JSONObject();
	 
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.info);
	    
	    mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
	    mCorrectSizeUtil.correctSize(findViewById(R.id.rl_root));
	    mCorrectSizeUtil.setIsUseTag(false);
	    
	    TextView title = (TextView) findViewById(R.id.title);
	    title.setText("スタンプを無料でGET!!");
	    
	  }

	public void onRefresh(View v)
	{
		super.onRefresh( v );
		
		// ユーザ情報を表示する
		user.loadData(new UserModel.callbackUser() {
			public void run(Integer status) {
				
				LetterSpacingTextView point = (LetterSpacingTextView) findViewById(R.id.pointText);
				point.setSpacing(5);
				point.setText(String.valueOf(user.point) );

				// ポイント表示の文言
				String s1 = "";
				String s2 = "";
				String s3 = "";
				String s4 = "";
				
				// Every 50 points are worth one stamp. Below 50, the texts show how many points
				// are still needed; for example, 30 points gives "あと", "20", the gift text and
				// "Ptで". From 50 points up, only s3 is set, to point / 50 stamps: 130 points gives
				// 2, and the other three texts are empty.
				if (user.point < 50) {
					s1 = "あと";
					s2 = String.valueOf(50 - user.point);
					s3 = "スタンプ1個プレゼント";
					s4 = "Ptで";
					
				} else {
					s3 = "スタンプ" + String.valueOf((user.point / 50)) + "個プレゼント";
				}
				 
				String[] values = new String[]{s1, s2, s3, s4};
				
				// Each of the four texts goes to the view named pointText1 to pointText4, found by
				// name from the loop index.
				for(int i = 0; i < values.length; i++){
					Resources resources = getResources(); 
					int resource = resources.getIdentifier("pointText"+ String.valueOf(i+1), "id", getApplicationContext().getPackageName() );
				
					TextView tv = (TextView) findViewById(resource);
					tv.setText(values[i]  );
				}

			}
		});
		
		
		// ニュース表示
		load_news();
	}

	// ニュース関連
	  public void load_news() {
	    // 通信を行う
	    AsyncHttpClient client = new AsyncHttpClient();
	    // ユーザ情報を引き渡す
	    PersistentCookieStore cookieStore = new PersistentCookieStore(MainActivity.self);
	    client.setCookieStore(cookieStore);
	    final InfoActivity activity = this;

	    client.get(DataModel.apiLink("news/1/summary"), new AsyncHttpResponseHandler() {
	    @Override

	    @SuppressLint("NewApi")
		public void onSuccess(String json) {
	      // 表示対象を取得
	      RelativeLayout frame = (RelativeLayout) findViewById(R.id.news_frame);

	      // json => オブジェクトに変換
	      JSONObject jObject = null;

	      // A parse failure leaves jObject null and news empty, so the news frame is hidden below.
	      try {
	        jObject = new JSONObject(json);
	      } catch (JSONException e) {
	      }

	      // JSONからデータ取得
	      String news = "";
	      String time = "";

	    	if ( jObject != null ) {
	    	try {
	    		news = jObject.getString("news");
	    		if ( news != null )
	    		{
	    			try {
	    				// Treats each character as an ISO-8859-1 byte and decodes the result as
	    				// UTF-8. This turns text whose UTF-8 bytes were read as Latin-1 back into
	    				// the intended characters.
	    				news = new String( news.getBytes("ISO-8859-1"), "UTF-8" );
	    			} catch (UnsupportedEncodingException e) {
	    				news = "";
	    			}
	    		}
	    		// If the "news" key is missing, the exception skips this read, so both values stay
	    		// empty.
	    		time = jObject.getString("time");
			} catch (JSONException e) {
			}
	    	}
	      

	      // ニュースの表示。htmlタグがあるかを判断して、あれば某ニュースとして、タップされた時の反応を設定する。
	      if (Pattern.compile(" id=\"news_content\"").matcher(news).find()) {
	        frame.setVisibility(View.VISIBLE);
	        // 正常動作しているとき
	        WebView webView = (WebView) findViewById(R.id.news_view);
	        // WebViewで設定したCookieを共有する
	        NetworkModel.setCookie(webView);
	        webView.setWebViewClient(new WebViewClient());
	        webView.loadData(news, "text/html; charset=utf-8", "UTF-8");
		  webView.setBackgroundColor(Color.TRANSPARENT);
		  
		  NetworkModel.handleLinks(webView,activity);

	        // このViewからタッチ情報を取得
	        webView.setOnTouchListener(activity);

	        TextView timeView = (TextView) findViewById(R.id.news_time);
	        timeView.setText(time);
	      } else {
	        // エラー時
	        frame.setVisibility(View.GONE);
	      }
	      
	      return;
	    }
	  });
	  }

	  // 広告ページに移動
	  public void go_ad(View v) {
	    Intent intent=new Intent(BaseActivity.self,AdActivity.class);
	    View view=BaseActivity.TabInfo.getLocalActivityManager()
	    .startActivity("AdActivity",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	    .getDecorView();
		BaseActivity.TabInfo.replaceView(view,"AdActivity");
	  }

	  // 交換処理
	  public void go_exchange(final View v) {
		  _exchange_on = true;

		  // OVERLAY表示
		  LinearLayout dim = (LinearLayout) findViewById(R.id.dim);
		  dim.setVisibility(View.VISIBLE);
		}

		// 交換をキャンセル
		public void exchange_cancel(View v) {
		  // OVERLAY非表示
		  LinearLayout dim = (LinearLayout) findViewById(R.id.dim);
		  dim.setVisibility(View.GONE);
		  _exchange_on = false;
		}

	  public void go_my(View v) {
	    Intent intent=new Intent(BaseActivity.self,MyActivity.class);
	    View view=BaseActivity.TabInfo.getLocalActivityManager()
	    .startActivity("MyActivity",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	    .getDecorView();
		BaseActivity.TabInfo.replaceView(view,"MyActivity");
	  }
	  /**
	   * Unlike the no-argument load_news, which fetches the summary, this opens SupportStatic with
	   * the extras page "news" and api "news/1/get".
	   */
	  public void load_news(View v) {
		    // ニュースページを表示
		    Intent intent=new Intent(BaseActivity.self,SupportStatic.class);
		    intent.putExtra("page", "news");
		    // IDを指定
		    intent.putExtra("api", "news/1/get");

		    View view=BaseActivity.TabInfo.getLocalActivityManager()
		    .startActivity("SupportStatic",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		    .getDecorView();
			BaseActivity.TabInfo.replaceView(view,"SupportStatic");
	  }
	  
	  public void go_stamp(View v) {
		  Intent intent=new Intent(BaseActivity.self,ExchangeActivity.class);
		  View view=BaseActivity.TabInfo.getLocalActivityManager()
			.startActivity("ExchangeActivity",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
			.getDecorView();
		  BaseActivity.TabInfo.replaceView(view,"ExchangeActivity");
		  LinearLayout dim = (LinearLayout) findViewById(R.id.dim);
		  dim.setVisibility(View.GONE);
	  }
	  
	  public void go_creator(View v) {
		  Intent intent=new Intent(BaseActivity.self,CreatorActivity.class);
		  View view=BaseActivity.TabInfo.getLocalActivityManager()
			.startActivity("CreatorActivity",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
			.getDecorView();
		  BaseActivity.TabInfo.replaceView(view,"CreatorActivity");
		  LinearLayout dim = (LinearLayout) findViewById(R.id.dim);
		  dim.setVisibility(View.GONE);
	  }

	  @SuppressLint("ClickableViewAccessibility")
	  @Override
	  public boolean onTouch(View v, MotionEvent event) {
	    // Opens the news on ACTION_DOWN and returns false in every case, so the WebView still
	    // receives the touch.
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	      // ニュースへのリンク
	      load_news(v);
	      return false;
	    }

	    return false;
	  }

	  /**
	   * Returns false after closing an open exchange overlay, so onBackPressed calls super only
	   * when there was no overlay to close.
	   */
	  public boolean backPressed() {
	    boolean result = true;
	    // 選択画面なら選択前に戻す
	    if (_exchange_on == true) {
	      exchange_cancel(null);
	      result = false;
	    }
	    return result;
	  }

	  @Override
	  public void onBackPressed() {
	    if (backPressed()) {
	      super.onBackPressed();
	    }
	  }


	  public void go_invite(View v) {
		    Intent intent=new Intent(BaseActivity.self,InviteActivity.class);
		    View view=BaseActivity.TabInfo.getLocalActivityManager()
		    .startActivity("InviteActivity",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		    .getDecorView();
			BaseActivity.TabInfo.replaceView(view,"InviteActivity");
	  }
	  
	  public void go_game(View v) {
		    Intent intent=new Intent(BaseActivity.self,Game.class);
		    View view=BaseActivity.TabInfo.getLocalActivityManager()
		    .startActivity("Game",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
		    .getDecorView();
			BaseActivity.TabInfo.replaceView(view,"Game");
	  }
	
}
