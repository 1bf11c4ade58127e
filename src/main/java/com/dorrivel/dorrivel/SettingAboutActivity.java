/*
 * Shows an about screen whose version line is the prefix string followed by the app's version
 * name; tapping the about control closes the screen.
 */
package com.dorrivel.dorrivel;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorrivel.dorrivel.util.DorrivelSWInfo;

public class SettingAboutActivity extends DorrivelActivityBase {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.setting_about);
		
		TextView version = (TextView)findViewById(R.id.setting_about_version);
		version.setText(new StringBuilder(this.getResources().getString(R.string.
				setting_about_version_prefix)).append(DorrivelSWInfo.getAppVersionName(this)).toString());
		
	}
	public void aboutClick(View view){
		finish();
	}
}
