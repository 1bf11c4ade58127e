/*
 * Shows a comment list backed by a local content-provider table, in one of three modes chosen by
 * the CommentType extra: comments on one message, the user's own comments, or replies to the user.
 * onCreate empties the table, opens a cursor filtered for the mode and asks the server for an
 * order-type 16 page. Responses on mHandler are written into the table with an owner bit for the
 * mode, and then a refresh message requeries the cursor and ends the list's refresh state. Pull
 * gestures request order types 2 or 4, each anchored on a comment id read from the table. A
 * successful reply from the editor, or a broadcast in reply-me mode, triggers another fetch.
 */
package com.dorrivel.dorrivel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSGetCommentReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetCommentRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetMyCommentReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetMyCommentRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

public class CommentActivity extends DorrivelActivityBase {

    private static final String TAG = "CommentActivity";

    /**
     * The three mode values index PROJECTION, SELECTION_NO_STATE, SELECTION, SORT_ORDER,
     * COMMENT_TYPE and the local SELECTION_ARGS arrays. They must stay 0 to 2 and keep this order.
     */
    public static final int COMMENT_TYPE_WI_MESSAGE_COMMENT = 0;
    public static final int COMMENT_TYPE_MY_COMMENT = 1;
    public static final int COMMENT_TYPE_REPLY_ME = 2;

    public static final String EXTRA_COMMENT_TYPE = "CommentType";
    public static final String EXTRA_ENTERPRISE_ID = "EnterpriseId";
    public static final String EXTRA_MESSAGE_ID = "MessageId";
    public static final String EXTRA_SHOW_TITLE = "ShowTitle";

    /**
     * Sent as the count in every request, so each page asks for up to 20 comments.
     */
    private static final byte GET_COMMENT_COUNT = 20;

    /**
     * The action registered in onCreate. Only reply-me mode reacts to it.
     */
    private static final String BRODCAST_COMMENT_LIST_REFRESH = "BrodcastCommentListRefresh";

    private CommentListAdapter mAdapter;
    private DorrivelMessageListView mListView;
    private Cursor mCursor;
    private int mCommentType;
    private int mEnterpriseId;
    private int mMessageId;
    private boolean mShowTitle;
    private RelativeLayout mTitleLayout;

    /**
     * Used only in getCommentFromServer to read the CommentId of the anchor row for order types 2
     * and 16. MIN_COMMENT_VERSION plays the same role for order type 4.
     */
    private static final String[] MAX_COMMENT_VERSION = {"CommentId, MAX(CommentVersion) AS CommentVersion"};

    private static final String[] MIN_COMMENT_VERSION = {"CommentId, MIN(CommentVersion) AS CommentVersion"};

    private static final String[] ALL_COMMENT = {"*"};

    private static final String[][] PROJECTION = {ALL_COMMENT, ALL_COMMENT, ALL_COMMENT};

    /**
     * Selects by owner bit without the CommentState filter, so rows in any state still count when
     * choosing the anchor. Bit 1 marks message comments, 2 the user's own and 4 replies, matching
     * the bits the handler deletes for each kind of response.
     */
    private static final String[] SELECTION_NO_STATE = {
        "MessageId=? AND (CommmentOwner&1)=1",
        "(CommmentOwner&2)=2",
        "(CommmentOwner&4)=4",
    };

    /**
     * The rows that are shown: the same owner filters as above, limited to CommentState=0.
     */
    private static final String[] SELECTION = {
        "MessageId=? AND (CommmentOwner&1)=1 AND CommentState=0",
        "(CommmentOwner&2)=2 AND CommentState=0",
        "(CommmentOwner&4)=4 AND CommentState=0",
    };

    /**
     * All three modes list comments with the highest CommentVersion first.
     */
    private static final String[] SORT_ORDER = {
        "CommentVersion DESC",
        "CommentVersion DESC",
        "CommentVersion DESC",
    };

    // Request get-type for each comment type of this screen
    private static final byte[] COMMENT_TYPE = {0, 0, 1};

    /**
     * Writes server responses into the comment table and turns each response, and each send result
     * for the two request kinds, into a DORRIVEL_COMMENT_REFRESH message that updates the list.
     */
    private CommonHandler mHandler = new CommonHandler() {

        @Override
        public void handleMessage(Message msg) {
            DorrivelDebug.Log(TAG, "handleMessage activity[" + CommentActivity.this + "] handler[" + this + "]");
            super.handleMessage(msg);
            switch (msg.what) {
                case DorrivelMessageId.DORRIVEL_SEND_RESULT:
                    {
                        DorrivelNetSendResult sendResult = (DorrivelNetSendResult)msg.obj;
                        // On a failed send the popup is dismissed and a toast is shown. After
                        // that, the refresh below is posted for both failed and successful sends.
                        if (DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult) {
                            dismissWaitingPopupWindow();
                            Toast.makeText(getApplicationContext(), R.string.send_fail, Toast.LENGTH_SHORT).show();
                        }
                        
                        // The sent message's id decides which request class to cast to, so its
                        // order type can travel with the refresh. Other ids post nothing.
                        switch (sendResult.mMsg.getUACAId()) {
                            case 450:
                                {
                                    DorrivelPSGetCommentReq getComment = (DorrivelPSGetCommentReq)sendResult.mMsg.mUACMsg;
                                    sendMsgToActivity(DorrivelMessageId.DORRIVEL_COMMENT_REFRESH, getComment.getOrderType());
                                }
                                break;
                            case 4100:
                                {
                                    DorrivelPSGetMyCommentReq myComment = (DorrivelPSGetMyCommentReq)sendResult.mMsg.mUACMsg;
                                    sendMsgToActivity(DorrivelMessageId.DORRIVEL_COMMENT_REFRESH, myComment.getOrderType());
                                }
                                break;
                        }
                    }
                    break;
                case 4101: // get my comments response
                    {
                        DorrivelDebug.Log(TAG, "handleMessage GET_MY_COMMENT_RSP");
                        // The request is recovered together with the response, so its order type
                        // and get type are known here.
                        DorrivelPSGetMyCommentReq getMyCommentReq = (DorrivelPSGetMyCommentReq) getUACfromDorrivelNetMsg(msg.obj);
                        DorrivelPSGetMyCommentRsp getMyCommentRsp = (DorrivelPSGetMyCommentRsp)getUASfromDorrivelNetMsg(msg.obj);
                        if (getMyCommentRsp != null && getMyCommentReq != null) {
                            switch (getMyCommentRsp.getErrorId()) {
                                case 0:
                                    // When a type-16 response is not marked as succession, the
                                    // owner's old rows are deleted before the insert, so the table
                                    // is replaced rather than merged. Get type 0 clears bit-2 rows
                                    // and any other get type clears bit-4 rows.
                                    if (16 == getMyCommentReq.getOrderType() && !getMyCommentRsp.getIsSuccession()) {
                                        DorrivelDebug.Log(TAG, "handleMessage GET_MY_COMMENT_RSP delete comment");
                                        if (getMyCommentReq.getGetType() == 0) {
                                        getContentResolver().delete(DorrivelContentURI.DorrivelComment.CONTENT_URI, 
                                                "(CommmentOwner&2)=2", null);
                                        } else {
                                            getContentResolver().delete(DorrivelContentURI.DorrivelComment.CONTENT_URI, 
                                                    "(CommmentOwner&4)=4", null);
                                        }
                                    }
                                    DorrivelPSStruct.WINewsComment[] comments = getMyCommentRsp.getComments();
                                    int owner = 0;
                                    // The owner follows the same rule: get type 0 means the user's
                                    // own comments and anything else means replies. This matches
                                    // COMMENT_TYPE {0, 0, 1}.
                                    if (getMyCommentReq.getGetType() == 0) {
                                        owner = DorrivelDB.COMMENT_OWNER_MY_COMMENT;
                                    } else {
                                        owner = DorrivelDB.COMMENT_OWNER_REPLY_ME;
                                    }
                                    if (comments != null) {
                                        DorrivelDB database = new DorrivelDB(getApplicationContext());
                                        database.insertComment(comments, owner);
                                    }
                                    // A non-zero error id skips every table change, but the
                                    // refresh below is still posted.
                                    break;
                            }
                        }
                        sendMsgToActivity(DorrivelMessageId.DORRIVEL_COMMENT_REFRESH, getMyCommentReq.getOrderType());
                    }
                    break;
                case 451: // get comment response
                    {
                        DorrivelDebug.Log(TAG, "handleMessage GET_COMMENT_RSP");
                        DorrivelPSGetCommentReq getCommentReq = (DorrivelPSGetCommentReq) getUACfromDorrivelNetMsg(msg.obj);
                        DorrivelPSGetCommentRsp getCommentRsp = (DorrivelPSGetCommentRsp)getUASfromDorrivelNetMsg(msg.obj);
                        if (getCommentRsp != null && getCommentReq != null) {
                            switch (getCommentRsp.getErrorId()) {
                                case 0:
                                    // The same replace rule applies to message comments. The
                                    // delete clears every bit-1 row, not only the rows of
                                    // mMessageId.
                                    if (16 == getCommentReq.getOrderType() && !getCommentRsp.getIsSuccession()) {
                                        DorrivelDebug.Log(TAG, "handleMessage GET_COMMENT_RSP delete comment");
                                        getContentResolver().delete(DorrivelContentURI.DorrivelComment.CONTENT_URI, 
                                                "(CommmentOwner&1)=1", null);
                                    }

                                    DorrivelPSStruct.WINewsComment[] comments = getCommentRsp.getComments();
                                    if (comments != null) {
                                        DorrivelDB database = new DorrivelDB(getApplicationContext());
                                        database.insertComment(comments, DorrivelDB.COMMENT_OWNER_OTHER);
                                    }
                                    break;
                            }
                        }
                        // Posted after every response, so the list's refresh state ends even when
                        // the server reports an error.
                        sendMsgToActivity(DorrivelMessageId.DORRIVEL_COMMENT_REFRESH, getCommentReq.getOrderType());
                    }
                    break;
                case DorrivelMessageId.DORRIVEL_COMMENT_REFRESH:
                    {
                        Byte orderType = (Byte)msg.obj;
                        DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_COMMENT_REFRESH orderType[" + orderType + "]");
                        if (mCursor != null) {
                            // Requerying reloads the cursor held by mAdapter so newly inserted or
                            // deleted rows appear.
                            mCursor.requery();
                        }
                        // Order type 4 (older page) completes refresh state 0; any other type,
                        // or none (the service's refresh after a 460 push), completes state 1.
                        if (orderType != null && 4 == orderType.byteValue()) {
                            mListView.onRefreshComplete(0);
                        } else {
                            mListView.onRefreshComplete(1);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, mHandler);

        setContentView(R.layout.comment);

        Bundle extras = CommentActivity.this.getIntent().getExtras();
        // showActivity sets all four extras. A missing int extra reads as 0, which selects
        // message-comment mode.
        mCommentType = extras.getInt(EXTRA_COMMENT_TYPE);
        mEnterpriseId = extras.getInt(EXTRA_ENTERPRISE_ID);
        mMessageId = extras.getInt(EXTRA_MESSAGE_ID);
        mShowTitle = extras.getBoolean(EXTRA_SHOW_TITLE);

        DorrivelDebug.Log(TAG, "onCreate [" + this + "] mEnterpriseId[" + mEnterpriseId +"] mMessageId[" + mMessageId + "] mShowTitle[" + mShowTitle + "]");

        mTitleLayout = (RelativeLayout)findViewById(R.id.comment_title_layout);
        TextView title = (TextView)findViewById(R.id.comment_title_image);
        Button comment = (Button)findViewById(R.id.comment_title_button_comment);
        if (mShowTitle) {
            mTitleLayout.setVisibility(View.VISIBLE);
        } else {
            mTitleLayout.setVisibility(View.GONE);
        }
        // Only message-comment mode shows the comment button. Both of the other modes use the
        // reply_to_me title.
        if (mCommentType == COMMENT_TYPE_WI_MESSAGE_COMMENT) {
            title.setText(R.string.comment);
            comment.setVisibility(View.VISIBLE);
        } else {
            title.setText(R.string.reply_to_me);
            comment.setVisibility(View.GONE);
        }

        mListView = (DorrivelMessageListView) findViewById(android.R.id.list);
        mListView.SetOnRefreshListener(new DorrivelMessageListView.OnRefreshListener() {

            @Override
            public void onRefresh(int status) {
               DorrivelDebug.Log(TAG, "mListView onRefresh status[" + status + "]");
                  // Status 0 requests order type 2 and status 1 requests order type 4. Any other
                  // status does nothing.
                  switch(status) {
                      case 0:
                          getCommentFromServer((byte) 2);
                          break;
                      case 1:
                          getCommentFromServer((byte) 4);
                          break;
                  }
            }
            
        });

        // Only the message comment selection takes an argument
        String[][] SELECTION_ARGS = {{Integer.toString(mMessageId)}, null, null,
        };

        // Every comment row is removed for all modes, so the list starts empty and is filled by
        // the type-16 request below.
        getContentResolver().delete(DorrivelContentURI.DorrivelComment.CONTENT_URI, null, null);

        long start = System.currentTimeMillis();
        // The projection, selection, argument and sort order are all chosen by mCommentType. For
        // example, mode 2 gets "(CommmentOwner&4)=4 AND CommentState=0" with no arguments.
        mCursor = getContentResolver().query(DorrivelContentURI.DorrivelComment.CONTENT_URI, 
                PROJECTION[mCommentType], 
                SELECTION[mCommentType], 
                SELECTION_ARGS[mCommentType],
                SORT_ORDER[mCommentType]);
        long querytime = System.currentTimeMillis() - start;
        DorrivelDebug.Log(TAG, "onCreate Cursor count[" + mCursor.getCount() + "] querytime[" + querytime + "]");
        // The activity owns this cursor. It is requeried on each refresh and closed in onDestroy.
        mAdapter = new CommentListAdapter(this, mCursor , mCommentType);

        mListView.setAdapter(mAdapter);
        mListView.setItemsCanFocus(true);

        // Runs after the adapter is set, so the refresh that follows the response shows the new
        // rows.
        getCommentFromServer((byte) 16);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BRODCAST_COMMENT_LIST_REFRESH);
        // Registered here and unregistered in onDestroy. The two calls must stay paired.
        registerReceiver(mBroadcastListener, filter);
    }

    @Override
    protected void onDestroy() {
        DorrivelDebug.Log(TAG, "onDestroy [" + this + "]");
        // The refresh broadcast is sent before this instance unregisters its receiver.
        DorrivelActivityCommon.sendCommentListRefreshBroadcast(this);
        unregisterReceiver(mBroadcastListener);
        // Closes the cursor opened in onCreate, after which the adapter must not be used.
        mCursor.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DorrivelDebug.Log(TAG, "onActivityResult");
        switch(requestCode) {
            case DorrivelActivityCommon.REQUEST_CODE_COMMENT_REPLY_RESULT:
                DorrivelDebug.Log(TAG, "onActivityResult REQUEST_CODE_COMMENT_REPLY_RESULT");
                // Null data, or a "Result" extra that is false or missing, leaves the list as it
                // is. Only true triggers a new type-16 fetch.
                if (data != null) {
                    boolean commentReplyResult = data.getBooleanExtra("Result", false);
                    DorrivelDebug.Log(TAG, "onActivityResult REQUEST_CODE_COMMENT_REPLY_RESULT commentReplyResult[" + commentReplyResult + "]");
                    if (commentReplyResult) {
                        getCommentFromServer((byte) 16);
                    }
                }
                break;
        }
    }

    /**
     * Finds an anchor comment id in the local table and sends a page request for the current mode.
     * Type 4 reads the row from the MIN query, types 2 and 16 read it from the MAX query, and any
     * other type keeps 0. An empty table also leaves 0: right after onCreate's delete, type 16
     * sends commentId 0.
     */
    private void getCommentFromServer(byte type) {
        Cursor cursorId = null;
        int commentId = 0;

        String[][] SELECTION_ARGS = {{Integer.toString(mMessageId)}, null, null,
        };

        if (4 == type) {
            cursorId = getContentResolver().query(DorrivelContentURI.DorrivelComment.CONTENT_URI, 
                    MIN_COMMENT_VERSION, 
                    SELECTION_NO_STATE[mCommentType], 
                    SELECTION_ARGS[mCommentType],
                    "CommentId ASC");

            // The anchor is read only when the query returns a row. The cursor is closed in both
            // cases.
            if (cursorId.getCount() > 0) {
                cursorId.moveToFirst();
                commentId = cursorId.getInt(cursorId.getColumnIndex("CommentId"));
            }
            cursorId.close();
        } else if (2 == type ||
                16 == type) {
            cursorId = getContentResolver().query(DorrivelContentURI.DorrivelComment.CONTENT_URI, 
                    MAX_COMMENT_VERSION, 
                    SELECTION_NO_STATE[mCommentType], 
                    SELECTION_ARGS[mCommentType],
                    "CommentId DESC");

            if (cursorId.getCount() > 0) {
                cursorId.moveToFirst();
                commentId = cursorId.getInt(cursorId.getColumnIndex("CommentId"));
            }
            cursorId.close();
        }
        DorrivelDebug.Log(TAG, "getCommentFromServer commentId[" + commentId + "]");
        
        // Message mode sends enterprise id, message id, anchor, type and a count of 20. The other
        // two modes send no message id, and their get type comes from COMMENT_TYPE: 0 for the
        // user's own comments and 1 for replies.
        switch(mCommentType) {
        case COMMENT_TYPE_WI_MESSAGE_COMMENT:
            sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetCommentReq(
                    mEnterpriseId, 
                    mMessageId, 
                    commentId, 
                    type,
                    GET_COMMENT_COUNT
                    ), mActivityMessenger));
            
            break;
        case COMMENT_TYPE_MY_COMMENT:
        case COMMENT_TYPE_REPLY_ME:
            sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetMyCommentReq(
                    commentId,
                    type,
                    GET_COMMENT_COUNT,
                    COMMENT_TYPE[mCommentType]
                    ), mActivityMessenger));
            break;
        }
    }

    private BroadcastReceiver mBroadcastListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // In the three other modes the broadcast is received but changes nothing.
            if (intent.getAction().equals(BRODCAST_COMMENT_LIST_REFRESH)) {
                DorrivelDebug.Log(TAG, "BroadcastReceiver " + "BRODCAST_COMMENT_LIST_REFRESH mCommentType[" + mCommentType + "]");
                if (COMMENT_TYPE_REPLY_ME == mCommentType) {
                    getCommentFromServer((byte) 16);
                }
            }
        }

    };

    public void replyComment(View v) {
        // The clicked view's tag must hold an Integer comment id; a null tag fails when it is
        // unboxed.
        int commentId = (Integer)v.getTag();
        int enterpriseId = mEnterpriseId;
        int messageId = mMessageId;
        DorrivelDebug.Log(TAG, "replyComment mCommentType[" + mCommentType + "]");
        switch (mCommentType) {
            case COMMENT_TYPE_MY_COMMENT:
            case COMMENT_TYPE_REPLY_ME:
                // In these two modes the list is not tied to one message, so the comment's own
                // enterprise and message ids are looked up by CommentId. If no row matches, the
                // activity's ids are used.
                Cursor temp = getContentResolver().query(DorrivelContentURI.DorrivelComment.CONTENT_URI, 
                        PROJECTION[mCommentType], 
                        "CommentId=" + commentId,
                        null,
                        null);

               DorrivelDebug.Log(TAG, "replyComment getCount[" + temp.getCount() + "]");

                if (temp.getCount() > 0) {
                    temp.moveToFirst();
                    enterpriseId = temp.getInt(temp.getColumnIndex("EnterpriseId"));
                    messageId = temp.getInt(temp.getColumnIndex("MessageId"));
                }
                temp.close();
                break;

            default:
                break;
        }

        // The fifth argument is true only in reply-me mode. Otherwise the call is identical.
        if (COMMENT_TYPE_REPLY_ME == mCommentType) {
            CommonEditActivity.showActivityForComment(this, enterpriseId, messageId, commentId, true, getString(R.string.comment), getString(R.string.comment_hint));
        } else {
            CommonEditActivity.showActivityForComment(this, enterpriseId, messageId, commentId, false, getString(R.string.comment), getString(R.string.comment_hint));
        }
    }

    public void TitleButtonComment(View v) {
        // Starts a new comment on the current message, passing -1 as the comment id and false.
        CommonEditActivity.showActivityForComment(
                this, 
                mEnterpriseId, 
                mMessageId,
                -1,
                false,
                getString(R.string.comment),
                getString(R.string.comment_hint));
    }

    /**
     * Screens opened this way always show the title bar.
     */
    public static void showActivity(Context from, int enterpriseId, int messageId, int commentType) {
        Intent it = new Intent(from, CommentActivity.class);
        it.putExtra(EXTRA_COMMENT_TYPE, commentType);
        it.putExtra(EXTRA_ENTERPRISE_ID, enterpriseId);
        it.putExtra(EXTRA_MESSAGE_ID, messageId);
        it.putExtra(EXTRA_SHOW_TITLE, true);
        from.startActivity(it);
    }

    @Override
    public boolean isMainTabItem() {
       DorrivelDebug.Log(TAG, "isMainTabItem mCommentType[" + mCommentType + "] " + this);
        // Only reply-me mode reports itself as a main tab item.
        return (COMMENT_TYPE_REPLY_ME == mCommentType);
    }
}
