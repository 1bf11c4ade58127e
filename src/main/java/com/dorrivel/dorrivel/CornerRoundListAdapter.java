package com.dorrivel.dorrivel;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows for CornerRoundListView: each row map holds "icon" (Integer drawable id), bound to
 * R.id.list_icon, and "text" (String), bound to R.id.list_text.
 */
public class CornerRoundListAdapter extends SimpleAdapter {

	private static final String[] FROM = {"icon", "text"};
	private static final int[] TO = {R.id.list_icon, R.id.list_text};

	public CornerRoundListAdapter(Context context, int layoutRes, ArrayList<HashMap<String, Object>> rows) {
		super(context, rows, layoutRes, FROM, TO);
	}
}
