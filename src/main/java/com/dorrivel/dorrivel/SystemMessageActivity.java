/*
 * Shows stored system notices, newest first, and lets the user act on a notice through the button
 * in its row. onCreate queries the system-message provider into mCursor. SystemMessageListAdapter
 * binds that cursor, and acceptOrLinkProcess reads it by row position; it stays open until
 * onDestroy. Accepting an invitation shows a waiting popup and sends a subscribe request through
 * sendMsgToServer. The reply reaches mHandler, which updates the local enterprise list, marks that
 * enterprise's notices as done and requeries mCursor so the list redraws.
 */
package com.dorrivel.dorrivel;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribedEnterpriseListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSSubscribeReq;
import com.dorrivel.dorrivel.ps.DorrivelPSSubscribeRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

public class SystemMessageActivity extends DorrivelActivityBase {

    private static final String TAG = "SystemMessageActivity";

    /**
     * Shared with the adapter, which holds the same cursor, and with acceptOrLinkProcess, so one
     * requery refreshes both; set to null in onDestroy.
     */
    private Cursor mCursor = null;
    /**
     * The table-qualified wildcard brings in every SystemMessages column, including NoticeType,
     * EId and IsDone, which the adapter and acceptOrLinkProcess read besides the two mapped
     * columns.
     */
    private String[] mProjection = new String[]{"SystemMessages.*"};
    /**
     * Paired with mTo by index: NoticeTime goes to sys_notice_time and NoticeContent to
     * sys_notice_content.
     */
    private String[] mFrom = new String[]{"NoticeTime",
            "NoticeContent"};
    private int[] mTo = new int[]{R.id.sys_notice_time, R.id.sys_notice_content};
    private ListView mListView = null;
    private SystemMessageListAdapter mAdapter = null;
    private Button mBack = null;
    private RelativeLayout mTitleLayout = null;
    /**
     * Set in onCreate from whether the intent had extras; decides how a type 8 notice is opened.
     */
    private boolean mIsShowBack = false;

    private static final String QUERY_ORDER = "NoticeTime DESC";

    /**
     * Registered with the base class in onCreate, so send results, refresh requests and server
     * replies for this screen arrive here.
     */
    private CommonHandler mHandler = new CommonHandler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DorrivelMessageId.DORRIVEL_SEND_RESULT: {
                    DorrivelNetSendResult result = (DorrivelNetSendResult) msg.obj;
                    // The waiting popup is dismissed whatever the result; only a failed send adds
                    // a toast.
                    dismissWaitingPopupWindow();
                    if (DorrivelNetResult.RESULT.ERROR_NONE != result.mResult) {
                        Toast.makeText(getApplicationContext(),
                                R.string.send_fail, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                // reload the list
                case DorrivelMessageId.DORRIVEL_SYSTEM_MESSAGE_REFRESH:
                    // mCursor is null after onDestroy, so a late refresh message does nothing.
                    if (mCursor != null) {
                        mCursor.requery();
                    }
                    break;
                /**process UAS from Servers**/
                // subscribe response
                case 301:
                    // The enterprise id is taken from the request that was sent, because the
                    // lookups and updates below key on it; the reply supplies the error id and
                    // subscribed flag.
                    DorrivelPSSubscribeReq subscribeUAC = (DorrivelPSSubscribeReq) getUACfromDorrivelNetMsg(msg.obj);
                    DorrivelPSSubscribeRsp subscribeUAS = (DorrivelPSSubscribeRsp) getUASfromDorrivelNetMsg(msg.obj);
                    if (subscribeUAS != null && subscribeUAC != null) {
                        byte errorId = subscribeUAS.getErrorId();
                        DorrivelDebug.Log(TAG, "handleMessage SUBSCRIBE_RSP_AID errorId[" + errorId + "]" +
                                " getEnterpriseId[" + subscribeUAC.getEnterpriseId() + "]");
                        // Only errorId 0 writes subscription state. -11 has its own toast, and 1
                        // to 3 and every other value share the generic failure toast.
                        switch (errorId) {
                            case 0:
                                // If the enterprise already has a local row, its Subscribed column
                                // is overwritten with the reply's flag; otherwise the list is
                                // fetched from the server instead.
                                Cursor temp = getContentResolver().query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI,
                                        new String[]{"*"}, "EnterpriseId="
                                                + subscribeUAC.getEnterpriseId(), null, null);

                                if (temp.getCount() > 0) {
                                    ContentValues enterprise = new ContentValues();
                                    enterprise.put("Subscribed", Byte.valueOf(subscribeUAS.getSubscribedFlag()));
                                    getContentResolver().update(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, enterprise, "EnterpriseId=" +
                                            subscribeUAC.getEnterpriseId(), null);

                                } else {
                                    getSubscribedEnterpriseFromServer();
                                }
                                temp.close();
                                // The list update notification goes out only for flag values 1 and
                                // 0.
                                if (1 == subscribeUAS.getSubscribedFlag() ||
                                        0 == subscribeUAS.getSubscribedFlag()) {
                                    DorrivelActivityCommon.notifyListUpdateAfterSubscribed(SystemMessageActivity.this, subscribeUAC.getEnterpriseId(), subscribeUAS.getSubscribedFlag());
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                                Toast.makeText(getApplicationContext(),
                                        R.string.wi_square_subscribed_fail, Toast.LENGTH_SHORT).show();
                                break;
                            case -11:
                                Toast.makeText(getApplicationContext(),
                                        R.string.service_forbid_follow, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(),
                                        R.string.wi_square_subscribed_fail, Toast.LENGTH_SHORT).show();
                                break;
                        }

                        // Runs for every errorId, success or failure. Every notice whose EId
                        // matches gets IsDone=1, which makes the adapter draw a grey, disabled
                        // accepted button for it.
                        ContentValues value = new ContentValues();
                        value.put("IsDone", 1);
                        DorrivelDebug.Log(TAG, "handleMessage SUBSCRIBE_RSP_AID id[" + subscribeUAC.getEnterpriseId() + "]");
                        getContentResolver().update(DorrivelContentURI.WISystemMessage.CONTENT_URI, value,
                                "EId=" + subscribeUAC.getEnterpriseId(), null);
                        if (mCursor != null) {
                            mCursor.requery();
                        }
                    }
                    // Dismissed even when the request or the reply could not be read from the
                    // message.
                    dismissWaitingPopupWindow();
                    break;

                // subscribed enterprise list response
                case 221:
                    DorrivelDebug.Log(TAG, "handleMessage GET_SUBENTERPRISE_LIST_RSP");
                    final DorrivelPSGetSubscribedEnterpriseListRsp rsp =
                            (DorrivelPSGetSubscribedEnterpriseListRsp) getUASfromDorrivelNetMsg(msg.obj);
                    if (rsp != null) {
                        final byte errorId = rsp.getErrorId();
                        switch (errorId) {
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hands mHandler to the base class so messages addressed to this screen are delivered to
        // it.
        super.onCreate(savedInstanceState, mHandler);
        setContentView(R.layout.system_message);

        mBack = (Button) findViewById(R.id.system_back);
        mTitleLayout = (RelativeLayout) findViewById(R.id.system_message_title_layout);
        // The keys are not checked: any extras show the title bar and back button and set
        // mIsShowBack, and no extras hide both.
        final Bundle extras = getIntent().getExtras();
        if (null == extras) {
            mIsShowBack = false;
            mBack.setVisibility(View.GONE);
            mTitleLayout.setVisibility(View.GONE);
        } else {
            mIsShowBack = true;
            mBack.setVisibility(View.VISIBLE);
            mTitleLayout.setVisibility(View.VISIBLE);
        }

        mListView = (ListView) findViewById(R.id.system_message_list);
        // The cursor stays open for the activity's whole life and is closed only in onDestroy.
        mCursor = getContentResolver().query(DorrivelContentURI.WISystemMessage.CONTENT_URI,
                mProjection, null, null, QUERY_ORDER);
        mAdapter = new SystemMessageListAdapter(SystemMessageActivity.this,
                R.layout.system_message_list_item, mCursor, mFrom, mTo);
        mListView.setAdapter(mAdapter);

        // Must run before sendSubscribedReqToServer can show the popup.
        initWaitingPopupWindow();

        cancelSystemNotice();
    }

    @Override
    protected void onDestroy() {
        // Nulling the cursor makes the handler's null checks skip requery once the screen is gone.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean isMainTabItem() {
        DorrivelDebug.Log(TAG, "isMainTabItem " + this);
        return true;
    }

    /**
     * Receives the row button, whose tag holds the row position that getView stored. Type 7
     * subscribes to the row's EId. Type 8 opens CommentActivity directly when mIsShowBack is set;
     * otherwise it broadcasts a comment-list refresh and a switch to tab 1. Type 2 opens the
     * profile, and other types do nothing.
     */
    public void acceptOrLinkProcess(View v) {
        int position = (Integer) v.getTag();
        // If the row no longer exists after a requery, nothing happens.
        if (mCursor.moveToPosition(position)) {
            int type = mCursor.getInt(mCursor.getColumnIndex("NoticeType"));
            DorrivelDebug.Log(TAG, "acceptOrLinkProcess type[" + type + "]");
            switch (type) {
                case 7:
                    int enterpriseId = mCursor.getInt(mCursor.getColumnIndex(
                            "EId"));
                    sendSubscribedReqToServer(enterpriseId);
                    break;
                case 8:
                    if (mIsShowBack) {
                        CommentActivity.showActivity(this, 0, 0, CommentActivity.COMMENT_TYPE_REPLY_ME);
                    } else {
                        DorrivelActivityCommon.sendCommentListRefreshBroadcast(this);
                        DorrivelActivityCommon.sendMessageChangeTabBroadcast(this, 1);
                    }
                    break;
                case 2:
                    ProfileActivity.showActivity(this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The popup is anchored to the list and dismissed by the handler's reply branch. The (byte) 1
     * argument is sent as given.
     */
    private void sendSubscribedReqToServer(final int enterpriseId) {
        showWaitingPopupWindow(mListView);
        sendMsgToServer(new DorrivelNetMsg(new DorrivelPSSubscribeReq(enterpriseId,
                (byte) 1), mActivityMessenger));
    }
}
