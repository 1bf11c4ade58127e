/*
 * Holds the Aid and Tid shared by every request and response class; both start at 0, the short
 * constructor sets the Aid, and setTId overrides the Tid.
 */
package com.dorrivel.dorrivel.ps;

/**
 * 所有消息的基类
 * 请求或响应共用
 *
 */
public abstract class DorrivelPSMsgBase {
	
	//所有消息都有Aid字段，请求消息Aid固定，应答消息Aid为请求消息Aid+1。
	protected short mAId = 0;
	//所有消息都有Tid字段，由请求消息设置。
	protected short mTId = 0;
	
	public DorrivelPSMsgBase() {
	
	}
	
	public DorrivelPSMsgBase(short aid) {
		mAId = aid;
	}
	
	public short getAId() {
		return mAId;
	}
	
	public void setTId(short tid) {
		mTId = tid;
	}
	
	public short getTId() {
		return mTId;
	}
}
