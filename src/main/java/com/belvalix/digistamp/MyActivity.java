/*
 * Shows the "my page" screen in a tab. Each refresh starts two independent loads: one reloads the
 * shared user to show current points, and one fetches total points and stamps from user/1/total.
 * The two can finish in either order. Each go_* handler starts a target activity in the tab's
 * local activity manager under a fixed id and hands its decor view to replaceView. go_coin opens
 * History, go_history opens Stamp, and the others open the invite and guide screens.
 */
package com.belvalix.digistamp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.LetterSpacingTextView;
import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.UserModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyActivity extends Page  {

    CorrectSizeUtil mCorrectSizeUtil;

    public int _changed = 0;
    public JSONObject _ad = new JSONObject();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my);

        this.mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
        this.mCorrectSizeUtil.correctSize(this.findViewById(R.id.rl_root));
        this.mCorrectSizeUtil.setIsUseTag(false);

        ((TextView)findViewById(R.id.title)).setText("マイページ");
    }

    @Override
    public void onRefresh(View view){
        super.onRefresh(view);

        final ImageView guide_image = (ImageView) findViewById(R.id.guide_image);
        // The guide image is set right away and again once the user reload finishes.
        guide_image.setImageResource(R.drawable.my_guide);

        user.loadData(new UserModel.callbackUser(){
            @Override
            public void run(Integer status){
                LetterSpacingTextView point_text = (LetterSpacingTextView) findViewById(R.id.pointText);
                point_text.setSpacing(5);
                // Shows the reloaded point count as plain digits, e.g. 120 shows "120".
                point_text.setText(String.valueOf(user.point));
                guide_image.setImageResource(R.drawable.my_guide);
            }
        });

        // Expects "point" and "stamp" keys: {"point":"300","stamp":"4"} gives "300Pt" and "4個". If
        // "stamp" is missing, the point text is still updated first, and the exception leaves the
        // stamp text unchanged.
        NetworkModel.makeRequest(DataModel.apiLink("user/1/total"),null,new NetworkModel.callbackNetworkQueue(){
            @Override
            public void run(Integer status, JSONArray results, JSONObject jObject){
                TextView point_text = (TextView)findViewById(R.id.total_point);
                TextView stamp_text = (TextView)findViewById(R.id.total_stamp);
                try {
                    point_text.setText(jObject.getString("point")+"Pt");
                    stamp_text.setText(jObject.getString("stamp")+"個");
                }catch(JSONException e){

                }
            }
        });
    }

    public void go_coin(View view){
        Intent intent = new Intent(BaseActivity.self, History.class);
        // FLAG_ACTIVITY_CLEAR_TOP goes with the fixed "History" id in the tab's local activity
        // manager.
        View final_view = BaseActivity.TabInfo.getLocalActivityManager().startActivity("History", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        BaseActivity.TabInfo.replaceView(final_view,"History");
    }
    public void go_history(View view){
        Intent intent = new Intent(BaseActivity.self, Stamp.class);
        View final_view = BaseActivity.TabInfo.getLocalActivityManager().startActivity("Stamp", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        BaseActivity.TabInfo.replaceView(final_view,"Stamp");
    }
    public void go_invite(View view){
        Intent intent = new Intent(BaseActivity.self, InviteActivity.class);
        View final_view = BaseActivity.TabInfo.getLocalActivityManager().startActivity("InviteActivity", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        BaseActivity.TabInfo.replaceView(final_view,"InviteActivity");
    }
    public void go_guide(View view){
        Intent intent = new Intent(BaseActivity.self, GuideActivity.class);
        View final_view = BaseActivity.TabInfo.getLocalActivityManager().startActivity("GuideActivity", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        BaseActivity.TabInfo.replaceView(final_view,"GuideActivity");
    }
}
