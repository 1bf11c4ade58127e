/*
 * Response to the add-favourite request, parsed from the JSON body that DorrivelPS.deserialize
 * cuts out of a frame.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSAddFavoriteMessageRsp extends DorrivelPSUASBase {
	public static final short ADD_FAVORITE_MESSAGE_RSP = 0x1e1;
	private static final String TAG = "DorrivelPSAddFavoriteMessageRsp";
	
	//Specific member variables
	private byte mErrorId;
	private int mVersion;
	
	public DorrivelPSAddFavoriteMessageRsp(final byte[] data)
	{
		super(ADD_FAVORITE_MESSAGE_RSP, data);
	}
	
	@Override
	protected int deserialize(final byte[] data)
	{
		JSONObject jsonObject = decodeByte(data);
		
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObject.toString()+"}");
		
		try {
			// Fields are read in order, and a missing key throws at that point, so earlier fields
			// keep their parsed values and later ones stay at their defaults. ErrorId is narrowed
			// to a byte, so 200 would read as -56.
			mErrorId = (byte)jsonObject.getInt("ErrorId");
			mVersion = jsonObject.getInt("Version");
			// AID and Tid are overwritten from the body's Aid and Tid keys.
			mAId = (short)jsonObject.getInt("Aid");
			mTId = (short)jsonObject.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		
		// Reports the whole body length as consumed, whether or not parsing succeeded.
		return data.length;
	}
	
	public byte getErrorId()
	{
		return mErrorId;
	}
	
	public int getVersion()
	{
		return mVersion;
	}
}
