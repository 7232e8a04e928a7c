/*
 * Serves as the base class for screens hosted inside tab groups. It removes the title bar and
 * keeps the shared UserModel. It calls onRefresh on every resume, so subclasses reload their data
 * there. Back handling first closes BaseActivity's slide menu if it is open, otherwise asks the
 * parent InfoTab to pop its view stack. The i-mobile ad SDK is torn down on destroy.
 */
package com.belvalix.digistamp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.belvalix.digistamp.model.UserModel;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

public class Page extends Activity{

    protected UserModel user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView. Subclasses call super.onCreate
        // first and then set their layout, which keeps that order.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.user = UserModel.sharedInstance();
    }
    @Override
    public void onResume(){
        super.onResume();
        // A throwaway View built on MainActivity.self fills onRefresh's parameter.
        this.onRefresh(new View(MainActivity.self));
    }

    /**
     * Open Support Page
     */
    public void closeOpenSupport(View view){
        this.finish();
        this.openSupport(view);
    }
    public void openSupport( View view){
        BaseActivity.menu.showMenu();
    }

    /**
     * Triggers for the buttons
     */
    public void endPage(View view){
        this.finish();
    }
    /**
     * Close Menu
     */
    public void closeMenu(View view){
        this.finish();
        BaseActivity.menu.showContent();
    }
    public void adOwn(View view){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.self.getString(R.string.adURL)));
        startActivity(browserIntent);
    }

    public void setAd(){

    }

    /**
     * events
     */
    public void goBack(View view){
        this.onBackPressed();
    }
    @Override
    public void onBackPressed(){
        if(BaseActivity.menu.isMenuShowing()){
            BaseActivity.menu.showContent();
        }else{
            ((InfoTab)getParent()).back();
        }
    }

    @Override
    public void onDestroy(){
        ImobileSdkAd.activityDestory();
        super.onDestroy();
    }

    public void onRefresh(View view){
        this.setAd();
    }
}
