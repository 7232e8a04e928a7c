/*
 * Lists the user's coin earnings for a chosen period. The selection field holds the current
 * period; onRefresh reloads it, and change_period replaces it with the tapped button's tag.
 * showHistory requests user/1/history/earned/<period> and fills the list through a HistoryAdaptor
 * built from the returned JSON array. previous tracks the highlighted period button so its image
 * can be switched off when another one is picked.
 */
package com.belvalix.digistamp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.HistoryAdaptor;
import com.belvalix.digistamp.model.NetworkModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends Page {
	CorrectSizeUtil mCorrectSizeUtil;
	
	protected List<JSONObject> rows = new ArrayList<JSONObject>();
	/**
	 * Period shown before any button is tapped, and the period reloaded on every refresh.
	 */
	protected String selection = "this_week";
	protected View previous;
			 
		 @Override
		 public void onCreate(Bundle savedInstanceState) {
			 super.onCreate(savedInstanceState);
		  
		 //setContentViewの呪文
		 	setContentView(R.layout.history);
		 	
		 	mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
		 	 //レイアウトを取得
		 	mCorrectSizeUtil.correctSize(findViewById(R.id.rl_root));
		 	mCorrectSizeUtil.setIsUseTag(false);
		 	 

		 	TextView title = (TextView) findViewById(R.id.title);
		 	title.setText("コイン獲得履歴");
		 	
		 	// The default button counts as highlighted from the start, so the first change_period
		 	// call switches its image off.
		 	previous = findViewById(R.id.default_button);
		 }
		 
		 @Override
		 public void onRefresh(View v)
		 {
		 	super.onRefresh( v );
		 	showHistory( selection );
		 }
		 
		 protected void showHistory( String period ) {
		 	// Stored first so that a later refresh repeats this period.
		 	selection = period;

		   	// ポイント取得記録を表示
		   	final ListView list = (ListView) findViewById(R.id.history_list);
		   	final History history = this;

		   	NetworkModel.makeRequest(DataModel.apiLink( "user/1/history/earned/" + period ), null, new NetworkModel.callbackNetworkQueue() {
					 public void run(Integer status, JSONArray jArray, JSONObject jObject) {
						 // A fresh list is built for each response, so rows from an earlier period
						 // never mix in; an element that cannot be read as a JSON object is
						 // skipped.
						 history.rows = new ArrayList<JSONObject>();
						 
						 int count = jArray.length();
						 for(int i = 0; i < count; i++){
							 try {
								 history.rows.add(jArray.getJSONObject(i));
							 } catch (JSONException e) {
							 }
						 }
							
						 HistoryAdaptor adapter = new HistoryAdaptor(BaseActivity.self,0, history.rows);
						 list.setAdapter(adapter);
					 }
			 });
		 }
		  
		  
		   // 表示範囲を変更
		   public void change_period(View v) {
		     // 元の選択を表示状態に戻す
		     if (previous != null) {
		       // The button tagged "all" uses the blue images and every other period uses the pink
		       // ones; previous must be an ImageView that has a tag.
		       if (previous.getTag().toString().equals("all")) {
		    	   ImageView prev = (ImageView) previous;
		    	   prev.setImageResource(R.drawable.log_coin_blue_off);
		       } else {
		    	   ImageView prev = (ImageView) previous;
		    	   prev.setImageResource(R.drawable.log_coin_pink_off);
		       }
		     }
		  
		     // 新しい選択肢をon
		     if (v.getTag().toString().equals("all")) {
		    	 ImageView current = (ImageView) v;
		    	 current.setImageResource(R.drawable.log_coin_blue_on);
		     } else {
		    	 ImageView current = (ImageView) v;
		    	 current.setImageResource(R.drawable.log_coin_pink_on);
		     }
		  
		     // 表示に適用
		     String period = v.getTag().toString();
		     showHistory(period);
		  
		     // 現在の設定を記録
		     previous = v;
		   }
		}
