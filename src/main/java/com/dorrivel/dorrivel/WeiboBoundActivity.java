/*
 * Shows the bound_weibo screen once the base class's onCreate has run; the back click finishes the
 * activity to leave it.
 */
package com.dorrivel.dorrivel;

import android.os.Bundle;
import android.view.View;

public class WeiboBoundActivity extends DorrivelActivityBase{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bound_weibo);
    }
    
    public void onBoundClick(View view)
    {
    }
    
    public void onBackClick(View view)
    {
        finish();
    }
}
