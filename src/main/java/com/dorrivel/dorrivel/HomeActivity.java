/*
 * Shows the home tab's list of messages from subscribed enterprises. On create, an empty list
 * starts a server fetch of 16 messages. A pull-down fetches messages newer than the first listed
 * one, and a pull-up loads older rows from the local content provider. The server is used instead
 * when the provider has none or the profile flag isNeedReloadMessages is set. The title button and
 * a "BrodcastWiMessageRefresh" broadcast both run TitleButtonRefresh. The receiver is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.dorrivel.dorrivel;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.ArrayList;

public class HomeActivity extends MessageListCommonActivity {

	public static final String TAG = HomeActivity.class.getSimpleName();
	/**
	 * "&4=4" keeps rows whose MessageOwner has the bit of value 4 set: 5 (binary 101) passes, 2
	 * (binary 010) fails. The join also requires Subscribed=1 on the message's enterprise.
	 */
	private String mSelection = new String(
			"WIMessage.[MessageOwner]&4=4 AND WIMessage.[EnterpriseId]=Enterprise.[EnterpriseId] AND Enterprise.[Subscribed]=1");

	private MessageListHandler mHandler = new MessageListHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, mHandler);

		// 创建当前按键的Activity
		onCreateCommonInit(R.layout.home, mSelection);

		mOfflineHint =  (Button) findViewById(R.id.offline_hint);
		pageHeadOfflineHintShow();

		setOnRefreshListener();

		// 启动当前通知的第一条通知开始获取最新数据
		if (mAdapter.getCount() == 0) {
			// 如果列表为空，则从服务器获取最新消息
			getNewWIMessages(0, getStartMessageId(), 16, false);
		}

		// 消息列表点击监听器，显示消息详情Activity
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DorrivelDebug.Log(TAG, "onItemClick position["
						+ position + "] getCount[" + mAdapter.getCount() + "]");
				// List positions are offset by one from adapter indexes, so position 0 is ignored
				// and tapping position 3 opens adapter item 2.
				if ((position > 0) && (position <= mAdapter.getCount())) {
					ContentValues item = (ContentValues) mAdapter
							.getItem(position - 1);
					int enterpriseId = item
					.getAsInteger("EnterpriseId");
					int messageId = item.getAsInteger("MessageId");
					WiMessageActivity.showActivity(HomeActivity.this, enterpriseId,
							messageId);
				}
			}
		});
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("BrodcastWiMessageRefresh");
		registerReceiver(mBroadcastListener, filter);
		
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastListener);
		super.onDestroy();
	}

	/**
	 * Scrolls to the top, shows the loading animation and invalidates the adapter before
	 * refetching 16 messages from getStartMessageId.
	 */
	public void TitleButtonRefresh(View v) {
		mListView.setSelection(0);
		((DorrivelMessageListView) mListView).showLoadingAnimation(
				true);
		mAdapter.notifyDataSetInvalidated();

		getNewWIMessages(0, getStartMessageId(), 16, false);
	}

	private BroadcastReceiver mBroadcastListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("BrodcastWiMessageRefresh")) {
				DorrivelDebug
						.Log(TAG,
								"BroadcastReceiver onReceive BRODCAST_WI_MESSAGE_REFRESH");
				TitleButtonRefresh(null);
			}
		}
	};

	/*
	 * 设置刷新监听器
	 */
	private void setOnRefreshListener() {
		((DorrivelMessageListView) mListView)
				.SetOnRefreshListener(new DorrivelMessageListView.OnRefreshListener() {
					@Override
					public void onRefresh(int movementOrientation) {
						int startMessageId = 0;
						ArrayList<ContentValues> contentValuesList = getContentValuesList();
						switch (movementOrientation) {
						// Orientation 0 is the pull-down case; with an empty list the start id
						// stays 0.
						case 0: {
							if (contentValuesList.size() > 0) {
								startMessageId = contentValuesList.get(0).getAsInteger("MessageId");
							}
							// 获取更多比最新数据更新的数据
							getNewWIMessages(0, startMessageId, 16, false);
						}
							break;
						case 1: {
							DorrivelProfile personalInfo = DorrivelProfile.getInstance(getApplicationContext());
							boolean isNeedReloadMessages = personalInfo.getBoolean("isNeedReloadMessages",
									false);

							// 从通知列表中的最后一条获取更多数据
							if (isNeedReloadMessages) {
								// In reload mode the start id stays 0 and the last argument is
								// true, unlike the pull-down fetch.
								getNewWIMessages(0, startMessageId, 16, true);
							} else {
								// Here the start value is the row count, used as an offset
								// appended to the URI: with 20 listed rows the query is made on
								// .../20.
								startMessageId = contentValuesList.size();
								DorrivelDebug.Log(TAG, "queryStart : " + startMessageId);
								Uri queryUri = ContentUris.withAppendedId(DorrivelContentURI.WIMessages.CONTENT_URI,
										startMessageId);
								Cursor queryCursor = getContentResolver()
										.query(queryUri,
												mProjection,
												mSelection,
												null,
												"ReleaseTime DESC");
								// When the local query returns nothing, older messages are fetched
								// from the server starting after the last listed message. With an
								// empty list the start id stays 0.
								if (queryCursor.getCount() == 0) {
									queryCursor.close();
									// 获取消息
									if (startMessageId > 0) {
										// The count is turned back into the id of the last listed
										// message; only 4 messages are requested here, against 16
										// elsewhere.
										startMessageId = contentValuesList.get(startMessageId - 1).getAsInteger("MessageId");
									}
									getNewWIMessages(0, startMessageId, 4, true);
								} else {
									// Local rows were found, so the refresh is marked complete and
									// the adapter redrawn without a server request.
									convertQueryResultToContentValues(queryCursor);

									((DorrivelMessageListView) mListView)
											.onRefreshComplete(0);
									mAdapter.notifyDataSetChanged();
								}
							}
						}
							break;
						}
					}
				});
	}

	@Override
	public boolean isMainTabItem() {
		DorrivelDebug.Log(TAG, "isMainTabItem " + this);
		return true;
	}
}
