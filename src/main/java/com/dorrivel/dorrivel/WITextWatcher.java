/*
 * Limits an EditText to mLimitLen characters, or to 2*mLimitLen GBK bytes when mIsGBK is set; it
 * can also strip newlines and show how many characters remain. beforeTextChanged records the
 * length outside the edited range and where the edit starts. afterTextChanged measures the new
 * text and deletes the excess from the inserted part, ending at the cursor. With an emoji list,
 * text is first converted by DorrivelActivityCommon.replaceEmojiToUnicodeChar, so emoji are
 * measured in that form. Deleting inside afterTextChanged fires both callbacks again.
 */
package com.dorrivel.dorrivel;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class WITextWatcher implements TextWatcher {
    private static final String TAG = "WITextWatcher";

    /**
     * Must be the EditText this watcher is attached to, since afterTextChanged takes the cursor
     * position from it.
     */
    private EditText mEdit = null;
    /**
     * Counted in characters; in GBK mode the budget is twice this many bytes.
     */
    private int mLimitLen;
    private TextView mRemain = null;
    private boolean mIsGBK = false;

    /**
     * Written by beforeTextChanged and read by afterTextChanged for the same edit.
     */
    private int mBeforeLen = 0;
    private int mBeforeStart = 0;

    private boolean mIsEnterAllowed = true;
    /**
     * True only around the newline delete, so that nested call leaves the recorded values of the
     * user's edit alone.
     */
    private boolean mIsDeletingEnter = false;

    private ArrayList<Integer> mEmojiImageIdList = null;

    public WITextWatcher(EditText edit, int limitLen, boolean isGBK,
                         TextView remain, ArrayList<Integer> emojiList) {
        mEdit = edit;
        mLimitLen = limitLen;
        mRemain = remain;
        mIsGBK = isGBK;
        mEmojiImageIdList = emojiList;
        mIsEnterAllowed = true;
    }

    public WITextWatcher(EditText edit, int limitLen, boolean isGBK,
                         TextView remain, ArrayList<Integer> emojiList, boolean isEnterAllowed) {
        mEdit = edit;
        mLimitLen = limitLen;
        mRemain = remain;
        mIsGBK = isGBK;
        mEmojiImageIdList = emojiList;
        mIsEnterAllowed = isEnterAllowed;
    }

    /**
     * No GBK counting, no remaining-count view, no emoji conversion, and newlines allowed.
     */
    public WITextWatcher(EditText edit, int limitLen) {
        this(edit, limitLen, false, null, null);
    }

    public void afterTextChanged(Editable s) {
        // After typing or pasting, the cursor sits at the end of the inserted text; that position
        // is the end of any deletion below.
        final int afterStart = mEdit.getSelectionStart();

        String text = "";
        String gbkBytes =  null;
        if (mEmojiImageIdList != null) {
            final SpannableStringBuilder ssb = DorrivelActivityCommon.replaceEmojiToUnicodeChar(s, mEmojiImageIdList);
            text = ssb.toString();
        } else {
            text = s.toString();
        }

        final String enterChar = "\n";
        if (!mIsEnterAllowed && text.contains(enterChar)) {
            // Only the last newline is removed. This is enough because each edit fires this method
            // again: the nested call measures the text without the newline against the length and
            // start saved before the user's edit, so this call ends here.
            final int startPos = text.lastIndexOf(enterChar);
            mIsDeletingEnter = true;
            s.delete(startPos, startPos + 1);
            mIsDeletingEnter = false;
            return;
        }

        DorrivelDebug.Log(TAG, "afterTextChanged mBeforeStart[" + mBeforeStart + "] afterStart[" + afterStart + "]");
        if (mIsGBK) {
            try {
                // Re-reading the GBK bytes as ISO8859_1 gives one char per byte, so length() is
                // the byte count; "a汉" becomes 1 + 2 = 3.
                gbkBytes = new String(text.getBytes("GBK"), "ISO8859_1");
                DorrivelDebug.Log(TAG, "afterTextChanged text[" + text.length() + "] gbkBytes["  + gbkBytes.length() + "]");
                if (gbkBytes.length() > 2 * mLimitLen) {
                    // The bytes still free for the insertion. For example, limit 5 gives a 10-byte
                    // budget; with 8 bytes kept outside the edit, 2 remain, room for one Chinese
                    // character or two ASCII ones.
                    final int maxInsertLen = 2 * mLimitLen - mBeforeLen;
                    int i = afterStart;
                    // Moves the cut point back from the cursor one char at a time until the
                    // inserted text from mBeforeStart to i fits. If nothing fits, i stops at
                    // mBeforeStart and the whole insertion is deleted.
                    for (; i > mBeforeStart; i--) {
                        final String insertStr = new String(text.substring(mBeforeStart, i).getBytes("GBK"), "ISO8859_1");
                        DorrivelDebug.Log(TAG, "afterTextChanged i["  + i + "] length[" + insertStr.length() + "]");
                        if (insertStr.length() <= maxInsertLen) {
                            break;
                        }
                    }
                    DorrivelDebug.Log(TAG, "afterTextChanged delete start["  + i + "] afterStart[" + afterStart + "]");
                    s.delete(i, afterStart);
                }
            } catch (UnsupportedEncodingException e) {
                DorrivelDebug.Log(TAG, "afterTextChanged ex[" + e.toString() + "]");
            }
        } else {
            DorrivelDebug.Log(TAG, "afterTextChanged text[" + text.length() + "] mLimitLen[" + mLimitLen + "]" +
                    " mBeforeLen[" + mBeforeLen + "]");
            if (text.length() > mLimitLen) {
                // Keeps only as many inserted chars as were free. For example, limit 10, 8 before,
                // a paste of 5 at 3: chars 5 to 8 are deleted. Replaced chars count as free.
                s.delete(mBeforeStart + (mLimitLen - mBeforeLen), afterStart);
                DorrivelDebug.Log(TAG, "afterTextChanged delete end");
            }
        }

        // Recomputed from s after any deletion, so the count matches the text as it now stands.
        if (mRemain !=  null) {
            if (mEmojiImageIdList != null) {
                final SpannableStringBuilder ssb = DorrivelActivityCommon.replaceEmojiToUnicodeChar(s, mEmojiImageIdList);
                text = ssb.toString();
            } else {
                text = s.toString();
            }
            if (mIsGBK) {
                try {
                    gbkBytes = new String(text.getBytes("GBK"), "ISO8859_1");
                } catch (UnsupportedEncodingException ex) {
                    DorrivelDebug.Log(TAG, "afterTextChanged ex["  + ex.toString() + "]");
                }
                // The byte space left is halved into characters with integer division: 20-byte
                // budget and 7 bytes used shows (20 - 7) / 2 = 6.
                mRemain.setText(String.valueOf((2 * mLimitLen - gbkBytes.length()) / 2));
            } else {
                mRemain.setText(String.valueOf(mLimitLen - text.length()));
            }
        }
    }

    /**
     * Records the length, without the characters the edit replaces, and the start of the edit
     * before the change. afterTextChanged measures against these values; the newline removal
     * keeps the values of the user's edit.
     */
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        if (mIsDeletingEnter) {
            return;
        }

        String text = "";
        if (mEmojiImageIdList != null) {
            final SpannableStringBuilder ssb = DorrivelActivityCommon.replaceEmojiToUnicodeChar(s, mEmojiImageIdList);
            text = ssb.toString();
        } else {
            text = s.toString();
        }
        // The characters that the edit replaces are not counted: they make room for the new text.
        text = text.substring(0, start) + text.substring(start + count);

        if (mIsGBK) {
            try {
                final String gbkBytes = new String(text.getBytes("GBK"), "ISO8859_1");
                mBeforeLen =  gbkBytes.length();
            } catch (UnsupportedEncodingException ex) {
                DorrivelDebug.Log(TAG, "beforeTextChanged ex["  + ex.toString() + "]");
            }
        } else {
            mBeforeLen = text.length();
        }
        mBeforeStart = start;
        DorrivelDebug.Log(TAG, "beforeTextChanged mBeforeLen["  + mBeforeLen + "]" +
                " mBeforeStart[" + mBeforeStart + "]");
    }

    /**
     * Nothing happens here; the work is split between beforeTextChanged and afterTextChanged.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}
