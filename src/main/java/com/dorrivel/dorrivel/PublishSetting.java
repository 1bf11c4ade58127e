/*
 * Lets the user pick one of three publish types in a fixed-width dialog and hands the choice back
 * to the calling activity. The caller supplies the current type as the byte extra "sendtype";
 * onCreate checks the matching radio button, and the group's listener keeps mSendType in step with
 * the checked button. The OK button returns mSendType. The Cancel button and a cancelled dialog
 * both return the original type. Every path finishes with RESULT_OK, so the caller always reads
 * "sendtype" from the result.
 */
package com.dorrivel.dorrivel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioGroup;

public class PublishSetting extends DorrivelActivityBase{               
  
    private RadioGroup mPublishType = null;
    private View mDialogView = null;
    private Dialog mDialog = null;
    /**
     * Width in density-independent units; it is converted to pixels when the dialog window is
     * sized.
     */
    private final int DIALOG_WIDTH = 266;
    /**
     * Type passed in by the caller, kept so either cancel path can return it unchanged.
     */
    private int mOriPublishType = 0;
    /**
     * Type to return on OK, written only by the radio group listener.
     */
    private byte mSendType = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPublishSettingView();
        mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar); 
        mDialog.setContentView(mDialogView);
        // Back press or an outside touch cancels the dialog, and the result is the same as the
        // Cancel button: the original type is sent back and the activity closes.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                
                mSendType = (byte) mOriPublishType;
                Intent intent = new Intent();
                intent.putExtra("sendtype", mSendType);  
                setResult(RESULT_OK, intent);  
                finish();
            }
            
        });
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        Display d = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        d.getMetrics(dm);
        // Scales dp to pixels; for example, 266 at density 2.0 gives a 532 px wide window, while
        // the height follows the content.
        lp.width = (int) (DIALOG_WIDTH * dm.density);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mDialog.getWindow().setAttributes(lp);
        mDialog.show();  
        
        Bundle b = getIntent().getExtras();
        mOriPublishType = b.getByte("sendtype");
        // check() fires the listener, so mSendType is set to the original type here. A value
        // outside 0–2 checks no button and leaves mSendType at 0.
        switch(mOriPublishType) {
            case 0:
                mPublishType.check(R.id.radio_only_publish_wx);
                break;
            case 1:
                mPublishType.check(R.id.radio_prefer_pulish_wx);
                break;
            case 2:
                mPublishType.check(R.id.radio_publish_wx_sms);
                break;
        }
    }    

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps a still-showing dialog from leaking its window.
        if(mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Cancel button handler that reports the original type with RESULT_OK rather than
     * RESULT_CANCELED.
     */
    public void onCancelPublishTypeSetting(View view)
    {
        if(mDialog != null && mDialog.isShowing())
        { 
            mDialog.dismiss();
            mDialog = null; 
        } 
        
        mSendType = (byte) mOriPublishType;
        Intent intent = new Intent();
        intent.putExtra("sendtype", mSendType);  
        setResult(RESULT_OK, intent);  
        finish();
    }
    
    /**
     * OK button handler that returns the type picked most recently, or the original type if
     * nothing was changed.
     */
    public void onOkPublishTypeSetting(View view)
    {
        if(mDialog != null && mDialog.isShowing())
        { 
            mDialog.dismiss();
            mDialog = null; 
        }   
        
        Intent intent = new Intent();  
        intent.putExtra("sendtype", mSendType);  
        setResult(RESULT_OK, intent);  
        finish();
    }
    
    private void initPublishSettingView(){
        mDialogView = LayoutInflater.from(this).inflate(R.layout.publish_setting,
                (ViewGroup) findViewById(R.id.publish_setting_layout));
        
        mPublishType = (RadioGroup) mDialogView.findViewById(R.id.publish_method);
        mPublishType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
               // Maps each radio id to its type code 0, 1 or 2; any other id leaves mSendType
               // unchanged.
               switch(checkedId){
                   case R.id.radio_only_publish_wx:
                       mSendType = 0;
                       break;
                   case R.id.radio_prefer_pulish_wx:
                       mSendType = 1;
                       break;
                   case R.id.radio_publish_wx_sms:
                       mSendType = 2;
                       break;
               }
            }
        });
    }
    
}
