/*
 * Shows the message list of one enterprise and keeps it filled from the local database and the
 * server. onCreate builds a selection that joins messages to their enterprise and keeps only rows
 * whose MessageOwner has the bit of value 2 set. It hands that selection to the shared list setup,
 * then asks the server for messages when the list is empty or the caller flagged new ones. The
 * title is set from the enterprise row's ServerName. Pull-to-refresh in direction 0 fetches newer
 * messages from the server. Direction 1 pages further rows from the local database, and turns to
 * the server only when those rows run out.
 */
package com.dorrivel.dorrivel;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.util.EmojiUtil;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.ArrayList;

public class CompanyActivity extends MessageListCommonActivity {
    /* debug tag */
    public static final String TAG = CompanyActivity.class.getSimpleName();
    /* enterprise id extra */
    public static final String EXTRA_ENTERPRISE_ID = "EnterpriseId";
    /* enterprise id */
    private int mEnterpriseId;
    /* hasNewMsg extra */
    public static final String EXTRA_HAVE_NEWMSG = "hasNewMsg";
    /* handler */
    private MessageListHandler mHandler = new MessageListHandler();

    /*
     * @see com.dorrivel.dorrivel.MessageListCommonActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        /* parse intent */
        Intent intent = getIntent();
        /* get bundle */
        Bundle bundle = intent.getExtras();
        /* get hasNewMsg */
        boolean isHaveNewMsg = bundle.getBoolean( EXTRA_HAVE_NEWMSG );
        /* get enterprise id */
        mEnterpriseId = bundle.getInt( EXTRA_ENTERPRISE_ID );
        // In the selection below, "&2=2" tests one bit: for example, MessageOwner 3 or 6 passes
        // and 1 or 4 does not. The selection uses only mEnterpriseId, so it can be built before
        // super.onCreate.
        DorrivelDebug.Log( TAG, "onCreate mEnterpriseId[" + mEnterpriseId + "]" );
        /* compose selection string */
        String selection = new String( "WIMessage.[MessageOwner]&2=2 AND WIMessage.[EnterpriseId]=Enterprise.[EnterpriseId] AND WIMessage.[EnterpriseId]="
                + mEnterpriseId );
        /* common create */
        super.onCreate( savedInstanceState, mHandler );
        /* common create init */
        onCreateCommonInit( R.layout.company, selection );
        /* set refresh listener */
        setOnRefreshListener();
        /* message list is 0, query from server */
        if( 0 == mAdapter.getCount() ) {
            // An empty list asks the server from message id 0. This relies on onCreateCommonInit
            // having already filled mAdapter from the selection.
            getNewWIMessages(mEnterpriseId, 0, 144, false);
        }
        /* there are new message */
        else if ( isHaveNewMsg ) {
            // When local messages exist, only a new-message flag triggers a fetch, starting from
            // getStartMessageId().
            getNewWIMessages(mEnterpriseId, getStartMessageId(), 144, false);
        }
        /* set on item click listener */
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long index ) {
                DorrivelDebug.Log(TAG,"onItemClick position[" + position + "] getCount["+mAdapter.getCount()+"]");
                // Position 0 is skipped and the item is read at position-1, so clicked rows are
                // shifted by one: position 1 maps to adapter item 0. The upper bound keeps
                // position-1 inside the adapter.
                if(position > 0 && position <= mAdapter.getCount()) {
                    ContentValues item = ( ContentValues )mAdapter.getItem( position-1 );
                    /* get enterprise id */
                    int enterpriseId  = item.getAsInteger("EnterpriseId");
                    /* get message id */
                    int messageId  = item.getAsInteger("MessageId");
                    /* start weimai item activity */
                    WiMessageActivity.showActivity(CompanyActivity.this, enterpriseId, messageId);
                }
            }
        } );
        /* get cursor */
        Cursor c = getContentResolver().query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI,
                new String[]{"*"}, "Enterprise.[EnterpriseId]="+mEnterpriseId,
                null, null);
        /* cursor is not empty */
        if( c.getCount() > 0 ) {
            // Only the first matching enterprise row is used. With no row, the title keeps
            // whatever the layout defines.
            c.moveToFirst();
            /* get title */
            TextView title = ( TextView )findViewById( R.id.company_title );
            title.setText( EmojiUtil.convertEmojiUnicodeCharToImage( getApplicationContext(), c.getString( c.getColumnIndex("ServerName") ) ) );
        }
        /* close cursor */
        c.close();
    }

    /*
     * entry company detail(同title的微片信息button事件)
     */
    public void entryCompanyDetail(View v){
        // entryCompanyDetail and TitleButtonCard both open the same detail screen for
        // mEnterpriseId.
        CompanyDetailActivity.showActivity(CompanyActivity.this, mEnterpriseId);
    }

    /**
     * Title中的微片信息Button
     * @param v
     */
    public void TitleButtonCard(View v){
        /* 跳转到微片的企业微片信息详情页面 */
        CompanyDetailActivity.showActivity(CompanyActivity.this, mEnterpriseId);
    }
    
    /**
     * 取消订阅
     * 
     * @param v
     */
    public void cancelSubcribe(View v) {
        // TODO　这里添加取消订阅（取消关注）
        return;
    }
    
    //**************************************************************************
    //
    // show activity function
    //
    //**************************************************************************
    /*
     * show company activity
     */
    public static void showActivity(Context context, int enterpriseId, boolean isHaveNewMsg){
        /* start company activity intent */
        Intent it = new Intent( context, CompanyActivity.class );
        // These keys are the ones onCreate reads. getBoolean falls back to false if the
        // new-message extra is absent.
        it.putExtra( EXTRA_ENTERPRISE_ID, enterpriseId );
        it.putExtra( EXTRA_HAVE_NEWMSG, isHaveNewMsg);
        context.startActivity( it );
    }

    //**************************************************************************
    //
    // internal functions
    //
    //**************************************************************************
    private void setOnRefreshListener() {
        ( ( DorrivelMessageListView )mListView ).SetOnRefreshListener( new DorrivelMessageListView.OnRefreshListener() {
            @Override
            public void onRefresh( int direct ) {
                /* message id */
                int msg_id = 0;
                /* get content values list */
                ArrayList<ContentValues> contentValuesList = getContentValuesList();
                // direct selects the source: 0 is the server, 1 is the local database, and any
                // other value does nothing.
                switch ( direct ) {
                    /* refresh from server */
                    case 0:
                        // The start id is the MessageId of the first loaded entry. With no entries
                        // it stays 0, the same start onCreate uses for an empty list.
                        if (contentValuesList.size() > 0) {
                            msg_id = contentValuesList.get( 0 ).getAsInteger( "MessageId" );
                        }
                        getNewWIMessages(mEnterpriseId, msg_id, 144, false);
                        break;

                    /* refresh from local database */
                    case 1:
                        /* message list count */
                        final int queryStart = contentValuesList.size();
                        // The number of entries already loaded becomes the id appended to the URI:
                        // with 20 entries the query goes to WIMessages/20.
                        DorrivelDebug.Log( TAG, "queryStart : " + queryStart );
                        /* compose uri */
                        Uri uri = ContentUris.withAppendedId( DorrivelContentURI.WIMessages.CONTENT_URI, queryStart );
                        // Must stay the same as the selection built in onCreate, or paging would
                        // return rows from a different set.
                        String selection = new String( "WIMessage.[MessageOwner]&2=2 AND WIMessage.[EnterpriseId]=Enterprise.[EnterpriseId] AND WIMessage.[EnterpriseId]="
                                                + mEnterpriseId );
                        /* query from database */
                        Cursor c = getContentResolver().query(uri, mProjection, selection, null,  "ReleaseTime DESC");
                        /* cursor is all used */
                        if( 0 == c.getCount() ) {
                            /* has more data */
                            boolean bHasMore = false;
                            /* close cursor first */
                            c.close();
                            // When local rows are used up, the enterprise row is read. A nonzero
                            // GroupChangeFlag restarts the server fetch from id 0 and returns
                            // early.
                            c = getContentResolver().query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI,
                                    new String[]{"*"}, "Enterprise.[EnterpriseId]="+mEnterpriseId,
                                    null, null);
                            if(c.getCount() > 0) {
                                c.moveToFirst();
                                if( 0 != c.getInt( c.getColumnIndex("GroupChangeFlag") ) ) {
                                    /* prompt get more new wi messages from server */
                                    c.close();
                                    getNewWIMessages( mEnterpriseId, 0, 144, false );
                                    return;
                                }
                            }
                            c.close();
                            // Otherwise the server is asked for messages starting at the last
                            // loaded entry, with 132 and true instead of 144 and false. For
                            // example, with 20 entries the id is taken from index 19.
                            if( !bHasMore ) {
                                /* get last message id from content values array list; with no items it stays 0 */
                                if( queryStart > 0 ) {
                                    msg_id = contentValuesList.get( queryStart-1 ).getAsInteger( "MessageId" );
                                }
                                /* get old wi messages start from msg_id */
                                getNewWIMessages( mEnterpriseId, msg_id, 132, true );
                            }
                            // Returns without onRefreshComplete or notifyDataSetChanged; the list
                            // is left as it is until the server request is handled.
                            return;
                        }

                        /* convert query result */
                        convertQueryResultToContentValues(c);
                        /* refresh complete */
                        ( ( DorrivelMessageListView )mListView ).onRefreshComplete( 0 );
                        /* notify data changed */
                        mAdapter.notifyDataSetChanged();

                        // New local rows are appended through convertQueryResultToContentValues,
                        // and the list is then told that refreshing has finished and its data
                        // changed.
                        break;

                    default:
                        break;
                }
            }
        } );
    }
}
