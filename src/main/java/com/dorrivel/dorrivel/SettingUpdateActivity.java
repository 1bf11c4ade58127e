/*
 * Shows the version-update page by inflating the setting_update layout, with no other logic.
 */
package com.dorrivel.dorrivel;

import android.os.Bundle;

/**
 * 版本更新页
 * 
 */
public class SettingUpdateActivity extends DorrivelActivityBase {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_update);
    }
}
