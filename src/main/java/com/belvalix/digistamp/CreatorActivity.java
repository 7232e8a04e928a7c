/*
 * Runs a multi-step form for exchanging coins for a creator stamp, all on one screen, by showing
 * and hiding overlay blocks instead of opening new screens. exchange_input checks the typed stamp
 * name and the inherited user's coin state, then shows a dimmed input block. exchange_confirm
 * copies the name and LINE id into a confirmation block, and exchange_apply sends both to the
 * server; after the user reloads, show_complete swaps in the completion block. exchange_back and
 * exchange_cancel step back through the form, and show_flow and go_top replace the tab's content
 * with other pages.
 */
package com.belvalix.digistamp;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.UserModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorActivity extends Page {
    CorrectSizeUtil mCorrectSizeUtil;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creator);
        mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
        // Resizing runs on the root right after setContentView, so it covers every view that the
        // handlers below show or hide.
        mCorrectSizeUtil.correctSize(findViewById(R.id.rl_root));
        mCorrectSizeUtil.setIsUseTag(false);
        TextView tv = (TextView)findViewById(R.id.title);
        tv.setText( "スタンプ交換" );
    }
    
    @Override
    public void onRefresh( View view ) {
        super.onRefresh(view);
        
    }
    
    public void exchange_input( View view ) {        
        EditText edittext = (EditText) findViewById(R.id.stamp_name);
        String exchange = edittext.getText().toString();
        // Checks run in this order, and only the first failing one is reported: an empty name,
        // then fewer than 50 points, then earned equal to 0. For example, point 60 with earned 0
        // passes the second check and fails the third.
        if ( exchange.equals("") ) {
            _error_display( "スタンプ名が未入力です。" );
        } else if ( user.point < 50 ) {
            _error_display( "コインが不足しています。\n必要コインが貯まりましたら、スタンプの\n交換をお願いします。" );
        } else if ( user.earned == 0 ) {
            _error_display( "コインが不足しています。\nクリエイターズスタンプの交換は必ず一度\n50コインまで貯める必要があります。" );
        } else {
            // Every check passed: the dim layer and the input block appear, and the typed name is
            // copied into the input block's title.
            LinearLayout exchange_dim = (LinearLayout) findViewById(R.id.dim);
            exchange_dim.setVisibility( View.VISIBLE );
            TextView exchangeStampTitle = (TextView) findViewById(R.id.stamp_title_input);
            exchangeStampTitle.setText( exchange );
            LinearLayout exchange_input_block = (LinearLayout) findViewById(R.id.input);
            exchange_input_block.setVisibility( View.VISIBLE );
        }
    }
    
    public void verify_line( View view ) {
        EditText edittext = (EditText) findViewById(R.id.line);
        String exchange_line = edittext.getText().toString();
        // An empty id shows the alert and opens nothing. Otherwise the raw text is appended to the
        // fixed LINE prefix without encoding and opened with ACTION_VIEW.
        if ( exchange_line.equals("") ) {
            _alert_empty();
        } else {
            String url = "http://line.me/ti/p/" + exchange_line;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }
    
    protected void _alert_empty() {
        // The dialog is built on BaseActivity.self rather than this activity. The OK button has no
        // listener, so it only dismisses the dialog.
        new AlertDialog.Builder(BaseActivity.self)
            .setMessage( "LINE URLが入力されておりません" )
            .setPositiveButton(android.R.string.yes, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }
    
    public void exchange_confirm( View view ) {
        EditText edittext = (EditText) findViewById(R.id.line);
        String exchange = edittext.getText().toString();
        // Uses the same empty check as verify_line, so the confirm step can't be reached without a
        // LINE id. The stamp name is not checked again here; it is read again from the stamp_name
        // field.
        if ( exchange.equals("") ) {
            _alert_empty();
        } else {
            LinearLayout input_block = (LinearLayout) findViewById(R.id.input);
            input_block.setVisibility( View.GONE );
            
            EditText edittext_stamp_title = (EditText) findViewById(R.id.stamp_name);
            TextView stamp_title = (TextView) findViewById(R.id.stamp_title_confirm);
            stamp_title.setText( edittext_stamp_title.getText().toString() );
            
            TextView exchange_line = (TextView) findViewById(R.id.line_confirm);
            exchange_line.setText( exchange );
            
            LinearLayout confirm_block = (LinearLayout) findViewById(R.id.confirm);
            confirm_block.setVisibility( View.VISIBLE );
        }
    }
    
    public void exchange_cancel( View view ) {
        // Hides only the dim layer and the input block; the confirm, complete and error blocks
        // keep whatever visibility they had.
        LinearLayout exchange_dim = (LinearLayout) findViewById(R.id.dim);
        exchange_dim.setVisibility( View.GONE );
        LinearLayout exchange_input = (LinearLayout) findViewById(R.id.input);
        exchange_input.setVisibility( View.GONE );
    }
        
    public void exchange_back( View view ) {
        // Reverses exchange_confirm: the input block comes back with its fields still holding the
        // typed values, and the confirm block hides.
        LinearLayout input_block = (LinearLayout) findViewById(R.id.input);
        input_block.setVisibility( View.VISIBLE );
        LinearLayout confirm_block = (LinearLayout) findViewById(R.id.confirm);
        confirm_block.setVisibility( View.GONE );
    }
    
    /**
     * Both values become path segments of the request, so each is URL-encoded as UTF-8. For
     * example, "a b" becomes "a%20b" and "/" becomes "%2F". If encoding throws, the raw text is
     * kept.
     */
    public void exchange_apply( View view ) {
        EditText edittext_stamp_title = (EditText) findViewById(R.id.stamp_name);
        String stamp_title = edittext_stamp_title.getText().toString();
        try {
            stamp_title = URLEncoder.encode( stamp_title, "UTF-8" ).replace( "+", "%20" );
        } catch ( UnsupportedEncodingException e ) {}
        
        EditText edittext_line = (EditText) findViewById(R.id.line);
        String line_url = edittext_line.getText().toString();
        try {
            line_url = URLEncoder.encode( line_url, "UTF-8" ).replace( "+", "%20" );
        } catch ( UnsupportedEncodingException e ) {}
        
        // Held in a final local so the anonymous callbacks can reach this activity's user and
        // show_complete.
        final CreatorActivity activity = this;
        // The callback reloads the user so the point total is current, and completion is shown
        // only after that reload returns, and only when the answer's "error" is empty.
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
        // The path is built from the two encoded values, for example
        // gift/1/exchange_creator/a%20b/xyz, passed through DataModel.apiLink, with null as the
        // second argument.
        NetworkModel.makeRequest( DataModel.apiLink(String.format("gift/1/exchange_creator/%s/%s", stamp_title, line_url)), null, callback );  
    }
    
    protected void show_complete() {
        // One local is reused: it first hides the confirm block, then points at the complete block
        // to show it.
        LinearLayout complete_block = (LinearLayout) findViewById(R.id.confirm);
        complete_block.setVisibility( View.GONE );
        complete_block = (LinearLayout) findViewById(R.id.complete);
        complete_block.setVisibility( View.VISIBLE );  
    }
    
    public void show_flow( View view ) {
        // Starts FlowActivity in the tab's local activity manager with FLAG_ACTIVITY_CLEAR_TOP,
        // then puts its decor view in place of the tab's current view under the id FlowActivity.
        Intent intent = new Intent(BaseActivity.self, FlowActivity.class);
        View v = BaseActivity.TabInfo.getLocalActivityManager().startActivity("FlowActivity",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        BaseActivity.TabInfo.replaceView( v, "FlowActivity" );
    }
    
    public void go_top( View view ) {
        // The overlay is closed first, so the form is not left open if this page is shown again.
        exchange_cancel( view );
        Intent intent = new Intent(BaseActivity.self, InfoActivity.class);
        View v = BaseActivity.TabInfo.getLocalActivityManager().startActivity("InfoActivity",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        BaseActivity.TabInfo.replaceView( v, "InfoActivity" );
    }
    
    public void _error_display( String message ) {
        // Only sets the text and shows the block; nothing in this class hides error_display again.
        TextView errorMessage = (TextView) findViewById(R.id.error_message);
        errorMessage.setText( message );
        LinearLayout error_block = (LinearLayout) findViewById(R.id.error_display);
        error_block.setVisibility( View.VISIBLE );
    }
}
