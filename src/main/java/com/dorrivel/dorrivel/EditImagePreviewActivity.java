/*
 * Shows a downsampled preview of the image at the intent's data Uri. The bitmap is recycled on
 * destroy. Tapping delete returns RESULT_OK so the caller can remove the image, while tapping the
 * preview simply closes the screen.
 */
package com.dorrivel.dorrivel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

public class EditImagePreviewActivity extends DorrivelActivityBase {
    private static final String TAG = EditImagePreviewActivity.class
            .getSimpleName();

    private ImageView mPreview = null;

    private Bitmap mPreviewBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_priview);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        DorrivelDebug.Log(TAG, "uri : " + uri);
        
        if (uri != null)
        {
            try
            {
                // Decodes in two passes. The first pass reads only the image dimensions;
                // calculateInSampleSize then picks a sample size for a 480x480 target from them,
                // and the second pass decodes the reduced bitmap.
                String path = DorrivelUtil.getImageFilePathFromUri( this,uri );
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                BitmapFactory.decodeFile( path,
                                          options );

                options.inSampleSize = DorrivelUtil.calculateInSampleSize( options,
                                                                 480,
                                                                 480 );
                options.inJustDecodeBounds = false;
                mPreviewBitmap = BitmapFactory.decodeFile( path,
                                                          options );
            }
            catch (Throwable e)
            {
                // decoding may fail, e.g. when running out of memory
                DorrivelDebug.Log( TAG, "onCreate decode err["+e.toString()+"]");                
            }
        }
        
        // If the Uri was null or decoding threw, mPreviewBitmap is still null and the view shows
        // no image.
        mPreview = (ImageView)findViewById( R.id.preview_image );
        mPreview.setAdjustViewBounds(true);
        Display d = getWindowManager().getDefaultDisplay();
        // The preview is limited to the screen size minus 20 pixels of width and 160 of height,
        // and adjustViewBounds keeps its aspect ratio.
        mPreview.setMaxWidth( d.getWidth()-20 );
        mPreview.setMaxHeight( d.getHeight()-160);
        mPreview.setImageBitmap( mPreviewBitmap );
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Recycled here because this activity created the bitmap. It is set to null so a second
        // recycle cannot occur.
        if (mPreviewBitmap != null)
        {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
        }
    }      

    public void onDeleteImageClick(View v) {
        /* 返回上一界面执行相应操作 */
        Intent intent = new Intent();
        // The empty result intent with RESULT_OK is the only signal that the user chose delete. A
        // plain finish returns the default canceled result.
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onImagePriviewClick(View v){
        finish();
    }
}
