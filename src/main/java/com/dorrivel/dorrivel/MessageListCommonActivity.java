/*
 * Keeps an in-memory list of message rows (ContentValues) that backs a ListView. The list is
 * filled first from a content-provider query, then merged with server responses. getNewWIMessages
 * sends a subscribe request. MessageListHandler receives the response or the send result, updates
 * the database through the content resolver, merges rows in processReceivedWIMessages, sorts them
 * newest first and repositions the list. Favourite toggling stores the tapped row in mItemValue so
 * the response can update that row, and a broadcast receiver keeps rows in step with changes
 * reported by other screens. onCreateCommonInit builds the list, adapter and receiver registration
 * the other methods rely on, so it has to run first.
 */
package com.dorrivel.dorrivel;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSAddFavoriteMessageReq;
import com.dorrivel.dorrivel.ps.DorrivelPSAddFavoriteMessageRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribeWIMessageReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribeWIMessageRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.sys.DorrivelStruct;
import com.dorrivel.dorrivel.util.ImageCache;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class MessageListCommonActivity extends DorrivelActivityBase {
    public static final String TAG = MessageListCommonActivity.class.getSimpleName();

    public static final int GET_FAVORITE_MESSAGE_FINISHED = 0;
    public static final int GET_SUBSCRIBE_MESSAGE_FINISHED = 1;

    /**
     * Sort clause for the provider query, so rows come newest first; the comparators used after
     * merges keep the same descending ReleaseTime order.
     */
    public static final String QUERY_ORDER = "ReleaseTime DESC";
    /**
     * Each name is read from the query cursor by column name with getInt and copied under the same
     * key by convertQueryResultToContentValues.
     */
    private static final String[] mKeysHasIntegerValue = new String[] {
        "EnterpriseId", "MessageId", "ReleaseTime", "ExpireFlag", "StartTime", "EndTime", 
        "CommentNum", "FavoriteNum", "FavoriteFlag", "MessageOwner"
    };
    
    /**
     * Each name is read from the query cursor with getString and copied under the same key, next
     * to the integer columns above.
     */
    private static final String[] mKeysHasStringValue = new String[] {
        "MessageContent", "PicturePath", "PictureUrl", "VedioPreview", "MessageSender", "VedioUrl"
    };
    
    /**
     * Static, so one value is shared by every instance of this class and its subclasses.
     * getNewWIMessages sets it, and the handler reads it to pick the scroll target and toast text.
     * The handler clears it after each subscribe response or send result.
     */
    private static boolean isGetLatestMessage = false;

    private ImageView mImageView;
    private ProgressBar mProgress;
    
    /**
     * Projection used by getQueryResultCursor: all columns of WIMessage.
     */
    public String[] mProjection = new String[] {
        "WIMessage.*"
    };
    
    public ListView mListView = null;
    public MessageListAdapter mAdapter = null;
    
    /**
     * Rows shown by the adapter built from this list in onCreateCommonInit. Every in-place change
     * here is followed by notifyDataSetChanged.
     */
    private ArrayList<ContentValues> mContentValuesList;

    /**
     * Row whose favourite button was tapped most recently. The favourite response reads
     * FavoriteNum from it and writes the new count and flag back into it, so it must still hold
     * that row when the response arrives.
     */
    private ContentValues mItemValue;
    
    /**
     * Direction of the pending favourite request: true adds, false cancels. It picks the count
     * step and the toast text in the response.
     */
    private boolean mIsAddFavorite = true;

    /**
     * Subtracted from the display width and height to cap the popup image size in
     * initImageViewSetting.
     */
    private static final int IMAGE_FRAME_WIDTH_OFFSET = 20;
    private static final int IMAGE_FRAME_HEIGHT_OFFSET = 160;
    
    private PopupWindow mPopup;
    private Bitmap mPopupBmpImage = null;
    
    /**
     * Derived from bit 0x80 of the request flag. It chooses the MessageOwner value written on
     * merge and which cleanup branch deleteUnsuccessionData takes.
     */
    private boolean mIsFromHomePage = true;
    /**
     * Copied from the profile's isNeedReloadMessages on each request. It makes the response clear
     * the list and, for the home page, reset that profile value.
     */
    private boolean mIsNeedReLoad = false;
    /**
     * Set only for enterprise-page latest-message requests. resetGroupChangedFlag and the non-home
     * branch of deleteUnsuccessionData read it.
     */
    private int mEnterpriseId;

    /**
     * Image cache shared through AsyncDataLoader, used by the popup and the download task.
     */
    private ImageCache mImageCache = AsyncDataLoader.getImageCache();
    
    /**
     * Refresh button and progress bar swap visibility: the request hides the button and shows
     * progress, and resetRefreshUI reverses this.
     */
    private Button refreshBtn = null;
    private ProgressBar refreshPrg = null;
    
    /**
     * True when the enterprise's GroupChangeFlag was nonzero at request time. The response then
     * clears the list and resets the flag in the database.
     */
    private boolean mGroupChanged = false;
 
    @Override
    protected void onCreate(Bundle savedInstanceState, DorrivelActivityBase.CommonHandler handler) {
        super.onCreate(savedInstanceState, handler);
    }

    /**
     * resId is the layout to inflate and selectArg the where clause for the initial load. The
     * favorite layout skips the database load and starts with an empty list. For other layouts, an
     * empty query result shows the list's loading animation. The three broadcast actions
     * registered at the end are handled by mBroadcastListener.
     */
    public void onCreateCommonInit(int resId, String selectArg) {
        setContentView(resId);
        mListView = (ListView) findViewById(android.R.id.list);
        // Starts true so the favorite layout, which loads nothing here, never shows the loading
        // animation.
        boolean isMsgLoaded = true;
        mContentValuesList = new ArrayList<ContentValues>();

        refreshBtn = (Button) findViewById(R.id.button1);
        refreshPrg = (ProgressBar) findViewById(R.id.refresh_progressBar);
        
        if (resId != R.layout.favorite) {
            // getQueryResultCursor returns null for an empty result, and
            // convertQueryResultToContentValues then returns false, which triggers the loading
            // animation below.
            isMsgLoaded = convertQueryResultToContentValues(getQueryResultCursor(0, selectArg));
        }

        if(resId == R.layout.home) {
            refreshBtn = (Button) findViewById(R.id.button1);
            refreshPrg = (ProgressBar) findViewById(R.id.refresh_progressBar);
        }

        // The cast requires the layout's android.R.id.list view to be a DorrivelMessageListView;
        // any other ListView throws ClassCastException here.
        mAdapter = new MessageListAdapter(MessageListCommonActivity.this, mContentValuesList, (DorrivelMessageListView)mListView);

        mListView.setAdapter(mAdapter);
        mListView.setItemsCanFocus(true);

        if (!isMsgLoaded) {
            ((DorrivelMessageListView) mListView).showLoadingAnimation(true);
        }
        
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
            }
        }, 100);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("BrodcastCancelSubscribedEnterprise");
        filter.addAction("BrodcastAddCancelFavorite");
        filter.addAction("BrodcastCommentAndFavoriteCount");
        
        // Registered here and unregistered in onDestroy, so onDestroy depends on this method
        // having run.
        registerReceiver(mBroadcastListener, filter);
    }

    @Override
    protected void onStop() {
        AsyncDataLoader.getAsyncLoaderInstance(this.getApplicationContext()).unlockLoadData();
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        // Must come before the listener field is nulled below, because a null reference could no
        // longer be unregistered.
        unregisterReceiver(mBroadcastListener);
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
        mImageCache = null;
        mContentValuesList = null;
        mAdapter = null;
        mBroadcastListener = null;
        mItemValue = null;

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DorrivelDebug.Log(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Runs the base handling first, then reacts to the subscribe response, the favourite response
     * and the send result. Other message codes get only the base handling.
     */
    public class MessageListHandler extends CommonHandler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            // Subscribe response. The order matters: reset the refresh UI, optionally wipe data,
            // apply the reload and group-change clearing, merge, reposition, then toast.
            // isGetLatestMessage is cleared only at the end because the selection and toast steps
            // read it.
            case 401:
                DorrivelDebug.Log(TAG, "handleMessage GET_SUBSCRIBE_WIMESSAGE_RSP : mIsNeedReLoad = " +  mIsNeedReLoad + ", mGroupChanged = " + mGroupChanged);

                DorrivelPSGetSubscribeWIMessageRsp getMessageRsp = (DorrivelPSGetSubscribeWIMessageRsp) getUASfromDorrivelNetMsg(msg.obj);

                resetRefreshUI();
                
                // A response that reports no succession for a latest-messages request drops stored
                // rows through deleteUnsuccessionData and empties the displayed list before the
                // new rows are merged.
                if (!getMessageRsp.isSuccession() && isGetLatestMessage) {
                    deleteUnsuccessionData();
                    deleteCurrentList();
                }
                
                // Reload requested by the profile flag. The home page or a group change empties
                // the list. For the home page the stored messages are updated and the profile flag
                // is cleared, so the next request no longer forces msgId 0.
                if (mIsNeedReLoad ) {
                    if (mIsFromHomePage || mGroupChanged) {
                        deleteCurrentList();
                        
                        if (mGroupChanged) {
                            mGroupChanged = false;
                            resetGroupChangedFlag(mEnterpriseId);
                        }
                    }
                    
                    mIsNeedReLoad = false;
                    
                    if (mIsFromHomePage) {
                        DorrivelActivityCommon.updateDBOnReloadMessages(getApplicationContext());
                        DorrivelProfile.getInstance(getApplicationContext()).setBoolean("isNeedReloadMessages", false);
                    }
                    
                } 
                
                // Covers a group change when no reload was requested. If the block above already
                // handled it, the flag is false by now and nothing runs twice.
                if (mGroupChanged) {
                    deleteCurrentList();
                    mGroupChanged = false;
                    resetGroupChangedFlag(mEnterpriseId);
                }
                
                ContentValues[] values = getMessageRsp.getSubscribeWIMessageContentValues();
                
                // Merges into the database and list, and returns how many values were closed
                // messages.
                int closedCount = processReceivedWIMessages(values);

                setSelectionAfterGetMessage();
                
                // Example: 5 values with 2 closed gives an update toast with count 3 for a latest
                // request and no toast for a load-more. With 5 of 5 closed, or null values, the
                // no-new or no-more text is chosen by isGetLatestMessage.
                if (values == null || values.length == closedCount) {
                    Toast.makeText(MessageListCommonActivity.this.getApplicationContext(),
                            isGetLatestMessage?getString(R.string.no_new_message):getString(R.string.no_more_message), 
                            2000).show();
                } else {
                    if (isGetLatestMessage) {
                        Toast.makeText(MessageListCommonActivity.this.getApplicationContext(), 
                                "您有" + (values.length - closedCount)+ "条更新", 
                                2000).show();
                    }
                }

                isGetLatestMessage = false;
                break;
            // Favourite response. The request and the response are both read from the same net
            // message, so the request's isAdd and MessageId describe what the server answered.
            case 481:
                DorrivelDebug.Log(TAG, "handleMessage ADD_FAVORITE_MESSAGE_RSP");
                
                DorrivelPSAddFavoriteMessageReq addFavoriteReq = (DorrivelPSAddFavoriteMessageReq) getUACfromDorrivelNetMsg(msg.obj);
                DorrivelPSAddFavoriteMessageRsp addFavoriteRsp = (DorrivelPSAddFavoriteMessageRsp) getUASfromDorrivelNetMsg(msg.obj);
                dismissWaitingPopupWindow();
                
                if (addFavoriteRsp != null && addFavoriteReq != null) {
                    int resId;
                    // Only error ids -9, 1 and 0 are handled; any other value shows nothing beyond
                    // dismissing the waiting popup. -9 shows the same string
                    // showFavoriteNotification uses when isCanAddFavorite refuses.
                    switch (addFavoriteRsp.getErrorId()) {
                        case -9:
                            resId = R.string.favorite_error;
                            Toast.makeText(getApplicationContext(), resId , Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            dismissWaitingPopupWindow();
                            
                            if (mIsAddFavorite) {
                              resId = R.string.add_favorite_failed;
                          } else {
                              resId = R.string.cancel_favorite_failed;
                          }
                          
                          Toast.makeText(getApplicationContext(), getString(resId), 2000).show();
                          break;

                        // Success. The new count is computed from the in-memory row, not from the
                        // database. Example: FavoriteNum 3 and adding gives 4, which is written to
                        // the provider row, the in-memory row and the global favourite counter.
                        case 0:
                            DorrivelDebug.Log(TAG, "handleMessage ADD_FAVORITE_MESSAGE_RSP IsAdd[" + addFavoriteReq.getIsAdd() + "] MessageId[" + addFavoriteReq.getMessageId() + "]");
                            
                            ContentValues contentValue = new ContentValues();
                            // getAsInteger is unboxed, so the tapped row must carry FavoriteNum;
                            // rows built by convertQueryResultToContentValues always do.
                            int num = mItemValue.getAsInteger("FavoriteNum");
                            if (mIsAddFavorite) {
                                num++;
                            } else {
                                num--;
                            }
                            
                            if(mIsAddFavorite) {
                                DorrivelUtil.favoriteCountIncrecement();
                            } else {
                                DorrivelUtil.favoriteCountDecrement();
                            }
                            
                            // The flag comes from the request's isAdd while the count step came
                            // from mIsAddFavorite; both were set from the same tap in
                            // showFavoriteNotification.
                            contentValue.put("FavoriteFlag", addFavoriteReq.getIsAdd() ? 1 : 0);
                            contentValue.put("FavoriteNum", num);
                            
                            // Message ids are integers concatenated directly into the where
                            // clause.
                            String where = "MessageId" + "=" + addFavoriteReq.getMessageId();

                            getContentResolver().update(DorrivelContentURI.WIMessages.CONTENT_URI, contentValue, where, null);
                            
                            dismissWaitingPopupWindow();
                            
                            if (mIsAddFavorite) {
                              resId = R.string.add_favorite_success;
                          } else {
                              resId = R.string.cancel_favorite_success;
                          }
                          
                          Toast.makeText(getApplicationContext(), getString(resId), 2000).show();
                          
                            mItemValue.put("FavoriteNum", num);
                            mItemValue.put("FavoriteFlag", addFavoriteReq.getIsAdd() ? 1:0);

                            // Redraws so the tapped row shows the new count and flag.
                            mAdapter.notifyDataSetChanged();

                            DorrivelActivityCommon.sendBroadcastAddCancelFavorite(MessageListCommonActivity.this,
                                    addFavoriteReq.getMessageId(), addFavoriteReq.getIsAdd() ? 1 : 0);  
                            
                            break;
                    }
                }
                break;
            // The send itself failed or finished without a subscribe response, so the refresh UI
            // and the flags are reset the same way a response would reset them, and a favourite's
            // waiting popup goes.
            case DorrivelMessageId.DORRIVEL_SEND_RESULT:
                // Non-favourite ids: a subscribe request also ends with the refresh UI restored
                // and the selection updated, so the list's refresh state is finished either way.
                DorrivelNetSendResult sendResult = (DorrivelNetSendResult) msg.obj;

                resetRefreshUI();
                dismissWaitingPopupWindow();
                
                // Only the in-memory flag is cleared; the enterprise's GroupChangeFlag stays set
                // in the database, so the next latest request for it again forces msgId 0.
                if (mGroupChanged) {
                    mGroupChanged = false;
                }

                setSelectionAfterGetMessage();

                isGetLatestMessage = false;

                // A toast appears only when the result is not ERROR_NONE.
                if (DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult) {
                    Toast.makeText(MessageListCommonActivity.this.getApplicationContext(), R.string.send_fail,
                            Toast.LENGTH_SHORT).show();
                }
                
                break;
            }
        }
    
    }
    
    /**
     * enterpriseId and msgId describe where to fetch from, and flag carries the origin and latest
     * bits. isLoadMoreData only changes the log line. The steps run in this order: derive flags,
     * clear unread counts, possibly override msgId, switch the refresh UI, send.
     */
    public void getNewWIMessages(int enterpriseId, int msgId, int flag, 
            boolean isLoadMoreData) {
        
        // Bit 0x80 set means the request did not come from the home page; clear means it did.
        // Example: flag 0x90 gives mIsFromHomePage false and isGetLatestMessage true, because
        // 0x10 is also set.
        mIsFromHomePage = (flag & 0x80) != 0x80;
        // Bit 0x02 alone also counts as a latest-messages request; for example, flag 0x02 gives
        // true.
        isGetLatestMessage = (flag & 0x10) == 0x10 ||
                (flag & 0x02) == 0x02;
        
        // A latest request from the home page zeroes every enterprise's unread count directly in
        // SQLite, then broadcasts with -1 ids.
        if (isGetLatestMessage && mIsFromHomePage) {
            DorrivelDB dbHelper = new DorrivelDB(getApplicationContext());

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            db.execSQL("update Enterprise set UnreadMsgCount=0 where UnreadMsgCount<>0");

            db.close();
            
            DorrivelActivityCommon.sendBroadcastToFollowedView(getApplicationContext(), -1, -1);
        }

        // Read fresh on every call. The subscribe response clears it for the home page after the
        // reload is applied.
        mIsNeedReLoad = DorrivelProfile.getInstance(getApplicationContext()).getBoolean("isNeedReloadMessages", false);
        
        // A pending reload from the home page replaces the caller's msgId with 0; the response
        // then empties the list before merging.
        if(mIsNeedReLoad && mIsFromHomePage) {
            msgId = 0;
        } else if (!mIsFromHomePage && isGetLatestMessage) {
            mEnterpriseId = enterpriseId;
            
            Cursor c = getContentResolver().query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, new String[] {"*"}, 
                    "Enterprise.[EnterpriseId]=" + enterpriseId,
                    null, 
                    null
                    );

            if (c.getCount() > 0) {
                c.moveToFirst();
                
                // A nonzero GroupChangeFlag forces msgId 0, marks the group as changed, and sets
                // MessageOwner to MESSAGE_OWNER_FAVORITE on every stored message of this
                // enterprise before the refetch.
                if (c.getInt(c.getColumnIndex("GroupChangeFlag")) != 0) {
                    msgId = 0;

                    mGroupChanged = true;
                    
                    ContentValues values = new ContentValues();
                    
                    values.put("MessageOwner", DorrivelDB.MESSAGE_OWNER_FAVORITE);
                    
                    getContentResolver().update(DorrivelContentURI.WIMessages.CONTENT_URI, 
                            values, 
                            "WIMessage.[EnterpriseId]=" + enterpriseId,
                            null);
                }
            }
            
            c.close();
        } 
        
        if (!isLoadMoreData) {
            DorrivelDebug.Log(TAG, "LOADING_LATEST_INFO---msgId : " + msgId);
        } else {
            DorrivelDebug.Log(TAG, "LOADING_MORE_INFO---msgId " + msgId);
        }

        // Hidden here and restored by resetRefreshUI in both the subscribe response and the
        // send-result cases.
        if (refreshBtn != null) {
            refreshBtn.setVisibility(View.GONE);
        }
        if (refreshPrg != null) {
            refreshPrg.setVisibility(View.VISIBLE);
        }
        
        DorrivelPSGetSubscribeWIMessageReq req = new DorrivelPSGetSubscribeWIMessageReq();
        
        req.setRequestConfigDetails(enterpriseId, msgId, flag);
        // The request carries mActivityMessenger as the reply target for the response.
        sendMsgToServer(new DorrivelNetMsg(req, mActivityMessenger));
    }
    
    /**
     * Every branch ends at the shared notifyDataSetChanged at the bottom, so any list edit is
     * redrawn once.
     */
    private BroadcastReceiver mBroadcastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BrodcastCancelSubscribedEnterprise")) {
                DorrivelDebug.Log(TAG, "BroadcastReceiver onReceive BRODCAST_CANCEL_SUBSCRIBED_ACTION");
                // Cancelling a subscription removes all rows of that enterprise, except when the
                // delivered context's class is FavoriteActivity, where favourites stay visible.
                int enterpriseId = intent.getExtras().getInt("EnterpriseId");

                ArrayList<ContentValues> list = getContentValuesList();
                Iterator<ContentValues> iter = list.iterator();

                if (context.getClass() != FavoriteActivity.class) {
                    while (iter.hasNext()) {
                        ContentValues temp = iter.next();
                        if (temp.getAsInteger("EnterpriseId") == enterpriseId) {
                            iter.remove();
                        }
                    }
                }

                // With a footer present, the list's refresh state is finished in load-more mode.
                if (mListView.getFooterViewsCount() > 0) {
                    ((DorrivelMessageListView) mListView).onRefreshComplete(0);
                }
                
            } else if (intent.getAction().equals("BrodcastAddCancelFavorite")) {
                DorrivelDebug.Log(TAG, "BroadcastReceiver onReceive BRODCAST_ADD_CANCEL_FAVORITE_ACTION");

                // Only the first row with a matching MessageId gets the new flag.
                int msgId = intent.getExtras().getInt("MessageId");
                int flag = intent.getExtras().getInt("FavoriteFlag");

                ArrayList<ContentValues> list = mContentValuesList;

                for (ContentValues temp : list) {
                    if (temp.getAsInteger("MessageId") == msgId) {
                        temp.put("FavoriteFlag", flag);
                        break;
                    }
                }

                // On the favourites screen, an added favourite's first serialized row is appended
                // and the list re-sorted newest first. Then every row with FavoriteFlag 0 is
                // removed. Example: cancelling message 7 sets its flag to 0 above, and this loop
                // drops it.
                if (context.getClass() == FavoriteActivity.class) {
                    list = getContentValuesList();
                    if (flag > 0) {
                        @SuppressWarnings("unchecked")
                        ArrayList<ContentValues> contentResults = (ArrayList<ContentValues>)intent.getSerializableExtra("MessageContent");
                        
                        if (contentResults != null && contentResults.size() > 0) {
                            list.add(contentResults.get(0));
                            
                            if (list.size() > 1) {
                                Collections.sort(list, new Comparator<ContentValues>() {
                                    
                                    @Override
                                    public int compare(ContentValues lhs, ContentValues rhs) {
                                        return rhs.getAsInteger("ReleaseTime").compareTo(lhs.getAsInteger("ReleaseTime"));
                                    }
                                });
                            }
                        }
                    } 

                    Iterator<ContentValues> iter = list.iterator();
                    while (iter.hasNext()) {
                        ContentValues temp = iter.next();
                        if (temp.getAsInteger("FavoriteFlag") == 0) {
                            iter.remove();
                        }
                    }
                }
            } else if (intent.getAction().equals("BrodcastCommentAndFavoriteCount")) {
                // Missing extras default to 0, so a broadcast without counts would set both counts
                // of the matched row to 0.
                int enterpriseId = intent.getIntExtra("EnterpriseId", 0);
                int messageId = intent.getIntExtra("MessageId", 0);
                int commentCount = intent.getIntExtra("CommentCount", 0);
                int favoriteCount = intent.getIntExtra("FavoriteCount", 0);

                DorrivelDebug.Log(TAG, "BRODCAST_COMMENT_AND_FAVORITE_COUNT" + " enterpriseId[" + enterpriseId + "]" + " messageId[" + messageId + "]"
                        + " commentCount["+ commentCount + "]" + " favoriteCount[" + favoriteCount + "]");

                ArrayList<ContentValues> list = mContentValuesList;

                for (ContentValues temp : list) {
                    if (temp.getAsInteger("MessageId") == messageId) {
                        temp.put("CommentNum", commentCount);
                        temp.put("FavoriteNum", favoriteCount);
                        break;
                    }
                }
            }

            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns the live list, not a copy; callers such as the receiver and deleteCurrentList modify
     * it in place.
     */
    public ArrayList<ContentValues> getContentValuesList() {
        return mContentValuesList;
    }
    
    public void EnterOrgInforView(View v) {
        // The view's tag must be an Integer enterprise id; the cast and unboxing fail otherwise.
        int enterpriseId = (Integer) v.getTag();
        DorrivelDebug.Log(TAG, "EnterOrgInforView enterpriseId["+ enterpriseId + "]");
        CompanyDetailActivity.showActivity(MessageListCommonActivity.this, enterpriseId);
    }

    public void EnterCommentView(View v) {
        // The view's tag must be a WiMessageId holding both ids passed to the comment screen.
        DorrivelStruct.WiMessageId wimessageId = (DorrivelStruct.WiMessageId) v.getTag();
        DorrivelDebug.Log(TAG, "EnterOrgInforView mEnterpriseId[" + wimessageId.mEnterpriseId + "]" + " mMessageId[" + wimessageId.mMessageId + "]");
        CommentActivity.showActivity(MessageListCommonActivity.this, wimessageId.mEnterpriseId, wimessageId.mMessageId, CommentActivity.COMMENT_TYPE_WI_MESSAGE_COMMENT);
    }

    public void ShowShareMenu(View v) {
    }

    /**
     * The view's tag is the row's ContentValues. FavoriteFlag 0 or a missing key means add, and
     * any other value means cancel. Only adds are checked against isCanAddFavorite. Otherwise a
     * waiting popup appears, which the favourite response or send result dismisses.
     */
    public void showFavoriteNotification(View v) {

        mItemValue = (ContentValues) v.getTag();

        mIsAddFavorite = true;
        
        if (mItemValue.containsKey("FavoriteFlag")) {
            mIsAddFavorite = mItemValue.getAsInteger("FavoriteFlag") == 0;
        }
        
        if (mIsAddFavorite && !DorrivelUtil.isCanAddFavorite()) {
            Toast.makeText(getApplicationContext(), R.string.favorite_error, Toast.LENGTH_SHORT).show();
        } else {
            showWaitingPopupWindow(v);

            // getAsInteger is unboxed, so the row must carry MessageId and EnterpriseId.
            int msgId = mItemValue.getAsInteger("MessageId");
            DorrivelPSAddFavoriteMessageReq req = new DorrivelPSAddFavoriteMessageReq(
                    mItemValue.getAsInteger("EnterpriseId"), msgId, mIsAddFavorite);
            DorrivelNetMsg msg = new DorrivelNetMsg(req, mActivityMessenger);
            sendMsgToServer(msg);
        }
    }
    
    /**
     * Dismisses the popup, recycles the shown bitmap, and cancels a download that is still
     * running, so a late result cannot target a closed popup. Each step checks for null, so
     * repeated calls are harmless.
     */
    private void dismissPopupProcess() {
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
        
        if (mPopupBmpImage != null && !mPopupBmpImage.isRecycled()) {
            mPopupBmpImage.recycle();
            mPopupBmpImage = null;
        }
        
        if (mAsyncLoader != null) {
            if (mAsyncLoader.getStatus() == AsyncTask.Status.RUNNING) {
                mAsyncLoader.cancel(true);
            }
            mAsyncLoader = null;
        }
    }
    
    public void dismissImage(View v) {
        DorrivelDebug.Log(TAG, "mPopup.dismiss");
        dismissPopupProcess();
    }
    
    private class AsyncImageDownLoader extends AsyncTask<String, String, Bitmap> {
       
        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs off the UI thread; the bitmap is cached so reopening the same URL skips the
            // network. The popup's field is set only in onPostExecute, which a dismissed popup's
            // cancelled task never reaches.
            Bitmap bm = DorrivelUtil.loadImageFromURL(params[0]);
            
            if (bm != null) {
                mImageCache.addBitmapToCache(params[0], bm);
            }
            
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            // The result is stored even when null. The null branch shows the placeholder picture
            // and a toast: mHttpRspCode 200 gives the decode-error string, and any other value
            // shows the code.
            mPopupBmpImage = bm;
            
            if (bm != null) {
                mProgress.setVisibility(View.GONE);
                mImageView.setImageResource(0);
                mImageView.setImageBitmap(bm);
            } else {
                mProgress.setVisibility(View.GONE);
                mImageView.setImageResource(R.drawable.content_pic);
                if (mHttpRspCode == 200) {
                    Toast.makeText(MessageListCommonActivity.this.getApplicationContext(),
                            R.string.decode_pic_error,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MessageListCommonActivity.this.getApplicationContext(),
                            "Http error code : " + mHttpRspCode,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private int mHttpRspCode = 200;
    private AsyncImageDownLoader mAsyncLoader = null;
    
    /**
     * Caps the image to the display minus the offsets. Example: a 720x1280 display gives a maximum
     * of 700x1120. It also finds the progress bar the loader hides.
     */
    public void initImageViewSetting(View view) {
        mImageView = (ImageView) view.findViewById(R.id.popup_view_content);
        
        Display d = getWindowManager().getDefaultDisplay();
        mImageView.setAdjustViewBounds(true);
        mImageView.setMaxWidth(d.getWidth() - IMAGE_FRAME_WIDTH_OFFSET);
        mImageView.setMaxHeight(d.getHeight() - IMAGE_FRAME_HEIGHT_OFFSET);
        
        mProgress = (ProgressBar) view.findViewById(R.id.progressBar1);
    }
    
    /**
     * Builds the full-size URL by dropping an l_ prefix from the last path segment. Example:
     * a/b/l_x.jpg becomes a/b/x.jpg. A URL without a slash gives last -1, so the whole string is
     * the name and the path is empty.
     */
    public void onViewOriginalImageClick(View view) {
        if (mImageView != null) {
            String backgroundURL = (String) mImageView.getTag();

            if (backgroundURL != null) {
                int last = backgroundURL.lastIndexOf("/");
                int lastWithPrefix = last + 1;
                String imgName = backgroundURL.substring(lastWithPrefix);
                
                if (imgName.startsWith("l_")) {
                    imgName = imgName.substring("l_".length());
                }

                String path = backgroundURL.substring(0, lastWithPrefix);

                backgroundURL = path + imgName;

                // The popup is closed before the viewer opens, so its bitmap and download do not
                // outlive it.
                if (mPopup != null) {
                    dismissPopupProcess();
                }

                DorrivelImageView.showActivity(MessageListCommonActivity.this, backgroundURL, true);
            }
        }
    }

    /**
     * The tag is a URL string. A Vedio prefix opens the rest of the string in the browser
     * activity, and the bare word Vedio does nothing. Other URLs open a full-screen popup that
     * looks in the memory cache, then the disk cache, and downloads only when both miss.
     */
    public void showImageInPopuoWindow(View img) {
        String backgroundURL = (String) img.getTag();

        if (backgroundURL.startsWith("Vedio")) {
            if (!backgroundURL.equals("Vedio")) {
                BroswerActivity.showActivity(this,
                        backgroundURL.substring("Vedio".length()));
            }
        } else {
            LayoutInflater inflater = LayoutInflater.from(MessageListCommonActivity.this);
            View popupContentView = inflater.inflate(R.layout.image_popup, null, false);

            // Focusable and full-screen, so touches go to the popup until it is dismissed.
            mPopup = new PopupWindow(popupContentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
            mPopup.showAtLocation(img, Gravity.CENTER, 0, 0);

            // Must run after inflating and before the tag and cache steps, because they use
            // mImageView and mProgress set here.
            initImageViewSetting(popupContentView);
            
            mImageView.setTag(backgroundURL);
            
            mPopupBmpImage = mImageCache.getBitmapFromMemCache(backgroundURL);
            
            if (mPopupBmpImage == null) {
                mPopupBmpImage = mImageCache.getBitmapFromDiskCache(backgroundURL);

                if (mPopupBmpImage == null) {
                    mAsyncLoader = new AsyncImageDownLoader();
                    // Returns with the progress bar still visible; onPostExecute hides it when the
                    // download ends.
                    mAsyncLoader.execute(backgroundURL);
                    return;
                }
            } 

            // Cache hits skip the download, so the progress bar is hidden at once.
            mProgress.setVisibility(View.GONE);
            mImageView.setImageResource(0);
            mImageView.setImageBitmap(mPopupBmpImage);
        }
    }
    
    /**
     * For a latest request it scrolls to the top: position 0 without a header, or 1 with a header
     * when rows exist. Otherwise it scrolls to the last row; for example, count 10 selects 9. It
     * reads isGetLatestMessage, so callers must run it before clearing that flag.
     */
    public void setSelectionAfterGetMessage() {
        if (mAdapter != null && mListView != null) {
            int count = mAdapter.getCount();
            
            if (isGetLatestMessage) {
                if (mListView.getHeaderViewsCount() == 0) {
                    mListView.setSelection(0);

                } else {
                    if (count > 0) {
                        mListView.setSelection(1);
                    }
                }
                DorrivelDebug.Log(TAG, "setSelectionAfterGetMessage ---- onRefreshComplete(1)");
                
                ((DorrivelMessageListView) mListView).onRefreshComplete(1);
            } else {
                mListView.setSelection(count > 0 ? count -1 : 0);

                DorrivelDebug.Log(TAG, "setSelectionAfterGetMessage ---- onRefreshComplete(0)");
                ((DorrivelMessageListView) mListView).onRefreshComplete(0);
            }
            
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * The list is kept sorted newest first, so this is the newest row's MessageId, or 0 when the
     * list is empty.
     */
    public int getStartMessageId() {
        return mContentValuesList.size() != 0 ? mContentValuesList.get(0).getAsInteger("MessageId") : 0;
    }
    
    /**
     * The id is appended to the WIMessages URI; onCreateCommonInit passes 0. It returns a cursor
     * already on its first row, or null after closing an empty one; the caller owns and closes a
     * non-null cursor.
     */
    public Cursor getQueryResultCursor(int currentMessageId, String selection) {
        Uri uri = ContentUris.withAppendedId(DorrivelContentURI.WIMessages.CONTENT_URI, currentMessageId);
        Cursor c = getContentResolver().query(uri, 
                mProjection, 
                selection, 
                null, 
                QUERY_ORDER); 

        if (c.getCount() > 0) {
            c.moveToFirst();
        } else {
            c.close();
            c = null;
        }

        return c;
    }

    /**
     * Appends one ContentValues per cursor row to the existing list without clearing it. The
     * cursor is closed in both branches. It returns true only when there was at least one row.
     */
    public boolean convertQueryResultToContentValues(Cursor c){
        if (c != null && c.getCount() > 0) {
            int i = 0;
            int sizeKeysHasIntegerType = mKeysHasIntegerValue.length,
                sizeKeysHasStringType = mKeysHasStringValue.length;
            
            // The post-increment walks positions 0 through count-1; moveToPosition(count) returns
            // false and ends the loop.
            while (c.moveToPosition(i++)) {
                ContentValues values = new ContentValues();

                for (int j = 0; j < sizeKeysHasIntegerType; j++) {
                    values.put(mKeysHasIntegerValue[j], c.getInt(c.getColumnIndex(mKeysHasIntegerValue[j])));
                }

                for (int j = 0; j < sizeKeysHasStringType; j++) {
                    values.put(mKeysHasStringValue[j], c.getString(c.getColumnIndex(mKeysHasStringValue[j])));
                }

                mContentValuesList.add(values);
            }

            c.close();

            return true;
        } else if (c != null) {
            c.close();
        }
        
        return false;
    }
    
    /**
     * Removes every non-null row through the iterator; the database is not touched.
     */
    public void deleteCurrentList() {
        Iterator<ContentValues> iter = getContentValuesList().iterator();
        while (iter.hasNext()) {
            ContentValues temp = iter.next();
            if (temp != null) {
                iter.remove();
            }
        }
    }

    /**
     * Reverses the visibility change made in getNewWIMessages.
     */
    private void resetRefreshUI() {
        if (refreshBtn != null) {
            refreshBtn.setVisibility(View.VISIBLE);
        }
        
        if (refreshPrg != null) {
            refreshPrg.setVisibility(View.GONE);
        }
    }

    /**
     * Home page: deletes every stored message that is not a favourite and sets MessageOwner to
     * MESSAGE_OWNER_FAVORITE on the favourites. Enterprise page: the AND with 5 clears bit value 2
     * on that enterprise's rows; for example, owner 6 becomes 4, 7 becomes 5, and 2 becomes 0.
     */
    private void deleteUnsuccessionData() {
        if (mIsFromHomePage) {
            getContentResolver().delete(DorrivelContentURI.WIMessages.CONTENT_URI, 
                    "WIMessage.[FavoriteFlag]<>1", 
                    null);
            
            ContentValues values = new ContentValues();
            
            values.put("MessageOwner", DorrivelDB.MESSAGE_OWNER_FAVORITE);
            
            getContentResolver().update(DorrivelContentURI.WIMessages.CONTENT_URI, 
                    values, 
                    "WIMessage.[FavoriteFlag]=1",
                    null);
        } else {
            DorrivelDB dbHelper = new DorrivelDB(getApplicationContext());

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            db.execSQL("update WIMessage set MessageOwner=MessageOwner&5 where EnterpriseId=" + mEnterpriseId);
            
            db.close();
        }
    }
    
    /**
     * Clears the flag so the next getNewWIMessages for this enterprise no longer forces msgId 0 or
     * marks the group as changed.
     */
    private void resetGroupChangedFlag(int enterpriseId) {
        ContentValues values = new ContentValues();
        values.put("GroupChangeFlag", 0);
        
        getContentResolver().update(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, 
                values,
                "Enterprise.[EnterpriseId]=" + enterpriseId,
                null);
    }

    /**
     * Each value is written to the database and gathered into a temporary list. Matching old rows
     * are removed from the shown list, and the gathered rows are appended and sorted once at the
     * end. It returns the number of closed values.
     */
    private int processReceivedWIMessages(ContentValues[] values) {
        int closedCount = 0;
        
        if (values != null) {
            ArrayList<ContentValues> tempContentValuesList = new ArrayList<ContentValues>();
            
            for(ContentValues value : values) {
                // getAsBoolean and getAsInteger are unboxed, so every value must carry IsNew and
                // MsgState.
                boolean isNew = value.getAsBoolean("IsNew");
                boolean isClosedMessage = false;
                // Within this method, MsgState 2 marks the value as closed.
                if (value.getAsInteger("MsgState") == 2) {
                    isClosedMessage = true;
                }
                
                // IsNew and MsgState are removed so they are not written to the provider along
                // with the row.
                value.remove("IsNew");
                value.remove("MsgState");
                
                // MessageOwner is a bit set: 4 marks a message received via the home page and 2
                // one received via an enterprise page. The merge ORs it with the stored bits, so a
                // message seen from both keeps 6.
                value.put("MessageOwner", mIsFromHomePage ? DorrivelDB.MESSAGE_OWNER_HOMEPAGE : DorrivelDB.MESSAGE_OWNER_COMPANY);
                
                if (isNew) {
                    tempContentValuesList.add(value);
                    getContentResolver().insert(DorrivelContentURI.WIMessages.CONTENT_URI, value);
                } else {
                    Integer messageId = value.getAsInteger("MessageId");
                    // For an existing, open message, the stored row is looked up by MessageId.
                    // When found, it is updated in place and its shown row replaced. When not
                    // found, the value is inserted as new.
                    if (!isClosedMessage) {
                        Cursor c = getContentResolver().query(DorrivelContentURI.WIFavoriteMessage.CONTENT_URI, 
                                new String[] {"WIMessage.*"}, 
                                "MessageId" + "=" + messageId,
                                null, 
                                null
                                );
                        
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            value.put("MessageOwner", c.getInt(c.getColumnIndex("MessageOwner")) 
                                    | value.getAsInteger("MessageOwner"));
                            
                            // The stored FavoriteFlag overrides the incoming value, so the local
                            // favourite choice survives a refresh.
                            value.put("FavoriteFlag", c.getInt(c.getColumnIndex("FavoriteFlag")));

                            getContentResolver().update(DorrivelContentURI.WIMessages.CONTENT_URI, 
                                    value, 
                                    "MessageId" + "=" + messageId, 
                                    null);

                            Iterator<ContentValues> iter = mContentValuesList.iterator();
                            boolean isExist = false;
                            while (iter.hasNext()) {
                                ContentValues temp = iter.next();
                                if (messageId != null && messageId.equals(temp.getAsInteger("MessageId"))) {
                                    // Removing through the list rather than the iterator is
                                    // followed directly by break, so the iteration does not
                                    // continue after the change.
                                    mContentValuesList.remove(temp);
                                    tempContentValuesList.add(value);
                                    isExist = true;
                                    break;
                                }
                            }                            

                            // A matched row was replaced above; with an empty list or no match the
                            // value is added as a new row.
                            if (mContentValuesList.size() == 0 && !isExist) {
                                tempContentValuesList.add(value);
                            } else if (!isExist) {
                                tempContentValuesList.add(value);
                            }
                        } else {
                            value.put("MessageOwner", mIsFromHomePage ? DorrivelDB.MESSAGE_OWNER_HOMEPAGE : DorrivelDB.MESSAGE_OWNER_COMPANY);

                            tempContentValuesList.add(value);
                            getContentResolver().insert(DorrivelContentURI.WIMessages.CONTENT_URI, value);
                        }

                        c.close();
                    } else if (isClosedMessage) {
                        getContentResolver().delete(DorrivelContentURI.WIMessages.CONTENT_URI,
                                "MessageId" + "=" + messageId,
                                null);
                                    
                        Iterator<ContentValues> iter = mContentValuesList.iterator();
                        while (iter.hasNext()) {
                            ContentValues temp = iter.next();
                            if (messageId != null && messageId.equals(temp.getAsInteger("MessageId"))) {
                                mContentValuesList.remove(temp);
                                break;
                            }
                        }
                        
                        // Only closed messages increase closedCount. Messages that already existed
                        // are not counted, so the "updates" toast counts them as new.
                        closedCount++;
                    }
                }
            }
            
            if (mContentValuesList == null) {
                DorrivelDebug.Log(TAG, "mContentValuesList == null");
                mContentValuesList = new ArrayList<ContentValues>();
            }

            // The gathered rows are appended after the loop, so the sort below restores the order.
            for(ContentValues item : tempContentValuesList) {
                mContentValuesList.add(item);
            }
            
            // Newest first by ReleaseTime; for example, 300, 100, 200 become 300, 200, 100.
            // Collections.sort is stable, so rows with equal times keep their relative order.
            Collections.sort(mContentValuesList, new Comparator<ContentValues>() {
                
                @Override
                public int compare(ContentValues lhs, ContentValues rhs) {
                    return rhs.getAsInteger("ReleaseTime").compareTo(lhs.getAsInteger("ReleaseTime"));
                }
            });

        } 
        
        return closedCount;
    }

}
