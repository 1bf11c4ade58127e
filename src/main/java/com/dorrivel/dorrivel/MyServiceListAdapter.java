/*
 * Binds a cursor of enterprise rows to list items that show a logo, a server name, an enterprise
 * name and a publish button. The constructor gets a loader from
 * AsyncDataLoader.getAsyncLoaderInstance and sets its load limit from the cursor's row count. Each
 * bindView registers the row's id, name and logo URL with that loader and asks it for the logo.
 * The default icon is shown until a drawable is returned or arrives through the callback. The
 * publish button carries the row's EnterpriseId as its tag, so the single listener passed in can
 * tell rows apart.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrivel.dorrivel.util.EmojiUtil;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

public class MyServiceListAdapter extends CursorAdapter
{
	private static final String TAG = MyServiceListAdapter.class.getSimpleName();
	
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private Drawable mDefaultLogo = null;
	private AsyncDataLoader mAsyncDataLoader = null;
	private View.OnClickListener mOnPublishWxClickListener = null;
	
	public MyServiceListAdapter(Context context,
								Cursor c,
								View.OnClickListener onPublishWxClickListener)
	{
		super(context, c);
		mContext = context;
		mOnPublishWxClickListener = onPublishWxClickListener;
		mInflater = LayoutInflater.from(mContext);
		mAsyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(context);
		// The cursor must not be null here, because its row count sets the loader's range. The
		// limit is set only once, and nothing in this adapter updates it when the cursor changes.
		mAsyncDataLoader.setLoadLimit(0, c.getCount());
		mDefaultLogo = context.getResources().getDrawable(R.drawable.default_company_icon);
	}

	@Override
	public void bindView(
			View view,
			Context context,
			Cursor cursor)
	{
		final ImageView logo = (ImageView)view.findViewById(R.id.company_list_item_image);
		TextView serverName = (TextView)view.findViewById(R.id.company_list_item_server_name);
		TextView subInfo = (TextView)view.findViewById(R.id.company_list_item_sub_info);
		ImageView publish = (ImageView)view.findViewById(R.id.btn_publish_wx); 
		
		String logoUrl = cursor.getString(cursor.getColumnIndex("LogoUrl"));
		if(!DorrivelUtil.isNullString(logoUrl))
		{
			// List rows are recycled, so the default icon is set before the request; otherwise the
			// previous row's logo would stay visible until a new one loads.
			logo.setImageResource(R.drawable.default_company_icon);
			mAsyncDataLoader.addNameAndUrlInDB(
					cursor.getInt(cursor.getColumnIndex("EnterpriseId")), 
					cursor.getString(cursor.getColumnIndex("ServerName")),
					logoUrl,
					cursor.getString(cursor.getColumnIndex("LogoImage")));
			
			// A non-null result is shown at once below. A null result leaves the default icon, and
			// the callback may supply the image later.
			Drawable drawableLogo = mAsyncDataLoader.loadImageAndText(
					-1,		// no list position: loads at once
					cursor.getInt(cursor.getColumnIndex("EnterpriseId")),
					mDefaultLogo, 
					new AsyncDataLoader.LoadTextAndImageCallBack() {
							
						@Override
						public void loadTextAndImageFinished(Drawable obj, Integer id)
						{
							if(obj != null)
							{
								// The callback captures this row's ImageView. notifyDataSetChanged
								// then makes the list bind its visible rows again.
								logo.setImageDrawable(obj);
								MyServiceListAdapter.this.notifyDataSetChanged();
							}
						}
					});
			
			if(drawableLogo == null)
			{
				logo.setImageResource(R.drawable.default_company_icon);
			}
			else
			{
				logo.setImageDrawable(drawableLogo);
			}
		}
		else
		{
			logo.setImageResource(R.drawable.default_company_icon);
		}
		
		// The enterprise id travels in the tag because the same listener instance is shared by
		// every row.
		publish.setTag(cursor.getInt(cursor.getColumnIndex("EnterpriseId")));
		publish.setOnClickListener(mOnPublishWxClickListener);
		
		serverName.setText(
				EmojiUtil.convertEmojiUnicodeCharToImage(
						mContext, cursor.getString(cursor.getColumnIndex("ServerName"))));
		
		// 暂时显示公司名
		subInfo.setText(
				EmojiUtil.convertEmojiUnicodeCharToImage(
						mContext, cursor.getString(cursor.getColumnIndex("EnterpriseName"))));
	}

	@Override
	public View newView(
			Context context,
			Cursor cursor,
			ViewGroup parent)
	{
		// attachToRoot is false because the list attaches the returned view itself.
		return mInflater.inflate(R.layout.my_service_list_item, parent, false);
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
		// Only logs the filter text; the query itself is the CursorAdapter default.
		DorrivelDebug.Log(TAG, "runQueryOnBackgroundThread constraint[" + constraint + "]");
		
		return super.runQueryOnBackgroundThread(constraint);
	}
}
