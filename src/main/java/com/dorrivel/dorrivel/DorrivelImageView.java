/*
 * Shows one picture full-screen with gestures and lets the user save it to external storage.
 * onCreate builds the URL, either as given or prefixed by the image server address, and starts
 * AsyncImageDownLoader. Its background step calls loadOriginalImageFromURL, which tries the memory
 * cache, the disk cache, a local file named after the URL's last path segment and finally an HTTP
 * GET. The worker thread writes mBitmap and mHttpRspCode, and onPostExecute reads them on the UI
 * thread to show the picture or an error. saveCurrentImage works only once mBitmap is set.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorrivel.dorrivel.util.ImageCache;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelGestureImageView;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DorrivelImageView extends DorrivelActivityBase {
    private final static String TAG = "DorrivelImageView";
    private static final String IS_ORIGINAL_URL = "isOriginalUrl";
    private static final String SAVE_IMAGE_DIR = "/dorrivel/dorrivel_save";
    private static final int SELECTED_TEXT_COLOR = Color.rgb(0xff, 0xff, 0xff);
    private AsyncImageDownLoader mAsyncLoader = null;
    private DorrivelGestureImageView mImageView = null;
    private ProgressBar mLoadingView = null;
    private String mImageUrl = null;
    /**
     * Last path segment of the URL; names both the local copy in mImageDir and the saved file.
     */
    private String mTempFileName = null;
    /**
     * Starts as OK and changes only when an HTTP response arrives, so OK after a failure means the
     * failure was not an HTTP status.
     */
    private int mHttpRspCode = HttpStatus.SC_OK;
    /**
     * Written on the worker thread and read on the UI thread after the task ends.
     */
    private Bitmap mBitmap = null;
    private Button mBack = null;
    private Button mSave = null;
    private String mImageDir = null;
    private String mServerAddr = null;
    private ImageCache mImageCache = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view);
        
        mImageView = (DorrivelGestureImageView) findViewById(R.id.original_image);
        mLoadingView = (ProgressBar) findViewById(R.id.loading_progressBar);
        mBack = (Button) findViewById(R.id.back);
        mSave = (Button) findViewById(R.id.save);

        mBack.setTextColor(SELECTED_TEXT_COLOR);
        mSave.setTextColor(SELECTED_TEXT_COLOR);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        mImageDir = DorrivelActivityCommon.getWIImageDir();
        mServerAddr = DorrivelActivityCommon.getImageServerAddress(this);
        // May be null; each cache use below checks it first.
        mImageCache = AsyncDataLoader.getImageCache();

        if (bundle != null) {
            mImageUrl = bundle.getString("PictureUrl");
            
            // Example: "pics/a/b.jpg" gives index 7 and the name "b.jpg"; a URL with no slash
            // gives index 0 and keeps the whole string.
            int lastSlashIndex = mImageUrl.lastIndexOf("/") + 1;
            mTempFileName = mImageUrl.substring(lastSlashIndex);

            mAsyncLoader = new AsyncImageDownLoader();
            // A relative path is joined to the server address, while an original URL is used as
            // is; the cache keys below are this full string.
            if(!(bundle.getBoolean(IS_ORIGINAL_URL))) {
                mAsyncLoader.execute(mServerAddr + mImageUrl);
            } else {
                mAsyncLoader.execute(mImageUrl);
            }
        }
    }

    @Override
    protected void onDestroy() {
        mImageView.stopGif();
        
        // With a shared image cache the bitmap is the cache's and stays for the next viewer of the
        // same picture; only a bitmap that the cache never held is recycled.
        if (mImageCache == null && mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mImageCache = null;
        super.onDestroy();
    }

    public void backToWiMessage(View v) {
        // Only a task in RUNNING state is cancelled, with interruption; a cancelled AsyncTask does
        // not run onPostExecute.
        if (mAsyncLoader != null) {
            if (mAsyncLoader.getStatus() == AsyncTask.Status.RUNNING) {
                mAsyncLoader.cancel(true);
            }
        }
        finish();
    }

    public void saveCurrentImage(View v) {
        // Does nothing until a picture has been decoded, even for GIFs, whose save copies the file
        // instead of using the bitmap.
        if(mBitmap != null) {
            //to decide if the image is a static image(not gif image)
            //we don't know how to save a gif image with this method.
            if(mTempFileName.endsWith(".gif")) {
                try {
                    // Copies the downloaded file byte for byte so the animation is kept; only a
                    // lowercase ".gif" suffix takes this path.
                    if( DorrivelUtil.copyFileTo(mImageDir + "/" + mTempFileName,
                            getSaveImageDir() + "/" + mTempFileName) ) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.save_picture_success)
                                + "(" + getSaveImageDir() + "/" + mTempFileName + ")",
                                2000).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.save_picture_fail),
                                2000).show();
                    }
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), 
                            getResources().getString(R.string.save_picture_fail),2000)
                            .show();
                    DorrivelDebug.Log(TAG, "saveCurrentImage " + e.toString());
                }
            } else {
                // Other formats are re-encoded from the decoded bitmap as JPEG at quality 100,
                // under the original file name whatever its suffix.
                File file = new File(getSaveImageDir() + "/" + mTempFileName);
                // An existing file of that name is left untouched, and the success toast still
                // shows.
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                        OutputStream outStream = new FileOutputStream(file);
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.flush();
                        outStream.close();
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.save_picture_fail),2000).show();
                        e.printStackTrace();
                        return;
                    }
                }
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.save_picture_success),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the external storage path plus SAVE_IMAGE_DIR; the folder is created only when
     * storage is mounted.
     */
    private String getSaveImageDir() {
        String sdCardDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdCardDir = Environment.getExternalStorageDirectory().toString();
            File file = new File(sdCardDir + SAVE_IMAGE_DIR);
            if(!file.exists()) {
                file.mkdirs();
            }
        }
        return new String(sdCardDir + SAVE_IMAGE_DIR);
   }
 
    private class AsyncImageDownLoader extends AsyncTask<String, String, String> {
        protected String doInBackground(String... params) {
            // Runs on the worker thread; mBitmap is set here so onPostExecute and saveCurrentImage
            // see the result.
            mBitmap = loadOriginalImageFromURL(params[0]);
            if (mBitmap != null && mImageCache != null) {
                // Keyed by the full URL, the same key loadOriginalImageFromURL looks up, so a
                // later viewer of this URL finds it in memory.
                mImageCache.addBitmapToCache(params[0], mBitmap);
            }
            DorrivelDebug.Log(TAG, "doInBackground mBitmap[" + mBitmap + "]");
            return params[0];
        }

        protected void onPostExecute(String url) {
            // Runs on the UI thread; the spinner is hidden on success and on failure.
            mLoadingView.setVisibility(View.GONE);
            if (mBitmap != null) {
                mImageView.setImageResource(0);
                mImageView.setImageBitmap(mBitmap);
                // Gives the view the path of the local copy in mImageDir; gestures are enabled
                // only when a bitmap exists.
                mImageView.setImageFileName(mImageDir + "/" + mTempFileName);
                mImageView.enableGesture(true);
            } else {
                mImageView.setImageResource(R.drawable.content_pic);
                mImageView.enableGesture(false);
                // An OK code here means the failure came from decoding, a missing body or an
                // exception; otherwise the status is shown, so a 404 reply gives "Http error code
                // : 404".
                if(mHttpRspCode == HttpStatus.SC_OK) {
                    Toast.makeText(getApplicationContext(), R.string.decode_pic_error, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Http error code : " + mHttpRspCode, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private Bitmap loadOriginalImageFromURL(String url) {
        // The local path depends only on the file name, so two URLs ending in the same segment
        // share one file.
        String filename = new String(mImageDir + "/" + mTempFileName);
        DorrivelDebug.Log(TAG, "loadOriginalImageFromURL filename[" + filename + "]");
        File file = new File(filename);
        Bitmap bitmap = null;
        // Lookup order is memory cache, disk cache, local file, then network, and the first hit is
        // returned.
        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(url);
            if (bitmap != null) {
                return bitmap;
            } else {
                bitmap = mImageCache.getBitmapFromDiskCache(url);
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        if (file.exists()) {
            DorrivelDebug.Log(TAG, "loadOriginalImageFromURL exists");
            try {
                // Two-pass decode: the first pass reads only the size, from which the sample size
                // for a 480 by 480 target is chosen, and the second decodes the scaled bitmap.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                BitmapFactory.decodeFile(filename, options);
                options.inSampleSize = DorrivelUtil.calculateInSampleSize(options, 480, 480);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(filename, options);
            } catch (Throwable e) {
                DorrivelDebug.Log(TAG, "loadOriginalImageFromURL decodeByteArray " + e.toString());
                bitmap = null;
            }
        } else {
            DorrivelDebug.Log(TAG, url);
            HttpEntity entity = null;
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(url);
            try {
                HttpResponse getResponse = client.execute(getRequest);
                mHttpRspCode = getResponse.getStatusLine().getStatusCode();
                // A non-OK status returns at once and leaves its code for onPostExecute to show;
                // the finally block still shuts the client down.
                if (mHttpRspCode != HttpStatus.SC_OK) {
                    DorrivelDebug.Log(TAG, "statusCode : " + mHttpRspCode);
                    return null;
                }
                entity = getResponse.getEntity();
                if (entity != null) {
                    InputStream inputStream = entity.getContent();
                    // The whole body is read into memory through a 32 KB buffer before anything is
                    // decoded.
                    BufferedInputStream in = new BufferedInputStream(inputStream, 0x8000);
                    byte[] data = DorrivelUtil.getBytes(in);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    in.close();
                    if (data != null) {
                        // Kept as the local copy that the GIF player and the GIF save read.
                        try {
                            OutputStream out = new FileOutputStream(file);
                            out.write(data);
                            out.close();
                        } catch (IOException e) {
                            DorrivelDebug.Log(TAG, "loadOriginalImageFromURL write " + e.toString());
                        }
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            options.inPurgeable = true;
                            // Same two-pass decode as for the local file, here on the downloaded
                            // bytes.
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            options.inSampleSize = DorrivelUtil.calculateInSampleSize(options, 480, 480);
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        } catch (Throwable e) {
                            DorrivelDebug.Log(TAG, "loadImageFromURL decodeByteArray " + e.toString());
                        }
                    } else {
                        DorrivelDebug.Log(TAG, "data == null");
                    }
                    entity.consumeContent();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every exit, including the early returns, and shuts down this client's
                // connections.
                if (client != null) {
                    client.clearRequestInterceptors();
                    client.getConnectionManager().shutdown();
                }
            }
        }
        return bitmap;
    }

    /**
     * isOriginalUrl true means pictureUrl is a complete URL; false means a path to be appended to
     * the image server address.
     */
    public static void showActivity(Context from, String pictureUrl, boolean isOriginalUrl) {
        Intent intent = new Intent(from, DorrivelImageView.class);
        intent.putExtra("PictureUrl", pictureUrl);
        intent.putExtra(IS_ORIGINAL_URL, isOriginalUrl);
        from.startActivity(intent);
    }
}
