/*
 * Uploads an image to an HTTP host in consecutive chunks of at most 5120 bytes, opening one POST
 * connection per chunk. Each request carries that chunk's bytes together with headers that
 * describe the whole file (total size, CRC-32, picture type, usage type) and the chunk itself
 * (offset, length, last-chunk flag). A non-200 reply to any chunk stops the loop. Only the reply
 * to the final chunk is read: its JSON body supplies the error id, and its FINAL-URL and FINAL-PID
 * headers supply the URL and picture id in the returned result.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSUploadImage {
    private static final String TAG = "DorrivelPSUploadImage";
    /**
     * Picture type codes, sent as decimal text in the TRANSMIT-PIC-TYPE header and appended as a
     * number to the Content-Type value.
     */
    public static final byte PICTURE_TYPE_GIF = 0;
	public static final byte PICTURE_TYPE_JPG = 1;
	public static final byte PICTURE_TYPE_JPEG = 2;
	public static final byte PICTURE_TYPE_PNG = 3;
    /**
     * Usage codes, sent as decimal text in the TRANSMIT-USED-TYPE header.
     */
    public static final byte USED_TYPE_PORTRAIT = 0;
	public static final byte USED_TYPE_PICTURE_WALL = 1;
	public static final byte USED_TYPE_WI_MESSAGE = 2;
	public static final byte USED_TYPE_OTHER = 3;
	/**
	 * Chunk size in bytes, 5120; every chunk except the last is exactly this long.
	 */
	private static final int MAX_PACKET_SIZE = 5 * 1024;
	
	/**
	 * Returns null in four cases: userToken is null, data is empty so no chunk is sent, any chunk
	 * gets a non-200 reply, or an exception is thrown before the last chunk is accepted. The SID
	 * and UID headers are added only when sid or uid is nonzero.
	 */
	public static DorrivelPSStruct.UploadImageResult uploadImage(String host, byte pictureType, 
			byte usedType, byte[] userToken, byte[] data, int sid, int uid) {
		DorrivelPSStruct.UploadImageResult uploadImageResult = null;
		
		DorrivelDebug.Log(TAG, "uploadImage userToken[" + userToken + "]");
		
		if (null == userToken) {
		    return uploadImageResult;
		}
		
		// The CRC covers the whole image and is computed once, before any chunk is sent. This line
		// and the next run outside the try block, so data must be non-null and any exception here
		// reaches the caller.
		int crc = (int)DorrivelUtil.Crc32(data);
		DorrivelDebug.Log(TAG, "uploadImage crc[" + crc + "] data len[" + data.length + "]");
		
		try {
		    // The chunk count is the ceiling of length divided by 5120. For example, 12000 bytes
		    // gives (12000 + 5119) / 5120 = 3 chunks, at offsets 0, 5120 and 10240.
		    for (int i = 0; i < (data.length + MAX_PACKET_SIZE - 1) / MAX_PACKET_SIZE; i++) {
		        int offset = i * MAX_PACKET_SIZE;
                // In the 12000-byte example only i = 2 is last, because 3 * 5120 = 15360 >= 12000
                // while 2 * 5120 = 10240 is not. That chunk's length is 12000 - 10240 = 1760.
                boolean isLast = ((i + 1) * MAX_PACKET_SIZE >= data.length);
                int len = 0;
                if (isLast) {
                    len = data.length - i * MAX_PACKET_SIZE;
                } else {
                    len = MAX_PACKET_SIZE;
                }
                
                DorrivelDebug.Log(TAG, "uploadImage i[" + i + "] offset[" + offset + "] len[" + 
                        len + "] isLast[" + isLast + "]");
                
                // A fresh connection is opened for every chunk and disconnected at the end of the
                // same iteration.
                URL url = new URL(host);
                HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                httpConn.setUseCaches(false);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("User-Agent", "Android");
                httpConn.setRequestProperty("Content-length", "" + len);
                httpConn.setRequestProperty("Content-Type", "image/" + pictureType);
                httpConn.setRequestProperty("FILE-SIZE", "" + data.length);
                httpConn.setRequestProperty("FILE-OFFSET", "" + offset);
                httpConn.setRequestProperty("FILE-LENGTH", "" + len);
                httpConn.setRequestProperty("USER-TOKEN", new String(userToken));
                // This is 1 only for the final chunk, and only that chunk's reply is parsed below.
                httpConn.setRequestProperty("TRANSMIT-ISLAST", isLast ? "1" : "0");
                httpConn.setRequestProperty("TRANSMIT-CRC", "" + crc);
                httpConn.setRequestProperty("TRANSMIT-PIC-TYPE", "" + pictureType);
                httpConn.setRequestProperty("TRANSMIT-USED-TYPE", "" + usedType);
                if (0 != sid) {
                    httpConn.setRequestProperty("SID-WILL-BE-SET", "" + sid);
                }
                if (0 != uid) {
                    httpConn.setRequestProperty("UID-WILL-BE-SET", "" + uid);
                }
                // Writing and closing the body sends the request; getResponseCode then waits for
                // the reply to this chunk.
                OutputStream outputStream = httpConn.getOutputStream();
                byte[] buffer = new byte[len];
                System.arraycopy(data, offset, buffer, 0, len);
                outputStream.write(buffer);
                outputStream.close();
                int responseCode = httpConn.getResponseCode();
                if (200 == responseCode) {
                    if (isLast) {
                        // The result object is created only after the last chunk is accepted, so
                        // any earlier failure leaves the method returning null.
                        uploadImageResult = new DorrivelPSStruct.UploadImageResult();
                        StringBuffer jsonData = new StringBuffer();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
                        String inputLine;
                        while ((inputLine = reader.readLine()) != null) {
                            jsonData.append(inputLine).append("\n");
                        }
                        reader.close();
                        DorrivelDebug.Log(TAG, "uploadImage " + jsonData.toString());
                        
                        try {
                            JSONObject jsonObject = new JSONObject(jsonData.toString());
                            uploadImageResult.mErrorId = (byte)jsonObject.getInt("ErrorId");
                            DorrivelDebug.Log(TAG, "uploadImage mErrorId[" + uploadImageResult.mErrorId + "]");
                            
                        } catch (JSONException ex1) {
                            DorrivelDebug.Log(TAG, "uploadImage error");
                        }
                        
                        DorrivelDebug.Log(TAG, "uploadImage " + httpConn.getResponseMessage());
                        /*
                         * Get the values of FINAL-URL and FINAL-PID in the header
                         */
                        Map<String, List<String>> headerFields = httpConn.getHeaderFields();
                        Set<String> headerFieldsSet = headerFields.keySet();
                        Iterator<String> iterator = headerFieldsSet.iterator();
                        
                        // Header names are matched case-insensitively. The null key, which
                        // HttpURLConnection uses for the status line, is skipped. When a header
                        // has several values, the last one wins.
                        while (iterator.hasNext()) {
                            String headerFieldKey = iterator.next();
                            if (null != headerFieldKey) {
                                DorrivelDebug.Log(TAG, "uploadImage " + headerFieldKey + ":");
                                if ("FINAL-URL".equalsIgnoreCase(headerFieldKey)) {
                                    List<String> headerfieldValue = headerFields.get(headerFieldKey);
                                    for (String strValue : headerfieldValue) {
                                        uploadImageResult.mUrl = strValue;
                                        DorrivelDebug.Log(TAG, "uploadImage mUrl[" + uploadImageResult.mUrl + "]");
                                    }
                                    
                                } else if ("FINAL-PID".equalsIgnoreCase(headerFieldKey)) {
                                    List<String> headerfieldValue = headerFields.get(headerFieldKey);
                                    for (String strValue : headerfieldValue) {
                                        // Integer.valueOf throws on a non-numeric value; the outer
                                        // catch then returns a result whose mErrorId and mUrl may
                                        // already be set.
                                        uploadImageResult.mPId = Integer.valueOf(strValue);
                                        DorrivelDebug.Log(TAG, "uploadImage mPId[" + uploadImageResult.mPId + "]");
                                    }
                                    
                                }
                            }
                        }
                    }
                } else {
                    DorrivelDebug.Log(TAG, "uploadImage responseCode[" + responseCode + "]");
                    // A rejected chunk ends the upload, and no later chunk is sent.
                    httpConn.disconnect();
                    break;
                }
                httpConn.disconnect();
		    }
		} catch (Exception ex) {
		    // Any I/O or parse failure ends the loop and is only logged; the caller gets whatever
		    // result had been built by then.
		    DorrivelDebug.Log(TAG, "uploadImage ex[" + ex.toString() + "]");
		}
		DorrivelDebug.Log(TAG, "uploadImage result[" + uploadImageResult + "]");
        
        return uploadImageResult;
	}
}
