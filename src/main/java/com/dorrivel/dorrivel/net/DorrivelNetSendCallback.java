/*
 * Callback interface that receives the DorrivelNetSendResult for a sent message.
 */
package com.dorrivel.dorrivel.net;

public interface DorrivelNetSendCallback {
	public void callback(DorrivelNetSendResult msgParam);
}
