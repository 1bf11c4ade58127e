/*
 * Base result sent to Handlers: one RESULT outcome, where ERROR_NONE means success.
 */
package com.dorrivel.dorrivel.net;

public class DorrivelNetResult {
	public enum RESULT{
		ERROR_NONE,
		ERROR_CONNECT,					
		ERROR_SEND,
		ERROR_RECEIVE,
		ERROR_CLOSE,
		ERROR_UNCONNECTED,
		ERROR_TIMEOUT,
	}
	
	public RESULT mResult = RESULT.ERROR_NONE;
	
	public DorrivelNetResult(RESULT result){
		mResult = result;
	}
}
