/*
 * Keeps one TelephonyManager in a static field and exposes phone and build details through static
 * getters. The constructor or getInstance must run first with a Context, because the telephony
 * getters read mTM directly and it stays null until then. The getters that read android.os.Build
 * need no instance.
 */
package com.dorrivel.dorrivel.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DorrivelPhoneInfo {
	
	/**
	 * Shared by all instances and set only on the first construction, so later contexts are
	 * ignored.
	 */
	private static TelephonyManager mTM = null;
    // 初始化静态变量mInstance
    private static DorrivelPhoneInfo mInstance = null;
    
    public DorrivelPhoneInfo(Context context) {
    	
        // 仅在mTM变量没有被初始化、返回为NULL时才进行初始化操作  
        if (mTM == null) {
        	
            mTM = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
        }  
    }  
    
    // 如果mInstance === null 就新建一个WixunPhoneInfo  
    public static DorrivelPhoneInfo getInstance(Context context) {  
        if (mInstance == null) {  
        	
            mInstance = new DorrivelPhoneInfo(context);
        }  
        return mInstance;  
    }  
    
    // 返回通话状态（CALL_STATE_RINGING = 1;CALL_STATE_OFFHOOK = 2;CALL_STATE_IDLE = 0;）
    public static int getCallState() {
    	
    	return mTM.getCallState();
    }  
    
    //返回IMEI号
    public static String getDeviceId() {

        return mTM.getDeviceId();
    }
    
    public static String getDeviceSoftwareVersion() {
    	
        return mTM.getDeviceSoftwareVersion();
    }
    
    //返回本机号码
    public static String getLine1Number() {
    	
        return mTM.getLine1Number();
    }

	//返回手机型号
    public static String getPhoneModel(){
    	
    	return android.os.Build.MODEL;
    }
    
    //返回SDK版本号
    public static String getVersionSDK(){
    	
    	return android.os.Build.VERSION.SDK;
    }
    
    //返回Firmware版本号
    public static String getVersionFirmware(){

    	return android.os.Build.VERSION.RELEASE;
    }
    
    //返回固定的UA字符串
    public static String getUAString() {
    	// A fixed value that does not depend on the device.
    	return "android ua";
    }
}
