/*
 * Starts the info tab with InfoActivity and stores itself in BaseActivity.TabInfo, through which
 * the tab's pages swap views.
 */
package com.belvalix.digistamp;

import android.os.Bundle;

public class InfoTab extends TabGroup {
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState,"InfoActivity",InfoActivity.class);
	  
	 //親にタブの参照を渡す
	 	BaseActivity.TabInfo = this;
	 }
}
