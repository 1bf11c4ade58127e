/*
 * Shows one row per message record and fills each row from a recycled holder. Sender, content and
 * release time come straight from the record. The enterprise logo, enterprise name and preview
 * image come from the shared AsyncDataLoader, which returns a drawable at once when it can and
 * otherwise calls back later. Those callbacks find their target view by the tag that getView set,
 * so a recycled row that now holds another message no longer matches. The scroll listener stops
 * the loader while the list moves. When the list settles, it sets the loader's range to the
 * visible rows and starts it again.
 */
package com.dorrivel.dorrivel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrivel.dorrivel.sys.DorrivelStruct;
import com.dorrivel.dorrivel.util.EmojiUtil;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter 
{
	private static final String TAG = MessageListAdapter.class.getSimpleName();
	
	/**
	 * Must be an Activity: the constructor casts it to read the default display that is later used
	 * for preview sizing.
	 */
	private Context mContext;
	private ArrayList<ContentValues> mList;
	private LayoutInflater mInflater;

	/**
	 * Process-wide loader obtained through a static accessor; this adapter only narrows its load
	 * range and locks or unlocks it.
	 */
	private AsyncDataLoader mAsyncDataLoader;
	/**
	 * Taken from the preview ImageView of the most recently inflated row and passed to the loader
	 * as the fallback drawable for both logo and preview loads.
	 */
	private Drawable mDefaultLogo;
	/**
	 * Caches the row's child views so recycled rows skip findViewById; stored as the row's tag.
	 */
	static class ListViewHolder
	{
		ImageView	logo;
		TextView	name;
		TextView	releaseTime;
		TextView	content;
		TextView	expired;
		TextView	sender;
		ImageView	previewImage;
		ImageView	videoPlayImage;
		TextView	commentNum;
		ImageView	comment;
		ImageView	collect;
		TextView	favoriteNum;
		ImageView	share;
	}

	private Display mDisplay = null;

	public MessageListAdapter(Context context, ArrayList<ContentValues> list, DorrivelMessageListView listView) 
	{
		mContext = context;
		mList = list;
		mInflater = LayoutInflater.from(mContext);

		mAsyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(mContext);
		// Starts with the first 26 positions (0 to 25) until the first idle scroll event supplies
		// the real visible range.
		mAsyncDataLoader.setLoadLimit(0, 25);
		mListView = listView;
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		// mOnScrollListener is a field initializer, so it already exists here even though it is
		// declared further down.
		mListView.setOnScrollListener(mOnScrollListener);
		mDisplay = ((Activity)mContext).getWindowManager().getDefaultDisplay();
	}

	@Override
	public int getCount() 
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		// Only -1 and exactly size() give null; any other out-of-range index reaches ArrayList.get
		// and throws.
		if (-1 == position || position == mList.size())
		{
			return null;
		}
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ListViewHolder holder;		
        	
		// 一个item的UI构造，第一次总是要构造的，当构造好一个的时候
		// 这个item的所有UI，包括图片、文字都显示到界面上了。第二个item出来的时候，第一个item就已经没用了，但是会被存储到一个
		// 垃圾收集list里面。这个convertView就是这个垃圾收集list的一个成员。
		// 如果为空，说明没有可以重复利用的UI空间，就要重新构造一块。如果不为空，那么说明可以利用这块空间。
		// 这种优化主要是针对大量数据的显示（比如一个listview大小为手机屏幕的十倍大）而言的。如果现有的
		// 一般大小的listview，这个优化没有什么太大作用。
		if (convertView == null) 
		{
			convertView = mInflater.inflate(R.layout.list_content, null);
			holder = new ListViewHolder();
			holder.logo = (ImageView) convertView.findViewById(R.id.headimage);
			holder.name = (TextView) convertView.findViewById(R.id.org_name);
			holder.releaseTime = (TextView) convertView.findViewById(R.id.start_time);

			holder.content = (TextView) convertView.findViewById(R.id.description);
			
			holder.previewImage = (ImageView) convertView.findViewById(R.id.preview_image);
			// Overwritten on each inflate, so it holds the layout's placeholder drawable rather
			// than a per-row image.
			mDefaultLogo = holder.previewImage.getDrawable();
			holder.videoPlayImage = (ImageView) convertView.findViewById(R.id.icon_vedioplay);
            
			holder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
			holder.comment = (ImageView) convertView.findViewById(R.id.comment);
			holder.collect =  (ImageView) convertView.findViewById(R.id.collect);
			
			holder.favoriteNum = (TextView) convertView.findViewById(R.id.favorite_num);
			holder.share = (ImageView) convertView.findViewById(R.id.share);
			
			holder.expired = (TextView) convertView.findViewById(R.id.expiredText);
			holder.sender = (TextView) convertView.findViewById(R.id.sender); 
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ListViewHolder) convertView.getTag();
		}

		ContentValues value = (ContentValues) getItem(position);
		// EnterpriseId, ReleaseTime and CommentNum are unboxed or dereferenced below, so every
		// record must carry them.
		Integer enterpriseID = value.getAsInteger("EnterpriseId");
		DorrivelDebug.Log(TAG, "position : " + position);

		// 设置logo
		holder.logo.setTag(enterpriseID);
		// 设置EnterpricseName
		holder.name.setTag(enterpriseID.toString());
		// The enterprise id is shown first as a placeholder name. It is replaced only when the
		// loader returns a name that differs from the id text.
		holder.name.setText(EmojiUtil.convertEmojiUnicodeCharToImage(mContext, enterpriseID.toString()));
		DorrivelStruct.EnterpriseNameAndLogoURL enterpriseNameAndLogoURL = mAsyncDataLoader.getEnterpriseNameByID(enterpriseID, position);
		if (null != enterpriseNameAndLogoURL && !enterpriseNameAndLogoURL.name.equals(enterpriseID.toString()))
		{
			holder.name.setText(EmojiUtil.convertEmojiUnicodeCharToImage(mContext, enterpriseNameAndLogoURL.name));
		}

		// A non-null return is used immediately. Otherwise the callback sets the logo on whichever
		// view still carries this enterprise id, and if several rows share it, findViewWithTag
		// returns the first.
		Drawable headImage = mAsyncDataLoader.loadImageAndText(position, enterpriseID, mDefaultLogo, new AsyncDataLoader.LoadTextAndImageCallBack() 
		{
			@Override
			public void loadTextAndImageFinished(Drawable obj,
					Integer enterpriseId)
			{
				DorrivelDebug.Log(TAG, "loadTextAndImageFinished : " + enterpriseId);
				ImageView imageView = (ImageView) mListView.findViewWithTag(enterpriseId);
				
				if (obj != null)
				{
					if (imageView != null) 
					{
                        imageView.setImageDrawable(obj);
					}
					// Refreshes all rows so the others showing the same enterprise pick up the
					// loaded logo on their next getView.
					notifyDataSetChanged();
				}
			}
		});
		
		if (headImage == null)
		{
			holder.logo.setImageResource(R.drawable.default_company_icon);
		}
		else
		{
			holder.logo.setImageDrawable(headImage);
		}
		// 号篇的发送时间
		int timeSend = value.getAsInteger("ReleaseTime");
		String diffTime = DorrivelUtil.getTimeDiffrence(timeSend);
		if (diffTime != null) 
		{
			holder.releaseTime.setText(diffTime);
			holder.releaseTime.setVisibility(View.VISIBLE);
		}
		else 
		{
			holder.releaseTime.setVisibility(View.INVISIBLE);
		}
		// 号篇的内容
		String desc = value.getAsString("MessageContent");
		if ((desc != null) && (desc.length() > 0))
		{			
			holder.content.setText(EmojiUtil.convertEmojiUnicodeCharToImage(mContext, desc));
			holder.content.setVisibility(View.VISIBLE);
		} 
		else 
		{
			holder.content.setVisibility(View.GONE);
		}
		
		// picture first, video preview otherwise
		String pictureUrl = value.getAsString("PictureUrl");
		// An empty PictureUrl falls back to VedioPreview, and pictureUrl is reused below for
		// whichever one was chosen.
		if (pictureUrl == null || pictureUrl.equals(""))
		{
			pictureUrl = value.getAsString("VedioPreview");
			if (pictureUrl == null || pictureUrl.equals(""))
			{
				// no preview at all, hide the preview image
				holder.previewImage.setVisibility(View.GONE);
                holder.videoPlayImage.setVisibility(View.GONE);
			}
			else
			{
				// The video preview is tagged with a prefix plus the video URL, while a picture is
				// tagged with its full server image URL. The load callback looks the view up by
				// the tag it is given.
				holder.previewImage.setTag("Vedio"+ value.getAsString("VedioUrl"));
				holder.previewImage.setVisibility(View.VISIBLE);
                holder.videoPlayImage.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// if picture url exist, use it as the tag
			String imageUrl = mAsyncDataLoader.getImageServerAddress()+ DorrivelUtil.genImageName(pictureUrl, 7);
			holder.previewImage.setTag(imageUrl);
			holder.previewImage.setVisibility(View.VISIBLE);
            holder.videoPlayImage.setVisibility(View.GONE);
		}
		
		if (!DorrivelUtil.isNullString(pictureUrl))
		{
			// Video mode is read back from the play icon's visibility set just above. It selects
			// image name variant 1 for a video preview and 7 for a picture, the same 7 used in the
			// picture tag.
			boolean isVideo = holder.videoPlayImage.getVisibility() == View.VISIBLE;
			Drawable img = mAsyncDataLoader.loadImage(position, DorrivelUtil.genImageName(pictureUrl, 
						isVideo ? 1 : 7), value.getAsString("VedioUrl"), 
					mDefaultLogo,
						new AsyncDataLoader.LoadImageCallback()
			{
				@Override
				public void loadImageFinished(Drawable obj, String tag)
				{
					DorrivelDebug.Log(TAG, "loadImageFinished : " + tag);
					ImageView imageView = (ImageView) mListView.findViewWithTag(tag);
					if (obj == null)
					{
						DorrivelDebug.Log(TAG, "use default");
						if (imageView != null)
						{
							imageView.setImageResource(R.drawable.content_pic);
						}
					}
					else
					{
						if (imageView != null) 
						{
							DorrivelDebug.Log(TAG, "setImageDrawable");
							// Clears the old image before initImageSetting sizes the view against
							// the display for the new drawable.
							imageView.setImageResource(0);
							DorrivelUtil.initImageSetting(obj, imageView, mDisplay);
							imageView.setImageDrawable(obj);
							notifyDataSetChanged();
						}
					}
				}
			});

			if (img == null)
			{
				holder.previewImage.setImageResource(R.drawable.content_pic);
			}
			else
			{
				DorrivelUtil.initImageSetting(img, holder.previewImage, mDisplay);
				holder.previewImage.setImageDrawable(img);
			}
		}
		// 设置发送者
		if(!TextUtils.isEmpty(value.getAsString("MessageSender")))
		{
			holder.sender.setVisibility(View.VISIBLE);
					// The sender is prefixed with the localized sender title; an empty or missing
					// sender hides the view but keeps its space.
					holder.sender.setText(mContext.getString(R.string.sender_title) + value.getAsString("MessageSender"));
		}
		else
		{
			holder.sender.setVisibility(View.INVISIBLE);
		}
		
		// 设置comment
		DorrivelStruct.WiMessageId messageId = new DorrivelStruct.WiMessageId();
		messageId.mEnterpriseId = enterpriseID;
		messageId.mMessageId = value.getAsInteger("MessageId");
		// Click handlers elsewhere can read the message identity from the comment view's tag and
		// the whole record from the collect view's tag.
		holder.comment.setTag(messageId);
		holder.collect.setTag(value);
		Integer commentNum = value.getAsInteger("CommentNum");
		holder.commentNum.setText(commentNum.toString());
		
		return convertView;
	}
	
	private DorrivelMessageListView mListView;
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener()
	{
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			DorrivelDebug.Log(TAG,"onScrollStateChanged : " + scrollState);

			//we need to forbid the load data if the list is scrolling
			switch (scrollState)
			{
			// Idle: the visible range is turned into data positions before loading resumes. For
			// example, with one header, 20 items, first 0 and last 20, first becomes -1 and is
			// clamped to 0, and last drops to 19.
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			{
				int first = mListView.getFirstVisiblePosition();
				int last = mListView.getLastVisiblePosition();
				// Workaround
				if (last >= getCount())
					last--;
				
				if (mListView.getHeaderViewsCount() != 0)
				{
					first -= mListView.getHeaderViewsCount();

					if (first < 0)
					{
						first = 0;
					}
				}
				DorrivelDebug.Log(TAG,"first : " + first + ", last : " + last);
				mAsyncDataLoader.setLoadLimit(first, last);
				mAsyncDataLoader.unlockLoadData();
				break;
			}
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			{
				// Both kinds of movement stop loading, so images are not fetched for rows that are
				// only scrolling past.
				mAsyncDataLoader.lockLoadData();
				break;
			}
			}
		}

		public void onScroll(AbsListView view, 
				int firstVisibleItem, int visibleItemCount, int totalItemCount) 
		{
		}
	};
}
