/*
 * Carries one outgoing request through the network layer, together with the response once it is
 * set and the Messenger of the component that asked for it, so results can be sent back to that
 * caller.
 */
package com.dorrivel.dorrivel.net;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dorrivel.dorrivel.ps.DorrivelPSUACBase;
import com.dorrivel.dorrivel.ps.DorrivelPSUASBase;
import com.dorrivel.dorrivel.util.DorrivelDebug;

public class DorrivelNetMsg {
	private static final String TAG = "DorrivelNetMsg";
	
	public DorrivelPSUACBase mUACMsg;
	public DorrivelPSUASBase mUASMsg;
	public Messenger mCallerMessenger;
	
	public DorrivelNetMsg(DorrivelPSUACBase uacMsg, Messenger callerMessenger){
		mUACMsg = uacMsg;
		mCallerMessenger = callerMessenger;
	}
	
	public void setUASMsg(DorrivelPSUASBase uasMsg){
		mUASMsg = uasMsg;
	}
	
	/**
	 * Does nothing when there is no messenger; a RemoteException is only logged.
	 */
	public void sendMsgToCaller(int msgId, Object msgParam){		
		if(mCallerMessenger != null){
			try{
				Message msg = Message.obtain(null, msgId, msgParam);
				mCallerMessenger.send(msg);
			}catch(RemoteException e){
				DorrivelDebug.Log(TAG, "sendMsgToCaller err["+e.getMessage()+"]");
			}
		}
	}
	
	/**
	 * Requires mUACMsg to be non-null.
	 */
	public short getUACAId(){
		return mUACMsg.getAId();
	}
}
