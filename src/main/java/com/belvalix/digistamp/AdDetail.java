/*
 * Shows a single ad's details, received as string extras from AdActivity's list click, and loads
 * its HTML content into a WebView and its icon into an ImageView. It then decides whether the
 * reward is already earned. For "scheme" ads that state lives in the user's property map under
 * "existed_" plus the scheme, holding "0" when the scheme was absent on the first visit and "1"
 * once completion was reported. Other types ask the server's earned endpoint. _completeButton
 * swaps the state image and sets _invalidate, after which adGet ignores taps; until then adGet
 * opens an external URL chosen by the ad type.
 */
package com.belvalix.digistamp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belvalix.digistamp.model.AdModel;
import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.HelperModel;
import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.UserModel;

import net.adcrops.sdk.AdcController;
import net.adcrops.sdk.config.AdcConfig;
import net.adcrops.sdk.exception.AdcSecurityException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDetail extends Page {

	/**
	 * Set only by _completeButton and never reset, so once an ad shows as done, adGet stays
	 * disabled for this instance.
	 */
	protected boolean _invalidate = false;
	CorrectSizeUtil mCorrectSizeUtil;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ad_detail);
		
		mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
		mCorrectSizeUtil.correctSize(findViewById(R.id.rl_root));
		mCorrectSizeUtil.setIsUseTag(false);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("コインをためてスタンプをもらおう");
		
		// The caller must supply the "type" extra, as AdActivity does from each row; adGet reads
		// it again.
		if (getIntent().getStringExtra("type").equals("adcrops")) {
			
			this._adcrops();
		}
	}
    
	/**
	 * Must run before adGet handles an "adcrops" ad, which calls requestDataList and getRecwr. An
	 * AdcSecurityException is ignored and the config is still applied.
	 */
	protected void _adcrops() {
    	
		// SDKの初期化 //
		try {
			
			AdcController.initialize(this);
		}
		catch (AdcSecurityException e) {}
		
		// リクエスト情報の設定 //
		AdcConfig config = new AdcConfig();
		config.setSad("0");
		config.setSuid("0");
		AdcController.setConfig(config);
    }
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onRefresh(View v) {
		
		super.onRefresh(v);
		// With no connection it returns before any view is filled, so the page keeps its layout
		// defaults.
		if (!NetworkModel.connected) {
			
			return;
		}
		
		Intent intent = this.getIntent();
		String id = intent.getStringExtra("id");
		
		WebView web = (WebView) findViewById(R.id.webView1);

		// cookieの設定
		NetworkModel.setCookie(web);
		
		// A plain WebViewClient keeps page navigation inside this WebView; handleLinks then
		// receives the same view.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(DataModel.apiLink("ad/1/content/" + id));
		web.setBackgroundColor(Color.TRANSPARENT);
		
		NetworkModel.handleLinks(web, this);
		
		// 各種データ表示を行う //
		TextView mText = (TextView) findViewById(R.id.app);
		mText.setText(intent.getStringExtra("title"));
		
		mText = (TextView) findViewById(R.id.category);
		mText.setText(intent.getStringExtra("subtitle"));
		
		mText = (TextView) findViewById(R.id.point);
		mText.setText(intent.getStringExtra("point"));
		
		ImageView iv = (ImageView) findViewById(R.id.icon);
		ImageLoader.getInstance().displayImage(
			DataModel.apiLink("ad/1/image/" + id), iv
		);
		
		// 状態別の処理を行う //
		final AdDetail detail = this;
		final UserModel user = UserModel.sharedInstance();
		if (intent.getStringExtra("type").equals("scheme")) {
			
			final String key = "existed_" + intent.getStringExtra("scheme");
			// With no stored key, this is the first visit for this scheme.
			if (!user.property.has(key)) {
				
				// scheme対応が存在している場合 //
				if (HelperModel.schemeExist(intent.getStringExtra("scheme"))) {
					
					// First visit with the scheme already present: report completion with true,
					// then store "1" once the server has answered (status 1). The button shows
					// "installed" without a user sync.
					AdModel.adComplete(Integer.valueOf(id), true, new UserModel.callbackUser() {

						@Override
						public void run(Integer result) {
							
							if (result != 1) {
								return;
							}
							user.updateProperty(key, "1", new UserModel.callbackUser() {
								
								public void run(Integer result) {}
							});
						}
					});
					detail._completeButton("installed", false);
				}
				else {
					
					// The scheme is absent on the first visit. Storing "0" lets a later refresh
					// that finds the scheme report it as a new install.
					user.updateProperty(key, "0", new UserModel.callbackUser() {
						
						public void run(Integer result) {}
					});
				}
			}
			else {
				
				try { // 保存済みの状態をチェック //
					
					// Example: first visit with the scheme absent stores "0". The user installs,
					// and the next refresh sees "0" plus the scheme, reports it and stores "1".
					// Later visits show "installed".
					if (user.property.getString(key).equals("1")) {
						
						detail._completeButton("installed", false);
					}
					else {
						
						// scheme対応が存在している状態にinstallされたことを検知 //
						if (HelperModel.schemeExist(intent.getStringExtra("scheme"))) {

							// The flag was "0" and the scheme now exists, so this counts as an
							// install after the visit. Once the server has answered, the flag
							// becomes "1" so it is not reported again, then the button shows
							// "complete" and the user data is synced.
							AdModel.adComplete(Integer.valueOf(id), false, new UserModel.callbackUser() {

								@Override
								public void run(Integer result) {
									
									if (result != 1) {
										return;
									}
									user.updateProperty(key, "1", new UserModel.callbackUser() {
										
										public void run(Integer result) {
											detail._completeButton("complete", true);
										}
									});
								}
							});
						}
					}
				}
				catch (JSONException e) {}
			}
		}
		else {
			
			// For non-scheme types the server decides. Only "yes" marks the ad complete and syncs;
			// any other value leaves the button active.
			String url = DataModel.apiLink("ad/1/earned/" + id);
			NetworkModel.makeRequest(url, null, new NetworkModel.callbackNetworkQueue() {

				@Override
				public void run(Integer result, JSONArray arr, JSONObject obj) {
					
					try {
					
						if (obj.getString("earned").equals("yes")) {
							
							detail._completeButton("complete", true);
						}
					}
					catch (JSONException e) {}
				}
			});
		}
    }
	
	/**
	 * name is a drawable resource name resolved at runtime. Callers pass sync true only with
	 * "complete", when a reward has just been earned.
	 */
	public void _completeButton(String name, boolean sync) {
		
		this._invalidate = true;
		
		// buttonのイメージを書き換え //
		ImageView iv = (ImageView) findViewById(R.id.state);
		iv.setImageResource(
			getResources().getIdentifier(
				name, "drawable", getPackageName()
			)
		);
		
		// ユーザ情報をサーバと同期 //
		if (sync) {
			
			this.user.userSync(new UserModel.callbackUser() {
				
				public void run(Integer result) {}
			});
		}
	}
		
	public void adGet(View v) {
		
		if (this._invalidate) {
			
			return;
		}
		
		String type = this.getIntent().getStringExtra("type");
		Intent intent;
		
		// "scheme" opens the ad's url extra directly. "click" and the other types pass "id/userID"
		// as the format argument, for example id "12" and user ID 345 give "12/345".
		if (type.equals("scheme")) {
			
			intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(getIntent().getStringExtra("url"))
			);
		}
		else if (type.equals("click")) {
			
			String url = String.format(
				MainActivity.self.getString(R.string.adClickURL),
				getIntent().getStringExtra("id") + "/" + this.user.ID
			);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		else {
			
			String url = String.format(
				MainActivity.self.getString(R.string.adAppDriverURL),
				getIntent().getStringExtra("id") + "/" + this.user.ID
			);
			
			// "adcrops" appends "?" and the SDK's getRecwr value after requestDataList, which
			// relies on the setup done in _adcrops.
			if (type.equals("adcrops")) {
				
				// requestDataListの呼び出し //
				AdcController.requestDataList();
				url += "?" + AdcController.getRecwr();
			}
			
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		
		// URLを外部で開く //
		startActivity(intent);
	}
}
