/*
 * Supplies image views for a horizontal picture strip. Each entry map holds either an "ImageId"
 * drawable resource, which is shown directly, or an "Image" URL, which goes through the shared
 * AsyncDataLoader. A URL shows the loader's immediate drawable or a default icon until the
 * callback delivers the image. Each ImageView's tag records the URL it currently expects, so late
 * loads for recycled views are dropped.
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

import java.util.ArrayList;
import java.util.HashMap;

public class HorizontalPictureListAdapter extends BaseAdapter {
	private static final String TAG = "HorizontalPictureListAdapter";
	private Context mContext;
	private ArrayList<HashMap<String, Object>> mImageList;
	private AsyncDataLoader mAsyncDataLoader;
	
	public HorizontalPictureListAdapter(Context context, 
			ArrayList<HashMap<String, Object>> imageList) {
		DorrivelDebug.Log(TAG, "HorizontalPictureListAdapter "
				+ "count[" + imageList.size() + "]");
		
		mContext = context;
		mImageList = imageList;
		
		// 设置显示范围
		mAsyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(context);
		// Sets the loader's range from 0 to the list size, one slot per picture.
		mAsyncDataLoader.setLoadLimit(0, mImageList.size());
	}

	@Override
	public int getCount() {
		return mImageList.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and getItemId 0 for every position, so callers cannot look entries
		// up through the adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = LayoutInflater.from(mContext)
					.inflate(R.layout.horizontal_picture_list_item, null);
		}

		final ImageView img = (ImageView)convertView
				.findViewById(R.id.horizontal_picture_list_item_picture);
		if (mImageList.get(position).containsKey("ImageId")) {
			int picId = (Integer)mImageList.get(position).get("ImageId");
			// Clearing the tag stops a late load for the URL this recycled view showed before from
			// overwriting the resource image.
			img.setTag(null);
			img.setImageResource(picId);			
		}
		else {
			final String picUrlPath = (String)mImageList.get(position).get(
					"Image");
			// The tag must be set before loadImage, because the callback compares it against
			// picUrlPath.
			img.setTag(picUrlPath);
			Drawable contentImage = AsyncDataLoader.getAsyncLoaderInstance(mContext)
					.loadImage(position,
							picUrlPath,
							null,
							null,
							new AsyncDataLoader.LoadImageCallback() {
								@Override
								public void loadImageFinished(Drawable drawable,
										String url) {
									DorrivelDebug
											.Log(TAG,
													"loadImageFinished url["
															+ url + "]");
									if (null == drawable) {
										DorrivelDebug
												.Log(TAG,
														"loadImageFinished use default");
									} else {
										// img is captured when getView runs; if the row view was
										// recycled for another row before the load finished, its
										// tag no longer names this picture and it is left alone.
										if (img != null && picUrlPath.equals(img.getTag())) {
											DorrivelDebug
													.Log(TAG,
															"loadImageFinished setImageDrawable");
											img.setImageResource(0);
											img.setImageDrawable(drawable);
										}
									}
								}
							});
			//设置图片，未加载完成时使用默认图标
			if (contentImage == null) {
				// A null result means no image is ready yet, so the default company icon fills the
				// row until the callback replaces it.
				img.setImageResource(R.drawable.default_company_icon);
			} else {
				img.setImageDrawable(contentImage);
			}
		}
		return convertView;
	}
}
