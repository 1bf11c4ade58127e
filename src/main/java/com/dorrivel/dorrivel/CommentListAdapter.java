package com.dorrivel.dorrivel;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrivel.dorrivel.util.EmojiUtil;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

/**
 * Binds comment rows from a cursor; the cursor must carry the columns read in bindView, and the
 * comment type picks how quoted replies are labelled.
 */
public class CommentListAdapter extends CursorAdapter {
    /* debug tag */
    private static final String TAG = "CommentListAdapter";
    /* context */
    private Context mContext;
    /* layout inflater */
    LayoutInflater mInflater;
    /* comment type */
    private int mCommentType;

    public CommentListAdapter( Context context, Cursor c, int commentType ) {
        super( context, c );
        /* store context */
        mContext = context;
        /* get layout inflater */
        mInflater = LayoutInflater.from( mContext );
        /* store comment type */
        mCommentType = commentType;
    }

    /*
     * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView( View view, Context context, Cursor cursor ) {
        /* get username textview */
        TextView userName = ( TextView )view.findViewById( R.id.comment_list_item_username );
        /* get time textview */
        TextView time = ( TextView )view.findViewById( R.id.comment_list_item_time );
        /* get comment textview */
        TextView comment = ( TextView )view.findViewById( R.id.comment_list_item_comment );
        /* get quote layout */
        LinearLayout quoteLayout = ( LinearLayout )view.findViewById( R.id.comment_list_item_quote );
        /* get quote username textview */
        TextView quoteUserName = ( TextView )view.findViewById( R.id.comment_list_item_quote_username );
        /* get quote comment textview */
        TextView quoteComment = ( TextView )view.findViewById( R.id.comment_list_item_quote_comment );
        /* get reply button */
        Button reply = ( Button )view.findViewById( R.id.comment_list_item_comment_reply );
        /* check whether comment is anonymous */
        boolean isAnonymous;
        // Only the value 1 counts as anonymous; zero or any other value shows the nickname.
        if( 1 == cursor.getInt( cursor.getColumnIndex( "IsAnonymous" ) ) ) {
            isAnonymous = true;
        }
        else {
            isAnonymous = false;
        }
        /* get name string */
        String strName;
        /* anonymous comment */
        if( isAnonymous ) {
            strName = mContext.getResources().getString( R.string.comment_anonymous ) + ":";
        }
        /* normal comment */
        else {
            // Concatenation turns a null nickname into the text "null" rather than throwing, so
            // the label becomes "null:".
            strName = cursor.getString( cursor.getColumnIndex( "Nickname" ) ) + ":";
        }
        /* set user name */
        userName.setText( strName );
        /* get comment version */
        int version = cursor.getInt( cursor.getColumnIndex( "CommentVersion" ) );
        /* set time */
        time.setText( DorrivelUtil.getTimeDiffrence( version ) );
        /* set comment */
        comment.setText( EmojiUtil.convertEmojiUnicodeCharToImage( mContext, cursor.getString( cursor.getColumnIndex( "CommentContent" ) ) ) );
        /* get quote comment id */
        int quoteId = cursor.getInt( cursor.getColumnIndex( "ReplyCommentId" ) );
        // A quote is shown only for a positive reply id; zero or negative hides the quote block.
        DorrivelDebug.Log(TAG, "bindView quoteId["+quoteId+"]");
        /* quote comment exists */
        if( quoteId > 0 ) {
            /* display quote layout */
            quoteLayout.setVisibility( View.VISIBLE );
            /* for myreply list */
            if( CommentActivity.COMMENT_TYPE_REPLY_ME == mCommentType ) {
                /* set quote user name */
                quoteUserName.setText( mContext.getResources().getString( R.string.comment_reply_me ) + ":" );
            }
            /* for newscomment list */
            else {
                /* set quote user name */
                quoteUserName.setText( cursor.getString( cursor.getColumnIndex( "ReplyNickname" ) ) + ":" );
            }
            /* set quote comment */
            quoteComment.setText( EmojiUtil.convertEmojiUnicodeCharToImage( mContext, cursor.getString( cursor.getColumnIndex( "ReplyContent" ) ) ) );
        }
        /* no quote comment */
        else {
            /* hide quote layout */
            quoteLayout.setVisibility( View.GONE );
        }
        /* set tag */
        reply.setTag( cursor.getInt( cursor.getColumnIndex( "CommentId" ) ) );
    }

    /*
     * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent ) {
        // Views are recycled by CursorAdapter, so every field set in bindView must also be reset
        // there, which is why the quote layout is hidden explicitly on the else branch.
        DorrivelDebug.Log(TAG, "newView");
        // Passing false keeps the row from being attached twice; the list view attaches it itself.
        return mInflater.inflate( R.layout.comment_list_item, parent, false );
    }
}
