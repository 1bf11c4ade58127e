/*
 * Stores and loads bytes in one app-private file; each call opens and closes its own stream, and
 * write replaces earlier contents rather than appending.
 */
package com.dorrivel.dorrivel.io;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DorrivelFile {

	private Context mContext;
	private String mFileName;
	
	public DorrivelFile(Context context, String filename) {
		mContext = context;
		mFileName = filename;
	}

	public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		FileOutputStream outStream = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
		try {
			outStream.write(buffer, byteOffset, byteCount);
		} finally {
			outStream.close();
		}
	}

	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		FileInputStream inStream =  mContext.openFileInput(mFileName);
		try {
			// A single read may return fewer than byteCount bytes, or -1 at end of file.
			return inStream.read(buffer, byteOffset, byteCount);
		} finally {
			inStream.close();
		}
	}
}
