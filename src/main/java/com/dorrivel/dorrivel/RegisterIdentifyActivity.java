/*
 * Runs the verification-code step of registration. The user types a code, and FinishAndLogin sends
 * it with the service's authorize token. The reply comes back to mHandler. A zero error id stores
 * the new logon token, catalog version, state and account, then asks the service for the
 * subscribed-enterprise list and starts the heartbeat. Every other reply, a failed send, or the
 * authorized-time timer ends the screen and stops the application's register timer. The one
 * exception is a wrong code below the local retry limit, which only shows a toast.
 */
package com.dorrivel.dorrivel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSIdentifyChallengeReq;
import com.dorrivel.dorrivel.ps.DorrivelPSIdentifyChallengeRsp;
import com.dorrivel.dorrivel.sys.DorrivelActivitiesManager;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterIdentifyActivity extends DorrivelActivityBase {

	private static final String TAG = "RegisterIdentifyActivity";

	/**
	 * Seconds the server allows for entering the code; 0 means no timeout timer is started.
	 */
	private int mAuthorizedTime;
	private Timer mTimer;

	private Button mFinish;
	private EditText mIdentifyCode;
	private String mUserName;
	private String mPassword;

	public static final String EXTRA_AUTHORIZED_TIME = "AuthorizedTime";
	public static final String EXTRA_USER_NAME = "UserName";
	public static final String EXTRA_PASSWORD = "Password";

	/**
	 * Counts wrong-code replies during this screen's life only; it is not saved across activity
	 * instances.
	 */
	private int mIdentifyErrorCount = 0;
	private static final int MAX_INDENTIFY_RETRY_COUNT = 5;

	private CommonHandler mHandler = new CommonHandler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case DorrivelPSIdentifyChallengeRsp.IDENTIFY_CHALLENGE_RSP_AID:
				DorrivelDebug
						.Log(TAG,
								"handleMessage IDENTIFY_CHALLENGE_RSP_AID");
				// A null reply skips every case, but the waiting popup below is still dismissed.
				DorrivelPSIdentifyChallengeRsp rsp = (DorrivelPSIdentifyChallengeRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (null != rsp) {
					switch (rsp.getErrorId()) {
					case 0:
						// 注册成功
						Toast.makeText(getApplicationContext(),
								R.string.register_success,
								Toast.LENGTH_SHORT).show();

						// 设置注册完成标志
						DorrivelApplication.setRegisterSuccessed(true);

						// 保存logontoken,catalogversion,logonstate
						DorrivelService.setLogonToken(
								getApplicationContext(),
								rsp.getLogonToken());
						DorrivelService.setCatalogVersion(rsp
								.getCatalogVersion());
						DorrivelService
								.setState(DorrivelService.STATE_PRELOGIN);

						// 清除账号信息并保存新账号
						DorrivelActivityCommon
								.clearUserInfo(getApplicationContext());
						DorrivelProfile
								.getInstance(getApplicationContext())
								.setString(
										"account",
										mUserName);
						DorrivelProfile.getInstance(
								getApplicationContext()).setString(
								"psw", mPassword);

						sendMsgToService(
								DorrivelMessageId.DORRIVEL_GET_SUBSCRIBED_ENTERPRISE_LIST_REQ,
								0);
						// 设置心跳周期
						sendMsgToService(
								DorrivelMessageId.DORRIVEL_START_HEARTBEAT,
								rsp.getHeartbeatTime());
						break;
					case 3:
						/**
						 * 本验证码过期，请重新注册
						 */
						DorrivelDebug.Log(TAG,
								"handleMessage IDENTIFY_CHALLENGE_RSP_AID CHALLENGE_TIMEOUT");
						Toast.makeText(getApplicationContext(),
								R.string.register_indentify_overtime,
								Toast.LENGTH_SHORT).show();
						DorrivelApplication.stopRegisterTimer();
						finish();
						break;
					// Error ids 3, 1, 4 and any unknown id all stop the register timer and call
					// plain finish(), so the caller sees the default cancelled result rather than
					// the explicit false that the retry-limit path sends.
					case 1:
						/**
						 * 超过重试次数，本验证码失效 请重新注册
						 */
						DorrivelDebug
								.Log(TAG,
										"handleMessage IDENTIFY_CHALLENGE_RSP_AID CHALLENGE_OVER_MAXTRY");
						Toast.makeText(
								getApplicationContext(),
								R.string.register_indentify_over_max_times,
								Toast.LENGTH_SHORT).show();
						DorrivelApplication.stopRegisterTimer();
						finish();
						break;
					case 2:
						/**
						 * 验证码错误，可重试
						 */
						DorrivelDebug
								.Log(TAG,
										"handleMessage IDENTIFY_CHALLENGE_RSP_AID CHALLENGE_CAN_RETRY");
						// With a limit of 5, the first four wrong codes only show a toast; the
						// fifth reaches the limit and ends the screen.
						mIdentifyErrorCount++;
						if (mIdentifyErrorCount >= MAX_INDENTIFY_RETRY_COUNT) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.register_indentify_retry_overtime),
									Toast.LENGTH_SHORT).show();
							DorrivelApplication.stopRegisterTimer();
							// Returns result code 205 with "Result" false to the activity that
							// started this one for a result.
							finishWithResult(false);
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.error_identify,
									Toast.LENGTH_SHORT).show();
						}
						break;
					case 4:
						/**
						 * 本次注册未经过授权，请重新注册
						 */
						DorrivelDebug
								.Log(TAG,
										"handleMessage IDENTIFY_CHALLENGE_RSP_AID CHALLENGE_UNAUTHERIZED");
						Toast.makeText(getApplicationContext(),
								R.string.error_identify, Toast.LENGTH_SHORT)
								.show();
						DorrivelApplication.stopRegisterTimer();
						finish();
						break;
					default:
						DorrivelDebug
								.Log(TAG,
										"handleMessage IDENTIFY_CHALLENGE_RSP_AID default");
						Toast.makeText(getApplicationContext(),
								R.string.error_identify, Toast.LENGTH_SHORT)
								.show();
						DorrivelApplication.stopRegisterTimer();
						finish();
						break;
					}
				}
				dismissWaitingPopupWindow();
				break;
			// A successful send only dismisses the popup here; the screen then waits for the
			// identify reply to arrive through the case above.
			case DorrivelMessageId.DORRIVEL_SEND_RESULT:
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_SEND_RESULT");
				dismissWaitingPopupWindow();
				DorrivelNetSendResult result = (DorrivelNetSendResult) msg.obj;
				if (DorrivelNetResult.RESULT.ERROR_NONE != result.mResult) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.register_indentify_send_error),
							Toast.LENGTH_SHORT).show();
					DorrivelApplication.stopRegisterTimer();
					finish();
				}
				break;

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.register_identify);

		Intent i = getIntent();
		Bundle b = i.getExtras();
		// showActivity always supplies all three extras; a missing authorized time would read as 0
		// and disable the timer.
		mAuthorizedTime = b.getInt(EXTRA_AUTHORIZED_TIME);
		mUserName = b.getString(EXTRA_USER_NAME);
		mPassword = b.getString(EXTRA_PASSWORD);

		DorrivelDebug.Log(TAG, "onCreate mAuthorizedTime[" + mAuthorizedTime
				+ "] mUserName[" + mUserName + "]");

		// For example, an authorized time of 120 schedules a single run after 120000 ms.
		if (0 != mAuthorizedTime) {
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Timer tasks run on a background thread with no looper, and Toast needs one.
					// Looper.loop then keeps this thread processing its queue so the toast can
					// show, blocking the timer thread.
					Looper.prepare();
					DorrivelDebug.Log(TAG, "mTimer timeout mAuthorizedTime["
							+ mAuthorizedTime + "]");
					Toast.makeText(getApplication(),
							R.string.register_indentify_overtime,
							Toast.LENGTH_SHORT).show();
					DorrivelApplication.stopRegisterTimer();
					finish();
					Looper.loop();
				}
			}, mAuthorizedTime * 1000);
		}

		mFinish = (Button) findViewById(R.id.finish_reg_start_login);
		mIdentifyCode = (EditText) findViewById(R.id.identify_code);
		mIdentifyCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// editStart is the position just before the cursor, so editStart..editEnd spans
				// the character just typed.
				int editStart = mIdentifyCode.getSelectionStart() - 1;
				int editEnd = mIdentifyCode.getSelectionEnd();
				// The finish button stays disabled and greyed until the code reaches the minimum
				// length.
				if (s.length() < DorrivelActivityCommon.IDENTIFY_CODE_MIN_LEN) {
					mFinish.setEnabled(false);
					mFinish.setBackgroundResource(R.drawable.btn_right_invalid);
				} else {
					mFinish.setEnabled(true);
					mFinish.setBackgroundResource(R.drawable.btn_right_style);
				}
				// 编辑框的字符大于6时，光标的位置
				if (s.length() > DorrivelActivityCommon.IDENTIFY_CODE_LEN) {
					// 删除多余输入的字（不会显示出来）
					s.delete(editStart, editEnd);
					mIdentifyCode.setText(s);
					mIdentifyCode.setSelection(editStart);
				}
			}
		});

		initWaitingPopupWindow();
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops the timeout task from firing after the activity has been
		// destroyed.
		if (null != mTimer) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void TitleButtonReturn(View v) {
		finish();
	}

	public void CancelIdentifyOnClick(View v) {
		// Returns to the welcome screen and closes this one, abandoning the registration.
		DorrivelActivitiesManager m = DorrivelActivitiesManager.getInstance();
		m.backToActivity("WelcomeActivity");
		finish();
	}

	public void FinishAndLogin(View v) {
		// The popup shown here is dismissed by whichever handler branch receives the send result
		// or the identify reply.
		showWaitingPopupWindow(v);
		DorrivelNetMsg msg = new DorrivelNetMsg(new DorrivelPSIdentifyChallengeReq(
				DorrivelService.getAuthorizeToken(), mIdentifyCode.getText()
						.toString()), mActivityMessenger);
		sendMsgToServer(msg);
	}

	public static void showActivity(Activity from, int authorizedTime,
			String userName, String password) {
		Intent it = new Intent(from, RegisterIdentifyActivity.class);
		it.putExtra(RegisterIdentifyActivity.EXTRA_AUTHORIZED_TIME,
				authorizedTime);
		it.putExtra(RegisterIdentifyActivity.EXTRA_USER_NAME, userName);
		it.putExtra(RegisterIdentifyActivity.EXTRA_PASSWORD, password);

		// Started for a result so the caller can read the "Result" extra set by finishWithResult.
		from.startActivityForResult(it, DorrivelActivityCommon.REQUEST_CODE_REGISTER_IDENTIFY_RESULT);
	}

	private void finishWithResult(boolean result) {
		Intent it = new Intent();
		it.putExtra("Result", result);
		this.setResult(205, it);
		finish();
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
