/*
 * Shows a welcome screen with one of twelve bundled asset images picked at random on each
 * creation, plus register and login clicks that open those screens. The back key is consumed and
 * turned into an exit message to the service rather than closing the activity. The screen reports
 * that it does not restore, and names the pre-login state as its restore state.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.util.Random;

public class WelcomeActivity extends DorrivelActivityBase {

    private static String TAG = "WelcomeActivity";

    /**
     * Names of asset files; any entry may be picked, so a name added here needs no other change.
     */
    private static final String mImage[] = { "welcome_image0.jpg", "welcome_image1.jpg",
            "welcome_image2.jpg", "welcome_image3.jpg", "welcome_image4.jpg",
            "welcome_image5.jpg", "welcome_image6.jpg", "welcome_image7.jpg", "welcome_image8.jpg",
            "welcome_image9.jpg", "welcome_image10.jpg", "welcome_image11.jpg",
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome);
        ImageView image = (ImageView) findViewById(R.id.welcome_image);
        Random random = new Random();
        // nextInt(length) returns 0 to length-1, so with twelve names the index is 0 to 11 and
        // always valid.
        int imageIndex = random.nextInt(mImage.length);
        DorrivelDebug.Log(TAG, "onCreate length[" + mImage.length + "] imageIndex[" + imageIndex + "]");

        Bitmap bmp = DorrivelUtil.decodeBitmapFromAssets(this, mImage[imageIndex]);
        // On a null decode the layout's own image is left in place.
        if (bmp != null)
            image.setImageBitmap(bmp);
    }

    public void registerClick(View view) {
        RegisterActivity.showActivity(this);
    }

    public void loginClick(View view) {
        LoginActivity.showActivity(this);
    }

    public static void showActivity(Context from) {

        Intent intent = new Intent(from, WelcomeActivity.class);
        // NEW_TASK lets a Context that is not an activity start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      
        // Returning true swallows back so the default finish never runs; every other key goes
        // through normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            DorrivelDebug.Log(TAG,"dispatchKeyEvent KEYCODE_BACK");
            sendMsgToService(DorrivelMessageId.DORRIVEL_EXIT,null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
    public boolean isRestore()
    { 
        DorrivelDebug.Log(TAG,"isRestore "+this);
       return false;
    }
    
    public byte getRestoreState(){
       return DorrivelService.STATE_PRELOGIN; 
    }
}
