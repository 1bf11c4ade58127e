/*
 * Blocking reader for a connected socket's input stream. Each pass reads up to 32768 bytes and
 * posts them to the Handler as a DORRIVEL_NET_RECEIVE message, so one post may hold part of a
 * protocol frame or several frames. End of stream or a read error while the thread is still
 * running posts one ERROR_RECEIVE and ends the loop. stopThread takes effect only once the current
 * read returns.
 */
package com.dorrivel.dorrivel.net;

import android.os.Handler;
import android.os.Message;

import com.dorrivel.dorrivel.net.DorrivelNetResult.RESULT;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.io.DataInputStream;
import java.io.IOException;

public class DorrivelNetReceiveThread extends Thread {
	private static final String TAG = "DorrivelNetReceiveThread";
	
	/**
	 * Volatile so that a stopThread call from another thread is seen by the loop.
	 */
	private volatile boolean mIsReceive = false;
	private DataInputStream mInput;
	private Handler mHandler = null;
	private byte[] mBuffer = null;
	private int mBuffersize = 32768;
	
	public DorrivelNetReceiveThread(Handler handler, DataInputStream input, DorrivelNet dorrivelNet){
		mIsReceive = true;
		mHandler = handler;
		mInput = input;
	}
	
	public void stopThread(){
		DorrivelDebug.Log(TAG, "stopThread");
		mIsReceive = false;
	}
	
	@Override
	public void run() {
		while(mIsReceive){
			mBuffer = new byte[mBuffersize];
			try {
				int length = mInput.read(mBuffer);
				DorrivelDebug.Log(TAG, "run read length[" + length + "]");
				// read returns -1 at end of stream, which lands in the else branch.
				if(length > 0){
					byte[] data = new byte[length];
					for(int i = 0; i < length; i++)
						data[i] = mBuffer[i];
					DorrivelDebug.Log(TAG, "run read data[" + new String(data) + "]");
					
					notify(RESULT.ERROR_NONE, data, length);
				}else{
					if(mIsReceive){
						stopThread();
						notify(RESULT.ERROR_RECEIVE, null, 0);
					}
				}
			} catch (IOException e) {
				if(mIsReceive){
					stopThread();
					notify(RESULT.ERROR_RECEIVE, null, 0);
				}
			}
		}
		DorrivelDebug.Log(TAG, "run end");
	}
	
	private void notify(RESULT result, byte[] buffer, int length){
		DorrivelNetReceiveResult msgParam = new DorrivelNetReceiveResult(result, buffer, length);
		Message msg = mHandler.obtainMessage(DorrivelMessageId.DORRIVEL_NET_RECEIVE, msgParam);
        mHandler.sendMessage(msg);
	}
}
