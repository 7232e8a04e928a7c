/*
 * Lists stamp exchange history with period filter buttons. Each refresh fetches
 * gift/1/stamp_history/<period> for the current selection, which starts at "this_week". It
 * rebuilds the rows from the result array and sets a new StampAdaptor. change_period takes the
 * period from the tapped button's tag and swaps on/off backgrounds between the previous and the
 * new button. It then reloads.
 */
package com.belvalix.digistamp;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.StampAdaptor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stamp extends Page  {

    CorrectSizeUtil mCorrectSizeUtil;

    protected List<JSONObject> rows = new ArrayList<JSONObject>();
    protected String selection = "this_week";
    /**
     * The button currently shown as selected; it starts as default_button.
     */
    protected View previous;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stamp);

        this.mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
        this.mCorrectSizeUtil.correctSize(this.findViewById(R.id.rl_root));
        this.mCorrectSizeUtil.setIsUseTag(false);

        ((TextView)findViewById(R.id.title)).setText("スタンプ交換履歴");
        this.previous = this.findViewById(R.id.default_button);
    }

    @Override
    public void onRefresh(View view){
        super.onRefresh(view);
        this.showHistory(this.selection);
    }

    protected void showHistory(String period){
        final Stamp stamp = this;
        // Stored before the request, so a later onRefresh asks again for the same period.
        this.selection = period;
        final ListView list = (ListView)this.findViewById(R.id.stamp_list);
        NetworkModel.makeRequest(DataModel.apiLink("gift/1/stamp_history/"+period),null, new NetworkModel.callbackNetworkQueue() {

            @Override
            public void run(Integer status, JSONArray results, JSONObject result) {
                // A fresh list replaces the old one, so rows never pile up across requests.
                // Entries that are not JSON objects are skipped.
                stamp.rows = new ArrayList<JSONObject>();
                int length = results.length();
                for (int index = 0; index < length; index++) {
                    try {
                        JSONObject row = results.getJSONObject(index);
                        stamp.rows.add(row);
                    } catch (JSONException e) {

                    }
                }
                StampAdaptor historyAdaptor = new StampAdaptor(BaseActivity.self, 0, stamp.rows);
                list.setAdapter(historyAdaptor);
            }
        });
    }

    /**
     * Every button must carry a tag. For example, tapping the button tagged "all" turns it
     * blue-on, turns a previous "this_week" button pink-off and requests stamp_history/all.
     * Tapping the same button twice switches it off and back on.
     */
    public void change_period(View view){
        if(this.previous != null){
            // Buttons tagged "all" use the blue images, and any other tag uses the pink ones.
            if(this.previous.getTag().toString().equals("all")){
                this.previous.setBackgroundResource(R.drawable.log_coin_blue_off);
            }else{
                this.previous.setBackgroundResource(R.drawable.log_coin_pink_off);
            }
        }

        if(view.getTag().toString().equals("all")){
            view.setBackgroundResource(R.drawable.log_coin_blue_on);
        }else{
            view.setBackgroundResource(R.drawable.log_coin_pink_on);
        }
        String period = view.getTag().toString();
        this.showHistory(period);
        this.previous = view;
    }
}
