package com.wellario.seattleclouds;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The preview app's main screen: one tab holding the builder's sign-in and the list of my apps.
 */
public class SCAppTabActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("myapps").setIndicator("My Apps")
				.setContent(new Intent(this, SCMyAppsActivity.class)));
	}
}
