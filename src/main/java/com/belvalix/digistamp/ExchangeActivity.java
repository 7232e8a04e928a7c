/*
 * Lets the user browse stamps by category and exchange points for one, with each step shown by
 * toggling overlay blocks on a single layout. onRefresh fetches the category list and a stamp
 * list. The category callback fills rows_category, builds the horizontal adapter and loads the
 * first category's stamps through setStamp, which fills rows and the grid. Tapping a grid item
 * stores it in stamp, fills the detail overlay and clears top. proceed_exchange, confirm_exchange
 * and apply_exchange then step through input, confirmation and the server request, while
 * cancel_exchange resets every overlay and sets top back to true, which onBackPressed reads to
 * decide whether back closes the overlay or leaves the page.
 */
package com.belvalix.digistamp;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.ExchangeAdaptor;
import com.belvalix.digistamp.model.ExchangeCategoryAdaptor;
import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.UserModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeActivity extends Page {
    CorrectSizeUtil mCorrectSizeUtil;
    
    /**
     * Stamps of the current category, in grid order. The grid's click listener reads it by
     * position, so it must match what the adapter shows; setStamp's callback clears and refills
     * this same list object.
     */
    protected List<JSONObject> rows = new ArrayList<JSONObject>();
    /**
     * Categories in list order. icon_click and the category click listener read it by position,
     * and loadCategory's callback replaces it with a new list on each load.
     */
    protected List<JSONObject> rows_category = new ArrayList<JSONObject>();
    /**
     * The stamp last tapped in the grid. proceed_exchange and apply_exchange read its point and
     * id, so a grid item must be tapped before either of them runs.
     */
    protected JSONObject stamp;
    public ImageView previousIcon;
    /**
     * True while no stamp overlay is open. The grid click sets it to false, cancel_exchange sets
     * it back to true, and onBackPressed branches on it.
     */
    protected Boolean top = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange);
        mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
        mCorrectSizeUtil.correctSize(findViewById(R.id.rl_root));
        mCorrectSizeUtil.setIsUseTag(false);
        TextView tv = (TextView)findViewById(R.id.title);
        tv.setText( "スタンプ交換" );
    }
    
    @Override
    public void onRefresh( View view ) {
        super.onRefresh(view);
        
        // Two requests start here. setStamp(0) asks for category 0 at once, and the category
        // callback later calls setStamp with the first category's id; whichever stamp callback
        // runs last fills the grid.
        loadCategory();
        setStamp( 0 );
    }
    
    public void icon_click( View view ) {
        HorizontalListView listview = (HorizontalListView) findViewById(R.id.category);
        ExchangeCategoryAdaptor adapter = (ExchangeCategoryAdaptor) listview.getAdapter();
        // The tapped view's tag must be a String holding the category's index, for example "2"; a
        // non-numeric tag throws NumberFormatException here. Setting selectedIndex and notifying
        // the adapter redraws the strip with that icon selected.
        adapter.selectedIndex = Integer.parseInt((String) view.getTag());
        adapter.notifyDataSetChanged();
        
        JSONObject row = rows_category.get(adapter.selectedIndex);
        try {
            // The row's "id" is a string and is parsed to the category number. If the id is
            // missing, the JSONException is swallowed and the grid stays as it is.
            setStamp( Integer.valueOf(row.getString("id")) );
        } catch (JSONException e) {}
    }
    
    public void verify_line( View view ) {
        EditText edittext = (EditText) findViewById(R.id.line);
        String exchange_line = edittext.getText().toString();
        // As on the creator page, an empty id shows the alert; otherwise the raw id is appended to
        // the LINE prefix and opened with ACTION_VIEW.
        if ( exchange_line.equals("") ) {
            _alert_empty();
        } else {
            String url = "http://line.me/ti/p/" + exchange_line;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }
    
    public void cancel_exchange( View view ) {
        // Returns the page to its list state: top goes back to true and every overlay block and
        // title image is hidden. The thumbnail and description are also blanked, so no old content
        // remains when the next stamp is opened.
        top = true;
        LinearLayout exchange_dim = (LinearLayout) findViewById(R.id.dim);
        exchange_dim.setVisibility( View.GONE );
        LinearLayout exchange = (LinearLayout) findViewById(R.id.exchange);
        exchange.setVisibility( View.GONE );
        LinearLayout exchange_input = (LinearLayout) findViewById(R.id.input);
        exchange_input.setVisibility( View.GONE );
        ImageView exchange_input_title = (ImageView) findViewById(R.id.input_title);
        exchange_input_title.setVisibility( View.GONE );
        LinearLayout exchange_confirm = (LinearLayout) findViewById(R.id.confirm);
        exchange_confirm.setVisibility( View.GONE );
        ImageView exchange_confirm_title = (ImageView) findViewById(R.id.confirm_title);
        exchange_confirm_title.setVisibility( View.GONE );
        LinearLayout complete_block = (LinearLayout) findViewById(R.id.complete);
        complete_block.setVisibility( View.GONE );
        LinearLayout error_point = (LinearLayout) findViewById(R.id.error_point);
        error_point.setVisibility( View.GONE );     
        
        ImageView thumbnail = (ImageView)findViewById(R.id.thumbnail);
        thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.blank));
        WebView description = (WebView) findViewById(R.id.description);
        description.loadData( "", "text/html; charset=utf-8", "UTF-8" );
    }
    
    public void proceed_exchange( View view ) {
        int point = 0;
        // The required points come from the tapped stamp's "point" string; if that key is missing,
        // point stays 0.
        try {
            point = Integer.valueOf(stamp.getString("point"));
        } catch (JSONException e) {}
        
        // Not enough points: error_point shows for 3000 ms, then a Handler on this thread hides it
        // again, and the detail overlay stays open. For example, 30 points against a 50 point
        // stamp takes this branch.
        if ( user.point < point ) {
            final LinearLayout layout = (LinearLayout) findViewById(R.id.error_point);
            layout.setVisibility( View.VISIBLE );
            
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility( View.GONE );
                }
            }, 3000);
        } else {
            // Enough points: the detail block gives way to the input block, whose title is copied
            // from the detail overlay's stamp_title.
            LinearLayout exchange= (LinearLayout) findViewById(R.id.exchange);
            exchange.setVisibility( View.GONE );
            
            TextView stamp_title_picked = (TextView) findViewById(R.id.stamp_title);
            TextView stamp_title = (TextView) findViewById(R.id.stamp_title_input);
            stamp_title.setText( stamp_title_picked.getText().toString() );
            
            LinearLayout exchange_input = (LinearLayout) findViewById(R.id.input);
            exchange_input.setVisibility( View.VISIBLE );
            ImageView  exchange_input_title = (ImageView) findViewById(R.id.input_title);
            exchange_input_title.setVisibility( View.VISIBLE );
        }
    }
    
    public void back_exchange( View view ) {
        // Reverses confirm_exchange: the confirm block and its title image hide, and the input
        // block and its title return with the typed LINE id intact.
        LinearLayout exchange_confirm = (LinearLayout) findViewById(R.id.confirm);
        exchange_confirm.setVisibility( View.GONE );
        ImageView exchange_confirm_title = (ImageView) findViewById(R.id.confirm_title);
        exchange_confirm_title.setVisibility( View.GONE );
        
        LinearLayout exchange_input = (LinearLayout) findViewById(R.id.input);
        exchange_input.setVisibility( View.VISIBLE );
        ImageView exchange_input_title = (ImageView) findViewById(R.id.input_title);
        exchange_input_title.setVisibility( View.VISIBLE );
    }
    
    protected void _alert_empty() {
        new AlertDialog.Builder(BaseActivity.self)
            .setMessage( "LINE URLが入力されておりません" )
            .setPositiveButton(android.R.string.yes, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }
    
    public void confirm_exchange( View view ) {
        EditText edittext = (EditText) findViewById(R.id.line);
        String exchange = edittext.getText().toString();
        // An empty LINE id stops here with the alert. Otherwise the input block hides, and the
        // confirmation block shows the stamp title and the id as typed, not encoded.
        if ( exchange.equals("") ) {
            _alert_empty();
        } else {
            LinearLayout exchange_input = (LinearLayout) findViewById(R.id.input);
            exchange_input.setVisibility( View.GONE );
            ImageView exchange_input_title = (ImageView) findViewById(R.id.input_title);
            exchange_input_title.setVisibility( View.GONE );
            
            TextView stamp_title_picked = (TextView) findViewById(R.id.stamp_title);
            TextView stamp_title = (TextView) findViewById(R.id.stamp_title_confirm);
            stamp_title.setText( stamp_title_picked.getText().toString() );
            
            TextView exchange_line = (TextView) findViewById(R.id.line_confirm);
            exchange_line.setText( exchange );
            
            LinearLayout exchange_confirm = (LinearLayout) findViewById(R.id.confirm);
            exchange_confirm.setVisibility( View.VISIBLE );
            ImageView exchange_confirm_title = (ImageView) findViewById(R.id.confirm_title);
            exchange_confirm_title.setVisibility( View.VISIBLE );
        }
    }
    
    public void apply_exchange( View view ) {
        
        // Falls back to "" if the tapped stamp has no id, which leaves an empty path segment in
        // the request.
        String stamp_id = "";
        try {
            stamp_id = stamp.getString("id");
        } catch (JSONException e) {}
        
        EditText edittext = (EditText) findViewById(R.id.line);
        String exchange_line = edittext.getText().toString();
        try {
            // The id becomes a path segment, so it is encoded as UTF-8 and each "+" becomes "%20";
            // "a b" becomes "a%20b".
            exchange_line = URLEncoder.encode( exchange_line, "UTF-8" ).replace( "+", "%20" );
        } catch ( UnsupportedEncodingException e ) {}
        
        final ExchangeActivity activity = this;
        // The user is reloaded so points reflect the exchange, and completion shows after that
        // reload, only when the answer's "error" is empty (an accepted exchange).
        NetworkModel.callbackNetworkQueue callback = new NetworkModel.callbackNetworkQueue() {
            @Override
            public void run(Integer result, JSONArray json, JSONObject jsonObject ) {
                activity.user.loadData(new UserModel.callbackUser(){
                    @Override
                    public void run(Integer result) {
                        if ( "".equals(jsonObject.optString("error", null)) ) {
                            activity.show_complete();
                        }
                    }
                });
            }
        };
        // The path is gift/1/exchange_stamp/<id>/<encoded LINE id>, for example
        // gift/1/exchange_stamp/12/abc, sent through NetworkModel.makeRequest.
        NetworkModel.makeRequest( DataModel.apiLink(String.format("gift/1/exchange_stamp/%s/%s", stamp_id, exchange_line)), null, callback );        
    }
    
    protected void show_complete() {
        // Hides the confirm block and its title and shows the complete block. The dim layer stays,
        // so the page remains covered until cancel_exchange or go_top runs.
        LinearLayout exchange_confirm = (LinearLayout) findViewById(R.id.confirm);
        exchange_confirm.setVisibility( View.GONE );
        ImageView exchange_confirm_title = (ImageView) findViewById(R.id.confirm_title);
        exchange_confirm_title.setVisibility( View.GONE );
        
        LinearLayout complete_block = (LinearLayout) findViewById(R.id.complete);
        complete_block.setVisibility( View.VISIBLE );   
        
    }
    
    public void show_flow( View view ) {
        // Swaps the tab to FlowActivity through the tab's local activity manager with
        // FLAG_ACTIVITY_CLEAR_TOP. This page's complete block is then kept visible for when the
        // page is shown again.
        Intent intent = new Intent(BaseActivity.self, FlowActivity.class);
        View v = BaseActivity.TabInfo.getLocalActivityManager().startActivity("FlowActivity",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        BaseActivity.TabInfo.replaceView( v, "FlowActivity" );
        
        LinearLayout complete_block = (LinearLayout) findViewById(R.id.complete);
        complete_block.setVisibility( View.VISIBLE );  
    }
    
    public void go_top( View view ) {
        // cancel_exchange first resets every overlay and top, then the tab switches to
        // InfoActivity, and the complete block is hidden once more at the end.
        cancel_exchange( view );
        Intent intent = new Intent(BaseActivity.self, InfoActivity.class);
        View v = BaseActivity.TabInfo.getLocalActivityManager().startActivity("InfoActivity",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        BaseActivity.TabInfo.replaceView( v, "InfoActivity" );
        
        LinearLayout complete_block = (LinearLayout) findViewById(R.id.complete);
        complete_block.setVisibility( View.GONE );        
    }
    
    protected void loadCategory() {
    
        // Final so the callback below can set the adapter once the category answer arrives.
        final HorizontalListView listview = (HorizontalListView) findViewById(R.id.category);
    
        final ExchangeActivity activity = this;
        
        // A category click loads that category's stamps. Positions index rows_category, which the
        // callback below fills before it sets the adapter.
        AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject row = activity.rows_category.get(position);
                try {
                    activity.setStamp( Integer.valueOf(row.getString("id")) );
                } catch (JSONException e) {}
            }
        };
        listview.setOnItemClickListener(itemClick);
        
        NetworkModel.callbackNetworkQueue callback = new NetworkModel.callbackNetworkQueue() {
            @Override
            public void run(Integer result, JSONArray json, JSONObject jsonObject ) {
                // A fresh list replaces the old one each time. JSON entries that are not objects
                // are skipped, so positions follow only the entries that were kept.
                activity.rows_category = new ArrayList<JSONObject>();
                for (int i = 0; i < json.length(); i++) {
                   try {
                       activity.rows_category.add(json.getJSONObject(i));
                   } catch (JSONException e) {}
                }
                
                ExchangeCategoryAdaptor adapter = new ExchangeCategoryAdaptor(activity, 0, activity.rows_category );
                listview.setAdapter(adapter);           
                // The back link to this activity is assigned after the adapter is already attached
                // to the list.
                adapter.parentActivity = activity;
                
                // With at least one category, the first one's stamps load at once. An empty answer
                // leaves the grid to the setStamp(0) call from onRefresh.
                if ( json.length() > 0 ) {
                    try {
                        JSONObject row = json.getJSONObject(0);
                        activity.setStamp( Integer.valueOf(row.getString("id")) );
                    } catch (JSONException e) {}
                }       
            }
        };
        
        NetworkModel.makeRequest( DataModel.apiLink("gift/1/category"), null, callback );
    }
    
    public void setStamp( int category ) {
        
        // Without a connection nothing happens: no listener is attached and no request is made, so
        // the grid keeps its earlier contents.
        if ( NetworkModel.connected == false ) {
            return;
        }
        
        final GridView listview = (GridView) findViewById(R.id.stamp);
        
        // The spacings of 20 and 30 are scaled the same way as the rest of the layout.
        listview.setHorizontalSpacing(CorrectSizeUtil.getValueAfterResize(20));
        listview.setVerticalSpacing(CorrectSizeUtil.getValueAfterResize(30));
        
        
        final ExchangeActivity activity = this;
        
        //リスト項目をクリックする処理を実装
        AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                try {
                    // Opening a stamp clears top, so back closes this overlay, and the tapped row
                    // becomes stamp for the later steps.
                    activity.top = false;
                    activity.stamp = activity.rows.get(position);
                    
                    LinearLayout exchange_dim = (LinearLayout) findViewById(R.id.dim);
                    exchange_dim.setVisibility( View.VISIBLE );
                    TextView stamp_required = (TextView) findViewById(R.id.required);
                    // Shows the stamp's point string with a "Pt" suffix, so "50" shows as "50Pt".
                    stamp_required.setText( activity.stamp.getString("point") + "Pt" );
                    LinearLayout exchange = (LinearLayout) findViewById(R.id.exchange);
                    exchange.setVisibility( View.VISIBLE );
                    
                    TextView stamp_title = (TextView) findViewById(R.id.stamp_title);
                    stamp_title.setText( activity.stamp.getString("title") );
                    
                    WebView description = (WebView) findViewById(R.id.description);
                    // The description is HTML and is drawn in a WebView with a transparent
                    // background over the overlay.
                    description.loadData( activity.stamp.getString("description"), "text/html; charset=utf-8", "UTF-8" );
                    description.setBackgroundColor(Color.TRANSPARENT);
                    
                    // The icon is fetched by stamp id, for example gift/1/image/12/icon through
                    // apiLink, and ImageLoader places it in the thumbnail view.
                    String thumbnail_link = DataModel.apiLink("gift/1/image/" + activity.stamp.getString("id") + "/icon");
                    ImageView thumbnail = (ImageView)findViewById(R.id.thumbnail);
                    ImageLoader.getInstance().displayImage( thumbnail_link, thumbnail );
                    
                    // Only the button image depends on points here: koukan_button when user.point
                    // is at least the stamp's point, otherwise koukan_ng_button. For example, 50
                    // against 50 picks koukan_button. proceed_exchange makes the real check.
                    String buttonName = activity.user.point >= Integer.valueOf(activity.stamp.getString("point")) ? "koukan_button" : "koukan_ng_button";
                    ImageView exchange_button = (ImageView)findViewById(R.id.proceed_button);
                    // The drawable is looked up by name at runtime; an unknown name gives id 0.
                    exchange_button.setImageResource(getResources().getIdentifier(buttonName, "drawable", getPackageName()));                    
                } catch (JSONException e) {}
            }
        };
        listview.setOnItemClickListener(itemClick);
    
        NetworkModel.callbackNetworkQueue callback = new NetworkModel.callbackNetworkQueue() {
            @Override
            public void run(Integer result, JSONArray json, JSONObject jsonObject ) {
                // The same list object is cleared and refilled, so the click listener above reads
                // the current stamps by position.
                activity.rows.clear();
                int n = json.length();
                for (int i = 0; i < n; i++) {
                   try {
                       activity.rows.add(json.getJSONObject(i));
                   } catch (JSONException e) {}
                }
                
                // A new adapter over rows is built on BaseActivity.self and attached each time a
                // category loads.
                ExchangeAdaptor adapter = new ExchangeAdaptor(BaseActivity.self, 0, activity.rows );
                listview.setAdapter(adapter);
            }
        };
        
        // The category number goes into the path, so 3 requests gift/1/stamp/3 through apiLink.
        NetworkModel.makeRequest( DataModel.apiLink("gift/1/stamp/" + String.valueOf(category)), null, callback );
        
    }
    
    @Override
    public void onBackPressed() {
        // With no overlay open, back behaves as usual. Otherwise it only closes the overlay
        // through cancel_exchange, which takes a View but doesn't use it, so a throwaway View is
        // made from MainActivity.self.
        if ( top ) {
            super.onBackPressed();  
        } else {
            View v = new View( MainActivity.self );
            cancel_exchange(v);
        }
    }
}
