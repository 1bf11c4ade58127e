/*
 * A send outcome tied to the message it concerns, so a handler can match them.
 */
package com.dorrivel.dorrivel.net;

public class DorrivelNetSendResult extends DorrivelNetResult {
	public DorrivelNetMsg mMsg;
	
	public DorrivelNetSendResult(RESULT result, DorrivelNetMsg msg){
		super(result);
		mMsg = msg;
	}
}
