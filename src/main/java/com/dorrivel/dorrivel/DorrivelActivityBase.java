/*
 * Gives every screen a shared lifecycle around DorrivelService. onCreate wraps a handler in a
 * Messenger, registers the activity with the activities manager, binds to the service through the
 * application context and listens for the "BrodcastOffline" broadcast, and onDestroy undoes each
 * of these steps. Once connected, the activity sends a register-client message whose replyTo is
 * its own Messenger. Requests go out through the static sendMsgToService and sendMsgToServer, and
 * replies arrive at the handler a subclass passes to onCreate. The waiting popup and the service
 * Messenger are static, so every activity of the process shares them.
 */
package com.dorrivel.dorrivel;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribedEnterpriseListReq;
import com.dorrivel.dorrivel.ps.DorrivelPSUACBase;
import com.dorrivel.dorrivel.ps.DorrivelPSUASBase;
import com.dorrivel.dorrivel.sys.DorrivelActivitiesManager;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

/**
 * Base for every activity: binds to DorrivelService, registers with the activity manager, owns the
 * shared waiting popup and reacts to the offline broadcast.
 */
public abstract class DorrivelActivityBase extends Activity
{
    private static final String TAG = "DorrivelActivityBase";
    
    public static final int DEFAULT_TOAST_DELAY = 2000;
    
    /**
     * Static, so the popup is built once by the first activity that calls initWaitingPopupWindow
     * and is reused by every later activity; its content is inflated from the application context,
     * not from any one activity.
     */
    private static PopupWindow mPopup = null;
    
    /**
     * Static and shared; set on the first connection only and cleared on disconnect.
     * sendMsgToService drops its message while it is null.
     */
    protected static Messenger mServiceMessenger = null;
    
    /**
     * Wraps the handler given to onCreate and is null until onCreate runs. It is the replyTo of
     * the register and unregister messages and is passed into each DorrivelNetMsg, so answers come
     * back to this activity's handler.
     */
    protected Messenger mActivityMessenger;

    /**
     * True only between onStop or onDestroy and the next onStart, onRestart, onResume or onPause;
     * getActivityStopState returns it.
     */
    private boolean mIsStop;

    // 离线提示
	Button mOfflineHint = null;
    
    /*
     * 方法名： onRestoreInstanceState
     * 
     * 描述：离线状态下恢复activity时，延迟发送重新登录消息并恢复Service状态
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // When the service reports STATE_INIT at restore time, a check runs on mBaseHandler 500 ms
        // later. If the state is still STATE_INIT and isRestore() is true, a relogin request is
        // sent; in either case the service state is then set to getRestoreState(), which is
        // STATE_OFFLINE unless a subclass overrides it.
        DorrivelDebug.Log(TAG, "onRestoreInstanceState getState[" + DorrivelService.getState() +
                "] isRestore[" + isRestore() + 
                "] getRestoreState[" + getRestoreState() + "]" + this);
        
        // 0: 离线状态
        if(DorrivelService.STATE_INIT == DorrivelService.getState())
        {
        	// 延迟处理恢复
            mBaseHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Inside the Runnable, this refers to the Runnable, so this log line ends with
                    // it rather than with the activity.
                    DorrivelDebug.Log(TAG, "onRestoreInstanceState getState[" + DorrivelService.getState() +
                            "] isRestore[" + isRestore() + 
                            "] getRestoreState[" + getRestoreState() + "]" + this);
                    // The state is read again because it may have left STATE_INIT during the 500
                    // ms delay, in which case no relogin is sent.
                    if(DorrivelService.STATE_INIT == DorrivelService.getState() && isRestore())
                    {
                        DorrivelDebug.Log(TAG, "onRestoreInstanceState DORRIVEL_OFFLINE_RELOGIN");
                        
                        // 27: 离线重新登录
                        sendMsgToService(DorrivelMessageId.DORRIVEL_OFFLINE_RELOGIN, null);
                    }
                    
                    // 恢复状态
                    DorrivelService.setState(getRestoreState());
                }
            }, 500);
        }
        
        // 忽略恢复时的异常
        try
        {
            // Any exception from the superclass restore is logged and swallowed, so the rest of
            // the activity start-up goes on.
            super.onRestoreInstanceState(savedInstanceState);
        }
        catch(Exception e)
        {
            DorrivelDebug.Log(TAG, "onRestoreInstanceState error[" + e.toString() + "]");
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        DorrivelDebug.Log(TAG, "onSaveInstanceState outState[" + outState + "] " + this);

        super.onSaveInstanceState(outState);
    }
    
    /**
     * Subclasses that handle replies call this overload with their own handler in place of
     * super.onCreate(Bundle). The handler becomes mActivityMessenger, so it must be non-null and
     * must exist before this call; a field initializer, as in WiSquareSearchActivity, meets this.
     */
    protected void onCreate(Bundle savedInstanceState, CommonHandler handler)
    {
    	// Both calls only ask the runtime to collect garbage before the activity is created;
    	// neither is guaranteed to run a collection.
    	System.gc();
    	Runtime.getRuntime().gc();
    	
        super.onCreate(savedInstanceState);

        mActivityMessenger = new Messenger(handler);

        DorrivelDebug.Log(TAG, "onCreate " + this);
        
        mIsStop = false;

       // Paired with the remove in onDestroy, so the manager holds the activity for its whole
       // life.
       DorrivelActivitiesManager.getInstance().add(this);

        // 绑定WiXunService
        bindDorrivelService();
        
        // 增加Service广播的监听
        IntentFilter f = new IntentFilter();
        // The receiver below compares against the same literal, so the sender must use exactly
        // this action string.
        f.addAction("BrodcastOffline");
        // Registered in onCreate and unregistered in onDestroy, so the offline hint is updated
        // even while the activity is stopped.
        registerReceiver(mBaseBroadcastListener, f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Activities that pass no handler of their own get mBaseHandler, which ignores every
    	// message.
    	onCreate(savedInstanceState, mBaseHandler);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        DorrivelDebug.Log(TAG, "onPause " + this);

        mIsStop = false;
    }

    @Override
    protected void onDestroy()
    {
        // The shared popup is dismissed and the unregister message is sent while the service
        // Messenger may still be connected; only then is the service unbound and the receiver
        // unregistered, before super.onDestroy.
        DorrivelDebug.Log(TAG, "onDestroy " + this);
        
        // 消除waiting对话框
        dismissWaitingPopupWindow();

        // 解除绑定WiXunService
        unbindWinxunService();

        mIsStop = true;
        DorrivelActivitiesManager.getInstance().remove(this);
        
        unregisterReceiver(mBaseBroadcastListener);

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        DorrivelDebug.Log(TAG, "onRestart " + this);

        mIsStop = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        DorrivelDebug.Log(TAG, "onResume " + this);

        mIsStop = false;
        
        // The notification is cancelled only when the service reports one as shown.
        if(DorrivelService.getIsNewMessageNotification())
        {
        	// Resume时候如果Newmessage图标存在，就删除
        	cancelSystemNotice();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        DorrivelDebug.Log(TAG, "onStart " + this);

        mIsStop = false;

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        DorrivelDebug.Log(TAG, "onStop " + this);

        mIsStop = true;
    }
    
    /**
     * Holds the result of bindService. unbindWinxunService sends the unregister message only while
     * it is true, and it resets it to false.
     */
    boolean mIsBind = false;

    /*
     * 方法名: bindDorrivelService 
     * 描  述：绑定WiXunService 
     * 参 数：
     */
    private void bindDorrivelService()
    {
        DorrivelDebug.Log(TAG, "bindDorrivelService");
        
        Intent intent = new Intent(this, DorrivelService.class);

        // Binding through the application context ties the connection to the application, so the
        // unbind must use the same context, as unbindWinxunService does; BIND_AUTO_CREATE creates
        // the service if it is not running.
        mIsBind = getApplicationContext().bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
        
        DorrivelDebug.Log(TAG, "bindDorrivelService mIsBindSuccess[" + mIsBind + "]");
    }
    
    /**
     * Each activity owns its own connection object, but all of them share the static
     * mServiceMessenger.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {

            DorrivelDebug.Log(TAG, "onServiceConnected");

            if(mServiceMessenger == null)
            {
                mServiceMessenger = new Messenger(service);
            }

            // 通知当前是那个Activity
            try
            {
                // 9: Activity绑定
                Message msg = Message.obtain(null, DorrivelMessageId.DORRIVEL_REGISTER_CLIENT);

                // replyTo tells the service which Messenger to answer; the register message
                // carries no other data.
                msg.replyTo = mActivityMessenger;

                // 向service发送消息
                mServiceMessenger.send(msg);
            }
            catch(RemoteException e)
            {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            DorrivelDebug.Log(TAG, "onServiceDisconnected");
            // Clearing the shared Messenger makes sendMsgToService drop messages from every
            // activity until a later connection sets it again.
            mServiceMessenger = null;
        }
    };
    
    /*
     * 方法名： unbindWinxunService 描 述：unbind WinxunService 参 数：
     */
    private void unbindWinxunService()
    {
        DorrivelDebug.Log(TAG, "unbindWinxunService mIsBind[" + mIsBind + "]");

        // With no connected service there is nobody to tell, so only the unbind runs.
        if(mIsBind && mServiceMessenger != null)
        {

            // 通知当前是那个Activity
            try
            {
                // 10: Activity解除绑定
                Message msg = Message.obtain(null, DorrivelMessageId.DORRIVEL_UNREGISTER_CLIENT);

                msg.replyTo = mActivityMessenger;

                // 向service发送消息
                mServiceMessenger.send(msg);
            }
            catch(RemoteException e)
            {

            }
        }

        getApplicationContext().unbindService(mServiceConnection);

        mIsBind = false;
    }
    
    public boolean getActivityStopState()
    {
        // Returns mIsStop as left by the lifecycle callbacks.
        DorrivelDebug.Log(TAG, "getActivityStopState mIsStop[" + mIsStop + "]");

        return mIsStop;
    }
    
    /**
     * Sends through mActivityMessenger, so the message is queued to this activity's own handler
     * and handled later on its thread rather than inline.
     */
    protected void sendMsgToActivity(int msgType, Object object)
    {
        try
        {
            Message msg = Message.obtain(null, msgType, object);

            mActivityMessenger.send(msg);
        }
        catch(RemoteException e)
        {
            DorrivelDebug.Log(TAG, "sendMsgToSelf err[" + e.getMessage() + "]");
        }
    }
    
    /**
     * Static, so callers need no activity instance. msgType becomes Message.what and object
     * becomes Message.obj, and the call returns without waiting for the service.
     */
    public static void sendMsgToService(int msgType, Object object)
    {
        try
        {
            DorrivelDebug.Log(TAG, "sendMessageToService mServiceMessenger[" + mServiceMessenger + "]");

            Message msg = Message.obtain(null, msgType, object);

            // As in unbindWinxunService, nothing is sent while no service is connected.
            if(mServiceMessenger != null)
            {
                mServiceMessenger.send(msg);
            }
        }
        catch(RemoteException e)
        {
            DorrivelDebug.Log(TAG, "sendMessageToService err[" + e.getMessage() + "]");
        }
    }
    
    /**
     * The DorrivelNetMsg travels as the obj of a DORRIVEL_NET_SEND message; callers build it with
     * their own Messenger, as getSubscribedEnterpriseFromServer does.
     */
    static public void sendMsgToServer(DorrivelNetMsg netMsg)
    {
        // 3: 发送消息到服务器
        sendMsgToService(DorrivelMessageId.DORRIVEL_NET_SEND, netMsg);
    }
    
   /*
     * 方法名: initWaitingPopupWindow 
     * 描  述：初始化waiting对话框 
     * 参 数：无
     */
	public void initWaitingPopupWindow()
	{
		// Only the first call in the process builds the popup; later calls reuse it, together with
		// the content view inflated then.
		if (mPopup == null) 
		{
			View popupContentView = ((LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.image_popup_waiting, null, false);

			// Create PopupWindow in memory
			mPopup = new PopupWindow(popupContentView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			mPopup.setBackgroundDrawable(null);

			mPopup.setFocusable(true);
		}
	}
	
    /*
     * 方法名: showWaitingPopupWindow 
     * 描  述：显示waiting对话框 
     * 参 数：View view 父视图
     */
    public void showWaitingPopupWindow(View view)
    {
        // Nothing is shown when initWaitingPopupWindow has not run or the popup is already up. The
        // view only anchors the popup to its window, and the popup is centred horizontally with no
        // offset.
        if(mPopup != null && (!mPopup.isShowing()))
        {
            mPopup.showAtLocation(view, Gravity.CENTER_HORIZONTAL , 0, 0);
        }
    }
    
    /*
     * 方法名: dismissWaitingPopupWindow 
     * 描  述：关闭waiting对话框 
     * 参 数：无
     */
    public void dismissWaitingPopupWindow()
    {
        // Does nothing when the popup was never built or is hidden. Because the popup is static,
        // this also hides a popup that another activity showed.
        if(mPopup != null && mPopup.isShowing())
        {
            mPopup.dismiss();
        }
    }
    
    /**
     * Handler type taken by the onCreate overload. It adds nothing to Handler, and built with the
     * no-argument constructor it uses the looper of the creating thread, which is the main thread
     * for the activity fields below.
     */
    static class CommonHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    }
    
    /**
     * Default handler. It also runs the delayed restore check posted in onRestoreInstanceState.
     */
    private CommonHandler mBaseHandler = new CommonHandler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                default:
                    break;
            }
        }
    };
    
    private BroadcastReceiver mBaseBroadcastListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action is checked again even though the filter admits only this one.
            if(intent.getAction().equals("BrodcastOffline"))
            {
                DorrivelDebug.Log(TAG, "BroadcastReceiver onReceive BRODCAST_OFFLINE");

                // 离线提示
                pageHeadOfflineHintShow();
            }
        }
    };
    
    /*
     * 方法名: TitleButtonCancel 
     * 描  述：取消按钮事件 
     * 参 数： View view 当前视图
     */
    public void TitleButtonCancel(View view)
    {
        finish();
    }
    
    /*
     * 方法名: TitleButtonReturn 
     * 描  述：返回按钮事件 
     * 参 数： View view 当前视图
     */
    public void TitleButtonReturn(View view)
    {
        finish();
    }
    
    /*
     * 方法名: TitleButtonHome 
     * 描  述：Home按钮事件 
     * 参 数： View view 当前视图
     */
    public void TitleButtonHome(View view)
    {
        // Sends the main-tab change broadcast with index 0, then asks the activities manager to
        // return to the activity named "FollowedViewActivity".
        DorrivelActivityCommon.sendMainTabChangeTabBroadcast(this, 0);
        
        // 切换到主页面
        DorrivelActivitiesManager.getInstance().backToActivity("FollowedViewActivity");
    }
    
    /*
     * 方法名: getUACfromDorrivelNetMsg 
     * 描  述：从WixunNetMsg中提取UAC信息
     * 参 数： Object obj DorrivelNetMsg
     * 返 回值： UAC消息 
     */
    public DorrivelPSUACBase getUACfromDorrivelNetMsg(Object obj)
    {
        DorrivelPSUACBase uac = null;
        
        // A null obj yields null; a non-null obj must be a DorrivelNetMsg or the cast throws.
        if(obj != null)
        {
            DorrivelNetMsg netMsg = (DorrivelNetMsg)obj;
            uac = netMsg.mUACMsg;
        }
        
        return uac;
    }
    
    /*
     * 方法名: getUASfromDorrivelNetMsg 
     * 描  述：从WixunNetMsg中提取UAS信息
     * 参 数： Object obj DorrivelNetMsg
     * 返 回值： UAS消息 
     */
    public DorrivelPSUASBase getUASfromDorrivelNetMsg(Object obj)
    {
        // Same contract as getUACfromDorrivelNetMsg, but reads the response part mUASMsg instead.
        DorrivelPSUASBase uas = null;
        
        if(obj != null)
        {
            DorrivelNetMsg netMsg = (DorrivelNetMsg)obj;
            uas = netMsg.mUASMsg;
        }
        
        return uas;
    }
    
    public void cancelSystemNotice()
    {
        DorrivelDebug.Log(TAG, "cancelSystemNotice");
        
        // 取消Notice显示
        NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Cancel the persistent notification.
        mNM.cancel(R.string.notice);
    }
    
    /*
     * 是否为主TAB页面
     * 子类可以通过重定义来覆盖
     */
    public boolean isMainTabItem()
    {
        DorrivelDebug.Log(TAG, "isMainTabItem " + this);
        
        return false;
    }
    
    /*
     * 处理Service被暂时kill的时候需要用到的判断
     * 子类可以通过重定义来覆盖
     */
    public boolean isRestore()
    {
        // Defaults to true, so the delayed restore check sends a relogin; a subclass returns false
        // to skip it.
        DorrivelDebug.Log(TAG, "isRestore " + this);
        
        return true;
    }
    
    /*
     * 处理Service被暂时kill的时候需要用到的判断
     * 子类可以通过重定义来覆盖
     */
    public byte getRestoreState()
    {
        // The state given to the service after the delayed restore check. The default
        // STATE_OFFLINE is also one of the states in which pageHeadOfflineHintShow shows the hint.
        return DorrivelService.STATE_OFFLINE;
    }

	/*
     * 方法名: pageHeadOfflineHintClick 
     * 描  述：页面顶部离线提示点击事件
     * 参 数： view 当前视图
     */
	public void pageHeadOfflineHintClick(View view)
	{
	    // Asks the service to log in again; nothing goes out while no service is connected.
	    DorrivelDebug.Log(TAG, "pageHeadOfflineHintClick");
		// 发送重新登录消息
		sendMsgToService(DorrivelMessageId.DORRIVEL_OFFLINE_RELOGIN, null);
	}
	
	/*
     * 方法名: pageHeadOfflineHintShow 
     * 描  述：页面顶部离线提示显示
     * 参 数：无
     */
	public void pageHeadOfflineHintShow()
	{
	    DorrivelDebug.Log(TAG, "pageHeadOfflineHintShow getState[" + DorrivelService.getState() + "]");

	    // mOfflineHint stays null unless a subclass assigns its header button, and then the
	    // broadcast changes nothing. The hint is shown in STATE_OFFLINE or STATE_INIT and hidden
	    // in every other state.
	    if(mOfflineHint != null)
		{
			if ((DorrivelService.STATE_OFFLINE == DorrivelService.getState()) 
					|| (DorrivelService.STATE_INIT == DorrivelService.getState())) 
			{
				mOfflineHint.setVisibility(View.VISIBLE);
			}
			else
			{
				mOfflineHint.setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * 方法名：getSubscribedEnterpriseFromServer
	 * 描述：从服务器获取已关注的公司列表
	 * 参数：无
	 */
	public void getSubscribedEnterpriseFromServer() 
	{
		// 版本号
		DorrivelProfile profile = DorrivelProfile.getInstance(this);
		// The stored version defaults to 0 when the key is absent. It goes out with the request,
		// and the reply is addressed to mActivityMessenger.
		int version = profile.getInt("subscribed_enterprise_version", 0);
		
		// 发送消息
		sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetSubscribedEnterpriseListReq(version), mActivityMessenger));
	}
}
