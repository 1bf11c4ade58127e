/*
 * Shows a paged grid of categories read from the content provider, with a search box and a row of
 * dot images marking the current page. onCreate wires the search button and pager listener, then
 * initPage queries the categories and keeps that cursor open for the activity's life. resetPage
 * builds a fresh pager adapter and dot row from the cursor. A broadcast with the
 * orientation-change action rebuilds the pages so the grid fits the new screen size; onDestroy
 * unregisters that receiver and closes the cursor.
 */
package com.dorrivel.dorrivel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

public class WiSquareActivity extends DorrivelActivityBase {

    private static final String TAG = "WiSquareActivity";

    private WiSquarePagerAdapter mPagerAdapter ;

    private ViewPager mViewPager ;

    private Display mDisplay ;

    /**
     * Holds one ImageView per page, indexed by page number, which onPageSelected relies on.
     */
    LinearLayout mLayoutIndex ;

    private EditText mEdit = null ;
    
    private Button mSearch = null ;

    /**
     * Category rows read by every pager adapter resetPage builds, including their click listeners;
     * opened in initPage and closed only in onDestroy.
     */
    private Cursor mCursor = null ;
    
    /**
     * Every message goes to CommonHandler's own handling; the switch adds no case of its own.
     */
    private CommonHandler mHandler = new CommonHandler() {
        public void handleMessage(Message msg){        	
        	super.handleMessage(msg);
        	switch(msg.what){
        	  default:break;
        	  
        	}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,mHandler);

        setContentView(R.layout.wi_square);

        mEdit = (EditText)findViewById(R.id.wi_square_editor) ;

        mSearch = (Button)findViewById(R.id.wi_square_search) ;

        mSearch.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Empty input, as judged by isNullString, only shows a toast; otherwise the text
                // goes to the search screen and the box is cleared for the next search.
                if(DorrivelUtil.isNullString(mEdit.getText().toString())){
                    Toast.makeText(getApplicationContext(), R.string.search_error_no_input,
                        Toast.LENGTH_SHORT).show() ;
                }else{
                    WiSquareSearchActivity.showActivity(WiSquareActivity.this,mEdit.getText().toString()) ;
                 
                    mEdit.setText("") ;
                }
            }
        }) ;

        mViewPager = (ViewPager)findViewById(R.id.wi_square_pager) ;
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            public void onPageSelected(int page) {
                // Recolors every dot so only the selected page's dot is marked; this needs
                // mLayoutIndex to have exactly getCount children, which resetPage ensures.
                for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                    ImageView image = (ImageView) mLayoutIndex.getChildAt(i);
                    if (i == page) {
                        image.setImageResource(R.drawable.wi_selected);
                    } else {
                        image.setImageResource(R.drawable.wi_unselect);
                    }
                }
            }
        });

        initPage();
        
        IntentFilter f = new IntentFilter();
        f.addAction("BrodcastOrientationChange");
        registerReceiver(mBroadcastListener, f);
        
        mOfflineHint = (Button) findViewById(R.id.offline_hint);
        pageHeadOfflineHintShow();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBroadcastListener);
        mCursor.close();
        super.onDestroy();
    }

    private void initPage() {

        // Only categories with ServiceCount above zero, ordered by OrderId ascending; the pager
        // splits these rows into pages in that order.
        mCursor = getContentResolver().query(DorrivelContentURI.DorrivelCategory.CONTENT_URI,new String[]{"*"}, "ServiceCount> 0", null, "OrderId ASC") ;
        DorrivelDebug.Log(TAG, "initPage count[" + mCursor.getCount() + "]");

        mLayoutIndex = (LinearLayout) findViewById(R.id.linearLayout1);

        resetPage(); 
    }
    
    private void resetPage() {

        DorrivelDebug.Log(TAG, "resetPage");
        // The display is read again on each reset so the size after a rotation drives the column
        // and row counts.
        mDisplay = getWindowManager().getDefaultDisplay();
        
        mPagerAdapter = new WiSquarePagerAdapter(this,mCursor,mDisplay) ;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            mPagerAdapter.updateGridViewBackground(R.color.wi_square_orientation_landscape_bg_color) ;
        }
        
        mViewPager.setAdapter(mPagerAdapter) ;

        // Old dots are removed before one is added per page, so the dot count always matches the
        // new adapter's page count; the first dot starts marked.
        mLayoutIndex.removeAllViews();
        
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            ImageView image = new ImageView(this);
            if (i == 0) {
                image.setImageResource(R.drawable.wi_selected);
            } else {
                image.setImageResource(R.drawable.wi_unselect);
            }
            mLayoutIndex.addView(image, i);
        }
    }

    @Override
    public boolean isMainTabItem() {
        DorrivelDebug.Log(TAG, "isMainTabItem " + this);
        return true;
    }
    
    private BroadcastReceiver mBroadcastListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Landscape and portrait both trigger a full rebuild; any other orientation value
            // leaves the pages as they are.
            if(intent.getAction().equals("BrodcastOrientationChange") ){
                DorrivelDebug.Log(TAG,"BroadcastReceiver onReceive");
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    resetPage() ;
                }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    resetPage() ;
                }
                
            }
        }
    };

}
