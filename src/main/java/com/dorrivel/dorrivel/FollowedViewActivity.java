/*
 * Shows the services the user follows as a grid with unread counts, reading the rows where
 * Subscribed=1 from the enterprise content provider into mFollowedList, which the inner adapter
 * renders. Server replies arrive in mHandler and broadcasts arrive in mBroadcastListener; both end
 * by storing the new data in the provider and calling loadFollowedList, so the grid is always
 * rebuilt from the provider. The flag mIsShake is shared by the click listeners, the adapter and
 * stopShake: a long press sets it, and the next tap or a BrodcastFollowedStopShake broadcast
 * clears it. The close button of a shaking item sends an unfollow request, and the reply removes
 * the item through the same reload path.
 */
package com.dorrivel.dorrivel;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribedEnterpriseListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribedEnterpriseMsgCountReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribedEnterpriseMsgCountRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSSubscribeReq;
import com.dorrivel.dorrivel.ps.DorrivelPSSubscribeRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.sys.DorrivelStruct;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Followed tab of FollowedMainActivity: a grid of the subscribed services with their unread
 * message counts. A long press makes the items shake and shows their close buttons, which
 * unfollow the service.
 */
public class FollowedViewActivity extends DorrivelActivityBase {

	private static final String TAG = "FollowedViewActivity";
	/**
	 * Map key for the FollowedEnterpriseInfor of a row, stored next to the Integer under
	 * "EnterpriseId".
	 */
	private static final String ENTERPRISE_INFOR = "enterprise_infor";

	private GridView mGridView = null;
	private FollowedGridAdapter mAdapter = null;
	/**
	 * Written only by loadFollowedList, which clears and refills it; the adapter and the click
	 * handlers read it by position, so positions are valid only until the next reload.
	 */
	private ArrayList<HashMap<String, Object>> mFollowedList = new ArrayList<HashMap<String, Object>>();
	private AsyncDataLoader mAsyncDataLoader = null;
	private Drawable mDefaultLogo = null;
	/**
	 * Shake mode for the whole grid; getView reads it on every bind to show the close buttons and
	 * start or stop the animation.
	 */
	private boolean mIsShake = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mHandler is given to the base activity here; it is the handler whose cases below take
		// the server responses.
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.followed);

		mAsyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(this);
		mDefaultLogo = getResources().getDrawable(R.drawable.brand_logo_default);

		mGridView = (GridView) findViewById(R.id.followed_grid);
		// The adapter must be created and set before loadFollowedList runs, because
		// loadFollowedList ends with mAdapter.notifyDataSetChanged and would fail on a null
		// adapter.
		mAdapter = new FollowedGridAdapter();
		mGridView.setAdapter(mAdapter);

		loadFollowedList();

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DorrivelDebug.Log(TAG, "onItemClick position[" + position + "] mIsShake[" + mIsShake + "]");
				// A tap while shaking only ends the shaking.
				if (mIsShake) {
					stopShake();
					return;
				}
				// Both values come from the same row map built in loadFollowedList, so the casts
				// match the types put there.
				int enterpriseId = (Integer) mFollowedList.get(position).get("EnterpriseId");
				DorrivelStruct.FollowedEnterpriseInfor infor =
						(DorrivelStruct.FollowedEnterpriseInfor) mFollowedList.get(position).get(ENTERPRISE_INFOR);
				boolean hasNewMsg = infor.newMsgCount > 0;
				// The unread count of this service is read now, so it is cleared here.
				if (hasNewMsg) {
					// Only the stored count is reset; the reload that follows rebuilds the rows so
					// the badge is gone when the user returns.
					ContentValues values = new ContentValues();
					values.put("UnreadMsgCount", 0);
					getContentResolver().update(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI,
							values, "EnterpriseId=?", new String[] { String.valueOf(enterpriseId) });
					loadFollowedList();
				}
				// hasNewMsg was taken before the count was cleared, so it still tells whether
				// there were unread messages.
				CompanyActivity.showActivity(FollowedViewActivity.this, enterpriseId, hasNewMsg);
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				DorrivelDebug.Log(TAG, "onItemLongClick position[" + position + "]");
				// Every item starts shaking, not only the pressed one; returning true consumes the
				// press so no item click follows it.
				mIsShake = true;
				mAdapter.notifyDataSetChanged();
				return true;
			}
		});

		// Posted so the request goes out after the layout is attached, not during onCreate.
		mGridView.post(new Runnable() {
			@Override
			public void run() {
				getSubscribedEnterpriseMsgCountFromServer();
			}
		});

		// Each action string must match its sender exactly, including the spellings used here.
		IntentFilter filter = new IntentFilter();
		filter.addAction("SubcribedStatusChanged");
		filter.addAction("BrodcastSubscribedEnterpriseRefresh");
		filter.addAction("BrodcastSubscribedEnterpriseMsgCountRefresh");
		filter.addAction("BrodcastFollowedStopShake");
		// Unregistered in onDestroy; registration and removal must stay paired.
		registerReceiver(mBroadcastListener, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastListener);
		super.onDestroy();
	}

	/**
	 * Reads the subscribed services and their unread counts from the local enterprise table.
	 */
	private void loadFollowedList() {
		// Cleared first so a reload never adds the same service twice; an empty cursor leaves an
		// empty grid.
		mFollowedList.clear();
		Cursor c = getContentResolver().query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI,
				new String[] { "*" }, "Subscribed=1", null, null);
		while (c.moveToNext()) {
			DorrivelStruct.FollowedEnterpriseInfor infor = new DorrivelStruct.FollowedEnterpriseInfor();
			infor.name = c.getString(c.getColumnIndex("ServerName"));
			infor.logoUrl = c.getString(c.getColumnIndex("LogoUrl"));
			infor.logoPath = c.getString(c.getColumnIndex("LogoImage"));
			// Column lookups are by name, so the order of the "*" projection does not matter.
			infor.newMsgCount = c.getInt(c.getColumnIndex("UnreadMsgCount"));

			HashMap<String, Object> map = new HashMap<String, Object>();
			// Stored as a boxed Integer, which the click handlers and getView cast back with
			// (Integer).
			map.put("EnterpriseId", c.getInt(c.getColumnIndex("EnterpriseId")));
			map.put(ENTERPRISE_INFOR, infor);
			mFollowedList.add(map);
		}
		// The cursor is closed only after every row has been copied into plain objects.
		c.close();
		DorrivelDebug.Log(TAG, "loadFollowedList size[" + mFollowedList.size() + "]");
		mAdapter.notifyDataSetChanged();
	}

	private void stopShake() {
		// Clearing the flag and rebinding is what hides the close buttons and clears each cell's
		// animation in getView.
		mIsShake = false;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 4150: the server answers the new message count of each followed service since the last ask.
	 */
	private void getSubscribedEnterpriseMsgCountFromServer() {
		// The reply is sent to mActivityMessenger and handled in the
		// GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_RSP case of mHandler.
		sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetSubscribedEnterpriseMsgCountReq(), mActivityMessenger));
	}

	/**
	 * Close button of a shaking item: unfollow after confirmation, as the company detail does.
	 */
	private View.OnClickListener mOnCloseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getView sets this tag on every bind, so it holds the enterprise id of the row the
			// button currently shows.
			final int enterpriseId = (Integer) v.getTag();
			DorrivelDebug.Log(TAG, "close onClick enterpriseId[" + enterpriseId + "]");
			AlertDialog.Builder builder = new AlertDialog.Builder(FollowedViewActivity.this);
			builder.setMessage(R.string.company_detail_alert_unfollow);
			builder.setTitle(R.string.app_name);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// A flag of 0 asks to unfollow; the reply is handled in case 301, which reads
					// the enterprise id back from this request.
					sendMsgToServer(new DorrivelNetMsg(new DorrivelPSSubscribeReq(enterpriseId, (byte) 0),
							mActivityMessenger));
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	};

	private CommonHandler mHandler = new CommonHandler() {
		@Override
		public void handleMessage(Message msg) {
			// The base handler runs first for every message, before the cases of this screen.
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent by the service after the subscribed list came in (230)
			case DorrivelMessageId.DORRIVEL_ENTERPRISE_REFRESH:
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_ENTERPRISE_REFRESH");
				loadFollowedList();
				break;
			// GET_SUBENTERPRISE_LIST_RSP: 0 means the list follows in 230, as the service does it
			case 221:
			{
				DorrivelDebug.Log(TAG, "handleMessage GET_SUBENTERPRISE_LIST_RSP");
				DorrivelPSGetSubscribedEnterpriseListRsp listRsp =
						(DorrivelPSGetSubscribedEnterpriseListRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (null != listRsp && 0 == listRsp.getErrorId()) {
					DorrivelActivityCommon.notifyListUpdateAfterSubscribed(getApplicationContext(), 0, -1);
				}
			}
				break;
			// SUBSCRIBE_RSP
			case 301:
			{
				DorrivelDebug.Log(TAG, "handleMessage SUBSCRIBE_RSP_AID");
				// The enterprise id is taken from the original request carried in the same
				// message, because the response is only read for its error id and flag.
				DorrivelPSSubscribeReq subscribeReq = (DorrivelPSSubscribeReq) getUACfromDorrivelNetMsg(msg.obj);
				DorrivelPSSubscribeRsp subscribeRsp = (DorrivelPSSubscribeRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (null != subscribeRsp && null != subscribeReq) {
					DorrivelDebug.Log(TAG, "handleMessage SUBSCRIBE_RSP_AID errorId[" + subscribeRsp.getErrorId() +
							"] getEnterpriseId[" + subscribeReq.getEnterpriseId() + "]");
					if (0 == subscribeRsp.getErrorId()) {
						// The flag from the response, not the one sent, is stored; a stored 0
						// drops the row from the Subscribed=1 query on the next load.
						byte subscribedFlag = subscribeRsp.getSubscribedFlag();
						ContentValues values = new ContentValues();
						values.put("Subscribed", subscribedFlag);
						getContentResolver().update(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI,
								values, "EnterpriseId=?", new String[] { String.valueOf(subscribeReq.getEnterpriseId()) });
						// Sends SubcribedStatusChanged, which reloads this grid
						if (0 == subscribedFlag || 1 == subscribedFlag) {
							DorrivelActivityCommon.notifyListUpdateAfterSubscribed(
									FollowedViewActivity.this, subscribeReq.getEnterpriseId(), subscribedFlag);
						}
					} else {
						// A nonzero error id changes nothing stored, so the item stays in the
						// grid.
						Toast.makeText(FollowedViewActivity.this, R.string.wi_square_subscribed_fail, Toast.LENGTH_SHORT).show();
					}
				}
			}
				break;
			// GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_RSP
			case DorrivelPSGetSubscribedEnterpriseMsgCountRsp.GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_RSP:
			{
				DorrivelDebug.Log(TAG, "handleMessage GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_RSP");
				DorrivelPSGetSubscribedEnterpriseMsgCountRsp countRsp =
						(DorrivelPSGetSubscribedEnterpriseMsgCountRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (null != countRsp && 0 == countRsp.getErrorId()) {
					// The counts are added to the stored unread counts
					DorrivelDB db = new DorrivelDB(getApplicationContext());
					db.updateEnterpriseUnreadMsgCount(countRsp.getUnReadMsgCountItems());
					loadFollowedList();
				}
			}
				break;
			default:
				break;
			}
		}
	};

	private BroadcastReceiver mBroadcastListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every branch either reloads from the provider or asks the server, whose reply later
			// reloads through mHandler.
			if (action.equals("SubcribedStatusChanged")) {
				// Extras EnterpriseId/Subscribed; -1/-1 after the home tab cleared the unread counts
				DorrivelDebug.Log(TAG, "BroadcastReceiver onReceive SubcribedStatusChanged EnterpriseId[" +
						intent.getIntExtra("EnterpriseId", 0) + "] Subscribed[" + intent.getIntExtra("Subscribed", 0) + "]");
				loadFollowedList();
			} else if (action.equals("BrodcastSubscribedEnterpriseRefresh")) {
				// Title refresh button of FollowedMainActivity
				DorrivelDebug.Log(TAG, "BroadcastReceiver onReceive BRODCAST_SUBCRIBED_ENTERPRISE_REFRESH");
				// The list and the counts are requested separately; each reply is handled in its
				// own case of mHandler.
				getSubscribedEnterpriseFromServer();
				getSubscribedEnterpriseMsgCountFromServer();
			} else if (action.equals("BrodcastSubscribedEnterpriseMsgCountRefresh")) {
				// Notice type 17: a followed service published a message
				DorrivelDebug.Log(TAG, "BroadcastReceiver onReceive BRODCAST_SUBCRIBED_ENTERPRISE_MSG_COUNT_REFRESH");
				getSubscribedEnterpriseMsgCountFromServer();
			} else if (action.equals("BrodcastFollowedStopShake")) {
				DorrivelDebug.Log(TAG, "BroadcastReceiver onReceive BRODCAST_FOLLOWED_STOP_SHAKE");
				// Ends shake mode when another screen asks for it.
				stopShake();
			}
		}
	};

	@Override
	public boolean isMainTabItem() {
		DorrivelDebug.Log(TAG, "isMainTabItem " + this);
		// Always true for this screen.
		return true;
	}

	/**
	 * Grid of followed services; each entry holds "EnterpriseId" (Integer) and
	 * "enterprise_infor" (FollowedEnterpriseInfor).
	 */
	private class FollowedGridAdapter extends BaseAdapter {

		public int getCount() {
			// The count follows mFollowedList directly, so any change to the list must be followed
			// by notifyDataSetChanged, as loadFollowedList and stopShake do.
			return mFollowedList.size();
		}

		public Object getItem(int position) {
			return mFollowedList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// The close listener is set once when the cell is created; it needs no rebinding
				// because it reads the enterprise id from the button's tag.
				convertView = LayoutInflater.from(FollowedViewActivity.this).inflate(R.layout.follow_grid_item, null);
				holder = new ViewHolder();
				holder.mLogo = (ImageView) convertView.findViewById(R.id.img_logo);
				holder.mName = (TextView) convertView.findViewById(R.id.followed_org_name);
				holder.mCount = (TextView) convertView.findViewById(R.id.new_msg_count);
				holder.mClose = convertView.findViewById(R.id.follow_grid_item_close);
				holder.mClose.setOnClickListener(mOnCloseClickListener);
				convertView.setTag(holder);
			} else {
				// A recycled cell brings its holder in its tag, so the findViewById lookups are
				// skipped.
				holder = (ViewHolder) convertView.getTag();
			}

			Integer eid = (Integer) mFollowedList.get(position).get("EnterpriseId");
			DorrivelStruct.FollowedEnterpriseInfor infor =
					(DorrivelStruct.FollowedEnterpriseInfor) mFollowedList.get(position).get(ENTERPRISE_INFOR);
			holder.mName.setText(infor.name);
			// The badge shows only for a positive count, for example "3" for 3 unread; at zero it
			// is GONE and takes no space.
			if (infor.newMsgCount > 0) {
				holder.mCount.setText(Integer.toString(infor.newMsgCount));
				holder.mCount.setVisibility(View.VISIBLE);
			} else {
				holder.mCount.setVisibility(View.GONE);
			}
			// Set on every bind because a recycled cell can move to another enterprise.
			holder.mClose.setTag(eid);

			// The logo view is tagged with the enterprise id so the async callback finds it
			holder.mLogo.setTag(eid);
			// The name, URL and path are given to the loader for this id before loading is asked
			// for.
			mAsyncDataLoader.addNameAndUrlInDB(eid, infor.name, infor.logoUrl, infor.logoPath);
			// Position -1 loads at once, whatever load limit another screen has set
			Drawable drawableLogo = mAsyncDataLoader.loadImageAndText(-1, eid, mDefaultLogo,
					new AsyncDataLoader.LoadTextAndImageCallBack() {
						// The view is found again by its tag instead of through the holder,
						// because the cell may show another enterprise by the time the load ends;
						// a null drawable or a missing view leaves the cell as it is.
						public void loadTextAndImageFinished(Drawable obj, Integer id) {
							ImageView imageViewByTag = (ImageView) mGridView.findViewWithTag(id);
							if (obj != null && imageViewByTag != null) {
								imageViewByTag.setImageDrawable(obj);
							}
						}
					});
			// A null result from the loader shows the default logo; otherwise the returned
			// drawable is shown at once.
			if (drawableLogo == null) {
				holder.mLogo.setImageResource(R.drawable.brand_logo_default);
			} else {
				holder.mLogo.setImageDrawable(drawableLogo);
			}

			// Shaking items show their close button
			if (mIsShake) {
				holder.mClose.setVisibility(View.VISIBLE);
				// Rotates between -3 and 3 degrees about the cell centre, 100 ms each way,
				// reversing forever; a new animation is started on every bind while shaking.
				RotateAnimation shake = new RotateAnimation(-3, 3,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				shake.setDuration(100);
				shake.setRepeatCount(Animation.INFINITE);
				shake.setRepeatMode(Animation.REVERSE);
				convertView.startAnimation(shake);
			} else {
				holder.mClose.setVisibility(View.GONE);
				// Stops the shake on cells bound after shake mode ends, including recycled ones
				// that were shaking.
				convertView.clearAnimation();
			}
			return convertView;
		}
	}

	/**
	 * Cached in each cell's tag so getView can rebind without looking the views up again.
	 */
	static class ViewHolder {
		ImageView mLogo;
		TextView mName;
		TextView mCount;
		View mClose;
	}
}
