/*
 * Feeds an adapter view with image tiles. Each entry of mList is a map whose "PIC" value is an
 * image URL, and getView shows that image in a single ImageView, reusing recycled views through a
 * holder kept in the view's tag. Images come from the shared AsyncDataLoader: a drawable it
 * returns at once is shown straight away, and otherwise a placeholder stays until the load
 * callback sets the image.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.util.ArrayList;
import java.util.Map;

public class WiSquarePagerItemAdapter extends BaseAdapter
{
	private static final String TAG = "WiSquarePagerItemAdapter";
	
	LayoutInflater mInflater;
	ArrayList<Map<String, String>> mList;
	private Context mContext;
	
	public WiSquarePagerItemAdapter(Context context, ArrayList<Map<String, String>> list) 
	{
		mContext = context;
		mList = list;
		mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() 
	{
		// The count follows the caller's list directly, so that list must not change without a
		// call to notifyDataSetChanged.
		return mList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		WiSquarePagerItem info;
		
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.wi_square_pager_item, null);
			info = new WiSquarePagerItem();
			info.mImageLogo = (ImageView) convertView.findViewById(R.id.wi_square_item_image);
			convertView.setTag(info);
		} 
		else 
		{
			info = (WiSquarePagerItem) convertView.getTag();
		}
		
		// 取得图片URL
		Map<String, String> map = mList.get(position);
		String tagUrl = map.get("PIC");
		
		DorrivelDebug.Log(TAG, "getView tagUrl[" + tagUrl+ "]");
		
		// Captured as final so the load callback can set the image later; a recycled view may by
		// then be showing another position, so the callback checks the view's tag.
		final ImageView imageView = info.mImageLogo;
		// The URL is written as the ImageView's tag, replacing the tag from the view's earlier
		// position, so callbacks still pending for that position fail the tag check.
		imageView.setTag(tagUrl);
		// When the URL is null or empty the view shows the placeholder.
		if(!DorrivelUtil.isNullString(tagUrl))
		{
			// 装载图片
			Drawable cachedImage = AsyncDataLoader.getAsyncLoaderInstance(mContext).loadImage(position, tagUrl, null, null, new AsyncDataLoader.LoadImageCallback()
			{
                @Override
                public void loadImageFinished(Drawable imageDrawable, String imageUrl)
                {
                	DorrivelDebug.Log(TAG, "loadImageFinished : " + imageUrl);
                	
                	// A failed load leaves the placeholder that getView already set.
                	if (imageDrawable == null) 
                	{
                		DorrivelDebug.Log(TAG, "use default");
                		return;
                	}
                	
                    if (imageView != null && tagUrl.equals(imageView.getTag())) 
                    {
                    	DorrivelDebug.Log(TAG, "setImageDrawable");
                    	imageView.setImageDrawable(imageDrawable);
                    	// Asks the adapter view to redraw its rows, so getView runs again for
                    	// visible positions.
                    	notifyDataSetChanged();
                    }
                }
            });
			
			// A null return means the image is not at hand yet, so the placeholder shows until the
			// callback fires.
			if(cachedImage == null)
			{
				info.mImageLogo.setImageResource(R.drawable.content_pic);
			}
			else
			{
				info.mImageLogo.setImageDrawable(cachedImage);
			}
		}
		else
		{
			info.mImageLogo.setImageResource(R.drawable.content_pic);
		}
		
		return convertView;
	}
	
    private class WiSquarePagerItem 
    {
        ImageView mImageLogo;
    }
}
