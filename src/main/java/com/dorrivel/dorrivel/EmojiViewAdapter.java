/*
 * Feeds an emoji picker grid from a list of drawable ids: each position maps straight to one id,
 * and getView reuses a recycled cell when one is given, inflating R.layout.emoji_gridview only
 * when not.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Emoji picker grid: one R.layout.emoji_gridview cell per drawable id, shown in R.id.emoji_icon.
 */
public class EmojiViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<Integer> mList;

	public EmojiViewAdapter(Context context, ArrayList<Integer> drawableIds) {
		mInflater = LayoutInflater.from(context);
		// The caller's list is kept by reference, not copied, so getCount and getView always read
		// its current contents.
		mList = drawableIds;
	}

	public int getCount() {
		return mList.size();
	}

	// 返回表情的drawable id
	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id names a cell only while the list keeps its
		// order.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.emoji_gridview, parent, false);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.emoji_icon);
		icon.setImageResource(mList.get(position));
		return convertView;
	}
}
