/*
 * Outcome of one socket read: mBuffer holds exactly mLength bytes, or is null with 0 on failure.
 */
package com.dorrivel.dorrivel.net;

public class DorrivelNetReceiveResult extends DorrivelNetResult {
	public byte[] mBuffer;
	public int mLength;
	
	public DorrivelNetReceiveResult(RESULT result, byte[] buffer, int length){
		super(result);
		mBuffer = buffer;
		mLength = length;
	}
}
