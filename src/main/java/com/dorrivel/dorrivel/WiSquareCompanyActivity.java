/*
 * Shows the enterprises of one catalog, either as a list backed by a content-provider cursor or as
 * a pull-to-refresh grid backed by an in-memory list of maps copied from that cursor and from
 * server replies. Page requests go out through sendMsgToServer, and the replies come back to
 * mHandler. mHandler updates the database, the stored "EnterpriseVersion", the cursor and the grid
 * list, then posts a finish message. That message ends the waiting popup and refresh indicators
 * and shows a count banner that a timer hides after three seconds. The style button swaps the two
 * views with a 3D rotation and saves the choice under "wisquare_style".
 */
package com.dorrivel.dorrivel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSGetEnterpriseListReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetEnterpriseListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.sys.DorrivelStruct;
import com.dorrivel.dorrivel.util.Rotate3d;
import com.dorrivel.dorrivel.util.Rotate3dAnimation;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class WiSquareCompanyActivity extends DorrivelActivityBase {
	private static final String TAG = "WiSquareCompanyActivity";
	private DorrivelMessageListView mCompanyList = null;
	private TextView mTitleBarTitle = null;
	private LinearLayout mCountLayout = null;
	private TextView mTitle = null;
	private TextView mCount = null;
	private Button mStyleSwitch = null;
	private Button mReturn = null;
	private WiSquareCompanyListAdapter mListAdapter = null;
	private Cursor mCursor = null;
	/**
	 * Catalog id, name and service count come from the intent extras written by showActivity;
	 * mCatalogID also scopes the query, the requests and the database clears.
	 */
	private int mCatalogID = 0;
	private String mCatalogName = null;
	private int mCatalogServiceCount = 0;
	private DorrivelProfile mProfile;
	private ViewGroup mContainer;
	/**
	 * True while the grid is shown; it is read from the profile in onCreate, flipped only in
	 * SwapViews and saved back there.
	 */
	private boolean mIsGridViewStyle = false;
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView = null;
	private WiSquareCompanyGridViewAdapter mGridViewListAdapter;
	/**
	 * Backing data of the grid adapter. Each map holds "EnterpriseId" and "Subscribed" as Integer
	 * and ENTERPRISE_INFOR as an EnterpriseNameAndLogoURL. It is filled from the cursor once,
	 * appended from server replies and emptied when the server version rises.
	 */
	private ArrayList<HashMap<String, Object>> mEnterpriseList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Set by clearCurrentGridviewList so that the next switch into grid style calls
	 * notifyDataSetChanged before the grid becomes visible.
	 */
	private boolean mGridViewDataSetChanged = false;
	private AsyncDataLoader mAsyncDataLoader = null;
	/**
	 * Both sizes are in dp and are multiplied by the display density in initGridViewSetting.
	 */
	private static final int GRIDVIEW_ITEM_HORIZONTAL_GAP = 4;
	private static final int GRIDVIEW_ITEM_WIDTH = 76;
	/**
	 * Page size sent with every enterprise-list request.
	 */
	private static final byte GET_ENTERPRISE_FROM_SERVER_COUNT = 20;
	/**
	 * The timer of the count banner now pending; its identity is compared against the Timer
	 * carried in the hide message.
	 */
	private Timer mTimer = null;
	public static final String EXTRA_CATALOG_ID = "CatalogId";
	public static final String EXTRA_CATALOG_NAME = "CatalogName";
	public static final String EXTRA_CATALOG_SERVICE_COUNT = "CatalogServiceCount";
	public static final String ENTERPRISE_INFOR = "enterprise_infor";

	/**
	 * Packs the three extras that onCreate reads back; the catalog id must be given here for the
	 * query to select anything.
	 */
	public static void showActivity(Context from, int catalogId, String catalogName, int count) {
		Intent it = new Intent(from, WiSquareCompanyActivity.class);
		it.putExtra(EXTRA_CATALOG_ID, catalogId);
		it.putExtra(EXTRA_CATALOG_NAME, catalogName);
		it.putExtra(EXTRA_CATALOG_SERVICE_COUNT, count);
		from.startActivity(it);
	}

	/**
	 * Passed to the base onCreate, and it receives every net and internal message this activity
	 * handles.
	 */
	private CommonHandler mHandler = new CommonHandler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DorrivelMessageId.DORRIVEL_ENTERPRISE_REFRESH:
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_ENTERPRISE_REFRESH");
				if (null != mCursor) {
					mCursor.requery();
					refreshCompanyCount();
				}
				break;
			// Fires for every send result: a failure only shows a toast, and an enterprise-list
			// request is still turned into a finish message. For a successful send, finish
			// therefore runs once here and once more when the reply arrives.
			case DorrivelMessageId.DORRIVEL_SEND_RESULT:
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_SEND_RESULT");
				DorrivelNetSendResult sendResult = (DorrivelNetSendResult) (msg.obj);
				if (DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
				}
				switch (sendResult.mMsg.getUACAId()) {
				case DorrivelPSGetEnterpriseListReq.GET_ENTERPRISE_LIST_REQ:
					DorrivelPSGetEnterpriseListReq req = (DorrivelPSGetEnterpriseListReq) sendResult.mMsg.mUACMsg;
					sendMsgToActivity(DorrivelMessageId.DORRIVEL_SQUARE_GET_ENTERPRISE_FINISH, req.getGetType());
					break;
				default:
					break;
				}
				break;
			// getType is the type of the request that just completed, so one handler serves both
			// the send result and the reply.
			case DorrivelMessageId.DORRIVEL_SQUARE_GET_ENTERPRISE_FINISH:
				Byte getType = (Byte) msg.obj;
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_ENTERPRISE_REFRESH orderType[" + getType + "]");
				if (null != mCursor) {
					refreshCompanyCount();
				}
				dismissWaitingPopupWindow();
				// The load limit is widened to the whole data set of the visible style, the grid
				// list size or the cursor row count.
				if (mIsGridViewStyle) {
					mAsyncDataLoader.setLoadLimit(0, mEnterpriseList.size());
					mGridViewListAdapter.notifyDataSetChanged();
					mPullRefreshGridView.onRefreshComplete();
				} else {
					if (null != mCursor) {
						mAsyncDataLoader.setLoadLimit(0, mCursor.getCount());
					}
				}
				// getType 2 completes the list refresh with 0 and getType 1 with 1; any other
				// type, such as 16, leaves the list's refresh state alone.
				if (2 == getType) {
					mCompanyList.onRefreshComplete(0);
				} else if (1 == getType) {
					mCompanyList.onRefreshComplete(1);
				}
				break;
			case DorrivelMessageId.DORRIVEL_HIDE_COMPANY_COUNT_LAYOUT:
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_HIDE_COMPANY_COUNT_LAYOUT");
				// Another mTimer means refreshCompanyCount ran again after this message was
				// queued, so the count stays visible until the newer timer fires.
				if (msg.obj == mTimer) {
					mTimer = null;
					mCountLayout.setVisibility(View.GONE);
				}
				break;
			// Request and reply are read from the same net message; if either is missing, nothing
			// changes and no finish is posted.
			case DorrivelPSGetEnterpriseListRsp.GET_ENTERPRISE_LIST_RSP:
				DorrivelDebug.Log(TAG, "handleMessage GET_ENTERPRISE_LIST_RSP");
				DorrivelPSGetEnterpriseListReq listReq = (DorrivelPSGetEnterpriseListReq) getUACfromDorrivelNetMsg(msg.obj);
				DorrivelPSGetEnterpriseListRsp listRsp = (DorrivelPSGetEnterpriseListRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (null != listRsp && null != listReq) {
					// A missing key reads as 0, so the first reply with any positive version
					// clears the catalog.
					int enterpriseVersion = DorrivelProfile.getInstance(getApplicationContext()).getInt("EnterpriseVersion", 0);
					DorrivelDebug.Log(TAG, "handleMessage GET_ENTERPRISE_LIST_RSP enterpriseVersion[" + enterpriseVersion +
							"] getVersion[" + listRsp.getVersion() + "]");
					// Both -3 and 0 first compare versions. If the server version is newer, the
					// catalog's owner-2 rows and the grid list are dropped before the new version
					// is stored. Only 0 also stores enterprises. Example: stored 5, reply 7 with 0
					// clears and then inserts; reply 5 keeps the old rows, and the grid skips ids
					// it already holds. Any other error id goes straight to the finish message.
					switch (listRsp.getErrorId()) {
					case -3:
						if (enterpriseVersion < listRsp.getVersion()) {
							DorrivelDB dorrivelDB = new DorrivelDB(getApplicationContext());
							dorrivelDB.clearEnterpriseOwner(2, mCatalogID);
							clearCurrentGridviewList();
						}
						DorrivelProfile.getInstance(getApplicationContext())
								.setInt("EnterpriseVersion", listRsp.getVersion());
						break;
					case 0:
						if (enterpriseVersion < listRsp.getVersion()) {
							DorrivelDB dorrivelDB = new DorrivelDB(getApplicationContext());
							dorrivelDB.clearEnterpriseOwner(2, mCatalogID);
							clearCurrentGridviewList();
						}
						if (null != listRsp.getEnterpriseList()) {
							// Only called for a non-empty array, and before the rows are inserted.
							if (mAsyncDataLoader != null && listRsp.getEnterpriseList().length > 0) {
								mAsyncDataLoader.deleteLogoImageSoftReference(listRsp.getEnterpriseList());
							}
							DorrivelDB dorrivelDB = new DorrivelDB(getApplicationContext());
							dorrivelDB.insertEnterprise(listRsp.getEnterpriseList(), 2,
									mCatalogID);
						}
						DorrivelProfile.getInstance(getApplicationContext())
								.setInt("EnterpriseVersion", listRsp.getVersion());
						// The requery must happen before addDataToGridviewList, because
						// getSubscribedFlag reads "Subscribed" from this cursor and needs the rows
						// just inserted.
						if (null != mCursor) {
							mCursor.requery();
						}
						addDataToGridviewList(listRsp.getEnterpriseList());
						break;
					default:
						break;
					}
					sendMsgToActivity(DorrivelMessageId.DORRIVEL_SQUARE_GET_ENTERPRISE_FINISH, listReq.getGetType());
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Picks the anchor enterprise id for the request. Types 1 and 16 take the first cursor row,
	 * the lowest EnterpriseIndex, and type 2 takes the last row. An empty or null cursor, or any
	 * other type, sends 0. This moves the cursor position as a side effect. The reply is routed
	 * back to mHandler through mActivityMessenger.
	 */
	private void getEnterpriseFromServer(byte getType) {
		int enterpriseID = 0;
		switch (getType) {
		case 1:
		case 16:
			if (null != mCursor && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				enterpriseID = mCursor.getInt(mCursor.getColumnIndex("EnterpriseId"));
			}
			break;
		case 2:
			if (null != mCursor && mCursor.getCount() > 0) {
				mCursor.moveToLast();
				enterpriseID = mCursor.getInt(mCursor.getColumnIndex("EnterpriseId"));
			}
			break;
		default:
			break;
		}

		int enterpriseVersion = DorrivelProfile.getInstance(getApplicationContext()).getInt("EnterpriseVersion", 0);
		sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetEnterpriseListReq(GET_ENTERPRISE_FROM_SERVER_COUNT,
				enterpriseID, mCatalogID, getType, enterpriseVersion), mActivityMessenger));
	}

	/**
	 * The first load is a type-2 request anchored on the last cached row, shown with the waiting
	 * popup over the list.
	 */
	private void initEnterpriseList() {
		showWaitingPopupWindow(mCompanyList);
		getEnterpriseFromServer((byte) 2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.wi_square_company);
		final Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mCatalogID = bundle.getInt(EXTRA_CATALOG_ID);
		mCatalogName = bundle.getString(EXTRA_CATALOG_NAME);
		mCatalogServiceCount = bundle.getInt(EXTRA_CATALOG_SERVICE_COUNT);
		DorrivelDebug.Log(TAG, "onCreate index[" + mCatalogID + "] mCatalogName[" + mCatalogName + "] " + "mCatalogServiceCount["
				+ mCatalogServiceCount + "]");
		mAsyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(this);
		mTitleBarTitle = (TextView) findViewById(R.id.wi_square_company_title_bar_title);
		mCountLayout = (LinearLayout) findViewById(R.id.wi_square_company_count_layout);
		mTitle = (TextView) findViewById(R.id.wi_square_company_title);
		mCount = (TextView) findViewById(R.id.wi_square_company_count);
		mCompanyList = (DorrivelMessageListView) findViewById(R.id.wi_square_company_list);
		mStyleSwitch = (Button) findViewById(R.id.wi_square_company_style_switch_button);
		mReturn = (Button) findViewById(R.id.wi_square_company_return);
		mReturn.setVisibility(View.VISIBLE);
		mTitleBarTitle.setText(mCatalogName);
		mTitle.setText(mCatalogName);
		mCompanyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DorrivelDebug.Log(TAG, "mCompanyList onItemClick position[" + position + "]");
				// Positions run from 1 to the cursor count; position 0 is not a cursor row.
				// Example: position 1 opens cursor row 0, and anything past the last row is
				// ignored.
				if (position > 0 && position <= mCursor.getCount()) {
					mCursor.moveToPosition(position - 1);
					int enterpriseID = mCursor.getInt(mCursor.getColumnIndex("EnterpriseId"));
					CompanyDetailActivity.showActivity(WiSquareCompanyActivity.this, enterpriseID);
				}
			}
		});

		// Status 0 asks for type 1, anchored on the first row, and status 1 asks for type 2,
		// anchored on the last row.
		mCompanyList.SetOnRefreshListener(new DorrivelMessageListView.OnRefreshListener() {
			@Override
			public void onRefresh(int status) {
				DorrivelDebug.Log(TAG, "mListView onRefresh status[" + status + "]");
				switch (status) {
				case 0:
					getEnterpriseFromServer((byte) 1);
					break;
				case 1:
					getEnterpriseFromServer((byte) 2);
					break;
				default:
					break;
				}
			}
		});

		// Selects rows whose EnterpriseOwner has bit 2 set, the same owner value used by
		// clearEnterpriseOwner and insertEnterprise. Example: owner 3 gives 3&2=2 and matches;
		// owner 1 gives 0 and does not.
		String selectString = "CatalogId=" + mCatalogID + " AND (EnterpriseOwner&2)=2";
		mCursor = getContentResolver().query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, new String[] { "*" },
				selectString, null, "EnterpriseIndex ASC");
		mListAdapter = new WiSquareCompanyListAdapter(this, mCursor);
		mCompanyList.setFooterDividersEnabled(false);
		mCompanyList.setAdapter(mListAdapter);

		mProfile = DorrivelProfile.getInstance(this);
		mIsGridViewStyle = mProfile.getBoolean("wisquare_style", false);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.wi_square_company_grid_style);

		/**
		 * 使用mPullRefreshGridView.getRefreshableView() 获得 GridView容器
		 * 用于设置数据适配器、添加头部、底部视图、注册监听等操作
		 */
		mGridView = mPullRefreshGridView.getRefreshableView();

		/** 初始化GridView容器的相关设置 */
		initGridViewSetting();

		/** 将游标封装到list中 */
		constructGridviewStyleList(mCursor);

		/** 注册监听 */
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions index mEnterpriseList directly, with no header offset as in the
				// list.
				int enterpriseId = (Integer) mEnterpriseList.get(position).get("EnterpriseId");
				CompanyDetailActivity.showActivity(WiSquareCompanyActivity.this, enterpriseId);
			}
		});

		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				getEnterpriseFromServer((byte) 1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				getEnterpriseFromServer((byte) 2);
			}
		});

		mGridViewListAdapter = new WiSquareCompanyGridViewAdapter(this, mEnterpriseList, mGridView);
		mGridView.setAdapter(mGridViewListAdapter);

		// Restores the saved style without animation, and sets the switch button to show the other
		// style.
		if (mIsGridViewStyle) {
			mCompanyList.setVisibility(View.GONE);
			mPullRefreshGridView.setVisibility(View.VISIBLE);
			mStyleSwitch.setBackgroundResource(R.drawable.button_title_bar_switch_list);
		} else {
			mPullRefreshGridView.setVisibility(View.GONE);
			mCompanyList.setVisibility(View.VISIBLE);
			mStyleSwitch.setBackgroundResource(R.drawable.button_title_bar_switch_grid);
		}
		initWaitingPopupWindow();
		// Deferred through the list view's queue, so the first request and the popup run after
		// onCreate returns.
		mCompanyList.post(new Runnable() {
			@Override
			public void run() {
				initEnterpriseList();
			}
		});
		// Registered here and unregistered in onDestroy; the cancel action updates the grid's
		// subscription flags.
		IntentFilter filter = new IntentFilter();
		filter.addAction("BrodcastOrientationChange");
		filter.addAction("BrodcastCancelSubscribedEnterprise");
		registerReceiver(mBroadcastListener, filter);
		mContainer = (ViewGroup) findViewById(R.id.wi_square_company_container);
		// Keeps the drawing cache for animations, which the container's 3D rotation uses.
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
	}

	@Override
	protected void onDestroy() {
		DorrivelDebug.Log(TAG, "onDestroy");
		unregisterReceiver(mBroadcastListener);
		// mCursor is nulled after closing, and the handler and getSubscribedFlag skip a null
		// cursor.
		if (null != mCursor) {
			mCursor.close();
			mCursor = null;
		}
		// Cancelling stops a pending hide; the timer thread would otherwise still post to the
		// handler.
		if (null != mTimer) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * Sets the loader limit to the size of the view about to appear, the list count when leaving
	 * the grid and the grid size when entering it. It then starts the first half-turn of
	 * mContainer toward -90 or 90, and SwapViews turns from that angle back to 0.
	 */
	public void onStyleSwitchClick(View v) {
		DorrivelDebug.Log(TAG, "onStyleSwitchClick---mIsPageStyle : " + mIsGridViewStyle);
		if (mIsGridViewStyle) {
			AsyncDataLoader.getAsyncLoaderInstance(WiSquareCompanyActivity.this).setLoadLimit(0, mListAdapter.getCount());
			Rotate3d.applyRotation(mContainer, new SwapViews(), 0, -90);
		} else {
			AsyncDataLoader.getAsyncLoaderInstance(WiSquareCompanyActivity.this).setLoadLimit(0, mEnterpriseList.size());
			Rotate3d.applyRotation(mContainer, new SwapViews(), 0, 90);
		}
	}

	/**
	 * 旋转切换时会调用的函数
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DorrivelDebug.Log(TAG, "onConfigurationChanged initGridViewSetting");
		/** 重新初始化GridView布局 */
		initGridViewSetting();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 根据屏幕分辨率初始化GridView参数设置
	 */
	public void initGridViewSetting() {
		Display d = getWindowManager().getDefaultDisplay();
		final GridView grid = mGridView;
		int width = d.getWidth();

		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		DorrivelDebug.Log(TAG, "metrics.densityDpi : " + metrics.densityDpi + ", metrics.density : " + metrics.density);
		// The only branch is default, so every density takes the same path.
		switch (metrics.densityDpi) {
		default:
			// Example: density 2.0 and width 720 px give dpWidth 360 and colItems
			// (360+4)/(76+4)=4, with 152 px columns and 8 px gaps. STRETCH_SPACING hands leftover
			// width to the spacing.
			int itemWidth = (int) (GRIDVIEW_ITEM_WIDTH * metrics.density);
			int itemHorizontalGap = (int) (GRIDVIEW_ITEM_HORIZONTAL_GAP * metrics.density);
			int dpWidth = (int) (width / metrics.density);
			int colItems = (dpWidth + GRIDVIEW_ITEM_HORIZONTAL_GAP) / (GRIDVIEW_ITEM_WIDTH + GRIDVIEW_ITEM_HORIZONTAL_GAP);
			grid.setPadding(0, 0, 0, 0);
			grid.setHorizontalSpacing(itemHorizontalGap);
			// vertical gap equals the horizontal gap
			grid.setVerticalSpacing(itemHorizontalGap);
			grid.setNumColumns(colItems);
			grid.setColumnWidth(itemWidth);
			grid.setStretchMode(GridView.STRETCH_SPACING);
			break;
		}
	}

	/**
	 * 将游标数据封装到list中
	 */
	public void constructGridviewStyleList(Cursor c) {
		DorrivelStruct.EnterpriseNameAndLogoURL enterpriseInfor;
		if (null != c) {
			if (c.getCount() > 0) {
				// moveToNext starts from the current position, which for a fresh query is before
				// the first row; rows are appended without clearing the list first.
				while (c.moveToNext()) {
					enterpriseInfor = new DorrivelStruct.EnterpriseNameAndLogoURL();
					enterpriseInfor.name = c.getString(c.getColumnIndex("ServerName"));
					enterpriseInfor.logoUrl = c.getString(c.getColumnIndex("LogoUrl"));
					enterpriseInfor.logoPath = c.getString(c.getColumnIndex("LogoImage"));

					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("EnterpriseId",
							c.getInt(c.getColumnIndex("EnterpriseId")));
					map.put(ENTERPRISE_INFOR, enterpriseInfor);
					map.put("Subscribed",
							c.getInt(c.getColumnIndex("Subscribed")));
					mEnterpriseList.add(map);
				}
				c.moveToFirst();
			}
		}
	}

	/**
	 * 移除list中的所有数据
	 */
	public void clearCurrentGridviewList() {
		// Removes every non-null entry. The adapter is not notified here; the flag defers that to
		// SwapViews, and in grid style the finish message notifies it.
		if (mEnterpriseList.size() > 0) {
			Iterator<HashMap<String, Object>> iter = mEnterpriseList.iterator();
			while (iter.hasNext()) {
				HashMap<String, Object> item = iter.next();
				if (item != null) {
					iter.remove(); // 调用迭代器的remove方法
				}
			}
		}
		mGridViewDataSetChanged = true;
		DorrivelDebug.Log(TAG, "mEnterpriseList.size() : " + mEnterpriseList.size());
	}

	/**
	 * 获取数据库中某个企业的订阅属性
	 */
	private int getSubscribedFlag(int eid, Cursor c) {
		// Linear scan by EnterpriseId that returns 0 for a null or empty cursor or when no row
		// matches. It leaves the cursor before its first row, so the next call scans from the top.
		int flag = 0;
		if (null != c) {
			if (c.getCount() == 0) {
				return flag;
			}
			while (c.moveToNext()) {
				if (eid == c.getInt(c.getColumnIndex("EnterpriseId"))) {
					flag = c.getInt(c.getColumnIndex("Subscribed"));
					c.moveToPosition(-1);
					DorrivelDebug.Log(TAG, "eid : " + eid + ", flag1 : " + flag);
					return flag;
				}
			}
			DorrivelDebug.Log(TAG, "eid : " + eid + ", flag2 : " + flag);
			c.moveToPosition(-1);
		}
		return flag;
	}

	/**
	 * 添加新数据到list
	 */
	public void addDataToGridviewList(DorrivelPSStruct.WIEnterprise[] list) {
		DorrivelStruct.EnterpriseNameAndLogoURL enterpriseInfor;
		if (null != list) {
			// Appends only ids not yet in mEnterpriseList, comparing each reply entry against the
			// whole list. logoPath stays null, and the subscription flag comes from the requeried
			// cursor.
			for (DorrivelPSStruct.WIEnterprise e : list) {
				boolean isEnterpriseExist = false;
				/**
				 * 遍历listview中所有的EnterpriseId， 如果没有找到相同的EnterpriseId，即把该企业的信息增加到list中
				 */
				for (HashMap<String, Object> item : mEnterpriseList) {
					if (e.mEnterpriseId == (Integer) item.get("EnterpriseId")) {
						isEnterpriseExist = true;
						break;
					}
				}

				if (!isEnterpriseExist) {
					enterpriseInfor = new DorrivelStruct.EnterpriseNameAndLogoURL();
					enterpriseInfor.name = e.mName;
					enterpriseInfor.logoUrl = e.mLogoUrl;
					enterpriseInfor.logoPath = null;
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("EnterpriseId", e.mEnterpriseId);
					map.put(ENTERPRISE_INFOR, enterpriseInfor);
					map.put("Subscribed", getSubscribedFlag(e.mEnterpriseId, mCursor));
					mEnterpriseList.add(map);
				}
			}
		}
	}

	/**
	 * list动画_包含设置旋转风格
	 */
	private final class SwapViews implements Runnable {
		public SwapViews() {
		}

		@Override
		public void run() {
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;
			DorrivelDebug.Log(TAG, "SwapViews mIsPageStyle : " + mIsGridViewStyle);
			mIsGridViewStyle = !mIsGridViewStyle;
			if (mIsGridViewStyle) {

				// 如果数据被改变， 则给listview重新设置数据
				if (mGridViewDataSetChanged) {
					mGridViewDataSetChanged = false;
					mGridViewListAdapter.notifyDataSetChanged();
				}
				mCompanyList.setVisibility(View.GONE);
				mPullRefreshGridView.setVisibility(View.VISIBLE);

				mPullRefreshGridView.requestFocus();

				mStyleSwitch.setBackgroundResource(R.drawable.button_title_bar_switch_list);

				rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
			} else {
				mPullRefreshGridView.setVisibility(View.GONE);
				mCompanyList.setVisibility(View.VISIBLE);

				mCompanyList.requestFocus();

				mStyleSwitch.setBackgroundResource(R.drawable.button_title_bar_switch_grid);

				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}

			// The new style is saved so onCreate restores it next time.
			if (mProfile != null) {
				mProfile.setBoolean("wisquare_style", mIsGridViewStyle);
			}

			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			mContainer.startAnimation(rotation);

		}
	}

	@Override
	public boolean isMainTabItem() {
		DorrivelDebug.Log(TAG, "isMainTabItem [" + this + "] DORRIVEL_HIDE_WISQUARE[false]");
		return false;
	}

	/**
	 * Replaces any pending hide timer, shows the banner with the current cursor count and
	 * schedules a hide after 3000 ms. Example: two calls one second apart cancel the first timer,
	 * so only the second posts a hide, three seconds after the second call. Callers check that
	 * mCursor is non-null, since getCount is read here.
	 */
	private void refreshCompanyCount() {
		if (null != mTimer) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		// A final copy is taken because mTimer may be replaced before the task runs, and the task
		// must cancel and report its own timer.
		final Timer timer = mTimer;
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer ends its own thread; mTimer is left to the main thread (message 30).
				DorrivelDebug.Log(TAG, "refreshCompanyCount timer timeout");
				timer.cancel();
				sendMsgToActivity(DorrivelMessageId.DORRIVEL_HIDE_COMPANY_COUNT_LAYOUT, timer);
			}
		}, 3000);
		mCountLayout.setVisibility(View.VISIBLE);
		mCount.setText(getResources().getString(R.string.wi_square_company_count_prefix) + mCursor.getCount() + getResources().getString(R.string.item));
	}

	/**
	 * The orientation action only logs. The cancel action sets "Subscribed" on the first grid
	 * entry with a matching id and refreshes the grid adapter; the list reads subscription state
	 * from its cursor instead. Missing extras read as 0.
	 */
	private BroadcastReceiver mBroadcastListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BrodcastOrientationChange")) {
				DorrivelDebug.Log(TAG, "BroadcastReceiver onReceive BRODCAST_ORIENTATION_CHANGE");
			} else if (intent.getAction().equals("BrodcastCancelSubscribedEnterprise")) {
				int eid = intent.getExtras().getInt("EnterpriseId");
				int status = intent.getExtras().getInt("Subscribed");
				for (HashMap<String, Object> e : mEnterpriseList) {
					int enterpriseId = (Integer) e.get("EnterpriseId");
					if (enterpriseId == eid) {
						e.put("Subscribed", status);
						break;
					}
				}
				mGridViewListAdapter.notifyDataSetChanged();
			}
		}
	};
}
