/*
 * Shows the bound_weibo_result screen after the base class's onCreate has run, and finishes the
 * activity when the back click arrives.
 */
package com.dorrivel.dorrivel;

import android.os.Bundle;
import android.view.View;

public class WeiboBoundResultActivity extends DorrivelActivityBase{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bound_weibo_result);
    }

    public void onBoundCancelClick(View view)
    {
    }
    
    public void onChangeAccountClick(View view)
    {
    }
    
    public void onBackClick(View view)
    {
        finish();
    }
}
