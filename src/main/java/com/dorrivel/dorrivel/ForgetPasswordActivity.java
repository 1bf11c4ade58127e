/*
 * Drives a two-step password reset screen for an account. Tapping the identify button validates
 * the account and passes a forget-password request to the service. A successful reply in mHandler
 * stores the authorize token, enables the get-password button and, if the reply gives a nonzero
 * authorized time, starts a countdown that disables the button again. The second tap checks the
 * identify code and both new passwords, then sends an ACK request with the stored token to the
 * server. That reply either finishes the activity or disables the button with an error toast.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSForgetPasswordACKReq;
import com.dorrivel.dorrivel.ps.DorrivelPSForgetPasswordACKRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSForgetPasswordRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSIdentifyChallengeRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ForgetPasswordActivity extends DorrivelRegLoginActivityBase {

	private static final String TAG = "ForgetPasswordActivity";
	
	/**
	 * Code the countdown timer posts to mHandler; it must differ from every other case value in
	 * that handler's switch.
	 */
	private static final int MSG_TIMEOUT = 0;

	private EditText mAccount, mIdentifyCode;
	private EditText mNew, mRepeat;
	private Button mGetPassword;

	/**
	 * At most one countdown is live: a new one replaces the old after each successful
	 * forget-password reply, and onDestroy cancels it.
	 */
	private Timer mTimer;
	/**
	 * Stays null until a forget-password reply with error 0 arrives; getPasswordClick sends
	 * whatever value it holds.
	 */
	private UUID mAuthorizeToken;

	/**
	 * Passed to the base class in onCreate; receives send results, the three response types and
	 * the local timeout.
	 */
	private CommonHandler mHandler = new CommonHandler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_TIMEOUT:
				DorrivelDebug.Log(TAG, "mTimer timeout");
				Toast.makeText(getApplicationContext(),
						R.string.forget_password_get_identify_overtime, Toast.LENGTH_SHORT)
						.show();
				// Only a new successful forget-password reply re-enables the button, so after a
				// timeout the user has to request a fresh code.
				getPasswordButtonSetEnable(false);
				break;
				
			case DorrivelMessageId.DORRIVEL_SEND_RESULT:
				DorrivelDebug
						.Log(TAG, "handleMessage DORRIVEL_SEND_RESULT");
				DorrivelNetSendResult sendResult = (DorrivelNetSendResult) msg.obj;
				// Only failed sends show a toast; a successful send waits for its response
				// message.
				if (DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.net_connect_fail), 
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Handled like the ACK reply: error 0 means success and closes the screen, and any
			// other code disables the button with a matching toast.
			case DorrivelPSIdentifyChallengeRsp.IDENTIFY_CHALLENGE_RSP_AID:
				DorrivelDebug.Log(TAG,
						"handleMessage IDENTIFY_CHALLENGE_RSP_AID");
				DorrivelPSIdentifyChallengeRsp identifyChallengeRsp = (DorrivelPSIdentifyChallengeRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (identifyChallengeRsp != null) {
					switch (identifyChallengeRsp.getErrorId()) {
					case 0:
						Toast.makeText(getApplicationContext(),
								R.string.forget_password_get_password_success,
								Toast.LENGTH_SHORT).show();
						
						finish();
						
						break;
					case 1:
						Toast.makeText(getApplicationContext(),
								R.string.register_indentify_over_max_times,
								Toast.LENGTH_SHORT).show();
						getPasswordButtonSetEnable(false);
						break;
					case 2:
						Toast.makeText(getApplicationContext(),
								R.string.error_identify, Toast.LENGTH_SHORT)
								.show();
						getPasswordButtonSetEnable(false);
						break;
					case 3:
						Toast.makeText(getApplicationContext(),
								R.string.register_indentify_overtime, Toast.LENGTH_SHORT)
								.show();
						getPasswordButtonSetEnable(false);
						break;
					// Code 4 and any unknown code share the generic identify-error toast.
					case 4:
					default:
						Toast.makeText(getApplicationContext(),
								R.string.error_identify, Toast.LENGTH_SHORT)
								.show();
						getPasswordButtonSetEnable(false);
						break;
					}
				}
				break;

			case DorrivelPSForgetPasswordRsp.FORGET_PASSWORD_RSP:
				DorrivelDebug
						.Log(TAG, "handleMessage FORGET_PASSWORD_RSP");
				DorrivelPSForgetPasswordRsp forgetPasswordRsp = (DorrivelPSForgetPasswordRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (forgetPasswordRsp == null) {
					break;
				}
				switch (forgetPasswordRsp.getErrorId()) {
				case 0:
					Toast.makeText(getApplicationContext(),
							R.string.forget_password_get_identify_success,
							Toast.LENGTH_SHORT).show();
					
					// The token is stored before the button is enabled, so the next
					// getPasswordClick sends it.
					mAuthorizeToken = forgetPasswordRsp.getAuthorizeToken();
					int authorizedTime = forgetPasswordRsp.getAuthorizedTime();
					getPasswordButtonSetEnable(true);
					
					// 取消超时定时器
					if (mTimer != null) {
						// Cancelling the earlier countdown makes a repeated request restart the
						// timeout, so an older timer cannot disable the button early.
						mTimer.cancel();
						mTimer = null;
					}
					
					//启动超时定时器
					DorrivelDebug
							.Log(TAG,
									"handleMessage FORGET_PASSWORD_RSP authorizedTime["
											+ authorizedTime + "]");
					// The authorized time is in seconds and is scaled to milliseconds, so 60
					// schedules the timeout after 60000 ms; with 0 no timer starts and the button
					// stays enabled.
					if (0 != authorizedTime) {
						mTimer = new Timer();
						mTimer.schedule(new TimerTask() {
							public void run() {
								// run() executes on the Timer's own thread, so it only posts
								// MSG_TIMEOUT and lets mHandler update the views.
								Message msg = mHandler
										.obtainMessage(MSG_TIMEOUT);
								mHandler.sendMessage(msg);
							}
						}, authorizedTime * 1000);
					}
					break;
				// For -3 (account not found) and any other nonzero code only a toast is shown; the
				// button's state is left unchanged.
				case -3:
					Toast.makeText(getApplication(),
							R.string.forget_password_get_identify_fail_not_find,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(getApplication(),
							R.string.forget_password_get_identify_fail,
							Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case DorrivelPSForgetPasswordACKRsp.FORGET_PASSWORD_ACK_RSP:
				DorrivelDebug
						.Log(TAG, "handleMessage FORGET_PASSWORD_ACK_RSP");
				DorrivelPSForgetPasswordACKRsp forgetPasswordACKRsp = (DorrivelPSForgetPasswordACKRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (forgetPasswordACKRsp != null) {
					switch (forgetPasswordACKRsp.getErrorId()) {
					case 0:
						Toast.makeText(getApplicationContext(),
								R.string.forget_password_get_password_success,
								Toast.LENGTH_SHORT).show();
						
						finish();
						
						break;
					// Codes 2 and 4 share the identify-error toast; code 1 reports too many
					// attempts and code 3 an expired code.
					case 2:
					case 4:
						Toast.makeText(getApplicationContext(),
								R.string.error_identify, Toast.LENGTH_SHORT)
								.show();
						getPasswordButtonSetEnable(false);
						break;

					case 1:
						Toast.makeText(getApplicationContext(),
								R.string.register_indentify_over_max_times,
								Toast.LENGTH_SHORT).show();
						getPasswordButtonSetEnable(false);
						break;
					case 3:
						Toast.makeText(getApplicationContext(),
								R.string.register_indentify_overtime, Toast.LENGTH_SHORT)
								.show();
						getPasswordButtonSetEnable(false);
						break;
					default:
						Toast.makeText(getApplicationContext(),
								R.string.error_identify, Toast.LENGTH_SHORT)
								.show();
						getPasswordButtonSetEnable(false);
						break;
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registering mHandler with the base class is what routes network replies into the switch
		// above.
		super.onCreate(savedInstanceState, mHandler);

		setContentView(R.layout.forget_password);

		mAccount = (EditText) findViewById(R.id.forget_password_phone);
		mAccount.addTextChangedListener(new WITextWatcher(mAccount, getMaxAccountLen()));

		mIdentifyCode = (EditText) findViewById(R.id.forget_password_identify);
		mIdentifyCode.addTextChangedListener(new WITextWatcher(mIdentifyCode, DorrivelActivityCommon.IDENTIFY_CODE_LEN));

		mNew = (EditText) findViewById(R.id.forget_password_new_password);
		mRepeat = (EditText) findViewById(R.id.forget_password_new_password_conform);
		mNew.addTextChangedListener(new WITextWatcher(mNew, getMaxPassWordLen()));
		mRepeat.addTextChangedListener(new WITextWatcher(mRepeat, getMaxPassWordLen()));
		
		mGetPassword = (Button) findViewById(R.id.forget_password_get_password);
		// The button starts disabled and is enabled only by a successful forget-password reply.
		getPasswordButtonSetEnable(false);
	}

	@Override
	protected void onDestroy() {
		// Closes the network link through the service, then cancels the countdown so it cannot
		// post a timeout after the activity is gone.
		sendMsgToService(DorrivelMessageId.DORRIVEL_CLOSE_NET, DorrivelNetResult.RESULT.ERROR_NONE);
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}

	public static void showActivity(Context from) {
		Intent it = new Intent(from, ForgetPasswordActivity.class);
		from.startActivity(it);
	}

	/**
	 * 获取验证码 点击监听
	 * 
	 * @param view
	 *            组件
	 */
	public void getIdentifyClick(View view) {
		DorrivelDebug.Log(TAG, "getIdentifyClick");

		String tempAccount = mAccount.getText().toString();
		boolean isValidAccount = isValidAccount(tempAccount);
		if (!isValidAccount){
			Toast.makeText(this, R.string.invalid_account, DEFAULT_TOAST_DELAY).show();
			return;
		}
		// This request goes through the service via sendMsgToService, while the ACK request in
		// getPasswordClick is sent straight to the server via sendMsgToServer.
		DorrivelMessageId.DorrivelForgetPasswordReq forgetPasswordMsg = new DorrivelMessageId.DorrivelForgetPasswordReq(
				tempAccount, mActivityMessenger);
		sendMsgToService(DorrivelMessageId.DORRIVEL_FORGET_PASSWORD_REQ,
				forgetPasswordMsg);
	}

	/**
	 * 获取密码 点击监听
	 * 
	 * @param view
	 *            组件
	 */
	public void getPasswordClick(View view) {
		DorrivelDebug.Log(TAG, "getPasswordClick");

		String tempIdentify = mIdentifyCode.getText().toString();
		String newPW = mNew.getText().toString();
		String repeatPW = mRepeat.getText().toString();

		// Only an empty code is rejected here; its length is already capped at IDENTIFY_CODE_LEN
		// by the text watcher.
		if (tempIdentify.equals("")) {
			Toast.makeText(this, R.string.no_identify, DEFAULT_TOAST_DELAY)
					.show();
			return;
		}

		// Checks run in order: empty code, each password valid, then the passwords match. The
		// first failure shows a toast and returns without sending anything.
		if (!DorrivelActivityCommon.isValidPassWord(newPW) || !DorrivelActivityCommon.isValidPassWord(repeatPW)) {
			Toast.makeText(getApplicationContext(),
					R.string.invalid_password, Toast.LENGTH_SHORT).show();
			return;
		}

		if (!DorrivelActivityCommon.isPassWordMatched(newPW, repeatPW)) {
			Toast.makeText(getApplicationContext(),
					R.string.password_not_match, Toast.LENGTH_SHORT).show();
			return;
		}
		
		DorrivelPSForgetPasswordACKReq forgetPasswordACKReq = new DorrivelPSForgetPasswordACKReq(
				mAuthorizeToken, tempIdentify, newPW);
		DorrivelNetMsg dorrivelMsg = new DorrivelNetMsg(forgetPasswordACKReq, mActivityMessenger);
		sendMsgToServer(dorrivelMsg);
	}

	/**
	 * 设置获取密码按钮的可用状态
	 */
	private void getPasswordButtonSetEnable(boolean enable) {
		// The background, text colour and enabled flag always change together, so the look matches
		// whether the button can be tapped.
		if (enable) {
			mGetPassword.setBackgroundResource(R.drawable.button_forget_password);
			mGetPassword.setTextColor(Color.rgb(0, 0, 0));
		} else {
			mGetPassword.setBackgroundResource(R.drawable.button_forget_password_void);
			mGetPassword.setTextColor(Color.rgb(187, 187, 187));
		}
		mGetPassword.setEnabled(enable);
	}

	@Override
	public boolean isRestore() {
		DorrivelDebug.Log(TAG, "isRestore " + this);
		// Always reports no restore, and getRestoreState below gives the pre-login state.
		return false;
	}

	@Override
	public byte getRestoreState() {
		return DorrivelService.STATE_PRELOGIN;
	}
}
