/*
 * Keeps one TCP connection to a server and moves protocol messages over it. connect opens the
 * socket, starts a DorrivelNetReceiveThread that reads from it, and creates the send queue.
 * send(DorrivelNetMsg) appends to that queue and starts a SendThread, which serializes each queued
 * request with DorrivelPS and writes it. Every outcome goes back to the creator's Handler as a
 * Message: one DORRIVEL_NET_SEND_RESULT per message, DORRIVEL_NET_CLOSE on close errors, and
 * received bytes from the receive thread. connect must succeed before send can queue anything, and
 * close reports any still-queued message as ERROR_CLOSE.
 */
package com.dorrivel.dorrivel.net;

import android.os.Handler;
import android.os.Message;

import com.dorrivel.dorrivel.net.DorrivelNetResult.RESULT;
import com.dorrivel.dorrivel.ps.DorrivelPS;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;

public class DorrivelNet {
	private static final String TAG = "DorrivelNet";
	
	// The nav server and the upload url may be set by system properties; these are the defaults.
	public static final String NAV_SERVER_IP = System.getProperty("dorrivel.nav.ip", "nav.app.example");
	/**
	 * Integer.getInteger falls back to 80 when the property is absent or is not a valid integer.
	 */
	public static final int NAV_SERVER_PORT = Integer.getInteger("dorrivel.nav.port", 80);
	public static final String NAV_POST_FILE = "/getsysteminfo.aspx";
	public static final String DORRIVEL_UPLOAD_PICTURE_URL = System.getProperty("dorrivel.upload.url",
			"http://pts.app.example/transportpicture.aspx");
	public static final String DORRIVEL_WEB_URL = "http://www.app.example";
	
	private String mIP;
	private int mPort;
	private Handler mHandler;
	private Socket mSocket = null;
	private DataInputStream mInput = null;
	private DataOutputStream mOutput = null;
	/**
	 * mNetLock guards the socket and streams and keeps writes and close from overlapping;
	 * mSendLock guards only mSendList, so queuing never waits for a write in progress.
	 */
	private Object mNetLock = new Object();
	private Object mSendLock = new Object();
	private DorrivelNetReceiveThread mReceiveThread;
	/**
	 * Null means not connected or already closed; send then reports ERROR_UNCONNECTED instead of
	 * queuing.
	 */
	private LinkedList<DorrivelNetMsg> mSendList = null;
	
	public DorrivelNet(Handler handler, String dstName, int dstPort){
		mHandler = handler;
		mIP = dstName;
		mPort = dstPort;
	}
	
	public boolean connect(){
		boolean result = true;
		
		try{
			mSocket = new Socket();
			mSocket.setKeepAlive(true);
			mSocket.setTcpNoDelay(true);
			// Gives up after 5000 ms; an unknown host or a failed connect returns false and leaves
			// mSendList null.
			mSocket.connect(new InetSocketAddress(mIP,mPort),5000);
			mSocket.setReceiveBufferSize(65536);
			mSocket.setSendBufferSize(65536);
            mOutput = new DataOutputStream(mSocket.getOutputStream());  
            mInput = new DataInputStream(mSocket.getInputStream());
            mReceiveThread = new DorrivelNetReceiveThread(mHandler,mInput,this);
            mReceiveThread.start();
            // The queue is created last, so sends are accepted only once the streams and the
            // receive thread exist.
            mSendList = new LinkedList<DorrivelNetMsg>();
        }catch(UnknownHostException e){        	
           result = false;
        }catch(IOException e){
           result = false;
        }
		
		return result;
	}
	
	public void notifyCaller(int what,DorrivelNetResult result){
		if(mHandler != null){
			Message msg = mHandler.obtainMessage(what,result);
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * SendThread.run already holds mNetLock when it calls this; Java locks are reentrant, so this
	 * nested lock does not block. A null stream gives ERROR_CLOSE and a failed write gives
	 * ERROR_SEND.
	 */
	private RESULT send(byte[] msg){
		synchronized (mNetLock) {
			RESULT result = RESULT.ERROR_NONE;
			if(mOutput == null){
				result = RESULT.ERROR_CLOSE;
			}else{
				try {
					mOutput.write(msg, 0, msg.length);
					mOutput.flush();
				} catch (IOException e) {
					result = RESULT.ERROR_SEND;
				}
			}
			return result;
		} 
	}
	
	public void send(DorrivelNetMsg msg){		
		synchronized (mSendLock) {
			if(mSendList != null){
				mSendList.addLast(msg);
			}else{
				notifyCaller(DorrivelMessageId.DORRIVEL_NET_SEND_RESULT,new DorrivelNetSendResult(RESULT.ERROR_UNCONNECTED, msg));
			}
		}
		
		// A thread is started on every call, even when the message was refused; a thread that
		// finds the queue already emptied by an earlier thread does nothing.
		SendThread sendThread = new SendThread();
		sendThread.start();
	}
	
	/**
	 * Reports each queued message with the given result, then nulls the queue so later sends are
	 * refused until connect runs again.
	 */
	private void clearSendList(RESULT result){
		synchronized (mSendLock) {
			if(mSendList != null){
				int length = mSendList.size();
				if(length > 0){
					for(int i = 0; i < length; ++i){
						DorrivelNetMsg msg = mSendList.removeFirst();
						if(msg != null){
							notifyCaller(DorrivelMessageId.DORRIVEL_NET_SEND_RESULT,new DorrivelNetSendResult(result, msg));
						}
					}
				}
				mSendList.clear();
				mSendList = null;
			}
		}
	}
	
	public void close(){
		// Taking mNetLock makes close wait until any SendThread batch already being written has
		// finished.
		synchronized (mNetLock) {
			DorrivelDebug.Log(TAG, "close");
			try {
				if(mReceiveThread != null){
					// The flag is cleared before the input is shut down, so the read that the
					// shutdown ends stops the receive loop without an ERROR_RECEIVE report.
					mReceiveThread.stopThread();
				}
				
				if(mSocket != null){
					mSocket.shutdownInput();
					mSocket.shutdownOutput();
				}
				
				if(mOutput != null){
					try {
						mOutput.close();
					} catch (Exception e) {
						notifyCaller(DorrivelMessageId.DORRIVEL_NET_CLOSE,new DorrivelNetResult(RESULT.ERROR_CLOSE));
					}
				}
				if(mInput != null){
					try {
						mInput.close();
					} catch (Exception e) {
						notifyCaller(DorrivelMessageId.DORRIVEL_NET_CLOSE,new DorrivelNetResult(RESULT.ERROR_CLOSE));
					}
				}
				if(mSocket != null){
					if(mSocket.isConnected()){
						
					}
					mSocket.close();
				}
			}catch(IOException e) {  
				notifyCaller(DorrivelMessageId.DORRIVEL_NET_CLOSE,new DorrivelNetResult(RESULT.ERROR_CLOSE));
			}catch(Exception e){
				notifyCaller(DorrivelMessageId.DORRIVEL_NET_CLOSE,new DorrivelNetResult(RESULT.ERROR_CLOSE));
			}finally{
				mOutput = null;
				mInput = null;
				mSocket = null;
				mReceiveThread = null;
				
				// Runs even when shutdown or close threw, so queued messages are still answered
				// with ERROR_CLOSE.
				clearSendList(RESULT.ERROR_CLOSE);
			}
		}
	}
	
	/**
	 * Takes all queued messages at once under mSendLock, then writes them outside that lock so new
	 * sends can queue meanwhile. mNetLock is held from the take to the last write, so batches go out
	 * in the order they were taken.
	 */
	private class SendThread extends Thread{
		private ArrayList<DorrivelNetMsg> getSendList(){
			ArrayList<DorrivelNetMsg> sendList = null;
			synchronized (mSendLock) {
				if(mSendList != null){
					int length = mSendList.size();
					if(length > 0){
						sendList = new ArrayList<DorrivelNetMsg>(length);
						for(int i = 0; i < length; ++i){
							DorrivelNetMsg msg = mSendList.removeFirst();
							if(msg != null){
								sendList.add(msg);
							}
						}
					}
				}
			} 
			return sendList;
		}
		
		public void run(){
			synchronized (mNetLock) {
				ArrayList<DorrivelNetMsg> sendList = getSendList();
				if(null != sendList){
					int length = sendList.size();
					for(int i = 0; i < length; ++i){
						DorrivelNetMsg msg = sendList.get(i);
						if(msg != null){
							RESULT result = send(DorrivelPS.serialize(msg.mUACMsg));
							notifyCaller(DorrivelMessageId.DORRIVEL_NET_SEND_RESULT,new DorrivelNetSendResult(result, msg));
						}
					}
				}
			}
		}
	}
}
