/*
 * Shows the user's point balance and a two-level ad list: categories from the server fill a
 * horizontal strip, and picking one loads that category's ads into a vertical list. On refresh,
 * setData loads the user and shows points, while loadCategory fetches categories and then loads
 * the first category's ads through setAd. The rows_category and rows lists hold the JSON rows
 * behind the two adapters, so click handlers look them up by position. The navigation methods swap
 * the shared InfoTab's content by starting a child activity in its local activity manager and
 * replacing the view.
 */
package com.belvalix.digistamp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.belvalix.digistamp.model.AdAdaptor;
import com.belvalix.digistamp.model.AdCategoryAdaptor;
import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdActivity extends Page {

	protected int               _removed = 0;
	protected int               _fixed = 0;
	protected String            previous = "";
	/**
	 * Flat list of ad rows from the latest setAd response, in display order. A list position is
	 * also an index into this list, which the item click uses to build the detail intent.
	 */
	protected List<JSONObject>  rows = new ArrayList<JSONObject>();
	/**
	 * Replaced on each category response. An index here equals a position in the category strip
	 * and the adapter's selectedIndex.
	 */
	protected List<JSONObject>  rows_category = new ArrayList<JSONObject>();
	protected List<JSONObject>  special = new ArrayList<JSONObject>();
	/**
	 * Receives each category name whose ad array held at least one ad, once for each setAd
	 * response.
	 */
	protected ArrayList<String> categoryName = new ArrayList<String>();
    public ImageView           previousIcon;
	CorrectSizeUtil            mCorrectSizeUtil;
	TextView                   mTitlePoint;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ad);
		
		mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
		mCorrectSizeUtil.correctSize(findViewById(R.id.rl_root));
		mCorrectSizeUtil.setIsUseTag(false);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("コインをためてスタンプをもらおう");
	}
	
	@Override
	public void onRefresh(View v) {
		
		super.onRefresh(v);
		
		// 必要なデータの読み込みを行う //
		this.setData();
		// Both calls start asynchronous work, so the user callback and the category callback can
		// arrive in either order.
		this.loadCategory();
	}
	
	/**
	 * Reads point from this.user, so it should run after user.loadData has filled it, as setData's
	 * callback does.
	 */
	protected void setPoint() {
		
		final UserModel user = this.user;
		
		TextView point = (TextView) findViewById(R.id.pointText2);
		point.setText(String.valueOf(user.point));
		
		TextView point3 = (TextView) findViewById(R.id.pointText3);
		// The remaining points are 50 minus the current points, never below 0. For example, 30
		// points shows "あと20Pt" and 120 shows "あと0Pt".
		point3.setText("あと" + String.valueOf(Math.max(0, 50 - user.point)) + "PtでスタンプGET！");
	}

	/**
	 * カテゴリアイコンが押された際の処理
	 * viewのtagから選択されたカテゴリのindexを取得し、
	 * そのカテゴリの広告を読み込む
	 */
	public void icon_click(View v) {
		
		HorizontalListView category = (HorizontalListView) findViewById(R.id.category);
		AdCategoryAdaptor adapter = (AdCategoryAdaptor) category.getAdapter();
		// 選択されたindexを設定
		adapter.selectedIndex = Integer.parseInt((String) v.getTag());
		adapter.notifyDataSetChanged();
		
		JSONObject row = rows_category.get(adapter.selectedIndex);
		try {
			
			// The id arrives as a string and is parsed. Only JSONException is caught, so a
			// non-numeric id throws NumberFormatException.
			int id = Integer.valueOf(row.getString("id"));
			this.setAd(id);
		}
		catch (JSONException e) {}
	}
	
	protected void loadCategory() {
		
		final AdActivity activity = this;
		HorizontalListView category = (HorizontalListView) findViewById(R.id.category);
		// The listener reads activity.rows_category when tapped, so it always uses the newest
		// category response.
		category.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View me, int position, long id) {
				
				// 選択された分のカテゴリーデータを取得 //
				JSONObject row = activity.rows_category.get(position);
				try { activity.setAd(Integer.valueOf(row.getString("id"))); }
				catch (JSONException e) {}
			}
		});
		
		String url = DataModel.apiLink("ad/1/category");
		NetworkModel.makeRequest(url, null, new NetworkModel.callbackNetworkQueue() {
			
			@Override
			public void run(Integer result, JSONArray arr, JSONObject obj) {
				
				// A new list is built rather than clearing the old one, so the adapter created
				// below gets its own list.
				activity.rows_category = new ArrayList<JSONObject>();
				for (int i = 0; i < arr.length(); i++) {
					try { activity.rows_category.add(arr.getJSONObject(i)); }
					catch (JSONException e) {}
				}
				
				AdCategoryAdaptor adapter = new AdCategoryAdaptor(
					activity, 0, activity.rows_category
				);
				category.setAdapter(adapter);
				adapter.parentActivity = activity;
				
				// The first category's ads load automatically. An empty array requests no ads and
				// leaves the ad list as it was.
				if (arr.length() > 0) {
					try {
						
						JSONObject row = arr.getJSONObject(0);
						activity.setAd(Integer.valueOf(row.getString("id")));
					}
					catch (JSONException e) {}
				}
			}
		});
	}

	protected void setData() {

		final AdActivity activity = this;
		final UserModel user = this.user;
		this.user.loadData(new UserModel.callbackUser() {

			@Override
			public void run(Integer result) {

				// 現在の持ちポイントを表示 //
				activity.setPoint();
				
				String objects[] = new String[4];
				// Example: 30 points gives "あと", "20", … and 120 points gives "スタンプ2個プレゼント",
				// because 120 / 50 is 2 in integer division.
				if (user.point < 50) {

					objects[0] = "あと";
					objects[1] = String.valueOf(
							50 - user.point
					);
					objects[2] = "スタンプ1個プレゼント";
					objects[3] = "Ptで";
				}
				else {

					objects[0] = "";
					objects[1] = "";
					objects[2] = "スタンプ" + String.valueOf(
							user.point / 50
					) + "個プレゼント";
					objects[3] = "";
				}

				for (int i = 0; i < objects.length; i++) {}
			}
		});
	}
	
	public void go_game(View v) {
		
		Intent intent = new Intent(BaseActivity.self, Game.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		View view = BaseActivity.TabInfo.getLocalActivityManager().
			startActivity("Game", intent).getDecorView();
		BaseActivity.TabInfo.replaceView(view, "Game");
	}
	
	/**
	 * Each call registers the list's click listener again and replaces the list's adapter once the
	 * response arrives.
	 */
	public void setAd(final int category) {
	
		final AdActivity activity = this;
		final ListView ad = (ListView) findViewById(R.id.listView_ad);
		ad.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			// 広告詳細画面へ移行 //
			public void onItemClick(AdapterView<?> arg0, View v, final int position, long id) {

				try {

					// The position indexes rows, the same list the AdAdaptor displays.
					final JSONObject row = activity.rows.get(position);
					InfoTab _infoTab = BaseActivity.TabInfo;
					Intent intent = new Intent(BaseActivity.self, AdDetail.class);
					String detail[] = {"id", "title", "subtitle", "url", "point", "type", "earned", "scheme"};
					// Each of these keys must exist in the row. A missing key makes getString
					// throw, and then no detail page opens.
					for (int i = 0; i < detail.length; i++) {
						
						intent.putExtra(detail[i], row.getString(detail[i]));
					}
					
					View view = _infoTab.
						getLocalActivityManager().startActivity("AdDetail", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
					
					_infoTab.replaceView(view, "AdDetail");				
				}
				catch (JSONException e) {}
			}
		});
		
		String url = DataModel.apiLink("ad/1/get/" + String.valueOf(category));
		NetworkModel.makeRequest(url, null, new NetworkModel.callbackNetworkQueue() {
	
			@Override
			public void run(Integer result, JSONArray arr, JSONObject obj) {
				
				AdAdaptor adapter;
				
				// Cleared so ads from the previous category do not remain; the same list object
				// then goes to the new adapter.
				activity.rows.clear();
                
				int length = arr.length();
				for (int i = 0; i < length; i++) {
					
					try {
						// 各要素はカテゴリ名をキーとした広告の配列 //
						JSONObject row = arr.getJSONObject(i);
						// Only the first key the iterator returns is read as the category name.
						String categoryName = row.keys().next();
						JSONArray ad_array = row.getJSONArray(categoryName);
						// Example: [{"A":[a1,a2]},{"B":[]},{"C":[c1]}] yields rows [a1,a2,c1] and
						// adds A and C to categoryName; B is skipped entirely.
						if (ad_array.length() == 0) {
							continue;
						}
						
						for (int j = 0; j < ad_array.length(); j++) {
							
							JSONObject param_row = ad_array.getJSONObject(j);
							
							activity.rows.add(param_row);
						}
						activity.categoryName.add(categoryName);
					}
					catch (JSONException e) {}
				}
				
				adapter = new AdAdaptor(BaseActivity.self, 0, activity.rows);
				adapter.notifyDataSetChanged();
				ad.setAdapter(adapter);
			}
		});
	}

	/**
	 * 画像が押されたときの処理
	 * @param v：tagにカテゴリーのIDを持つview
	 */
	public void iconLink(View v) {
		
		// The tag holds a category ID as a decimal string.
		int index = Integer.valueOf((String) v.getTag());
        
		showCategory(index);
	}
  
	/**
	 * Intentして遷移を開始するように処理
	 * @param category：カテゴリーのID
	 */
	protected void showCategory(int category) {
		
		Intent intent = new Intent(BaseActivity.self, AdActivity.class);
		// The ID goes in as a string extra named "category", and the new AdActivity replaces the
		// current view in InfoTab.
		intent.putExtra("category", String.valueOf(category));
		
		View view = BaseActivity.TabInfo.getLocalActivityManager().
				startActivity("AdActivity", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			BaseActivity.TabInfo.replaceView(view, "AdActivity");
	}
	
	public void go_invite(View v) {
		
		Intent intent = new Intent(BaseActivity.self, InviteActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		View view = BaseActivity.TabInfo.getLocalActivityManager().
			startActivity("InviteActivity", intent).getDecorView();
		
		BaseActivity.TabInfo.replaceView(view, "InviteActivity");
	}
}
