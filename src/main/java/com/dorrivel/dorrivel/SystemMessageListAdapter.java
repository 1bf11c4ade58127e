/*
 * Binds the system-message cursor to list rows, with getView filling each row itself through a
 * view holder. The constructor looks up column indexes once, so the cursor must already contain
 * NoticeTime, NoticeContent, NoticeType and IsDone. Each row's button gets its position as a tag,
 * plus a label, background, text colour and enabled state chosen by notice type.
 * SystemMessageActivity reads the position back when the button is pressed.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dorrivel.dorrivel.ps.DorrivelPSNotifyNoticeInd;
import com.dorrivel.dorrivel.util.DorrivelUtil;

public class SystemMessageListAdapter extends SimpleCursorAdapter {

    /**
     * The same cursor given to super; the activity's requery refreshes what this reference sees.
     */
    private Cursor mCursor = null;
    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private int mLayout;

    /**
     * Cached once, because the cursor's columns do not change across requery; getColumnIndex gives
     * -1 for a missing column.
     */
    private int mTimeIndex;
    private int mContentIndex;
    private int mTypeIndex;
    private int mIsDoneIndex;

    /**
     * Keeps a row's views on its tag so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView time;
        Button accept_or_link;
        TextView content;
    }

    public SystemMessageListAdapter(Context context, int layout, Cursor c,
                                    String[] from, int[] to) {
        super(context, layout, c, from, to);

        mCursor = c;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mLayout = layout;

        mTimeIndex = mCursor.getColumnIndex("NoticeTime");
        mContentIndex = mCursor.getColumnIndex("NoticeContent");
        mTypeIndex = mCursor.getColumnIndex("NoticeType");
        mIsDoneIndex = mCursor.getColumnIndex("IsDone");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the position cannot be reached, convertView is returned as passed in.
        if (mCursor.moveToPosition(position)) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, null);
                holder = new ViewHolder();
                holder.time = (TextView) convertView.findViewById(R.id.sys_notice_time);
                holder.accept_or_link = (Button) convertView.findViewById(R.id.accept_or_link);
                holder.content = (TextView) convertView.findViewById(R.id.sys_notice_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // NoticeTime is read as an int and turned into relative-time text by
            // DorrivelUtil.getTimeDiffrence.
            int time = mCursor.getInt(mTimeIndex);
            holder.time.setText(DorrivelUtil.getTimeDiffrence(time));

            // acceptOrLinkProcess reads this tag to move the cursor to the pressed row.
            holder.accept_or_link.setTag(position);

            int type = mCursor.getInt(mTypeIndex);
            // Rows are recycled, so each branch that shows the button sets its text, background,
            // enabled state and colour again, and the default branch hides it.
            switch (type) {
                case DorrivelPSNotifyNoticeInd.NOTICE_TYPE_INVITE:
                    holder.accept_or_link.setVisibility(View.VISIBLE);
                    int isDone = mCursor.getInt(mIsDoneIndex);
                    // IsDone 1 is written by the activity after a subscribe reply. Such a row gets
                    // a grey, disabled accepted button, and any other value gives a green, enabled
                    // accept button.
                    if (1 == isDone) {
                        holder.accept_or_link.setText(R.string.system_message_accepted);
                        holder.accept_or_link.setBackgroundResource(R.drawable.button_system_message_grey);
                        holder.accept_or_link.setEnabled(false);
                        holder.accept_or_link.setTextColor(Color.rgb(168, 168, 168));
                    } else {
                        holder.accept_or_link.setText(R.string.system_message_accept);
                        holder.accept_or_link.setBackgroundResource(R.drawable.button_system_message_green);
                        holder.accept_or_link.setEnabled(true);
                        holder.accept_or_link.setTextColor(Color.rgb(84, 84, 84));
                    }
                    break;
                case DorrivelPSNotifyNoticeInd.NOTICE_TYPE_COMMENT_REPLY:
                    holder.accept_or_link.setEnabled(true);
                    holder.accept_or_link.setBackgroundResource(R.drawable.button_system_message_green);
                    holder.accept_or_link.setVisibility(View.VISIBLE);
                    holder.accept_or_link.setText(R.string.system_message_goto);
                    holder.accept_or_link.setTextColor(Color.rgb(84, 84, 84));
                    break;
                case DorrivelPSNotifyNoticeInd.NOTICE_TYPE_COMPLETE_PROFILE:
                    holder.accept_or_link.setEnabled(true);
                    holder.accept_or_link.setBackgroundResource(R.drawable.button_system_message_green);
                    holder.accept_or_link.setVisibility(View.VISIBLE);
                    holder.accept_or_link.setText(R.string.system_message_goto_profile);
                    holder.accept_or_link.setTextColor(Color.rgb(84, 84, 84));
                    break;
                default:
                    holder.accept_or_link.setEnabled(false);
                    holder.accept_or_link.setVisibility(View.GONE);
                    break;
            }

            String content = mCursor.getString(mContentIndex);
            holder.content.setText(content);
        }

        return convertView;
    }

}
