/*
 * Runs as a bound Android service that owns the one network connection to the server and drives
 * the app's login life cycle: navigation lookup, policy check, login or fast re-login, heartbeats,
 * and an offline mode with backoff re-login. Activities reach it through a Messenger. Client
 * requests, timer expiries, socket events and decoded server messages are all funneled into one
 * Handler, so state changes run in order on that handler's thread. Outgoing requests are queued as
 * handler messages, tracked in a pending list with per-request response timers, and matched to
 * responses by transaction id. A static state byte, also readable and settable by other classes,
 * selects how each response or failure is handled. Profile values carry the account, tokens and
 * data versions across runs.
 */
package com.dorrivel.dorrivel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelIPAddress;
import com.dorrivel.dorrivel.net.DorrivelNet;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetReceiveResult;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPS;
import com.dorrivel.dorrivel.ps.DorrivelPSFastLoginReq;
import com.dorrivel.dorrivel.ps.DorrivelPSFastLoginRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSForgetPasswordReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetCatalogListReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetCatalogListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetEnterpriseBusinessCardReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetEnterpriseBusinessCardRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetFavoriteMessageReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetFavoriteMessageRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetNoticeRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetPolicyReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetPolicyRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribedEnterpriseListReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribedEnterpriseListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSHeartbeatReq;
import com.dorrivel.dorrivel.ps.DorrivelPSHeartbeatRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSKickOffInd;
import com.dorrivel.dorrivel.ps.DorrivelPSLoginReq;
import com.dorrivel.dorrivel.ps.DorrivelPSLoginRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSLogoutReq;
import com.dorrivel.dorrivel.ps.DorrivelPSLogoutRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSNavInfoReq;
import com.dorrivel.dorrivel.ps.DorrivelPSNavInfoRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSNotifyMessageCommentsInd;
import com.dorrivel.dorrivel.ps.DorrivelPSNotifyMessageCommentsRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSNotifyNoticeInd;
import com.dorrivel.dorrivel.ps.DorrivelPSNotifyNoticeRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSNotifySubscribedEnterpriseListInd;
import com.dorrivel.dorrivel.ps.DorrivelPSNotifySubscribedEnterpriseListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSRegisterReq;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.ps.DorrivelPSUACBase;
import com.dorrivel.dorrivel.ps.DorrivelPSUASBase;
import com.dorrivel.dorrivel.sys.DorrivelActivitiesManager;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelByteConvert;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelPhoneInfo;
import com.dorrivel.dorrivel.util.DorrivelSWInfo;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DorrivelService extends Service {

	private static final String TAG = "DorrivelService";

	private DorrivelNet mNet = null;
	/**
	 * Static, so the current phase outlives any one service instance and can be read or forced by
	 * other classes through getState and setState; onCreate and onDestroy both reset it to
	 * STATE_INIT.
	 */
	private static byte mState;
	/**
	 * Resulting values: INIT 0, GET_POLICY 1, PRELOGIN 2, LOGIN 3, FASTLOGIN 4, EXIT 5, OFFLINE 6,
	 * since FASTLOGIN is built from PRELOGIN plus 2 and LOGIN from PRELOGIN plus 1.
	 */
	public static final byte STATE_INIT = 0;
	public static final byte STATE_GET_POLICY = STATE_INIT + 1;
	public static final byte STATE_PRELOGIN = STATE_GET_POLICY + 1;
	public static final byte STATE_FASTLOGIN = STATE_PRELOGIN + 2;
	public static final byte STATE_LOGIN = STATE_PRELOGIN + 1;
	public static final byte STATE_EXIT = STATE_FASTLOGIN + 1;
	public static final byte STATE_OFFLINE = STATE_EXIT + 1;
	/**
	 * Lower bound on how long the logo screen stays up before Login or the offline entry proceeds,
	 * measured from mStartTime set in PreLogin.
	 */
	private final static long SHOW_LOGO_MIN_TIME = 2000;	// unit ms
	/**
	 * Used both as the exit delay that lets a toast appear before the process ends and, in several
	 * calls, as the Toast duration argument.
	 */
	private final static int TOAST_DELAY_TIME = 2000;		// unit ms
	private long mStartTime = 0;

	/**
	 * Authorize token from the last successful login response, exposed through getAuthorizeToken.
	 */
	private static UUID mAuthorizeToken = null;
	/**
	 * Subscribed-enterprise version reported by the last login; a later subscribed-list
	 * notification at or above it ends the startup wait, and relogin resets it to 0.
	 */
	private int mServerEnterpriseVersion = 0;
	private static int mCatalogVersion = 0;		// catalog version from login rsp, saved after the catalog list is received
	/**
	 * Reassembly buffer for the incoming byte stream, allocated at 65536 bytes on first receive;
	 * mOffset counts bytes held but not yet consumed as messages.
	 */
	private byte[] mRecBuffer = null;
	private int mOffset = 0;

	/**
	 * Set while a login sequence (policy request, then login request) is in flight so that further
	 * DORRIVEL_LOGIN_REQ messages are dropped; released by failure paths, by closeNet and by the
	 * login response.
	 */
	private static boolean mLoginReqLock = false;
	/**
	 * Created lazily by getHeartbeatTimerInstance and dropped on a kick-off indication.
	 */
	private static HeartbeatTimer mHeartbeatTimerInstance = null;
	/**
	 * Counts consecutive heartbeat response timeouts; any heartbeat response resets it to 0.
	 */
	private static int mRetrySendHeartbeatCount = 0;
	private static final int MAX_RETRY_SEND_HEARTBEAT_COUNT = 3;
	/**
	 * Heartbeat interval in seconds as given by the login or fast-login response; multiplied by
	 * 1000 when the next heartbeat is scheduled.
	 */
	private static short mHeartbeatTime = 0;
	/**
	 * Requests sent and awaiting a response; entries leave on a matching response, a failed send,
	 * a heartbeat retry, or when closeNet clears the list.
	 */
	private static ArrayList <SendedMsg> mSendList = new ArrayList <SendedMsg> ();

	/**
	 * Reply messengers of registered activities; sendMsgToActivity drops any whose send throws.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	private DorrivelServiceHandler mHandler = new DorrivelServiceHandler();
	/**
	 * The binder returned from onBind wraps this messenger, so every client request arrives as a
	 * Message on mHandler, alongside the messages the service posts to itself.
	 */
	private final Messenger mMessenger = new Messenger(mHandler);
	/**
	 * Gates entryMainTab: while false it only requests favorites; the favorites response sets it
	 * true and calls entryMainTab again.
	 */
	private boolean mIsGetFavoriteFinished = false;

	private NotificationManager mNM;
	private static boolean mIsNewMessageNotification = false;
	/**
	 * Enterprise ids still needing a business card, consumed from the end one request at a time.
	 */
	private ArrayList<Integer> mEIDNeedLoad = new ArrayList<Integer>();

	/**
	 * Credentials and reply messenger of the current login or register request, held until the
	 * policy response arrives and the real login or register request is built from them.
	 */
	private String mAccount = null;
	private String mPassword = null;
	private Messenger mLoginMessenger = null;
	private Boolean mIsRegister = false;
	public static final byte UPDATE_FLAG_INVALID = (byte)0xff;
	/**
	 * Update flag from the last policy response, or UPDATE_FLAG_INVALID when that response had no
	 * download URL; needUpdate reports whether it holds a real flag.
	 */
	private static byte mUpdateFlag = UPDATE_FLAG_INVALID;

	private Timer mOfflineReloginTimer = null;
	private int mOfflineReloginTimeIndex = 0;
	/**
	 * Backoff delays for offline re-login; startOfflineReloginTimer uses the entry at
	 * mOfflineReloginTimeIndex, then advances the index until it rests on the last, so attempts
	 * wait 30 s, 1 min, 2 min and so on, and every attempt from the eighth on waits 64 min.
	 */
	private final static long OFFLINE_RELOGIN_TIME[] = {
		30 * 1000,		/*30s*/
		60 * 1000,		/*1min*/
		2 * 60 * 1000,	/*2min*/
		4 * 60 * 1000,	/*4min*/
		8 * 60 * 1000,	/*8min*/
		16 * 60 * 1000,	/*16min*/
		32 * 60 * 1000,	/*32min*/
		64 * 60 * 1000};/*64min*/

	@Override
	public IBinder onBind(Intent intent) {
		DorrivelDebug.Log(TAG, "onBind intent[" + intent + "]");
		// Clients talk to the service only through this messenger, so each request is handled on
		// mHandler.
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		DorrivelDebug.Log(TAG, "onCreate");
		super.onCreate();

		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		mState = STATE_INIT;
	}

	@Override
	public void onDestroy() {
		DorrivelDebug.Log(TAG, "onDestroy");
		super.onDestroy();
		mState = STATE_INIT;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		DorrivelDebug.Log(TAG, "onStart intent[" + intent + "] startId[" + startId + "]");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		DorrivelDebug.Log(TAG,"onStartCommand intent[" + intent + "] mState[" + mState + "]");
		super.onStartCommand(intent, flags, startId);
		if(intent != null) {
			// Posted rather than run here so the startup step runs on the handler after any
			// messages already queued.
			mHandler.post(new Runnable() {
				public void run() {
					// Each start resumes from the current phase: INIT begins with navigation or
					// policy, GET_POLICY repeats the policy request, PRELOGIN goes straight to
					// Login; in any later phase the logo activity is just removed.
					if(mState == STATE_INIT) {
						PreLogin();
					}
					else if(STATE_GET_POLICY == mState) {
						getPolicy();
					}
					else if(STATE_PRELOGIN == mState) {
						Login();
					}
					else if(DorrivelActivitiesManager.getInstance().haveActivity("LogoActivity")) {
						DorrivelActivitiesManager.getInstance().remove("LogoActivity");
					}
				}
			});
		}
		else {
			// With no intent, only a service in STATE_INIT with the main tab open and no
			// connection is put into offline mode; in other states the logo activity is dismissed.
			if(mState == STATE_INIT) {
				if(DorrivelActivitiesManager.getInstance().haveActivity("MainTabActivity")) {
					DorrivelDebug.Log(TAG, "onStartCommand isConnectNet[" + isConnectNet() + "]");
					if(!isConnectNet()) {
						startOfflineMode();
					}
				}
			}
			else {
				if(DorrivelActivitiesManager.getInstance().haveActivity("LogoActivity")) {
					DorrivelActivitiesManager.getInstance().remove("LogoActivity");
				}
			}
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless start
		// requests are pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent){
		DorrivelDebug.Log(TAG, "onUnbind intent[" + intent + "]");
		return super.onUnbind(intent);
	}

	@Override
	public void onLowMemory(){
		DorrivelDebug.Log(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent) {
		DorrivelDebug.Log(TAG, "onRebind intent[" + intent + "]");
		super.onRebind(intent);
	}

	/* isReturnApp: true opens the launcher activity, false shows the system message content */
	@SuppressWarnings ("deprecation")
	private void showNotification(byte priority, byte type, String content, boolean isReturnApp) {
		// Posted under the id R.string.notice, so a newer notice replaces the older one, and
		// relogin and exitDorrivel cancel it by that id.
		Notification notification = new Notification (R.drawable.notification_icon,
				getString(R.string.notice_ticker), System.currentTimeMillis());

		DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
		// The user's preferences decide the defaults: sound only when alerts are on, vibration
		// added when enabled; with both off no default is set.
		boolean bSystemMessageAlert = profile.getBoolean("system_message_alert", true);
		boolean bSystemMessageVibrate = profile.getBoolean("system_message_vibrate", false);

		if(bSystemMessageAlert) {
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.audioStreamType = Notification.STREAM_DEFAULT;
		}

		if(bSystemMessageVibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		// No-clear and ongoing flags keep the notice in the tray until the service cancels it.
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		Intent intent = null;
		PendingIntent contentIntent = null;
		if(isReturnApp) {	// return app interface and show login UI
			intent = new Intent(this, LogoActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			contentIntent = PendingIntent.getActivity(this, 0, intent, 0);//open logo activity
		}
		else {			// show system message interface
			intent = new Intent(this, SystemMessageActivity.class);
			intent.putExtra("NoticeContent", content);
			contentIntent = PendingIntent.getActivity(this, 0, intent, 0);//open SystemMessageActivity
		}

		notification.setLatestEventInfo(this, getString(R.string.system_message),
				content, contentIntent);

		mNM.notify(R.string.notice, notification);
	}

	/*return to welcome page*/
	private void relogin() {
		// Resets the session so the user logs in again from the welcome screen: lock,
		// notification, stored logon token and enterprise version are cleared before the
		// connection closes, and the activity stack is emptied before WelcomeActivity starts.
		setLoginReqLock(false);
		mNM.cancel(R.string.notice);
		mState = STATE_PRELOGIN;
		// clear token
		setLogonToken(getApplicationContext(), null);
		mServerEnterpriseVersion = 0;

		// ERROR_NONE closes without reporting failures to pending callers.
		closeNet(DorrivelNetResult.RESULT.ERROR_NONE);
		DorrivelActivitiesManager.getInstance().clear();

		Intent it = new Intent(getApplicationContext(), WelcomeActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//could start activity out of service
        startActivity(it);
	}

	private void entryMainTabOfflineMode() {
		DorrivelDebug.Log(TAG, "entryMainTabOfflineMode");
		// Waits out the rest of SHOW_LOGO_MIN_TIME by re-posting itself; if PreLogin ran 500 ms
		// ago the delay is 2000 - 500 + 1 = 1501 ms, and the next call falls through to the else
		// branch.
		long curTime = System.currentTimeMillis();
		if(curTime - mStartTime < SHOW_LOGO_MIN_TIME) {
			long delayTime = SHOW_LOGO_MIN_TIME - (curTime - mStartTime) + 1;
			DorrivelDebug.Log(TAG, "entryMainTabOfflineMode delayTime[" + delayTime + "]");
			mHandler.postDelayed(new Runnable() {
				public void run() {
					entryMainTabOfflineMode();
				}
			}, delayTime);
		}
		else {
			Toast.makeText(getApplicationContext(), R.string.net_connect_fail, Toast.LENGTH_SHORT).show();

			// Offline mode is set before the main tab opens, so the state is already OFFLINE when
			// it appears.
			startOfflineMode();
			DorrivelActivityCommon.beforeEntryMainTab(getApplicationContext());
		}
	}	

	private void startOfflineMode() {
		DorrivelDebug.Log(TAG, "startOfflineMode mState" + mState + "]");
		// Entering offline mode stops the pending heartbeat task, restarts the backoff at its
		// first 30 s step and broadcasts the BrodcastOffline action.
		mState = STATE_OFFLINE;
		getHeartbeatTimerInstance().stopHeartbeatTimerTask();
		mOfflineReloginTimeIndex = 0;
		startOfflineReloginTimer();

		brodcastOffline();
	}

	private void stopOfflineMode(byte state) {
		DorrivelDebug.Log(TAG, "stopOfflineMode mState" + mState + "]");
		// Leaves offline mode by setting the given state and cancelling any pending re-login; the
		// same BrodcastOffline action is sent on entry and on exit.
		mState = state;
		stopOfflineReloginTimer();

		brodcastOffline();
	}

	private void brodcastOffline() {
		Intent it = new Intent("BrodcastOffline");
		sendBroadcast(it);
	}

	private void startOfflineReloginTimer() {
		DorrivelDebug.Log(TAG, "startOfflineReloginTimer mOfflineReloginTimeIndex[" +
				mOfflineReloginTimeIndex + "]");
		// The earlier timer and task are cancelled and nulled first, since a cancelled
		// java.util.Timer cannot schedule again and a TimerTask cannot be scheduled twice; the
		// null checks below then build fresh ones.
		stopOfflineReloginTimer();

		if(mOfflineReloginTask == null) {
			mOfflineReloginTask = new OfflineReloginTimerTask();
		}

		if(mOfflineReloginTimer == null) {
			mOfflineReloginTimer = new Timer();
		}

		mOfflineReloginTimer.schedule(mOfflineReloginTask, OFFLINE_RELOGIN_TIME[mOfflineReloginTimeIndex]);
		// The index stops at the last slot, 7, so the delay caps at 64 min.
		if(mOfflineReloginTimeIndex < OFFLINE_RELOGIN_TIME.length - 1) {
			mOfflineReloginTimeIndex++;
		}
	}

	private void stopOfflineReloginTimer() {
		DorrivelDebug.Log(TAG, "stopOfflineReloginTimer mOfflineReloginTimeIndex[" +
				mOfflineReloginTimeIndex + "]");
		stopOfflineReloginTimerTask();
		if(mOfflineReloginTimer != null) {
			mOfflineReloginTimer.cancel();
			mOfflineReloginTimer = null;
		}
	}

	/**
	 * Runs on the Timer thread, so it only posts DORRIVEL_OFFLINE_RELOGIN and leaves the work to
	 * the handler.
	 */
	class OfflineReloginTimerTask extends TimerTask {
		public void run()
		{
			// offline relogin
			sendMsgToService(DorrivelMessageId.DORRIVEL_OFFLINE_RELOGIN, null);
		}
	}
	private OfflineReloginTimerTask mOfflineReloginTask;
	private void stopOfflineReloginTimerTask() {
		if(mOfflineReloginTask != null) {
			mOfflineReloginTask.cancel();
			mOfflineReloginTask = null;
		}
	}

	private void PreLogin() {
		DorrivelDebug.Log(TAG, "PreLogin");
		// Start time for the minimum logo display checked by Login and entryMainTabOfflineMode.
		mStartTime = System.currentTimeMillis();
		
		DorrivelIPAddress gateway = new DorrivelDB(getApplicationContext()).getGateway();
		// Without a stored gateway the navigation server is asked for one first; otherwise the
		// policy request goes straight to a stored gateway.
		if(gateway == null) {
			getNavInfo();
		}
		else {
			getPolicy();
		}
	}

	private void getNavInfo() {
		DorrivelDebug.Log(TAG, "getNavInfo");
		mHandler.post(new Runnable() {
			public void run() {
				// PreLogin runs only in STATE_INIT, where connectNet with a null address targets
				// the navigation server.
				if(connectNet(null, 0)) {
					DorrivelNetMsg msg = new DorrivelNetMsg(new DorrivelPSNavInfoReq(
							DorrivelNet.NAV_SERVER_IP,
							DorrivelNet.NAV_POST_FILE, 
							DorrivelPhoneInfo.getUAString(), 
							DorrivelProfile.getInstance(getApplicationContext()).getString(
									"navConfigVersion", "1971-1-1 00:00:00"), 
									"Android", 
									(short)0,
									(byte)0), mMessenger);

					sendMsgToServer(msg);
				}
				else {
					// On connection failure, go offline if offline auto-login is supported, else
					// show the error and exit.
					if(DorrivelActivityCommon.isSupportOfflineAutoLogin(getApplicationContext())) {
						entryMainTabOfflineMode();
					}
					else {
						exitDorrivel(R.string.net_connect_fail);
					}
				}
			}
		});
	}

	private void getPolicy() {
		// Setting GET_POLICY before connecting makes connectNet pick a stored gateway instead of
		// the navigation server.
		mState = STATE_GET_POLICY;
		if(connectNet(null, 0)) {
			sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetPolicyReq(
					DorrivelSWInfo.getAppVersionName(getApplicationContext()),
					null), mMessenger));
        	
		}
		else {
			// Without a connection: offline auto-login enters the main tab offline, plain offline
			// support still runs Login, and otherwise the app exits with an error toast.
			if(DorrivelActivityCommon.isSupportOfflineAutoLogin(getApplicationContext())) {
				entryMainTabOfflineMode();
			}
			else if(DorrivelActivityCommon.isSupportOfflineMode()) {
				Login();
			}
			else {
				exitDorrivel(R.string.net_connect_fail);
			}
		}
	}

	private void Login() {
		DorrivelDebug.Log(TAG, "Login");

		// Only decides where to go next: with auto-login on and a stored account it posts
		// mAutoLoginThread, otherwise it shows the welcome screen; the network work starts from
		// DORRIVEL_LOGIN_REQ.
		mState = STATE_PRELOGIN;
		long curTime = System.currentTimeMillis();
		if(curTime - mStartTime < SHOW_LOGO_MIN_TIME) {
			long delayTime = SHOW_LOGO_MIN_TIME - (curTime - mStartTime) + 1;
			DorrivelDebug.Log(TAG, "Login delayTime[" + delayTime + "]");
			mHandler.postDelayed(new Runnable() {
				public void run() {
					Login();
				}
			}, delayTime);
		}
		else {
			DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
			boolean isAutoLogin = profile.getBoolean("isAutoLogin", true);
			String account = profile.getString("account", "");
			DorrivelDebug.Log(TAG, "Login isAutoLogin[" + isAutoLogin + "] account[" + account + "]");
			if(isAutoLogin && !account.equals("")) {
				mHandler.post(mAutoLoginThread);
			}
			else {
				WelcomeActivity.showActivity(getApplicationContext());
			}

		}
	}

	/**
	 * Posted to mHandler; it turns the stored account and password into a DORRIVEL_LOGIN_REQ for
	 * the handler, with this service as the reply messenger.
	 */
	Runnable mAutoLoginThread = new Runnable() {
		public void run() {
			DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
			String account = profile.getString("account", "");
			String psw = profile.getString("psw", "");

			DorrivelMessageId.DorrivelLogin loginMsg = new DorrivelMessageId.DorrivelLogin(account, psw, 
					mMessenger);

			sendMsgToService(DorrivelMessageId.DORRIVEL_LOGIN_REQ,
					loginMsg);
		}
	};

	private void fastLogin() {
		DorrivelDebug.Log(TAG, "fastLogin");
		// Reconnects to the gateway last picked by connectNet (mIp, mPort) and sends the stored
		// logon token with the current heartbeat interval.
		if(connectNet(mIp, mPort)) {
        	mState = STATE_FASTLOGIN;
        	sendMsgToServer(new DorrivelNetMsg(new DorrivelPSFastLoginReq(
					getLogonToken(getApplicationContext()), mHeartbeatTime), 
					mMessenger));
		}
		else {
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.net_connect_fail), 
					TOAST_DELAY_TIME).show();
			// On failure, offline support switches to offline mode with backoff retries; otherwise
			// the user goes back to login.
			if(DorrivelActivityCommon.isSupportOfflineMode()) {
				startOfflineMode();
			}
			else {
				relogin();
			}
		}
	}

	private void entryMainTab() {
		// Called twice per login: the first call only requests favorites; the favorites response
		// sets the flag and calls again, and that call syncs the catalog, counts favorites, starts
		// business-card fetches and switches to STATE_LOGIN.
		if(!mIsGetFavoriteFinished) {
			DorrivelPSGetFavoriteMessageReq req = new DorrivelPSGetFavoriteMessageReq(
					DorrivelPSGetFavoriteMessageReq.MAX_FAVORITE_MESSAGE_COUNT, DorrivelProfile.getInstance(getApplicationContext()).getInt("favorite_version", 0));
			sendMsgToServer(new DorrivelNetMsg(req, mMessenger));
		}
		else {
			int localCatalogVersion = 
				DorrivelProfile.getInstance(getApplicationContext()).getInt("CatalogVersion", 0);
			DorrivelDebug.Log(TAG, "entryMainTab catalog local[" + localCatalogVersion + "] server[" +
					mCatalogVersion + "]");

			// The catalog list is requested only when the login response's version is newer than
			// the stored one; the stored version is raised when that list arrives.
			if(localCatalogVersion < mCatalogVersion) {
				sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetCatalogListReq(),
						mMessenger));
			}
			
			Cursor c = getContentResolver().query(DorrivelContentURI.WIFavoriteMessage.CONTENT_URI, 
					new String[] { 
					"_id", 
			},
			"WIMessage.[FavoriteFlag]=1", null, null);
			DorrivelUtil.setCurrentFavoriteCount(c.getCount());
			c.close();

			// Reset so the next login fetches favorites again.
			mIsGetFavoriteFinished = false;
			if(checkIsNeedGetEnterpriseLists()) {
				// Takes the last id; each business-card response sends the next one until the list
				// is empty.
				int index = mEIDNeedLoad.size() - 1;
				sendMsgToServer(new DorrivelNetMsg(
						new DorrivelPSGetEnterpriseBusinessCardReq(mEIDNeedLoad.get(index)),
							mMessenger));
				mEIDNeedLoad.remove(index);
			}
			
			DorrivelDebug.Log(TAG, "entryMainTab mState[" + mState + "]");
			// A login that ends offline mode keeps the current screens and only changes state; a
			// fresh login opens the main tab.
			if(STATE_OFFLINE == mState) {
				stopOfflineMode(STATE_LOGIN);
			}
			else {
				mState = STATE_LOGIN;
				DorrivelActivityCommon.beforeEntryMainTab(getApplicationContext());
			}
				
		}
	}

	private boolean checkIsNeedGetEnterpriseLists() {
		boolean isNeedGet = false;
		
		// Appends the enterprise id of each stored message whose enterprise row is missing, one id
		// per message row, so an id repeats when several messages share it; ids already queued
		// stay.
		Cursor c = getContentResolver().query(DorrivelContentURI.WIMessagesWithoutEnterpriseInfor.CONTENT_URI,
				new String[] {
			"WIMessage._id",
			"WIMessage.[EnterpriseId]",},
			"Enterprise.[EnterpriseId] is null",
			null, null); 
		if(c.getCount() > 0) {
			c.moveToFirst();
			do {
				mEIDNeedLoad.add(c.getInt(c.getColumnIndex("EnterpriseId")));
			}while(c.moveToNext());
			c.close();
			isNeedGet = true;
		}
		else {
			c.close();
			isNeedGet = false;
		}
		
		return isNeedGet;
	}

	/**
	 * Returns the shared heartbeat timer, creating it on first use.
	 */
	public HeartbeatTimer getHeartbeatTimerInstance() {
		if(mHeartbeatTimerInstance == null) {
			mHeartbeatTimerInstance = new HeartbeatTimer();
		}

		return mHeartbeatTimerInstance;
	}
	/**
	 * Holds one Timer and the latest scheduled task; scheduleTimerTask overwrites the task
	 * reference without cancelling it, which is why the heartbeat response handler calls
	 * stopHeartbeatTimerTask first.
	 */
	private class HeartbeatTimer {

		private TimerTask mTimerTask;
		private Timer mHeartbeatTimer = null;

		public void scheduleTimerTask(int delay) {
			mTimerTask = new HeartbeatTimerTask();

			if(mHeartbeatTimer == null) {
				mHeartbeatTimer = new Timer();
			}
			mHeartbeatTimer.schedule(mTimerTask, delay);
		}

		/**
		 * Cancels the Timer itself too; the next schedule then builds a new Timer.
		 */
		public void stopHeartbeatTimer() {
			stopHeartbeatTimerTask();

			if(mHeartbeatTimer != null) {
				mHeartbeatTimer.cancel();
				mHeartbeatTimer = null;
			}
		}

		public void stopHeartbeatTimerTask() {
			if(mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
		}

		/**
		 * Fires on the Timer thread and only posts DORRIVEL_HEARTBEAT_TIMER_OUT, which sends the
		 * next heartbeat from the handler.
		 */
		class HeartbeatTimerTask extends TimerTask {
			public void run()
			{
				// heartbeat timer out
				sendMsgToService(DorrivelMessageId.DORRIVEL_HEARTBEAT_TIMER_OUT, null);
			}
		}
	}

	/**
	 * Pending-request record: the sent message plus an optional response timer that posts
	 * DORRIVEL_WAIT_RSP_TIMEOUT with this record when it fires.
	 */
	private class SendedMsg {
		DorrivelNetMsg mNetMsg;
		Timer mTimer;

		public SendedMsg(long delay, DorrivelNetMsg msg) {
			DorrivelDebug.Log(TAG, "SendedMsg delay[" + delay + "]");
			mNetMsg = msg;

			// A delay of 0 means no timer, so such a request never times out and leaves the list
			// only by response, failed send or closeNet.
			if(0 != delay) {
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					public void run() {
						// rsp timeout
						sendMsgToService(DorrivelMessageId.DORRIVEL_WAIT_RSP_TIMEOUT, SendedMsg.this);
					}
				}, delay);
			}
		}

		public void stopTimer() {
			if(mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}
	}

	/**
	 * Sends go through the handler as DORRIVEL_NET_SEND rather than straight to the socket, so
	 * they run after the message being handled.
	 */
	private void sendMsgToServer(DorrivelNetMsg netMsg) {
		sendMsgToService(DorrivelMessageId.DORRIVEL_NET_SEND, netMsg);
	}

	private void sendMsgToService(int msgId, Object obj) {
		sendMsgByMessenger(mMessenger, msgId, obj);
	}

	private void sendMsgToActivity(int msgId, Object obj) {
		int count = mClients.size();
		// Iterates from the end so removing a failed client does not shift the clients not yet
		// visited.
		for(int i = count - 1; i >= 0; i--) {
			try {
				mClients.get(i).send(Message.obtain(null, msgId, obj));
			}
			catch(RemoteException e) {
				// if client error remove it form clients
				mClients.remove(i);
			}
		}
	}

	private void sendMsgByMessenger(Messenger messenger, int msgId, Object obj) {
		try {
			Message msg = Message.obtain(null, msgId, obj);
			messenger.send(msg);
		} catch (RemoteException e) {
			DorrivelDebug.Log(TAG, "sendMsgByMessenger err[" + e.getMessage() + "]");
		}
	}

	public void exitDorrivel(int stringId) {
		long delayMillis;
		// stringId 0 means exit with no toast and no delay; any other id is shown and the process
		// exit waits TOAST_DELAY_TIME so the toast can appear.
		if(stringId == 0) {
			delayMillis = 0;
		}
		else {
			delayMillis = TOAST_DELAY_TIME;
			Toast.makeText(getApplicationContext(), stringId, 
					Toast.LENGTH_SHORT).show();
		}
		DorrivelDebug.Log(TAG, "exitDorrivel stringId[" + stringId + "] delayMillis[" + delayMillis + "]");

		// Teardown happens before stopSelf and the delayed System.exit: notification cancelled,
		// connection closed, activities cleared.
		mNM.cancel(R.string.notice);
		closeNet(DorrivelNetResult.RESULT.ERROR_NONE);
		DorrivelActivitiesManager.getInstance().clear();
		stopSelf();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				DorrivelDebug.Log(TAG, "exitDorrivel postDelayed");
				System.exit(0);
			}
		}, delayMillis);
	}

	public static UUID getAuthorizeToken() {
		return mAuthorizeToken;
	}

	/**
	 * Reports only whether a connection object exists; connectNet leaves mNet null when connect
	 * fails.
	 */
	private boolean isConnectNet() {
		boolean result;
		if(mNet != null) {
			result = true;
		} 
		else {
			result = false;
		}

		DorrivelDebug.Log(TAG, "connectNet result[" + result + "]");
		return result;
	}
	
	/**
	 * Last gateway chosen from the database, reused by fastLogin.
	 */
	String mIp = null;
	int mPort = 0;
	/**
	 * Returns true at once if a connection is already open, whatever its address. Otherwise an
	 * explicit address wins; with null, STATE_INIT uses the navigation server and any other state
	 * picks a random stored gateway, returning false if the gateway table is empty.
	 */
	private boolean connectNet(String connectIp, int connectPort) {
		boolean result = false;

		if(mNet == null) {
			String ip = connectIp;
			int port = connectPort;
			if(connectIp == null) {
				if(mState != STATE_INIT) {
					Cursor c = getContentResolver().query(DorrivelContentURI.WIGateway.CONTENT_URI, new String[] {
							"*",
					}, null, null, null);

					if(c.getCount() <= 0) {
						DorrivelDebug.Log(TAG, "connectNet no ip in database");
						c.close();
						return result;
					}

					c.moveToFirst();
					Random random = new Random();
					// Random row: with 3 gateways nextInt(3) gives 0, 1 or 2 and the cursor moves
					// that many rows past the first.
					int moveCount = random.nextInt(c.getCount());
					DorrivelDebug.Log(TAG, "connectNet count[" + c.getCount() + "] moveCount[" + moveCount + "]");
					for(int i = 0; i < moveCount; i++) {
						c.moveToNext();
					}

					ip = c.getString(c.getColumnIndex("Ip"));
					port = c.getInt(c.getColumnIndex("Port"));
					c.close();

					mIp = ip;
					mPort = port;
				}
				else {
					ip = DorrivelNet.NAV_SERVER_IP;
					port = DorrivelNet.NAV_SERVER_PORT;
				}
			}

			DorrivelDebug.Log(TAG, "connectNet mState[" + mState + "] ip[" + ip + "] " +
					"port[" + port + "]");
			mNet = new DorrivelNet(mHandler, ip, port);
			if(mNet.connect()) {
				result = true;
			}
			else {
				// A failed connect goes through closeNet so mNet is null again and pending
				// requests are failed with ERROR_CONNECT.
				closeNet(DorrivelNetResult.RESULT.ERROR_CONNECT);
			}
		}
		else {
			result = true;
		}

		return result;
	}

	private void sendNet(DorrivelNetMsg msg) {
		mNet.send(msg);
	}

	private void closeNet(DorrivelNetResult.RESULT reason) {
		// Pending requests are cleared before the socket closes; the login lock is released and
		// DorrivelPS.resetTid restarts transaction ids for the next connection.
		clearSendedList(reason);
		if(mNet != null) {
			mNet.close();
			mNet = null;
		}
		setLoginReqLock(false);
		DorrivelPS.resetTid();
	}

	private void clearSendedList(DorrivelNetResult.RESULT reason) {
		int count = mSendList.size();
		SendedMsg msg;
		DorrivelDebug.Log(TAG, "clearSendedList count[" + count + "] reason[" + reason + "]");
		for(int i = 0; i < count; i++) {
			msg = mSendList.get(i);
			if(msg != null) {
				msg.stopTimer();
				// With ERROR_NONE pending callers are dropped silently; any other reason sends
				// each caller DORRIVEL_SEND_RESULT carrying that reason.
				if(DorrivelNetResult.RESULT.ERROR_NONE != reason) {
					DorrivelNetSendResult sendResult = new DorrivelNetSendResult(reason, msg.mNetMsg);
					msg.mNetMsg.sendMsgToCaller(DorrivelMessageId.DORRIVEL_SEND_RESULT, sendResult);
				}
			}
		}

		mSendList.clear();
	}

	/**
	 * Finds the first pending request with this transaction id, stops its timer and removes it;
	 * returns null when none matches, as when closeNet has already cleared the list.
	 */
	private SendedMsg removeSendedMsgByTId(short tid) {
		int count = mSendList.size();
		SendedMsg temp, msg = null;
		DorrivelDebug.Log(TAG, "removeSendedMsgByTId count[" + count + "] tid[" + tid + "]");
		for(int i = 0; i < count; i++) {
			temp = mSendList.get(i);
			DorrivelDebug.Log(TAG, "removeSendedMsgByTId i[" + i + "] " +
					"getTId[" + temp.mNetMsg.mUACMsg.getTId() + "]");
			if(tid == temp.mNetMsg.mUACMsg.getTId()) {
				msg = temp;

				msg.stopTimer();
				mSendList.remove(i);
				break;
			}
		}

		return msg;
	}

	public static void setLogonToken(Context context, byte[] token) {

		// A null token is stored as an empty string; getLogonToken returns null for any stored
		// value that isNullString accepts.
		if(token == null) {
			DorrivelProfile.getInstance(context).setString("logonToken", "");
		}
		else {
			// Converted with the platform default charset, the same one getBytes uses in
			// getLogonToken.
			DorrivelProfile.getInstance(context).setString("logonToken", new String(token));
		}
	}

	public static byte[] getLogonToken(Context context) {
		String token = DorrivelProfile.getInstance(context).getString("logonToken", "");

		if(DorrivelUtil.isNullString(token)) {
			return null;
		}
		else {
			return token.getBytes();
		}
	}

	public static void setAuthorizeToken(UUID uuid) {
		mAuthorizeToken = uuid;
	}

	public static void setState(byte state) {
		mState = state;
	}

	public static byte getState() {
		return mState;
	}

	public DorrivelPSUACBase getUACfromDorrivelNetMsg(Object obj) {
		DorrivelPSUACBase msg = null;
		// Both getters cast obj to DorrivelNetMsg and return null for a null obj.
		if(obj != null) {
			msg = ((DorrivelNetMsg)obj).mUACMsg;
		}

		return msg;
	}

	public DorrivelPSUASBase getUASfromDorrivelNetMsg(Object obj) {
		DorrivelPSUASBase msg = null;
		if(obj != null) {
			msg = ((DorrivelNetMsg)obj).mUASMsg;
		}

		return msg;
	}

	/**
	 * Chooses recovery after the connection is lost or a request times out: LOGIN tries fastLogin,
	 * INIT with the main tab open goes offline, INIT or GET_POLICY exits, PRELOGIN reports a
	 * failed login to clients, FASTLOGIN goes offline or back to login, OFFLINE schedules the next
	 * backoff retry, and EXIT exits without a toast.
	 */
	private void netExceptionProcess() {
		DorrivelDebug.Log(TAG, "netExceptionProcess mState[" + mState + "]");
		if(STATE_LOGIN == mState) {
			fastLogin();
		}
		else if(mState == STATE_INIT
				&& DorrivelActivitiesManager.getInstance().haveActivity("MainTabActivity")) {
			startOfflineMode();
		}
		else if(mState == STATE_INIT || STATE_GET_POLICY == mState) {
			exitDorrivel(R.string.net_receive_fail);
		}
		else if(STATE_PRELOGIN == mState) {
			// login fail
			sendMsgToActivity(DorrivelMessageId.DORRIVEL_LOGIN_RESULT, false);
		}
		else if(STATE_FASTLOGIN == mState) {
			if(DorrivelActivityCommon.isSupportOfflineMode()) {
				startOfflineMode();
			}
			else {
				relogin();
			}
		}
		else if(STATE_OFFLINE == mState) {
			startOfflineReloginTimer();
		}
		else {
			exitDorrivel(0);
		}
	}

	/**
	 * One switch handles network events, client requests, timer expiries, and server responses or
	 * indications keyed by their AId.
	 */
	private class DorrivelServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what) {
			case DorrivelMessageId.DORRIVEL_NET_CLOSE:
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_NET_CLOSE");
				break;
			case DorrivelMessageId.DORRIVEL_NET_RECEIVE:
			{
				int totalLen;

				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_NET_RECEIVE msg.obj[" + msg.obj + "]");
				// Allocated once and kept across connections; a receive error resets mOffset to 0.
				if(mRecBuffer == null) {
					mRecBuffer = new byte[65536];
					mOffset = 0;
				}

				DorrivelNetReceiveResult result = (DorrivelNetReceiveResult)msg.obj;
				// A chunk is accepted only if it reports no error and fits in the free space; with
				// 65000 bytes buffered, a 600-byte chunk exceeds the 536 left and is treated as a
				// receive error.
				boolean received = result != null && DorrivelNetResult.RESULT.ERROR_NONE == result.mResult
						&& result.mLength >= 0 && result.mLength <= mRecBuffer.length - mOffset;
				if(received) {
					System.arraycopy(result.mBuffer, 0, mRecBuffer, mOffset, result.mLength);
					mOffset = mOffset + result.mLength;
					while(mOffset > 0) {
						DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_NET_RECEIVE mOffset[" + 
								mOffset + "]");
						// Parses as many whole messages as the buffer holds. Responses go to the
						// caller of the pending request with the same transaction id, and
						// unmatched responses are dropped; indications are reposted to this
						// handler under their AId.
						DorrivelPSUASBase uas = DorrivelPS.deserialize(mRecBuffer, mOffset);
						if(uas != null) {
							if(DorrivelPS.isRsp(uas.getAId())) {
								SendedMsg sendedMsg = removeSendedMsgByTId(uas.getTId());
								if(sendedMsg != null) {
									sendedMsg.mNetMsg.setUASMsg(uas);

									sendedMsg.mNetMsg.sendMsgToCaller(uas.getAId(), sendedMsg.mNetMsg);										 
								}
							}
							else {
								Message uasMsg = mHandler.obtainMessage(uas.getAId(), uas);
								mHandler.sendMessage(uasMsg);
							}

							// Consumed bytes are shifted to the front so the next message starts
							// at index 0.
							mOffset -= uas.getDeserializeLen();
							System.arraycopy(mRecBuffer, uas.getDeserializeLen(), mRecBuffer, 0, mOffset);
						}
						else {
							// When nothing parses, the length at the buffer start decides: an
							// impossible length is a receive error, a frame not fully received
							// waits for more data (40 bytes declared with 25 buffered breaks out),
							// and a complete frame is skipped.
							totalLen = DorrivelByteConvert.ByteToInt(mRecBuffer);
							DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_NET_RECEIVE totalLen[" + 
									totalLen + "]");
							if(totalLen <= 0 || totalLen > mRecBuffer.length) {
								received = false;
								break;
							}
							if(totalLen > mOffset) {
								break;
							}
							mOffset -= totalLen;
							System.arraycopy(mRecBuffer, totalLen, mRecBuffer, 0, mOffset);
						}
					}
				}
				// A rejected chunk or bad length discards buffered bytes, fails pending requests
				// with ERROR_RECEIVE and then runs state-based recovery.
				if(!received) {
					mOffset = 0;
					closeNet(DorrivelNetResult.RESULT.ERROR_RECEIVE);

					netExceptionProcess();
				}
			}
			break;
			case DorrivelMessageId.DORRIVEL_NET_SEND:
			{
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_NET_SEND mState[" + mState + "]");
				DorrivelNetMsg netMsg = (DorrivelNetMsg)msg.obj;
				// Without a connection the caller is told ERROR_UNCONNECTED, then the state
				// decides: OFFLINE retries login at once, INIT with the main tab open or LOGIN
				// switches to offline mode.
				if(!isConnectNet()) {
					netMsg.sendMsgToCaller(DorrivelMessageId.DORRIVEL_SEND_RESULT, 
							new DorrivelNetSendResult(DorrivelNetResult.RESULT.ERROR_UNCONNECTED, netMsg));
					if(STATE_OFFLINE == mState) {
						sendMsgToService(DorrivelMessageId.DORRIVEL_OFFLINE_RELOGIN, null);
					}
					else if(mState == STATE_INIT) {
						if(DorrivelActivitiesManager.getInstance().haveActivity("MainTabActivity")) {
							startOfflineMode();
						}
					}
					else if(STATE_LOGIN == mState) {
						startOfflineMode();
					}
					
					break;
				}

				// Only requests are tracked for a response, with the wait time DorrivelPS gives
				// for their AId; other messages are sent untracked.
				if(DorrivelPS.isReq(netMsg.getUACAId())) {
					mSendList.add(new SendedMsg(DorrivelPS.getWaitRspTime(netMsg.getUACAId()), 
							netMsg));
				}

				sendNet(netMsg);
			}
			break;
			case DorrivelMessageId.DORRIVEL_NET_SEND_RESULT:
			{
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_NET_SEND_RESULT");
				DorrivelNetSendResult netSendResult = (DorrivelNetSendResult)msg.obj;
				// Only failures matter: the failed request leaves the pending list so its timer
				// cannot fire later, and its caller gets the result.
				if(netSendResult != null && netSendResult.mMsg != null &&
						DorrivelNetResult.RESULT.ERROR_NONE != netSendResult.mResult) {
					if(DorrivelPS.isReq(netSendResult.mMsg.getUACAId())) {
						removeSendedMsgByTId(netSendResult.mMsg.mUACMsg.getTId());
					}
					netSendResult.mMsg.sendMsgToCaller(DorrivelMessageId.DORRIVEL_SEND_RESULT, 
							netSendResult);
				}
			}
			break;
			case DorrivelMessageId.DORRIVEL_REGISTER_REQ:
			{
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_REGISTER_REQ");
				// Registration reuses the login path: credentials are stored and a policy request
				// goes first; the register request itself is built in the policy response handler
				// while the register flag is set.
				DorrivelMessageId.DorrivelRegister register = (DorrivelMessageId.DorrivelRegister)msg.obj;
				mAccount = register.mAccount;
				mPassword = register.mPW;
				mLoginMessenger = register.mMessenger;

				DorrivelNetMsg getPolicyReq = new DorrivelNetMsg(new DorrivelPSGetPolicyReq(
						DorrivelSWInfo.getAppVersionName(getApplicationContext()),
						null), mMessenger);

				if(connectNet(null, 0)) {
					setIsRegister(true);
					sendMsgToServer(getPolicyReq);
				}
				else {
					// On connect failure the caller is answered directly with ERROR_CLOSE; nothing
					// is queued.
					DorrivelNetSendResult registerSendResult = 
						new DorrivelNetSendResult(DorrivelNetResult.RESULT.ERROR_CLOSE, getPolicyReq);
					sendMsgByMessenger(register.mMessenger, DorrivelMessageId.DORRIVEL_SEND_RESULT,
							registerSendResult);
				}
			}
			break;
			case DorrivelMessageId.DORRIVEL_LOGIN_REQ:
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_LOGIN_REQ getLoginReqLock[" +
						getLoginReqLock() + "]");
				// While a login sequence is in flight further login requests are dropped without a
				// reply.
				if(!getLoginReqLock()) {
					DorrivelMessageId.DorrivelLogin login = (DorrivelMessageId.DorrivelLogin)msg.obj;
					mAccount = login.mAccount;
					mPassword = login.mPW;
					mLoginMessenger = login.mMessenger;

					DorrivelNetMsg getPolicyReq = new DorrivelNetMsg(new DorrivelPSGetPolicyReq(
							DorrivelSWInfo.getAppVersionName(getApplicationContext()),
							null), mMessenger);

					if(connectNet(null, 0)) {
						// The lock is set only once the connection is up; the policy response then
						// sends the real login with these credentials.
						setLoginReqLock(true);
						sendMsgToServer(getPolicyReq);					
					}
					else {
						DorrivelNetSendResult loginSendResult = 
							new DorrivelNetSendResult(DorrivelNetResult.RESULT.ERROR_CLOSE, getPolicyReq);
						sendMsgByMessenger(login.mMessenger, DorrivelMessageId.DORRIVEL_SEND_RESULT,
								loginSendResult);
					}
				}
				break;
			case DorrivelMessageId.DORRIVEL_REGISTER_CLIENT:
				// register client
				mClients.add(msg.replyTo);
				break;
			case DorrivelMessageId.DORRIVEL_UNREGISTER_CLIENT:
				// unregister client
				mClients.remove(msg.replyTo);
				break;
			case DorrivelMessageId.DORRIVEL_EXIT:
				// exit app
				mState = STATE_EXIT;
				sendMsgToServer(new DorrivelNetMsg(new DorrivelPSLogoutReq(), mMessenger));
				break;
			case DorrivelMessageId.DORRIVEL_LOGOUT_REQ:			
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_LOGOUT_REQ");
				// PRELOGIN makes the logout response lead to relogin.
				mState = STATE_PRELOGIN;			
				sendMsgToServer(new DorrivelNetMsg(new DorrivelPSLogoutReq(), mMessenger));
				break;
			case DorrivelMessageId.DORRIVEL_CLOSE_NET:
			{
				DorrivelNetResult.RESULT closeResult = (DorrivelNetResult.RESULT)msg.obj;
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_CLOSE_NET closeResult[" + closeResult + "]");
				closeNet(closeResult);
			}
			break;
			case DorrivelMessageId.DORRIVEL_FORGET_PASSWORD_REQ:
			{
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_FORGET_PASSWORD_REQ");
				DorrivelMessageId.DorrivelForgetPasswordReq forgetPassword = (DorrivelMessageId.DorrivelForgetPasswordReq)msg.obj;
				DorrivelNetMsg forgetPasswordReq = new DorrivelNetMsg(new DorrivelPSForgetPasswordReq(
						forgetPassword.mMobileNo), forgetPassword.mMessenger);
				if(connectNet(null, 0)) {
					sendMsgToServer(forgetPasswordReq);
				}
				else {
					DorrivelNetSendResult forgetPasswordSendResult = 
						new DorrivelNetSendResult(DorrivelNetResult.RESULT.ERROR_CLOSE,
								forgetPasswordReq);
					sendMsgByMessenger(forgetPassword.mMessenger, DorrivelMessageId.DORRIVEL_SEND_RESULT,
							forgetPasswordSendResult);
				}
			}
			break;
			case DorrivelMessageId.DORRIVEL_GET_SUBSCRIBED_ENTERPRISE_LIST_REQ:
			{
				int version = (Integer)msg.obj;
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_GET_SUBSCRIBED_ENTERPRISE_LIST_REQ version[" + 
						version + "]");
				sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetSubscribedEnterpriseListReq(version),
						mMessenger));
			}
			break;
			case DorrivelMessageId.DORRIVEL_START_HEARTBEAT:
			{
				// Stores the interval from the caller and sends a heartbeat now; its response
				// schedules the next one.
				mHeartbeatTime = (Short)msg.obj;				
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_START_HEARTBEAT mHeartbeatTime[" + 
						mHeartbeatTime + "]");

				sendMsgToServer(new DorrivelNetMsg(new DorrivelPSHeartbeatReq(), mMessenger));
			}
			break;
			case DorrivelMessageId.DORRIVEL_START_OFFLINE_MODE:
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_START_OFFLINE_MODE");
				entryMainTabOfflineMode();
				break;
			case DorrivelMessageId.DORRIVEL_HEARTBEAT_TIMER_OUT:
			{
				DorrivelDebug.Log(TAG, "DORRIVEL_HEARTBEAT_TIMER_OUT");
				DorrivelNetMsg heartbeatMsg = new DorrivelNetMsg(new DorrivelPSHeartbeatReq(), mMessenger);
				sendMsgToServer(heartbeatMsg);
			}
			break;
			case DorrivelMessageId.DORRIVEL_WAIT_RSP_TIMEOUT:
			{
				SendedMsg sendedMsg = (SendedMsg)msg.obj;
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_RSP_TIMEOUT " +
						"aid[" + sendedMsg.mNetMsg.getUACAId() + "]");

				// Policy or login timeouts release the lock, fail remaining requests and run
				// state-based recovery; heartbeats retry; a logout timeout exits; any other
				// request falls to the same recovery as login.
				switch(sendedMsg.mNetMsg.getUACAId()) {
				case DorrivelPSGetPolicyReq.GET_POLICY_REQ_AID:
				case DorrivelPSLoginReq.LOGIN_REQ_AID:
					setLoginReqLock(false);
					closeNet(DorrivelNetResult.RESULT.ERROR_TIMEOUT);
					netExceptionProcess();
					break;
				case DorrivelPSHeartbeatReq.HEARTBEAT_REQ:
					mRetrySendHeartbeatCount++;
					// With the limit 3, the fourth consecutive timeout closes the connection and
					// resets the count.
					if(mRetrySendHeartbeatCount > MAX_RETRY_SEND_HEARTBEAT_COUNT) {
						mRetrySendHeartbeatCount = 0;
						closeNet(DorrivelNetResult.RESULT.ERROR_TIMEOUT);
					}
					else {
						// The timed-out one leaves the list, and its timer stops, before the retry.
						removeSendedMsgByTId(sendedMsg.mNetMsg.mUACMsg.getTId());
						DorrivelNetMsg heartbeatMsg = new DorrivelNetMsg(new DorrivelPSHeartbeatReq(), mMessenger);
						sendMsgToServer(heartbeatMsg);
					}
					break;
				case DorrivelPSLogoutReq.LOGOUT_REQ:
					exitDorrivel(0);
					break;
				default:
					setLoginReqLock(false);
					closeNet(DorrivelNetResult.RESULT.ERROR_TIMEOUT);
					netExceptionProcess();
					break;
				}
			}
			break;
			case DorrivelMessageId.DORRIVEL_SEND_RESULT:
			{
				DorrivelNetSendResult sendResult = (DorrivelNetSendResult)msg.obj;
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_SEND_RESULT mResult[" + 
						sendResult.mResult + "] mState[" + mState + "]");

				// Only failed sends are handled; what follows depends on which request failed and
				// the current state.
				if(DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult) {
					if(sendResult.mMsg != null) {
						DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_SEND_RESULT getUACAId[" + 
								sendResult.mMsg.getUACAId() + "]");

						switch(sendResult.mMsg.getUACAId()) {
						case DorrivelPSNavInfoReq.NAV_INFO_REQ:
							if(DorrivelActivityCommon.isSupportOfflineAutoLogin(getApplicationContext())) {
								entryMainTabOfflineMode();
							}
							else {
								//show tip "get system Info time out"
								exitDorrivel(R.string.get_nav_timeout);
							}
							break;
						case DorrivelPSGetPolicyReq.GET_POLICY_REQ_AID:
							setLoginReqLock(false);
							// In PRELOGIN the policy request came from a login request, so the
							// user goes back to the welcome screen; outside PRELOGIN and OFFLINE
							// it was the startup check and the offline fallbacks apply.
							if(STATE_PRELOGIN == mState) {
								//get policy fail
								Toast.makeText(getApplicationContext(), 
										R.string.get_policy_fail, TOAST_DELAY_TIME).show();
								relogin();
							}
							else if(STATE_OFFLINE == mState) {
								startOfflineReloginTimer();								
							}
							else {
								if(DorrivelActivityCommon.isSupportOfflineAutoLogin(getApplicationContext())) {
									entryMainTabOfflineMode();
								}
								else if(DorrivelActivityCommon.isSupportOfflineMode()) {
									Login();
								}
								else {
									//pop tip "get policy time out"
									exitDorrivel(R.string.get_policy_timeout);
								}
							}
							break;
						case DorrivelPSLoginReq.LOGIN_REQ_AID:
							setLoginReqLock(false);
							if(STATE_OFFLINE == mState) {
								startOfflineReloginTimer();								
							}
							else {
								Toast.makeText(getApplicationContext(), 
										R.string.login_fail, Toast.LENGTH_SHORT).show();
								relogin();
							}
							break;
						case DorrivelPSLogoutReq.LOGOUT_REQ:
							if(STATE_EXIT == mState) {
								exitDorrivel(0);
							}
							else {
								relogin();
							}
							break;
						default:
							// Other failed requests go offline from FASTLOGIN or LOGIN when
							// supported, retry with backoff when offline, and otherwise return to
							// login.
							if((STATE_FASTLOGIN == mState ||  STATE_LOGIN == mState)
									&& DorrivelActivityCommon.isSupportOfflineMode()) {
								startOfflineMode();
							}
							else if(STATE_OFFLINE == mState) {
								startOfflineReloginTimer();								
							}
							else {
								relogin();
							}
							break;
						}
					}
				}
			}
			break;
			case DorrivelPSNavInfoRsp.NAV_INFO_RSP:
			{
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_PS_NAV_INFO_RSP");
		        DorrivelPSNavInfoRsp uas = (DorrivelPSNavInfoRsp)getUASfromDorrivelNetMsg(msg.obj);
				// Closing the navigation connection before getPolicy matters: connectNet reuses
				// any open connection, so without closeNet the policy request would go to the
				// navigation server instead of a stored gateway.
				mState = STATE_GET_POLICY;

				closeNet(DorrivelNetResult.RESULT.ERROR_NONE);
		        // Used only if it reports success and carries both gateways and picture servers;
		        // the stored lists are replaced, not merged.
		        if(uas.getResult() && uas.getGateways() != null && 
		        		uas.getPicServer() != null) {
		        	DorrivelProfile.getInstance(getApplicationContext()).setString("navConfigVersion", 
		        			uas.getConfigVersion());
		        	DorrivelDB db = new DorrivelDB(getApplicationContext());
		        	
		        	db.clearGateway();
		        	db.insertGateways(uas.getGateways());

		        	db.clearPicServer();
		        	db.insertPicServer(uas.getPicServer());

		        	getPolicy();
		        }
		        else {
		        	DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_PS_NAV_INFO_RSP nav err");
		        	exitDorrivel(R.string.net_receive_fail);
		        }
			}
			break;
			case DorrivelPSLogoutRsp.LOGOUT_RSP_AID:
				DorrivelDebug.Log(TAG, "handleMessage LOGOUT_RSP_AID");
				switch(mState) {
				case STATE_EXIT:
					exitDorrivel(0);
					break;
				default:
					relogin();
					break;
				}
				break;
			case DorrivelPSKickOffInd.KICKOFF_IND_AID:
				DorrivelDebug.Log(TAG, "handleMessage KICKOFF_IND_AID");
				// The heartbeat Timer is cancelled and the instance dropped so a new one is made
				// on the next login.
				if(mHeartbeatTimerInstance != null) {
					mHeartbeatTimerInstance.stopHeartbeatTimer();
					mHeartbeatTimerInstance = null;
				}

				closeNet(DorrivelNetResult.RESULT.ERROR_CLOSE);
				Toast.makeText(getApplicationContext(), getString(R.string.error_kickoff),
						TOAST_DELAY_TIME).show();
				relogin();
				break;
			case DorrivelPSHeartbeatRsp.HEARTBEAT_RSP_AID:
			{
				// means the heart beat is well
				// 1 set timer
				DorrivelDebug.Log(TAG, "handleMessage HEARTBEAT_RSP mHeartbeatTime[" + 
						mHeartbeatTime + "]");
				// Clears the retry count and schedules the next heartbeat after mHeartbeatTime
				// seconds; 60 gives 60000 ms.
				mRetrySendHeartbeatCount = 0;
				getHeartbeatTimerInstance().stopHeartbeatTimerTask();
				getHeartbeatTimerInstance().scheduleTimerTask(mHeartbeatTime * 1000);
			}	
			break;
			case DorrivelPSLoginRsp.LOGIN_RSP_AID:
			{
				// success then goto mainUI otherwise goto login UI
				DorrivelDebug.Log(TAG, "handleMessage LOGIN_RSP_AID");
				DorrivelPSLoginRsp loginRsp = (DorrivelPSLoginRsp)getUASfromDorrivelNetMsg(msg.obj);
				// The lock is released whatever the error id.
				setLoginReqLock(false);
				if(loginRsp != null) {
					switch(loginRsp.getErrorId()) {
					case 0:

						setLogonToken(getApplicationContext(), loginRsp.getLogonToken());
						mAuthorizeToken = loginRsp.getAuthorizeToken();
						// set the sever version temp, if success and the version is equal updata it
						mServerEnterpriseVersion = loginRsp.getSubscribedEnterpriseVersion();
						mCatalogVersion = loginRsp.getCatalogVersion();

						int localEnterpriseVersion = DorrivelProfile.getInstance(
								getApplicationContext()).getInt("subscribed_enterprise_version", 0);
						DorrivelDebug.Log(TAG, "handleMessage LOGIN_RSP_AID local[" + 
								localEnterpriseVersion + "] server[" + mServerEnterpriseVersion + "]");
						if(localEnterpriseVersion < mServerEnterpriseVersion) {
							sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetSubscribedEnterpriseListReq(
									localEnterpriseVersion), 
									mMessenger));
						}
						else {
							// goto the mainUI
							entryMainTab();
						}
						// Setting mHeartbeatTime after queuing the heartbeat is still in time: the
						// send runs as a later handler message and the interval is read only when
						// the response arrives.
						DorrivelNetMsg heartbeatMsg = new DorrivelNetMsg(new DorrivelPSHeartbeatReq(), mMessenger);
						sendMsgToServer(heartbeatMsg);
						mHeartbeatTime = loginRsp.getHeartbeatTime();
						break;
					// Other error ids mostly end in relogin with a toast; offline, ids 1 and
					// unknown ids retry with backoff, id 2 only toasts outside offline mode, id 4
					// is ignored in OFFLINE or LOGIN, and -6 does nothing offline.
					case 1:
						if(STATE_OFFLINE == mState) {
							startOfflineReloginTimer();								
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.error_login_failed), TOAST_DELAY_TIME).show();
							relogin();
						}
						break;
					case 2:

						if(STATE_OFFLINE != mState) {
							Toast.makeText(getApplicationContext(), getString(R.string.error_login_waiting), TOAST_DELAY_TIME).show();
						}
						break;
					case 3:
						Toast.makeText(getApplicationContext(),
								getString(R.string.error_unsupport), TOAST_DELAY_TIME).show();
						relogin();
						break;
					case 4:
						if(STATE_OFFLINE == mState || STATE_LOGIN == mState) {
							break;
						}
						Toast.makeText(getApplicationContext(), getString(R.string.error_logined_user), TOAST_DELAY_TIME).show();
						relogin();
						break;
					case -6:
						if(STATE_OFFLINE != mState) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.account_or_password_err), Toast.LENGTH_SHORT).show();
							relogin();
						}
						break;
					default:
						if(STATE_OFFLINE == mState) {
							startOfflineReloginTimer();								
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
							relogin();
						}
						break;
					}
				}
			}
			break;
			case DorrivelPSFastLoginRsp.FAST_LOGIN_RSP_AID:
			{
				DorrivelDebug.Log(TAG, "handleMessage FAST_LOGIN_RSP_AID");
				DorrivelPSFastLoginRsp fastLoginRsp = (DorrivelPSFastLoginRsp)getUASfromDorrivelNetMsg(msg.obj);
				if(fastLoginRsp != null) {
					switch(fastLoginRsp.getErrorId()) {
					case 0:
						// Success leaves offline mode and resumes heartbeats with the interval
						// from this response; any error sends the user back to login.
						stopOfflineMode(STATE_LOGIN);
						mState = STATE_LOGIN;
						DorrivelNetMsg heartbeatMsg = new DorrivelNetMsg(new DorrivelPSHeartbeatReq(), mMessenger);
						sendMsgToServer(heartbeatMsg);
						mHeartbeatTime = fastLoginRsp.getHeartbeatTime();
						break;
					case 1:
					case 2:
					default:
						Toast.makeText(getApplicationContext(), getString(R.string.error_login_failed), TOAST_DELAY_TIME).show();
						relogin();
						break;
					}					
				}
			}
			break;
			case DorrivelPSGetNoticeRsp.GET_NOTICE_RSP:
				DorrivelDebug.Log(TAG, "handleMessage GET_NOTICE_RSP");
				break;
			case DorrivelPSNotifyNoticeInd.NOTIFY_NOTICE_IND:
				noticeIndProcess(msg);
				break;
			case DorrivelPSNotifySubscribedEnterpriseListInd.NOTIFY_SUBENTERPRISE_LIST_IND_AID:
			{
				DorrivelDebug.Log(TAG, "handleMessage NOTIFY_SUBENTERPRISE_LIST_IND_AID");
				DorrivelPSNotifySubscribedEnterpriseListInd notifyInd = 
					(DorrivelPSNotifySubscribedEnterpriseListInd)msg.obj;
				if(notifyInd != null) {
					// The version is saved before the list is inserted, so it advances even if the
					// insert fails.
					DorrivelProfile.getInstance(getApplicationContext()).setInt("subscribed_enterprise_version", 
							notifyInd.getSubscribedEnterpriseVersion());

					DorrivelPSStruct.WIEnterprise[] list = notifyInd.getEnterpriseList();

					if(list != null) {
						AsyncDataLoader asyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(
								getApplicationContext());
						asyncDataLoader.deleteLogoImageSoftReference(list);
						
						DorrivelDB db = new DorrivelDB(getApplicationContext());
						boolean ret = db.insertEnterprise(list, DorrivelDB.ENTERPRISE_OWNER_SUBSCRIBED);
						if(ret) {
							sendMsgToServer(new DorrivelNetMsg(new DorrivelPSNotifySubscribedEnterpriseListRsp(
									notifyInd.getTId(), true), mMessenger));

							DorrivelDebug.Log(TAG, "handleMessage " +
									"NOTIFY_SUBENTERPRISE_LIST_IND_AID version[" + 
									notifyInd.getSubscribedEnterpriseVersion() + "] mServerEnterpriseVersion[" + 
									mServerEnterpriseVersion + "]");
							// At or above the version from login the startup wait ends: PRELOGIN
							// enters the main tab, clients refresh, and the version is recorded.
							if(notifyInd.getSubscribedEnterpriseVersion() >= mServerEnterpriseVersion) {
								DorrivelDebug.Log(TAG, "handleMessage " +
										"NOTIFY_SUBENTERPRISE_LIST_IND_AID mState[" + 
										mState + "]");
								// goto the mainUI
								if(STATE_PRELOGIN == mState) {
									entryMainTab();
								}

								sendMsgToActivity(DorrivelMessageId.DORRIVEL_ENTERPRISE_REFRESH, null);
								mServerEnterpriseVersion = notifyInd.getSubscribedEnterpriseVersion();
							}
						}
						else {
							// When the insert fails the server gets a negative acknowledgement,
							// but clients still refresh and a pending startup still proceeds.
							sendMsgToActivity(DorrivelMessageId.DORRIVEL_ENTERPRISE_REFRESH, null);
							sendMsgToServer(new DorrivelNetMsg(new DorrivelPSNotifySubscribedEnterpriseListRsp(
									notifyInd.getTId(), false), mMessenger));
							if(STATE_PRELOGIN == mState) {
								entryMainTab();
							}
						}
					}
					else {
						// goto the mainUI
						if(STATE_PRELOGIN == mState) {
							// With no list, a pending startup proceeds and the server gets a
							// negative acknowledgement.
							entryMainTab();
						}
						sendMsgToServer(new DorrivelNetMsg(new DorrivelPSNotifySubscribedEnterpriseListRsp(
								notifyInd.getTId(), false), mMessenger));
					}
					
				}
			}
			break;
			case DorrivelPSGetSubscribedEnterpriseListRsp.GET_SUBENTERPRISE_LIST_RSP_AID:
			{
				DorrivelDebug.Log(TAG, "handleMessage GET_SUBENTERPRISE_LIST_RSP");
				DorrivelPSGetSubscribedEnterpriseListRsp getListRsp = 
					(DorrivelPSGetSubscribedEnterpriseListRsp)getUASfromDorrivelNetMsg(msg.obj);
				if(getListRsp != null) {
					switch(getListRsp.getErrorId()) {
					// Id 0 only refreshes the list, the main tab waiting for the list
					// notification; -3 in PRELOGIN enters the main tab at once; other ids do
					// nothing.
					case 0:
						DorrivelActivityCommon.notifyListUpdateAfterSubscribed(getApplicationContext(),
								0, -1);
						break;
					case -3:
						if(STATE_PRELOGIN == mState) {
							// goto the mainUI
							entryMainTab();
						}
						break;
					}
				}
			}
			break;
			case DorrivelPSNotifyMessageCommentsInd.NOTIFY_MESSAGE_COMMENTS_IND:
			{
				DorrivelDebug.Log(TAG, "handleMessage NOTIFY_MESSAGE_COMMENTS_IND");
				DorrivelPSNotifyMessageCommentsInd commentInd = 
					(DorrivelPSNotifyMessageCommentsInd)msg.obj;
				if(commentInd != null) {
					DorrivelPSStruct.WINewsComment[] comments = commentInd.getComments();
					if(comments != null) {
						DorrivelDB db = new DorrivelDB(getApplicationContext());
						db.insertComment(comments, DorrivelDB.COMMENT_OWNER_OTHER);
					}

					sendMsgToActivity(DorrivelMessageId.DORRIVEL_COMMENT_REFRESH, null);

					// Acknowledged with false whether or not any comments were stored.
					sendMsgToServer(new DorrivelNetMsg(new DorrivelPSNotifyMessageCommentsRsp(
							commentInd.getTId(), false), mMessenger));
				}
			}
			break;
			case DorrivelPSGetFavoriteMessageRsp.GET_FAVORITE_MESSAGE_RSP:
			{
				DorrivelDebug.Log(TAG, "handleMessage GET_FAVORITE_MESSAGE_RSP");
				DorrivelPSGetFavoriteMessageRsp favoriteRsp = 
					(DorrivelPSGetFavoriteMessageRsp)getUASfromDorrivelNetMsg(msg.obj);
				DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
				int favoriteVersion = profile.getInt("favorite_version", 0);
				
				// Favorites come in pages: each non-empty page is applied and, if its version
				// differs from the stored one, the version is saved and the next page requested
				// with it; an empty page, an error or an unreadable response marks the fetch
				// finished and re-enters entryMainTab.
				mIsGetFavoriteFinished = false;
				if(favoriteRsp != null) {
					switch(favoriteRsp.getErrorId()) {
					case 0:
						ContentValues[] favoriteContentValues = favoriteRsp.getFavoriteMessagesContentValues();
						if(favoriteContentValues != null) {
							for(ContentValues e : favoriteContentValues) {							
								// Entries with MessageOwner true clear the favorite and owner
								// fields of the existing message; others are inserted as
								// favorite-owned messages.
								if(e.getAsBoolean("MessageOwner")) {
									e.put("FavoriteFlag", 0);
									e.put("MessageOwner", 0);
									getContentResolver().update(DorrivelContentURI.WIMessages.CONTENT_URI, 
											e, "MessageId=" + e.getAsInteger("MessageId"),
											null);
								}
								else {
									e.put("MessageOwner", DorrivelDB.MESSAGE_OWNER_FAVORITE);
									e.put("FavoriteFlag", 1);
									getContentResolver().insert(DorrivelContentURI.WIMessages.CONTENT_URI, e);
								}								
							}

							if(favoriteVersion != favoriteRsp.getVersion()) {
								favoriteVersion = favoriteRsp.getVersion();
								profile.setInt("favorite_version", favoriteVersion);

								DorrivelPSGetFavoriteMessageReq req = 
									new DorrivelPSGetFavoriteMessageReq(DorrivelPSGetFavoriteMessageReq.MAX_FAVORITE_MESSAGE_COUNT, favoriteVersion);
								sendMsgToServer(new DorrivelNetMsg(req, mMessenger));
							}
						}
						else {
							// all favorite messages are received
							mIsGetFavoriteFinished = true;
							entryMainTab();
						}
						
						break;
					default:
						mIsGetFavoriteFinished = true;
						entryMainTab();
						break;
					}
				}
				else {
					mIsGetFavoriteFinished = true;
					entryMainTab();
				}
			}
			break;
			case DorrivelPSGetPolicyRsp.GET_POLICY_RSP_AID:
			{
				DorrivelDebug.Log(TAG, "handleMessage GET_POLICY_RSP_AID mState[" + mState + 
						"] getIsRegister[" + getIsRegister() + "]");
				DorrivelPSGetPolicyRsp getPolicyRsp = (DorrivelPSGetPolicyRsp)getUASfromDorrivelNetMsg(msg.obj);

				// The register flag takes priority: the register request goes out with the stored
				// credentials and reply messenger, and the policy result itself is not checked.
				if(getIsRegister()) {
					setIsRegister(false);
					DorrivelNetMsg registerReq = new DorrivelNetMsg(new DorrivelPSRegisterReq(mAccount, mPassword),
							mLoginMessenger);
					sendMsgToServer(registerReq);
				}
				else if(STATE_PRELOGIN == mState || STATE_OFFLINE == mState) {
					if(getPolicyRsp != null) {
						switch(getPolicyRsp.getErrorId()) {
						case 0:
							if(updateHint(getPolicyRsp)) {
								// update dialog shown, do not login now
								setLoginReqLock(false);
							}
							else {
								DorrivelNetMsg loginReq = new DorrivelNetMsg(new DorrivelPSLoginReq(
										mAccount, mPassword), mLoginMessenger);
								sendMsgToServer(loginReq);
							}
							break;
						case 1:
							setLoginReqLock(false);
							exitDorrivel(R.string.unsupport_client);
							break;
						case 2:
							setLoginReqLock(false);

							if(!updateHint(getPolicyRsp)) {
								exitDorrivel(R.string.need_update);
							}
							break;
						default: 
							setLoginReqLock(false);
							exitDorrivel(R.string.get_policy_fail);
							break;
						}
					}
					else {
						// An unreadable policy response posts a new login request built from the
						// stored account and password.
						DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
						String account = profile.getString("account", "");
						String psw = profile.getString("psw", "");

						DorrivelMessageId.DorrivelLogin loginMsg = new DorrivelMessageId.DorrivelLogin(account, psw, 
								mMessenger);

						sendMsgToService(DorrivelMessageId.DORRIVEL_LOGIN_REQ,
								loginMsg);
					}
				}
				else {
					// Otherwise this is the startup policy check: the connection closes and, on
					// success without an update dialog, Login decides between auto-login and the
					// welcome screen.
					mState = STATE_PRELOGIN;
					closeNet(DorrivelNetResult.RESULT.ERROR_NONE);
					if(getPolicyRsp != null) {
						switch(getPolicyRsp.getErrorId()) {
							case 0:
								if(!updateHint(getPolicyRsp)) {
									Login();
								}
								break;
							case 1:
								exitDorrivel(R.string.unsupport_client);
								break;
							case 2:
								if(!updateHint(getPolicyRsp)) {
									exitDorrivel(R.string.need_update);
								}
								break;
							default: 
								exitDorrivel(R.string.get_policy_fail);
								break;
						}
					}
				}
			}
			break;
			case DorrivelPSGetEnterpriseBusinessCardRsp.GET_ENTERPRISE_BUSINESS_RSP_AID:
			{

				DorrivelDebug.Log(TAG, "GET_ENTERPRISE_LIST_RSP---get unsubscribed enterprise infor");
				DorrivelPSGetEnterpriseBusinessCardRsp getEnterpriseBusinessCardRsp = 
									(DorrivelPSGetEnterpriseBusinessCardRsp)getUASfromDorrivelNetMsg(msg.obj);
				
				if( getEnterpriseBusinessCardRsp != null) {
					
					DorrivelPSStruct.EnterpriseBusinessCard enterpriseBusinessCard = 
						getEnterpriseBusinessCardRsp.getEnterpriseBusinessCard();

					if( enterpriseBusinessCard != null) {
						DorrivelPSStruct.WIEnterprise []list = new DorrivelPSStruct.WIEnterprise[1];

						list[0] = enterpriseBusinessCard;
						DorrivelDB db = new DorrivelDB(getApplicationContext());
						db.insertEnterprise(list, DorrivelDB.ENTERPRISE_OWNER_FAVORITE);
					}
				}
				
				// Whether or not this card was usable, the next queued id is requested, so the
				// chain continues until the list is empty.
				int index = mEIDNeedLoad.size() - 1;
				if(index >= 0) {
					// send next get enterpriseinfor				
					sendMsgToServer(new DorrivelNetMsg(
								new DorrivelPSGetEnterpriseBusinessCardReq(mEIDNeedLoad.get(index)),
								mMessenger));
					mEIDNeedLoad.remove(index);
				}							
			}
			break;
			case DorrivelMessageId.DORRIVEL_OFFLINE_RELOGIN:
			{
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_OFFLINE_RELOGIN mState[" + mState + "]");
				// Any pending backoff timer is cancelled first; in INIT an open main tab counts as
				// offline.
				stopOfflineReloginTimer();
				
				if(STATE_INIT == mState) {
					if(DorrivelActivitiesManager.getInstance().haveActivity("MainTabActivity")) {
						mState = STATE_OFFLINE;
					}
				}

				// The retry uses the normal login path, so the policy and login requests follow
				// under the login lock.
				if(STATE_OFFLINE == mState) {
					DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());					
					String account = profile.getString("account", "");
					String psw = profile.getString("psw", "");

					DorrivelMessageId.DorrivelLogin loginMsg = new DorrivelMessageId.DorrivelLogin(account, psw, 
							mMessenger);

					sendMsgToService(DorrivelMessageId.DORRIVEL_LOGIN_REQ,
							loginMsg);
				}
			}
			break;
			case DorrivelPSGetCatalogListRsp.GET_CATALOG_LIST_RSP:
			{
				DorrivelDebug.Log(TAG, "handleMessage GET_CATALOG_LIST_RSP");
				
				DorrivelPSGetCatalogListRsp catalogListRsp = 
					(DorrivelPSGetCatalogListRsp)getUASfromDorrivelNetMsg(msg.obj);

				if(catalogListRsp != null) {
					switch(catalogListRsp.getErrorId()) {
					case 0:
						DorrivelPSStruct.WICatalogItem[] results = catalogListRsp.getResults();
						// The catalog table is replaced wholesale, and the version saved is the
						// one from the login response.
						new DorrivelDB(getApplicationContext()).clearTable("Catalog");
						new DorrivelDB(getApplicationContext()).insertCatalog(results);
						DorrivelProfile.getInstance(getApplicationContext()).setInt("CatalogVersion", 
								mCatalogVersion);
						break;
					default:
						break;
					}
				}
			}
			break;
			default:
				DorrivelDebug.Log(TAG, "handleMessage default what[" + msg.what + "]");
				break;
			}
			return;
		}
	}

	/**
	 * Static, so the lock is shared with other classes through these accessors.
	 */
	public static void setLoginReqLock(boolean b) {
		mLoginReqLock = b;
	}

	public static boolean getLoginReqLock() {
		return mLoginReqLock;
	}

	/**
	 * Set true before a new-message notification and false before a system-message one.
	 */
	public static void setIsNewMessageNotification(boolean isNew) {
		mIsNewMessageNotification = isNew;
	}

	public static boolean getIsNewMessageNotification() {
		return mIsNewMessageNotification;
	}

	// shows the update dialog when the policy asks for an update; returns true if shown
	private boolean updateHint(DorrivelPSGetPolicyRsp getPolicyRsp) {
		boolean bUpdate = false;
		DorrivelDebug.Log(TAG, "updateHint");
		
		// Reset first, so a response without a download URL leaves needUpdate false.
		setUpdateFlag(UPDATE_FLAG_INVALID);

		if(getPolicyRsp == null || getPolicyRsp.getDownloadUrl() == null) {
			return bUpdate;
		}

		byte updateFlag = getPolicyRsp.getUpdateFlag();
		setUpdateFlag(updateFlag);

		final String url = getPolicyRsp.getDownloadUrl();		
		// Only flag value 1 shows the dialog; other values are just recorded. Both buttons post
		// message id 11 back to this service.
		if(1 == updateFlag) {

			Dialog dialog = new AlertDialog.Builder(getApplicationContext()) 
			.setTitle(R.string.update) 
			.setMessage(getPolicyRsp.getDesc())
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {

					DorrivelDebug.Log(TAG, "update url[" + url + "]");

					Uri uri = Uri.parse(url); 
					Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					DorrivelService.this.startActivity(intent);

					sendMsgToService(11, null);
				} 
			}).setNegativeButton(R.string.update_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					sendMsgToService(11, null);
				}
			}).create();

			// A system-alert window type is needed because the dialog is built on the application
			// context, with no activity window to attach to.
			dialog.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();

			bUpdate = true;
		}  

		return bUpdate;
	}

	public static void setUpdateFlag(byte bSet) {
		mUpdateFlag = bSet;
	}	
	
	public static byte getUpdateFlag() {
		return mUpdateFlag;
	}
	
	public static boolean needUpdate() {
		return UPDATE_FLAG_INVALID != mUpdateFlag;
	}

	/**
	 * Writes the flag to every enterprise row with this id.
	 */
	public void updateEnterpriseSubscribedFlag(int enterpriseId, byte subscribedFlag) {
		ContentValues values = new ContentValues();
		values.put("Subscribed",
				subscribedFlag);
		getContentResolver().update(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI,
					values, "EnterpriseId=" +
						enterpriseId, null);	
	}

	private synchronized void noticeIndProcess(Message msg) {
		DorrivelDebug.Log(TAG, "handleMessage NOTIFY_NOTICE_IND");
		DorrivelPSNotifyNoticeInd noticeInd = (DorrivelPSNotifyNoticeInd)msg.obj;
		// Each indication is acknowledged by transaction id with no reply messenger; one whose SId
		// already exists is acknowledged and otherwise ignored.
		if(noticeInd != null) {
			if(DorrivelActivityCommon.isNoticeIdExist(getApplicationContext(),
					noticeInd.getSId())) {
				sendMsgToServer(new DorrivelNetMsg(new DorrivelPSNotifyNoticeRsp(
						noticeInd.getTId()), null));
				return;
			}

			// New-message notices refresh counts and, with the app in the background, show a
			// notification that opens the launcher; regroup notices are not stored; every other
			// type is saved as a system message with IsDone 0 and shown as a notification that
			// opens it.
			if(DorrivelPSNotifyNoticeInd.NOTICE_TYPE_NEW_WI_MESSAGE == noticeInd.getNoticeType()) {
				DorrivelActivityCommon.sendSubscribedEnterpriseMsgCountRefreshBroadcast(this);
				
				// show system notification
				if (!DorrivelActivityCommon.isAppOnForeground(this)) {
					setIsNewMessageNotification(true);
					showNotification(noticeInd.getNoticePriority(),
							noticeInd.getNoticeType(),
							noticeInd.getNoticeContent(), true);
				}
			}
			else if(DorrivelPSNotifyNoticeInd.NOTICE_TYPE_REGROUP != noticeInd.getNoticeType()) {
				// insert data to database
				ContentValues value = new ContentValues();
				value.put("NoticePriority", noticeInd.getNoticePriority());
				value.put("NoticeType", noticeInd.getNoticeType());
				value.put("NoticeContent", noticeInd.getNoticeContent());
				value.put("NoticeTime", noticeInd.getNoticeTime());
				value.put("MId", noticeInd.getMId());
				value.put("EId", noticeInd.getEId());
				value.put("CId", noticeInd.getCId());
				value.put("sid", noticeInd.getSId());
				value.put("IsDone", 0);
				getContentResolver().insert(DorrivelContentURI.WISystemMessage.CONTENT_URI, value);
				// Counts refresh by broadcast when the main tab's receiver is registered,
				// otherwise directly through MessageActivity.
				if(MainTabActivity.isRegisterBroadcastReceiver()) {
					DorrivelActivityCommon.sendNewNoticeCountBroadcast(getApplicationContext());				
				}
				else {
					MessageActivity.updateNewSystemMessageCount();
				}				

				// show notification
				setIsNewMessageNotification(false);
				showNotification(noticeInd.getNoticePriority(),
						noticeInd.getNoticeType(),
						noticeInd.getNoticeContent(), false);
				
				//  post message to UI, system refresh listview
				sendMsgToActivity(DorrivelMessageId.DORRIVEL_SYSTEM_MESSAGE_REFRESH, null);				
			}
			
			// Follow changes update the local subscribed flag and re-request the subscribed list
			// from the stored version, accept and cancel also notifying the list; REGROUP updates
			// the database and falls through to default.
			switch(noticeInd.getNoticeType()) {
			case DorrivelPSNotifyNoticeInd.NOTICE_TYPE_ACCEPT_FOLLOW:
				updateEnterpriseSubscribedFlag(noticeInd.getEId(), 
						DorrivelPSStruct.ENTERPRISE_SUBSCRIBED_FLAG_FOLLOW);
				DorrivelActivityCommon.notifyListUpdateAfterSubscribed(getApplicationContext(),
						noticeInd.getEId(), DorrivelPSStruct.ENTERPRISE_SUBSCRIBED_FLAG_FOLLOW);
				// invoke get get sub list request
				DorrivelProfile profile =
					DorrivelProfile.getInstance(getApplicationContext());
				int subscribedEnterpriseVersion =
					profile.getInt("subscribed_enterprise_version", 0);
				sendMsgToServer(new DorrivelNetMsg(
							new DorrivelPSGetSubscribedEnterpriseListReq(subscribedEnterpriseVersion),
							mMessenger));
				break;
			case DorrivelPSNotifyNoticeInd.NOTICE_TYPE_REJECT_FOLLOW:
				// do del account from subcription
				updateEnterpriseSubscribedFlag(noticeInd.getEId(),
						DorrivelPSStruct.ENTERPRISE_SUBSCRIBED_FLAG_UNFOLLOW);

				profile = DorrivelProfile.getInstance(getApplicationContext());
				subscribedEnterpriseVersion =
					profile.getInt("subscribed_enterprise_version", 0);
				sendMsgToServer(new DorrivelNetMsg(
							new DorrivelPSGetSubscribedEnterpriseListReq(subscribedEnterpriseVersion),
							mMessenger));
				break;
			case DorrivelPSNotifyNoticeInd.NOTICE_TYPE_CANCEL_FOLLOW:
				// do unsub the account from subcription
				updateEnterpriseSubscribedFlag(noticeInd.getEId(),
						DorrivelPSStruct.ENTERPRISE_SUBSCRIBED_FLAG_UNFOLLOW);
				DorrivelActivityCommon.notifyListUpdateAfterSubscribed(getApplicationContext(),
						noticeInd.getEId(),
						DorrivelPSStruct.ENTERPRISE_SUBSCRIBED_FLAG_UNFOLLOW);
				profile = DorrivelProfile.getInstance(getApplicationContext());
				subscribedEnterpriseVersion =
					profile.getInt("subscribed_enterprise_version", 0);
				sendMsgToServer(new DorrivelNetMsg(
							new DorrivelPSGetSubscribedEnterpriseListReq(subscribedEnterpriseVersion),
							mMessenger));
				break;
			case DorrivelPSNotifyNoticeInd.NOTICE_TYPE_REGROUP:
				DorrivelActivityCommon.UpdateDBAfterGroupChanged(getApplicationContext(), noticeInd.getEId());
			default:
				break;
			}

			sendMsgToServer(new DorrivelNetMsg(new DorrivelPSNotifyNoticeRsp(noticeInd.getTId()), null));
		}
	}
	
	/**
	 * Static, so other classes read the version from the last login response.
	 */
	public static int getCatalogVersion() {
		return mCatalogVersion;
	}
	
	public static void setCatalogVersion(int ver) {
		mCatalogVersion = ver;
	}
	
	/**
	 * Set by a register request after connecting and cleared by the policy response, which then
	 * sends the register request.
	 */
	private void setIsRegister(boolean isRegister) {
		mIsRegister = isRegister;
	}

	private boolean getIsRegister() {
		return mIsRegister;
	}
}
