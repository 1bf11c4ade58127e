package com.dorrivel.dorrivel;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dorrivel.dorrivel.util.DorrivelDebug;

/**
 * Launcher screen. Starts DorrivelService, which runs nav, policy and login and removes this
 * screen when it moves on (or MainTabActivity does).
 */
public class LogoActivity extends DorrivelActivityBase {

    private static final String TAG = "LogoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo);

        // Light line over the logo
        ImageView lightLine = (ImageView) findViewById(R.id.loading_light_line);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.logo_light_line);
        lightLine.startAnimation(animation);

        // onStartCommand drives prelogin, policy and login
        DorrivelDebug.Log(TAG, "onCreate startService");
        startService(new Intent(this, DorrivelService.class));
    }

    @Override
    public boolean isRestore() {
        DorrivelDebug.Log(TAG, "isRestore " + this);
        return false;
    }

    @Override
    public byte getRestoreState() {
        return DorrivelService.STATE_PRELOGIN;
    }
}
