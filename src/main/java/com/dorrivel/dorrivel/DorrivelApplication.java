package com.dorrivel.dorrivel;

import android.app.Application;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds process-wide registration state: the pending account and password, and a timeout that
 * clears them.
 */
public class DorrivelApplication extends Application
{
    private static final String TAG = "DorrivelApplication";
    
    // 注册超时（毫秒）
    private final static long DORRIVEL_REGISTER_TIMEOUT = 60000; 
    
    // 注册账号
    private static String mRegisterAccount = null;
    
    // 注册密码
    private static String mRegisterPW = null;
    
    // 注册超时处理Timer
    private static Timer mRegisterTimer = null;
    private static TimerTask mRegisterTimerTask = null;
    
    // 是否注册成功
    private static boolean mRegisterSuccessed = false;
    
    @Override
    public void onCreate()
    {
        DorrivelDebug.Log(TAG, "onCreate");
        
        super.onCreate();
        
        // 初始化Handler等设定
        DorrivelUncaughtExceptionHandler.getInstance().init(getApplicationContext());
    }
    
    /*
     * 方法名:   startRegisterTimer
     * 描  述：   开始注册Timer
     * 参  数：   String account:用户账号; String pw:用户密码
     */
    static synchronized public void startRegisterTimer(String account, String pw)
    {
        DorrivelDebug.Log(TAG, "startRegisterTimer mRegisterTimer[" + mRegisterTimer + "]");
        
        // 设定未成功注册
        setRegisterSuccessed(false);
        
        // 保存注册信息
        mRegisterAccount = account;
        mRegisterPW = pw;
        
        // A new task is made on each call; a task already scheduled is cancelled first, so only the
        // newest registration times out.
        if(mRegisterTimerTask != null)
        {
            mRegisterTimerTask.cancel();
        }
        mRegisterTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                DorrivelDebug.Log(TAG, "startRegisterTimer TimerTask");
                
                // On timeout it cancels the timer and clears the account, so isRegistering returns
                // false afterwards.
                stopRegisterTimer();
            }
        };
        
        // stopRegisterTimer cancels and drops the timer; a cancelled Timer cannot schedule again,
        // so a new one is made here.
        if(mRegisterTimer == null)
        {
            mRegisterTimer = new Timer();
        }
        
        // 启动注册Timer
        mRegisterTimer.schedule(mRegisterTimerTask, DORRIVEL_REGISTER_TIMEOUT);
    }
    
    /*
     * 方法名:   stopRegisterTimer
     * 描  述：   停止注册Timer
     * 参  数：   无
     */
    static synchronized public void stopRegisterTimer()
    {
        DorrivelDebug.Log(TAG, "stopRegisterTimer mRegisterTimer[" + mRegisterTimer + "] mRegisterTimerTask[" + mRegisterTimerTask + "]");
        
        if(mRegisterTimer != null)
        {
            mRegisterTimer.cancel();
            mRegisterTimer = null;
        }
        
        if(mRegisterTimerTask != null)
        {
            mRegisterTimerTask.cancel();
            mRegisterTimerTask = null;
        }
        
        // 取消注册信息
        mRegisterAccount = null;
        mRegisterPW = null;
    }
    
    /*
     * 方法名:   isRegistering
     * 描  述：   是否正在注册
     * 参  数：   String account:用户账号; String pw:用户密码
     * 返  回   ：   正在注册：true 不在注册：false
     */
    static synchronized public boolean isRegistering(String account, String pw)
    {
        boolean ret = false;
        
        DorrivelDebug.Log(TAG, "isRegistering account[" + account + "]");
        
        // Counts as registering only while the timer is alive and both the account and the
        // password match exactly.
        if(mRegisterAccount != null && mRegisterPW != null && mRegisterTimer != null)
        {
            if(mRegisterAccount.equals(account) && mRegisterPW.equals(pw))
            {
                DorrivelDebug.Log(TAG, "isRegistering true");
                
                ret = true;
            }
            else
            {
                DorrivelDebug.Log(TAG, "isRegistering false");
            }
        }
        else
        {
            DorrivelDebug.Log(TAG, "isRegistering false mRegisterAccount[" + mRegisterAccount + "] mRegisterTimer[" + mRegisterTimer + "]");
        }
        
        return ret;
    }
    
    /*
     * 方法名:   getRegisterSuccessed
     * 描  述：   是否已经注册成功
     * 参  数：   无
     * 返  回   ：   已经注册成功：true
     */
    static public boolean getRegisterSuccessed()
    {
        DorrivelDebug.Log(TAG, "getRegisterSuccessed mRegisterSuccessed[" + mRegisterSuccessed + "]");
        
        return mRegisterSuccessed;
    }
    
    /*
     * 方法名:   setRegisterSuccessed
     * 描  述：   设定注册是否成功
     * 参  数：   boolean success 注册是否成功
     */
    static public void setRegisterSuccessed(boolean success)
    {
        DorrivelDebug.Log(TAG, "setRegisterSuccessed success[" + success + "]");
        
        mRegisterSuccessed = success;
    }
}
