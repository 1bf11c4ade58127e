/*
 * Previews an image passed in intent extras, uploads it on request and returns the outcome to the
 * caller. onCreate takes the bitmap from the "data" extra, or decodes the file behind the "uri"
 * extra downsampled toward 480x480. onUploadImageButtonClick compresses the bitmap to JPEG, shows
 * a progress dialog and uploads on a new thread. The thread posts the result to mHandler, which
 * dismisses the dialog, shows a toast, sets RESULT_OK with the uri and URL extras, and finishes.
 * onDestroy removes the runnable from the handler, dismisses the dialog and recycles the bitmap.
 */
package com.dorrivel.dorrivel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorrivel.dorrivel.net.DorrivelNet;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.ps.DorrivelPSUploadImage;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UploadImageActivity extends DorrivelActivityBase {

    private static final String TAG = "UploadImageActivity";

    /**
     * Result extra key for the uploaded image's URL; it holds null when the upload failed or gave
     * no result.
     */
    public static final String UPLOAD_IMAGE_RELATIVED_URL = "imageUrl";

    private ImageView mUploadImage = null;
    private Bitmap mUploadBitmap = null;
    /**
     * Read from the "uploadType" extra and passed unchanged to the upload call.
     */
    private byte mUploadType = 0;

    /**
     * Set only when the image came through "uri", and returned unchanged under "uri" in the
     * result.
     */
    private Uri mImageUri = null;

    private static final int UPLOAD_IMAGE_RESULT = 0;

    private ProgressDialog mDialog = null;

    /**
     * Kept so onDestroy can remove it from mHandler.
     */
    private Runnable mRunnable = null;

    private CommonHandler mHandler = new CommonHandler() {
        public void handleMessage(final android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPLOAD_IMAGE_RESULT:
                    // The dialog may already be gone, because onBackButtonClick and onDestroy
                    // dismiss it and null it.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    final DorrivelPSStruct.UploadImageResult ret = (DorrivelPSStruct.UploadImageResult) msg.obj;
                    // A nonzero errorId clears the URL. The result code is RESULT_OK either way,
                    // so a caller learns of a failure only from the null URL.
                    if (ret != null && ret.mErrorId != 0) {
                        ret.mUrl = null;
                    }
                    Toast.makeText(getApplicationContext(),
                            getString(ret != null && ret.mErrorId == 0 ?
                                    R.string.upload_success : R.string.upload_failed), Toast.LENGTH_SHORT).show();
                    final Intent intent = new Intent();
                    intent.putExtra("uri", mImageUri);
                    intent.putExtra(UPLOAD_IMAGE_RELATIVED_URL, ret == null ? null : ret.mUrl);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_image);

        final Intent intent = getIntent();
        final Bundle bundle = intent.getExtras();
        // getExtras() must be non-null here. When both extras exist, "data" wins over "uri".
        if (bundle.containsKey("data")) {
            mUploadBitmap = bundle.getParcelable("data");
        } else if (bundle.containsKey("uri")) {
            mImageUri = bundle.getParcelable("uri");
            try {
                String filePath = DorrivelUtil.getImageFilePathFromUri(this, mImageUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                /*Just calculate in sample size*/
                options.inJustDecodeBounds = true;
                // The bounds-only decode feeds calculateInSampleSize with a 480x480 target, then
                // the second decode builds the downsampled bitmap.
                options.inPurgeable = true;
                BitmapFactory.decodeFile(filePath, options);
                options.inSampleSize = DorrivelUtil.calculateInSampleSize(options, 480, 480);
                options.inJustDecodeBounds = false;
                mUploadBitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (Throwable e) {
                DorrivelDebug.Log(TAG, "onCreate decode err[" + e.toString() + "]");
            }
        }

        // The screen stays open with an empty image view, and onUploadImageButtonClick does
        // nothing while the bitmap is null.
        if (mUploadBitmap == null) {
            Toast.makeText(this, getString(R.string.no_enough_memory), Toast.LENGTH_SHORT).show();
        } else {
            mUploadType = bundle.getByte("uploadType");
            mUploadImage = (ImageView) findViewById(R.id.upload_image);
            mUploadImage.setAdjustViewBounds(true);
            final Display d = getWindowManager().getDefaultDisplay();
            // Caps the preview at the display size less fixed pixel margins: 20 in width and 160
            // in height.
            mUploadImage.setMaxWidth(d.getWidth() - 20);
            mUploadImage.setMaxHeight(d.getHeight() - 160);
            mUploadImage.setImageBitmap(mUploadBitmap);
            DorrivelDebug.Log(TAG, "onCreate");
        }
    }

    @Override
    protected void onDestroy() {
        if (mRunnable != null && mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        // The progress dialog goes with this screen; the thread's later message then finds none.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
        // The bitmap is recycled after super.onDestroy, when the screen is being torn down.
        if (mUploadBitmap != null && !mUploadBitmap.isRecycled()) {
            mUploadBitmap.recycle();
            mUploadBitmap = null;
        }
    }

    /**
     * Leaves without setting a result; an upload thread already started keeps running.
     */
    public void onBackButtonClick(final View v) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        finish();
    }

    public void onUploadImageButtonClick(View view) {
        if (mUploadBitmap != null) {
            // The dialog is indeterminate. Compression at JPEG quality 40 runs on the calling
            // thread before the worker starts, so only the upload itself runs in the background.
            mDialog = ProgressDialog.show(this, "", getString(R.string.uploading), true);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            mUploadBitmap.compress(Bitmap.CompressFormat.JPEG, 40, os);
            mRunnable = new Runnable() {
                public void run() {
                    // The logon token is read when the thread runs. The (byte) 2 and the two zero
                    // arguments are passed as given.
                    final DorrivelPSStruct.UploadImageResult result = DorrivelPSUploadImage.uploadImage(
                            DorrivelNet.DORRIVEL_UPLOAD_PICTURE_URL,
                            (byte) 2, mUploadType, DorrivelService.getLogonToken(getApplicationContext()),
                            os.toByteArray(), 0, 0);

                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The message reaches handleMessage, which finishes the activity with the
                    // result.
                    Message msg = mHandler.obtainMessage(UPLOAD_IMAGE_RESULT, result);
                    mHandler.sendMessage(msg);
                }
            };
            new Thread(mRunnable).start();
        }
    }
}
