/*
 * Shows the user's invite code and lets them share it. do_invite checks whether the package named
 * by line is installed. If it is, a message URI is opened with the store link and the code;
 * otherwise that app's store page opens. do_input_code opens InviteCode inside the info tab.
 */
package com.belvalix.digistamp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvalix.digistamp.model.CorrectSizeUtil;

public class InviteActivity extends Page {
	CorrectSizeUtil mCorrectSizeUtil;
	/**
	 * Package name that do_invite checks for before building the message URI.
	 */
	protected String line = "jp.naver.line.android"; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.invite);
		
		mCorrectSizeUtil = CorrectSizeUtil.getInstance(this);
		mCorrectSizeUtil.correctSize(findViewById(R.id.rl_root));
		mCorrectSizeUtil.setIsUseTag(false);
		
		TextView title = (TextView) findViewById(R.id.title);
	    title.setText("お友達招待");

	    // ユーザ情報に紐付けられた招待コードを反映
	    TextView code = (TextView) findViewById(R.id.code);
	    code.setText(user.invite);

	}

	public void do_invite(View v) {
	    
	    PackageManager pkgMgr= getPackageManager();
	 
	    try {
	      // getPackageInfo throws NameNotFoundException when the package is absent, and that
	      // exception selects the store page below.
	      pkgMgr.getPackageInfo( line, PackageManager.GET_ACTIVITIES );
	 
	      // LINE がインストール済みの場合
	      Intent intent = new Intent();
	      intent.setAction(Intent.ACTION_VIEW);
	      
	      // Each %0A in the URI is an encoded line break, so the message joins the fixed text,
	      // user.store_android and user.invite on separate lines.
	      intent.setData(Uri.parse("line://msg/text/LINE有料スタンプや着せかえが「タダ」で手に入る♪" + "%0A"+ "『デジスタ』" + "%0A" + user.store_android + "%0A招待コード：" +
	    		  		user.invite + "%0A招待コード入力でボーナスGET☆"));
	      startActivity(intent);

	    } catch ( PackageManager.NameNotFoundException e ) {
	      Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=jp.naver.line.android&hl=ja" ) );
	      startActivity(storeIntent);
	    }
	  }
	
	public void do_input_code(View v) {
	      Intent intent=new Intent(BaseActivity.self,InviteCode.class);
	      View view=BaseActivity.TabInfo.getLocalActivityManager()
	      .startActivity("InviteCode",intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
	      .getDecorView();
		  BaseActivity.TabInfo.replaceView(view,"InviteCode");
	 }
}
