/*
 * Shows the user's favorite messages through the shared message-list setup, using a selection on
 * FavoriteFlag=1. onCreate also queries the favorite URI with the same selection, newest release
 * time first. It shows a toast when there are none, loads the rows into the list and scrolls to
 * the top. A click opens the message with the enterprise and message ids of that row. The screen
 * reports itself as a main tab item.
 */
package com.dorrivel.dorrivel;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.util.DorrivelDebug;

public class FavoriteActivity extends MessageListCommonActivity {
    /* debug tag */
    public static final String TAG = FavoriteActivity.class.getSimpleName();
    /**
     * The same selection feeds both the shared list setup and the favorite query below, so the two
     * see the same rows.
     */
    private String mSelection = new String( "WIMessage.[FavoriteFlag]=1" );
    /* handler */
    private MessageListHandler mHandler = new MessageListHandler();

    /*
     * @see com.dorrivel.dorrivel.MessageListCommonActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState, mHandler );
        onCreateCommonInit(R.layout.favorite, mSelection);
        // The offline hint button is looked up before pageHeadOfflineHintShow, which uses
        // mOfflineHint.
        mOfflineHint = (Button)findViewById( R.id.offline_hint);
        pageHeadOfflineHintShow();
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long index ) {
                // The clicked position is used as the adapter index with no offset.
                ContentValues item = ( ContentValues )mAdapter.getItem( position );
                /* get enterprise id */
                int enterpriseId  = item.getAsInteger( "EnterpriseId" );
                /* get message id */
                int messageId  = item.getAsInteger( "MessageId" );
                /* start weimai item activity */
                WiMessageActivity.showActivity(FavoriteActivity.this, enterpriseId, messageId);
                
            }
        } );
        /*
         * get cursor
         */
        Cursor c = getContentResolver().query(DorrivelContentURI.WIFavoriteMessage.CONTENT_URI, mProjection, mSelection, null, "ReleaseTime DESC" );
        /* cursor is empty */
        if ( 0 == c.getCount() ) {
            /* prompt there is no favorite message */
            Toast.makeText( getApplicationContext(), getString( R.string.no_favorite_message ), 2000 ).show();
        }
        // The rows are converted even when there are none, so the empty case still reaches the
        // list.
        convertQueryResultToContentValues(c);
        mListView.setSelection(0);
    }
    
    @Override
    public boolean isMainTabItem() {
        // Returning true marks this screen as one of the main tabs.
        DorrivelDebug.Log(TAG, "isMainTabItem "+this);
        return true;
     }
}
