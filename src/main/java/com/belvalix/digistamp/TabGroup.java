/*
 * Hosts a stack of child activity views in one tab as an ActivityGroup. The three-argument
 * onCreate starts the root activity and records it. replaceView pushes a view and shows it. back
 * pops a view and shows the new top, or finishes the group when only the root is left.
 */
package com.belvalix.digistamp;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public class TabGroup extends ActivityGroup {

    private ArrayList<View> history;
    private ArrayList<String> activity;

    /**
     * This is not an override, so subclasses must call it themselves. The lists are null until it
     * runs.
     */
    public void onCreate(Bundle bundle, String name, Class<?> type){
        super.onCreate(bundle);
        this.history = new ArrayList<View>();
        this.activity = new ArrayList<String>();

        View view = this.getLocalActivityManager().startActivity(name, new Intent(this, type).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        this.replaceView(view, name);
    }

    public void replaceView(View view, String name){
        this.history.add(view);
        this.activity.add(name);
        this.setContentView(view);
    }

    public void back(){
        int size = this.history.size();
        // Example: for history [root, A, B], back drops B and shows A. For [root] alone, the group
        // finishes.
        if(size > 1){
            this.history.remove(size-1);
            size = this.history.size();

            if(size > 0){
                this.setContentView(this.history.get(size-1));
            }
        }else{
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        if(BaseActivity.menu.isMenuShowing()){
            BaseActivity.menu.showContent();
        }else{
            this.back();
        }
    }
}
