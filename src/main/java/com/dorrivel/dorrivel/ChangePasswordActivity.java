/*
 * Lets the user change the account password through three password fields, a show-password
 * checkbox and a save action that validates the input before sending a modify-password request to
 * the server. The send result and the server response both arrive as messages on mHandler, which
 * is handed to the base class in onCreate. On success the new password is stored in the profile
 * under "psw" and the screen closes. Each of the three response branches and the send-result
 * branch dismiss the waiting popup that TitleButtonSave shows.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSModifyUserPswReq;
import com.dorrivel.dorrivel.ps.DorrivelPSModifyUserPswRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

/**
 * Screen for changing the account password; the request and its response use the messaging set up
 * by DorrivelRegLoginActivityBase.
 */
public class ChangePasswordActivity extends DorrivelRegLoginActivityBase {
	
	private static final String TAG = "ChangePasswordActivity";
	private EditText mOld;
	private EditText mNew;
	private EditText mRepeat;
	private CheckBox mShowPW;
	
	/**
	 * Receives this screen's messages. Only the modify-password response and the send result are
	 * acted on, and every other message id is ignored after the base handling.
	 */
	private CommonHandler mHandler = new CommonHandler() {
	    
		@Override
        public void handleMessage(Message msg) {
		    super.handleMessage(msg);
		    
            switch (msg.what) {
            case DorrivelPSModifyUserPswRsp.MODIFY_USER_PASSWORD_RSP:
                {
                    // The response object is taken from the net message in msg.obj, and its error
                    // id chooses which toast is shown.
                    DorrivelPSModifyUserPswRsp modifyUserPswRsp = (DorrivelPSModifyUserPswRsp) getUASfromDorrivelNetMsg(msg.obj);
                    switch (modifyUserPswRsp.getErrorId()) {
                    case 0:
                    	DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
                    	// The saved value is read from the new-password field when the response
                    	// arrives, not from the request that was sent.
                    	profile.setString("psw", mNew.getText().toString());
                        dismissWaitingPopupWindow();
                        Toast.makeText(getApplicationContext() , R.string.change_pw_success, Toast.LENGTH_SHORT).show();
                        ChangePasswordActivity.this.finish();
                        break;
                    // Error id -6 gets its own old-password message. Every other non-zero id falls
                    // through to the generic failure toast.
                    case -6:
                        dismissWaitingPopupWindow();
                        Toast.makeText(getApplicationContext() , R.string.change_pw_old_password_err, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        dismissWaitingPopupWindow();
                        Toast.makeText(getApplicationContext() , R.string.change_pw_fail, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                
                break;
            case DorrivelMessageId.DORRIVEL_SEND_RESULT:
                {
                	DorrivelNetSendResult sendResult = (DorrivelNetSendResult)msg.obj;
                    // The popup is dismissed once the send completes, whether it succeeded or not.
                    // A toast appears only when the result is not ERROR_NONE.
                    dismissWaitingPopupWindow();
                    if (DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult) {
                        Toast.makeText(getApplicationContext() , R.string.send_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
                
            }
        }
		
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The two-argument base onCreate receives mHandler, so the messages handled above reach
        // this activity.
        super.onCreate(savedInstanceState, mHandler);
        
        setContentView(R.layout.change_password);

        mShowPW = (CheckBox)findViewById(R.id.change_password_show_password);
        mOld = (EditText)findViewById(R.id.change_password_old);
        mNew = (EditText)findViewById(R.id.change_password_new);
        mRepeat = (EditText)findViewById(R.id.change_password_repeat);
        
        // Each field gets its own watcher, built with the same limit from getMaxPassWordLen().
        mOld.addTextChangedListener(new WITextWatcher(mOld , getMaxPassWordLen()));
        mNew.addTextChangedListener(new WITextWatcher(mNew , getMaxPassWordLen()));
        mRepeat.addTextChangedListener(new WITextWatcher(mRepeat , getMaxPassWordLen()));
        
        mShowPW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DorrivelDebug.Log(TAG, "onCheckedChanged isChecked[" + isChecked + "]");
                if (isChecked) {
                    // HideReturnsTransformationMethod shows the text plainly and
                    // PasswordTransformationMethod masks it again. All three fields always switch
                    // together.
                    mOld.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mNew.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mRepeat.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mOld.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mNew.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mRepeat.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
            
        });
        
        
        // The popup must be initialised here before TitleButtonSave can show it.
        initWaitingPopupWindow();
    }
	
	public static void showActivity(Context from) {
        Intent it = new Intent(from, ChangePasswordActivity.class);
        from.startActivity(it);
    }
	
	public void TitleButtonSave(View v) {
        String oldPW = mOld.getText().toString();
        String newPW = mNew.getText().toString();
        String repeatPW = mRepeat.getText().toString();
        // The checks run in order: all three passwords must be valid, then the new and repeated
        // passwords must match. The old password is never compared with the new one.
        if ((!DorrivelActivityCommon.isValidPassWord(oldPW)) || (!DorrivelActivityCommon.isValidPassWord(newPW)) || 
            (!DorrivelActivityCommon.isValidPassWord(repeatPW))) {
        	Toast.makeText(getApplicationContext() , R.string.invalid_password, Toast.LENGTH_SHORT).show();
             
        } else if (!DorrivelActivityCommon.isPassWordMatched(newPW, repeatPW)) {
        	Toast.makeText(getApplicationContext() , R.string.password_not_match, Toast.LENGTH_SHORT).show();
        } else {
        	LinearLayout layout = (LinearLayout)findViewById(R.id.change_password_layout);
            showWaitingPopupWindow(layout);
            // The request carries both the old and the new password, and mActivityMessenger is
            // passed so the reply can come back to mHandler.
            sendMsgToServer(new DorrivelNetMsg(new DorrivelPSModifyUserPswReq(oldPW, newPW), mActivityMessenger));
        }
    }
	
}
