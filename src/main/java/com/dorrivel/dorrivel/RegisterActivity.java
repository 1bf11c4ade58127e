/*
 * Runs the registration screen: it validates the account and password fields, sends a register
 * request to the background service and handles the replies. Service replies arrive through
 * mHandler. A register response can store the token, account and password and move on to the
 * enterprise list request, or it can open the identify-code screen. It can also show an error
 * toast. A failed network send stops the register timer. The static registration flag and timer
 * are reset when the screen is created. The flag decides whether the network is closed on destroy.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSRegisterReq;
import com.dorrivel.dorrivel.ps.DorrivelPSRegisterRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

// Register Screen activity
public class RegisterActivity extends DorrivelRegLoginActivityBase  {
    
    private static final String TAG = "RegisterActivity";
    
    private EditText mPhoneNumber;
    private EditText mPassword;
    private EditText mConfirmPsw; 
    
    private CheckBox mAgreement;
    private TextView mAgreementText;
        
    /**
     * Holds the most recent validation toast built in RegisterOnClickProcess.
     */
    private Toast mToast = null;
    
    /**
     * Receives service replies posted to this activity; unlisted message ids fall through to the
     * base handler only.
     */
    private CommonHandler mHandler = new CommonHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Register response
            case DorrivelPSRegisterRsp.REGISTER_RSP_AID: {
                DorrivelDebug.Log(TAG, "handleMessage REGISTER_RSP_AID");
                // The request and response are unpacked from the same message object, and the user
                // name for storage comes from the request.
                DorrivelPSRegisterReq regReq = (DorrivelPSRegisterReq) getUACfromDorrivelNetMsg(msg.obj);
                DorrivelPSRegisterRsp regRsp = (DorrivelPSRegisterRsp) getUASfromDorrivelNetMsg(msg.obj);
                // A null response skips every branch, but the waiting popup below is still
                // dismissed.
                if( regRsp != null){
                    switch(regRsp.getErrorId()){
                        // Success moves the service to the pre-login state, replaces saved user
                        // info with the new account and password, and then asks for the subscribed
                        // enterprise list.
                        case 0:
                            DorrivelApplication.setRegisterSuccessed(true);
                            DorrivelService.setAuthorizeToken(regRsp.getAuthorizeToken());
                            DorrivelService.setState(DorrivelService.STATE_PRELOGIN);
                            DorrivelActivityCommon.clearUserInfo(getApplicationContext());
                            DorrivelProfile.getInstance(getApplicationContext()).setString("account", 
                                    regReq.getUserName());
                            // The password is read from the field when the response arrives, not
                            // taken from the request.
                            DorrivelProfile.getInstance(getApplicationContext()).setString("psw", 
                                    mPassword.getText().toString());
                            sendMsgToService(DorrivelMessageId.DORRIVEL_GET_SUBSCRIBED_ENTERPRISE_LIST_REQ, 0);
                            break;
                        // Both -4 and 1 mean the number is already registered and get the same
                        // toast.
                        case -4:
                        case 1:
                            Toast.makeText(getApplicationContext(), getString(R.string.error_registered_user),
                                Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Toast.makeText(getApplicationContext(), getString(R.string.error_security_identify_failed),
                                Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Toast.makeText(getApplicationContext(), getString(R.string.error_register), 
                                Toast.LENGTH_SHORT).show();
                            break;
                        // Identify code needed
                        case 3:
                            // Keeps the token and starts the register timer with these
                            // credentials, so a later tap with the same number and password can go
                            // straight to the identify screen.
                            DorrivelService.setAuthorizeToken(regRsp.getAuthorizeToken());
                            DorrivelApplication.startRegisterTimer(regReq.getUserName(), mPassword.getText().toString());
                            RegisterIdentifyActivity.showActivity(RegisterActivity.this, 0, 
                                regReq.getUserName(), mPassword.getText().toString());
                            break;
                    }
                }
                // Reached for every register response, including null and unlisted error ids, so
                // the popup never stays open after a reply.
                dismissWaitingPopupWindow();
            }
                break;
            // Send result
            case DorrivelMessageId.DORRIVEL_SEND_RESULT: {
                DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_SEND_RESULT");
                // The popup is closed first. Only a failed send also stops the register timer and
                // shows a toast, while a successful send waits for REGISTER_RSP_AID.
                dismissWaitingPopupWindow();
                DorrivelNetSendResult netSendResult = (DorrivelNetSendResult) msg.obj;
                if (DorrivelNetResult.RESULT.ERROR_NONE != netSendResult.mResult) {
                    DorrivelApplication.stopRegisterTimer();
                    Toast.makeText(getApplicationContext(), getString(R.string.net_connect_fail), Toast.LENGTH_SHORT).show();
                }
            }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hands the handler to the base class so service replies are routed to it.
        super.onCreate(savedInstanceState, mHandler);
        setContentView(R.layout.register);
        
        mPhoneNumber = ((EditText) findViewById(R.id.reg_phonenum));
        // Each watcher caps its field at the account or password length limit.
        mPhoneNumber.addTextChangedListener(new WITextWatcher(mPhoneNumber,getMaxAccountLen()));
        mPassword = ((EditText) findViewById(R.id.reg_psw));
        mPassword.addTextChangedListener(new WITextWatcher(mPassword,getMaxPassWordLen()));
        mConfirmPsw = ((EditText) findViewById(R.id.config_psw));
        mConfirmPsw.addTextChangedListener(new WITextWatcher(mConfirmPsw,getMaxPassWordLen()));
        
        mAgreement = ((CheckBox) findViewById(R.id.register_agreement));
        mAgreementText= ((TextView) findViewById(R.id.register_agreement_text));
        
        mAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgreementActivity.showActivity(RegisterActivity.this);
            }
        });

        initWaitingPopupWindow();
        // Clears state left over from an earlier registration attempt before the user can submit.
        DorrivelApplication.setRegisterSuccessed(false);
        DorrivelApplication.stopRegisterTimer();
    }

    @Override
    protected void onDestroy() {
        DorrivelDebug.Log(TAG, "onDestroy getRegisterSuccessed[" + 
            DorrivelApplication.getRegisterSuccessed() + "]");
        // Unless registration succeeded, the service is told to close the network connection when
        // this screen goes away.
        if(!DorrivelApplication.getRegisterSuccessed()){
            // Unregister when registration did not succeed
            sendMsgToService(DorrivelMessageId.DORRIVEL_CLOSE_NET, DorrivelNetResult.RESULT.ERROR_NONE);
        }
        // Reset after use so a later instance does not see a stale success flag.
        DorrivelApplication.setRegisterSuccessed(false);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DorrivelDebug.Log(TAG, "onActivityResult");
        switch (requestCode) {
            // Register identify result
            case DorrivelActivityCommon.REQUEST_CODE_REGISTER_IDENTIFY_RESULT:{
                DorrivelDebug.Log(TAG, "onActivityResult REQUEST_CODE_REGISTER_IDENTIFY_RESULT data[" + data + "]");
                // A missing result intent or missing "Result" extra leaves the fields as they are;
                // only an explicit false clears them.
                if( data != null && data.hasExtra("Result")){
                    boolean result = data.getBooleanExtra("Result", false);
                    DorrivelDebug.Log(TAG, "onActivityResult REQUEST_CODE_REGISTER_IDENTIFY_RESULT result[" + result + "]");
                    if( !result ){
                        //Clear account and psw.
                        mPhoneNumber.setText("");
                        mPassword.setText("");
                        mConfirmPsw.setText("");
                        mPhoneNumber.requestFocus();
                    }
                }
            }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void TitleButtonReturn(View v) {
        // The title back button and the Cancel button both close with RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }
    
    // Cancel register
    public void CancelRegisterOnClick(View v) {
    	setResult(RESULT_CANCELED);
        finish();
    }

    // Process Register
    public void RegisterOnClickProcess(View v) {
        // Nothing is validated or sent until the agreement box is checked.
        if (!mAgreement.isChecked()) {
            Toast.makeText(RegisterActivity.this, R.string.register_not_agree, Toast.LENGTH_SHORT).show();
        } else {
            // Get info string
            String psw1 = mPassword.getText().toString();
            String psw2 = mConfirmPsw.getText().toString();
            
            boolean bValidNum = isValidAccount(mPhoneNumber.getText().toString());
            boolean bPswMatch = DorrivelActivityCommon.isPassWordMatched(psw1, psw2);
            
            if (bValidNum && bPswMatch){
                // If the same number and password are already being registered, the identify
                // screen is reopened instead of sending a new request.
                if( DorrivelApplication.isRegistering(mPhoneNumber.getText().toString(), mPassword.getText().toString()) ){
                    RegisterIdentifyActivity.showActivity(RegisterActivity.this, 0, mPhoneNumber.getText().toString(), mPassword.getText().toString());
                }else{
                    showWaitingPopupWindow(v);
                    // Request register
                    DorrivelMessageId.DorrivelRegister registerMsg = new DorrivelMessageId.DorrivelRegister(
                            mPhoneNumber.getText().toString(), mPassword.getText().toString(), mActivityMessenger);
                    sendMsgToService(DorrivelMessageId.DORRIVEL_REGISTER_REQ, registerMsg);
                }
            }else {
                // An invalid account is reported before any password problem. For mismatched
                // passwords, the code picks one message. If both are valid passwords, it reports
                // "not match". Otherwise an empty password gives "no password", so psw1 "abc123"
                // with psw2 "" gives no_password, and any other case gives "invalid password".
                if (!bValidNum) {
                	mToast = Toast.makeText(this, R.string.invalid_account, DEFAULT_TOAST_DELAY);
                    mToast.show();
                } else if (!bPswMatch) {
                	if(DorrivelActivityCommon.isValidPassWord(psw1) && DorrivelActivityCommon.isValidPassWord(psw2))
                	{
                		mToast = Toast.makeText(this, R.string.password_not_match, DEFAULT_TOAST_DELAY);
                	}
                	else
                	{
                		if (psw1.length() == 0) {
                			mToast = Toast.makeText(this, R.string.no_password, DEFAULT_TOAST_DELAY);
                		}
                		else if (psw2.length() == 0) {
                			mToast = Toast.makeText(this, R.string.no_password, DEFAULT_TOAST_DELAY);
                		}
                		else {
                			mToast = Toast.makeText(this, R.string.invalid_password, DEFAULT_TOAST_DELAY);
                		}
                	}
                	mToast.show();
                }
            }
        }
    }
    
    public static void showActivity(Context from) {
        Intent it = new Intent(from, RegisterActivity.class);
        from.startActivity(it);
    }
    
    @Override
    public boolean isRestore() {
        DorrivelDebug.Log(TAG,"isRestore " + this);
         // This screen is never restored; getRestoreState reports the pre-login state.
         return false;
    }

    @Override
    public byte getRestoreState() {
         return DorrivelService.STATE_PRELOGIN;
    }

}
