/*
 * Loads four checkboxes from DorrivelProfile with defaults (remember password, auto login and
 * alert on, vibrate off), keeps auto login and remember password consistent through two listeners,
 * and writes all four back in onStop.
 */
package com.dorrivel.dorrivel;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorrivel.dorrivel.io.DorrivelProfile;

/**
 * 应用设置页
 * 
 */
public class SettingAppActivity extends DorrivelActivityBase {
    /**
     * These checkboxes mirror DorrivelProfile keys. The screen keeps one rule: auto login implies
     * remember password.
     */
    private CheckBox mAutoLogin;
    private CheckBox mRemenberPassword;
    private CheckBox mSystemMessageAlert;
    private CheckBox mSystemMessageVibrate;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_app);
        
        mAutoLogin = (CheckBox) findViewById(R.id.setting_app_autologin);
        mRemenberPassword = (CheckBox) findViewById(R.id.setting_app_remenber_password);
        mSystemMessageAlert = (CheckBox) findViewById(R.id.setting_app_system_message_alert);
        mSystemMessageVibrate = (CheckBox) findViewById(R.id.setting_app_system_message_vibrate);
        
        DorrivelProfile wp = DorrivelProfile.getInstance(getApplicationContext());
        boolean passwordCacheFlag = wp.getBoolean("remember_psw", true);
        boolean autoLoginFlag = wp.getBoolean("isAutoLogin", true);
        boolean systemAlertFlag = wp.getBoolean("system_message_alert", true);
        boolean systemVibrateFlag = wp.getBoolean("system_message_vibrate", false);
        
        mAutoLogin.setChecked(autoLoginFlag);
        mRemenberPassword.setChecked(passwordCacheFlag);
        mSystemMessageAlert.setChecked(systemAlertFlag);
        mSystemMessageVibrate.setChecked(systemVibrateFlag);

        // Listeners are attached after the initial setChecked calls, so loading stored values does
        // not trigger them.
        mAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    // Checking this box fires the other listener, which only acts on unchecking,
                    // so the two do not loop.
                    mRemenberPassword.setChecked(true);
                }
            }
        });
        
        mRemenberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    mAutoLogin.setChecked(false);
                }
            }
        });
    }
    
    @Override
    public void onStop() {
        //将当前设置保存在SP中
        DorrivelProfile wp = DorrivelProfile.getInstance(getApplicationContext());
        wp.setBoolean("remember_psw", mRemenberPassword.isChecked());
        wp.setBoolean("isAutoLogin", mAutoLogin.isChecked());
        wp.setBoolean("system_message_alert", mSystemMessageAlert.isChecked());
        wp.setBoolean("system_message_vibrate", mSystemMessageVibrate.isChecked());
        
        super.onStop();
    }
}
