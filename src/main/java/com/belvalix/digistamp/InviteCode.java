/*
 * Hosts the invite-code entry screen inside a tab. do_invite posts the typed code to the server
 * and then reloads the shared user. Only after that reload does it judge success from the
 * response's "error" field and show a dialog. Closing the dialog pops back to the previous page
 * only on success. do_invite_page instead pushes the invite screen onto the tab's view stack.
 */
package com.belvalix.digistamp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvalix.digistamp.model.CorrectSizeUtil;
import com.belvalix.digistamp.model.DataModel;
import com.belvalix.digistamp.model.NetworkModel;
import com.belvalix.digistamp.model.UserModel;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteCode extends Page  {

    CorrectSizeUtil mCorrectSizeUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_code);

        // Size correction walks the root layout, so it has to run after setContentView has
        // inflated it.
        this.mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
        this.mCorrectSizeUtil.correctSize(this.findViewById(R.id.rl_root));
        this.mCorrectSizeUtil.setIsUseTag(false);

        ((TextView)findViewById(R.id.title)).setText("招待コード入力");
    }

    public void do_invite(View view){
        final InviteCode code = this;
        HashMap<String,String> post = new HashMap<String, String>();

        post.put("code",((EditText) findViewById(R.id.code)).getText().toString());

        // The request is asynchronous. Everything after it happens in the callback, using the user
        // field inherited from Page.
        NetworkModel.makeRequest(DataModel.apiLink("user/1/invited"),post, new NetworkModel.callbackNetworkQueue() {
            @Override
            public void run(Integer status, JSONArray results, JSONObject jObject) {
                // The response is only examined once the user reload calls back, so the dialog
                // appears after the shared user data has been refreshed.
                user.loadData(new UserModel.callbackUser() {
                    @Override
                    public void run(Integer status) {
                        // Starts as true, so a response with no "error" key counts as a failure.
                        // Only an empty string means success: {"error":""} passes, {"error":"x"}
                        // fails.
                        boolean error = true;
                        try{
                            error = jObject.getString("error").equals("") ? false : true;
                        }catch(JSONException e){}
                        // The click listener is an anonymous class, so it needs a final copy of
                        // the flag.
                        final boolean errored = error;
                        String msg = "";
                        if(error){
                            msg = "コードの受付に失敗しました";
                        }else{
                            msg = "コードを受け付けました";
                        }
                        // The dialog is attached to BaseActivity.self rather than to this embedded
                        // page.
                        new AlertDialog.Builder(BaseActivity.self)
                            .setTitle(msg)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which){
                                    if(errored == false){
                                        // This goes through Page.onBackPressed, which closes an
                                        // open slide menu or otherwise asks the parent tab to go
                                        // back.
                                        code.onBackPressed();
                                    }
                                }
                            })
                            .create()
                            .show();
                    }
                });
            }
        });
    }

    public void do_invite_page(View view){
        Intent intent = new Intent(BaseActivity.self, InviteActivity.class);
        // Starts InviteActivity in the tab's local activity manager and hands its decor view to
        // replaceView under the same id.
        View final_view = BaseActivity.TabInfo.getLocalActivityManager().startActivity("InviteActivity", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        BaseActivity.TabInfo.replaceView(final_view,"InviteActivity");
    }
}
