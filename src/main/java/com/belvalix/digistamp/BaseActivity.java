/*
 * Hosts the app's single tab and a right-hand sliding menu, and publishes itself, the TabHost, the
 * menu and the InfoTab as static fields that other pages use to navigate. onCreate sets self
 * before building the menu and tab, because loadPage and the menu handlers rely on it. A menu
 * entry either loads a page activity into TabInfo or opens SupportStatic with a page name and API
 * path, then closes the menu. The push switch sends its new state to the server and updates the
 * shared user's push value in the response callback.
 */
package com.belvalix.digistamp;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.UserModel;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tabに対してのcontroller
 */
public class BaseActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	
	public static SlidingMenu menu;
	/**
	 * Used as the Intent context by other pages, so it must be set before any of them navigates.
	 */
	public static BaseActivity self; // 自身のインスタンス
	public static TabHost tabHost;   // ページコントローラーとして機能する
    /**
     * Navigation target for every page swap. The menu handlers dereference it, so it must be
     * non-null before a menu item is tapped.
     */
    public static InfoTab  TabInfo;
    public CorrectSizeUtil mCorrectSizeUtil = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// A window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.tab);
		
		mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
		mCorrectSizeUtil.setIsUseTag(false);
		self = this;
		
		// スライドメニューの設定を行う //
		this.setSlideMenu();
		
		// tabの設定を行う //
		this.setTab();
	}
	
	// メニューの設定処理 //
	protected void setSlideMenu() {
		
		// スライドメニューの設定を行う //
		menu = new SlidingMenu(this);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		// Touches on the content cannot drag the menu open.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setMode(SlidingMenu.RIGHT);
		menu.setSecondaryMenu(R.layout.menu_right);
		
		mCorrectSizeUtil.correctSize(menu);
		// The offset is scaled by CorrectSizeUtil, like the other corrected sizes.
		menu.setRightBehindOffset(CorrectSizeUtil.getValueAfterResize(76));
		
		// メニューでの設定を行う //
		this.setRightMenu();
	}
	
	protected void setRightMenu() {
		
		final BaseActivity me = this;
		
	    String objects[] = {
	    	"トップ", "ためる", "交換", "マイページ",
	    	"お知らせ", "使い方ガイド", "招待コード入力",
	    	"お問い合わせ", "運営会社", "ご利用規約", "プライバシーポリシー"
    	};
	    
	    // Matches objects index by index. Only positions 4 and 7 to 10 read it, so the empty
	    // strings are placeholders.
	    final String link[] = {
	    	"", "", "", "", "news", "", "", "contact", "company", "term", "privacy"
    	};
	    
	    CompoundButton push = (CompoundButton) findViewById(R.id.push);
	    // The state is set before the listener is attached, so setting it starts no push request.
	    push.setChecked(UserModel.sharedInstance().push == 1);
	    push.setOnCheckedChangeListener(this);

	    ListView lv = (ListView) findViewById(R.id.listView1);
	    MenuAdapter adaptor = new MenuAdapter(this, R.layout.menu_right_row, R.id.row_textview1, objects);
	    lv.setAdapter(adaptor);
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			    String api;
				String page;
				
			    switch (position) {
			    case 0:
					me.loadPage(InfoActivity.class, "InfoActivity");
				    break;
			    case 1:
					me.loadPage(AdActivity.class, "AdActivity");
				    break;
			    case 2:
					me.loadPage(ExchangeActivity.class, "ExchangeActivity");
				    break;
			    case 3:
					me.loadPage(MyActivity.class, "MyActivity");
				    break;
			    case 5:
					me.loadPage(GuideActivity.class, "GuideActivity");
				    break;
			    case 6:
					me.loadPage(InviteCode.class, "InviteCode");
				    break;
			    case 4:
			    case 7:
			    case 8:
			    case 9:
			    case 10:
  			        // Example: position 4 gives "news" and the API "news/1/get"; position 9 gives
  			        // "term" and the API "page/1/term".
  			        page = link[position];
  			        if (page.equals("news")) {
  			        	
  					    api = "news/1/get";
  					}
  					else {
  					
  						api = "page/1/" + page;
  					}
  			        
					Intent intent = new Intent(me, SupportStatic.class);
					intent.putExtra("page", page);
					intent.putExtra("api", api);
					View newView = TabInfo.getLocalActivityManager()
						.startActivity("SupportStatic", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		            TabInfo.replaceView(newView, "SupportStatic");
		            menu.showContent();
		    		break;
			    }
			}
		});
	}
	
	protected void loadPage(Class<?> load, String activity) {
		
		Intent intent = new Intent(self, load);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // The class name serves as the local activity id, while the activity argument is the name
        // given to replaceView.
        View newView = TabInfo.getLocalActivityManager().
        	startActivity(load.getName(), intent).getDecorView();
        TabInfo.replaceView(newView, activity);
        menu.showContent();
	}
	
	protected void setTab() {
		
	    TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
	    TabHost.TabSpec spec = tabHost.newTabSpec("InfoTab");
	    spec.setIndicator("", null);
	    
	    Intent intent = new Intent(this, InfoTab.class);
	    spec.setContent(intent);
	    tabHost.addTab(spec);
	    // Stores the host in the static field; the local variable above shadows it.
	    BaseActivity.tabHost = tabHost;
	}
	
	/**
	 * A non-static inner class, so getView can use the outer activity's mCorrectSizeUtil.
	 */
	public class MenuAdapter extends ArrayAdapter<String> {

	    LayoutInflater _inflater;
		
		public MenuAdapter(
			Context context, int resource, int textViewResourceId, String[] objects
		) {
			
			super(context, resource, textViewResourceId, objects);
	        this._inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		@SuppressLint({ "ViewHolder", "InflateParams" })
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A fresh row is inflated on each call and convertView is ignored.
			View view = this._inflater.inflate(R.layout.menu_right_row, null);
			TextView row = (TextView) view.findViewById(R.id.row_textview1);
		    row.setText(this.getItem(position));
			
		    // Only the last of the 11 rows, position 10, gets the 20 bottom margin, set before
		    // correctSize runs on the view.
		    if (position == (this.getCount() - 1)) {
		    	
			    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) row.getLayoutParams();
		    	param.bottomMargin = 20;
		    }
		    mCorrectSizeUtil.correctSize(view);
			// Given a non-null view, ArrayAdapter reuses it and sets the item text on the
			// row_textview1 view.
			return super.getView(position, view, parent);
		}	
	}
	
	public void closeMenu(View v) {
		
		menu.showContent();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

		HashMap<String, String> param = new HashMap<String, String>();
				param.put("state", (isChecked) ? "1" : "0");
		
		NetworkModel.makeRequest(
			DataModel.apiLink("user/1/push"),
			param, new NetworkModel.callbackNetworkQueue() {

				@Override
				public void run(Integer result, JSONArray arr, JSONObject obj) {

					UserModel user = UserModel.sharedInstance();
					// The shared user's push value changes only in the callback, after the request
					// completes.
					user.push = (isChecked) ? 1 : 0;
				}
			}
		);
	}
}
