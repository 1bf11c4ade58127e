/*
 * Collects a reply to an existing comment, sends it to the server and closes with a result for the
 * caller. showActivity puts the enterprise, message and comment ids and a broadcast flag into the
 * intent, and onCreate reads them back under the same keys. TitleButtonSend sends the request with
 * mActivityMessenger as the reply target and shows a waiting popup. The handler then gets either a
 * send status or the response message 471, dismisses the popup, and ends through finishWithResult.
 * mBroadcast decides whether a successful reply also sends a comment-list refresh broadcast.
 */
package com.dorrivel.dorrivel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSCommentNewsReq;
import com.dorrivel.dorrivel.ps.DorrivelPSCommentNewsRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

public class CommentReplyActivity extends DorrivelActivityBase {
    /* debug tag */
    private static final String TAG = "CommentReplyActivity";

    /**
     * Used as the limit for the text watcher and as the first value shown in mRemain, so the
     * counter starts at 140.
     */
    public static final int MAX_COMMENT_SIZE = 140;
    /* enterprise id */
    private int mEnterpriseId;
    /* message id */
    private int mMessageId;
    /* comment id */
    private int mCommentId;
    /* enterprise broadcast */
    private boolean mBroadcast = false;
    /* hint of the number of characters left */
    private TextView mRemain;
    /* comment content */
    private EditText mComment;
    /* indicate if comment is anonymous */
    private CheckBox mAnonymity;

    /* handler */
    private CommonHandler mHandler = new CommonHandler() {
        /*
         * @see com.dorrivel.dorrivel.DorrivelActivityBase.CommonHandler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage( Message msg ) {
            // The base handler runs first for every message, including codes this switch does not
            // match.
            super.handleMessage( msg );
            switch ( msg.what ) {
                /* send status */
                case DorrivelMessageId.DORRIVEL_SEND_RESULT:
                    // A send status only matters when it failed: the popup is dismissed here so
                    // the user is not left waiting. On success the popup stays up until the 471
                    // response arrives.
                    DorrivelNetSendResult result = ( DorrivelNetSendResult )msg.obj;
                    if( DorrivelNetResult.RESULT.ERROR_NONE != result.mResult ) {
                        dismissWaitingPopupWindow();
                        /* prompt the fail */
                        Toast.makeText( getApplicationContext(), R.string.send_fail, Toast.LENGTH_SHORT ).show();
                    }
                    break;

                /* comment news response */
                case 471: {
                    // If the response cannot be extracted from msg.obj, the popup is already gone
                    // but the activity stays open and no result is set.
                    DorrivelDebug.Log( TAG, "handleMessage COMMENT_NEWS_RSP" );
                    /* dismiss popup window */
                    dismissWaitingPopupWindow();
                    /* get comment news response */
                    DorrivelPSCommentNewsRsp commentNewsRsp = ( DorrivelPSCommentNewsRsp )getUASfromDorrivelNetMsg( msg.obj );
                    if( null != commentNewsRsp ) {
                        switch ( commentNewsRsp.getErrorId() ) {
                            // Error id 0 is success. The broadcast is sent after finishWithResult,
                            // which still works because finish() does not stop the rest of this
                            // block from running.
                            case 0: {
                                /* prompt comment success */
                                Toast.makeText( getApplicationContext(), R.string.comment_success, Toast.LENGTH_SHORT ).show();
                                /* finish with result */
                                finishWithResult( true );
                                /* comment for broadcast */
                                if( mBroadcast ) {
                                    DorrivelActivityCommon.sendCommentListRefreshBroadcast( CommentReplyActivity.this );
                                }
                            }
                                break;
                            // Error ids 1 and 2 show the same failure toast and return false. Any
                            // other id returns false with no toast.
                            case 1: {
                                /* prompt comment fail */
                                Toast.makeText( getApplicationContext(), R.string.comment_fail, Toast.LENGTH_SHORT ).show();
                                /* finish with result */
                                finishWithResult( false );
                            }
                                break;
                            case 2: {
                                /* prompt comment fail */
                                Toast.makeText( getApplicationContext(), R.string.comment_fail, Toast.LENGTH_SHORT ).show();
                                /* finish with result */
                                finishWithResult( false );
                            }
                                break;
                            default: {
                                /* finish with result */
                                finishWithResult( false );
                            }
                                break;
                        }
                    }
                }
                    break;
            }

        }
    };

    /*
     * @see com.dorrivel.dorrivel.DorrivelActivityBase#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        /* common create */
        super.onCreate( savedInstanceState, mHandler );
        /* set content view */
        setContentView( R.layout.comment_reply );
        /* parse intent */
        Intent intent = getIntent();
        /* get bundle */
        Bundle bundle = intent.getExtras();
        /* get enterprise id */
        mEnterpriseId = bundle.getInt( "EnterpriseId" );
        /* message id */
        mMessageId = bundle.getInt( "MessageId" );
        /* comment id */
        mCommentId = bundle.getInt( "CommentId" );
        /* broadcast */
        mBroadcast = bundle.getBoolean( "Broadcast", false );
        DorrivelDebug.Log( TAG, "onCreate mEnterpriseId[" + mEnterpriseId
                + "] mMessageId[" + mMessageId + "] mCommentId[" + mCommentId
                + "] mBroadcast[" + mBroadcast + "]" );
        /* get comment content */
        mComment = ( EditText )findViewById( R.id.comment_reply_edit );
        /* get anonymity */
        mAnonymity = ( CheckBox )findViewById( R.id.comment_reply_anonymity );
        /* get remain */
        mRemain = ( TextView )findViewById( R.id.comment_reply_remain );
        // The counter text is set by hand after the watcher is attached, because no text change
        // has fired yet to update it.
        mComment.addTextChangedListener( new WITextWatcher( mComment, MAX_COMMENT_SIZE, true, mRemain, null ) );
        mRemain.setText( String.valueOf( MAX_COMMENT_SIZE ) );
        // Must be done before TitleButtonSend can call showWaitingPopupWindow.
        initWaitingPopupWindow();
        /* show soft keyboard on entry */
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
    }

    /**
     * Click handler for the send button. The empty check compares to "" exactly, so text made only
     * of spaces is still sent. The anonymity box is read at the moment of sending.
     */
    public void TitleButtonSend( View v ) {

        /* get comment content */
        String comment = mComment.getText().toString();
        /* check is empty or not */
        if( comment.equals( "" ) ) {
            /* prompt no comment */
            Toast.makeText( this, R.string.comment_reply_no_comment, Toast.LENGTH_SHORT ).show();
        }
        /* not empty */
        else {
            /* get anonymity indicator */
            boolean anonymity = mAnonymity.isChecked();
            // The popup is shown before the request goes out, so it is already visible when a fast
            // response dismisses it.
            showWaitingPopupWindow( mComment );
            /* send comment request */
            sendMsgToServer( new DorrivelNetMsg( new DorrivelPSCommentNewsReq( mEnterpriseId, mMessageId, mCommentId, comment, anonymity ), mActivityMessenger ) );
        }
    }

    /*
     * finish with result
     */
    private void finishWithResult( boolean success ) {
        /* set result intent */
        Intent it = new Intent();
        /* put result */
        it.putExtra( "Result", success );
        // The result code is 203, not RESULT_OK, so a caller must test for 203 and then read the
        // boolean "Result" extra.
        setResult( 203, it );
        /* finish */
        finish();
    }

    /**
     * The extra keys must match those read in onCreate. Results come back to the caller's
     * onActivityResult under REQUEST_CODE_COMMENT_REPLY_RESULT.
     */
    public static void showActivity(final Activity context, int enterpriseId, int messageId, int commentId, boolean isBroadcast ) {
        Intent it = new Intent( context, CommentReplyActivity.class );
        it.putExtra( "EnterpriseId", enterpriseId );
        it.putExtra( "MessageId", messageId );
        it.putExtra( "CommentId", commentId );
        it.putExtra( "Broadcast", isBroadcast );
        context.startActivityForResult( it, DorrivelActivityCommon.REQUEST_CODE_COMMENT_REPLY_RESULT );
    }
}
