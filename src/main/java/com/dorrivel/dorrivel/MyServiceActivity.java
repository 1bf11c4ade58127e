/*
 * Lists the enterprises whose EnterpriseOwner column has bit 32 set, read through a content
 * provider cursor. After layout, and whenever a refresh broadcast arrives, it asks the server for
 * the user's service list. It then clears bit 32 in the database, re-inserts the returned
 * enterprises with that bit and requeries the cursor. A row's publish button asks the server for
 * that enterprise's groups. Only groups with send-message permission are passed on to
 * SelectGroupActivity; if none qualify, a toast is shown. Results return through mHandler, which
 * also dismisses the waiting popup.
 */
package com.dorrivel.dorrivel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSGetMyServiceListReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetMyServiceListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetServiceGroupListReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetServiceGroupListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>管理界面的企业服务列表界面 </p>
 */
public class MyServiceActivity extends DorrivelActivityBase{

	private static final String TAG = "MyServiceActivity";
	
	private MyServiceListAdapter mListAdapter = null;
	private Cursor mCursor = null;

	private ListView mCompanyList = null;
	private TextView mNoServiceHint = null;
	
	/**
	 * Enterprise id of the last publish click, kept so the group list response can be forwarded
	 * with it; a second click before the response replaces it.
	 */
	private int mSelectedEId = 0;
	private View.OnClickListener mOnPublishWxClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			 // The clicked view's tag must hold the enterprise id as an Integer, or this cast
			 // fails.
			 mSelectedEId = (Integer)v.getTag();
			 showWaitingPopupWindow(v);
			 sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetServiceGroupListReq(mSelectedEId), mActivityMessenger));
		}		 
	};
	
	//handle messages from net
	private CommonHandler mHandler = new CommonHandler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case DorrivelMessageId.DORRIVEL_SEND_RESULT:
				{
					DorrivelDebug.Log(TAG,"handleMessage DORRIVEL_SEND_RESULT");
					// Every send result closes the waiting popup, and only a failed result shows
					// the send-failure toast.
					dismissWaitingPopupWindow();
					DorrivelNetSendResult sendResult = (DorrivelNetSendResult)msg.obj;
					if(DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult)
					{
					    Toast.makeText(getApplicationContext(), getResources().getString(R.string.send_fail), Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case DorrivelPSGetMyServiceListRsp.GET_MY_SERVICE_LIST_RSP:
				{
					DorrivelDebug.Log(TAG,"handleMessage GET_MY_SERVICE_LIST_RSP");
					DorrivelPSGetMyServiceListRsp rsp = (DorrivelPSGetMyServiceListRsp)getUASfromDorrivelNetMsg(msg.obj);

					if(null != rsp)
					{
						DorrivelDebug.Log(TAG,"handleMessage GET_MY_SERVICE_LIST_RSP getErrorId[" + rsp.getErrorId() + "] getResults[" + rsp.getResults() + "]");
						// For error ids other than -3 and 0 the database is left unchanged, but
						// the cursor below is still requeried.
						switch(rsp.getErrorId())
						{
							//for the enterpriseList is null, we should delete in the db.
							case -3:
							{
								DorrivelDB mdb = new DorrivelDB(getApplicationContext());
								// Uses the same bit 32 that the cursor selection filters on, so
								// cleared enterprises drop out of the list.
								mdb.clearEnterpriseOwner(32, 0);
								break;
							}
							case 0:
							{
								// clear the ADMIN bit first, then insert the returned services
								DorrivelDB mdb = new DorrivelDB(getApplicationContext());
								mdb.clearEnterpriseOwner(32, 0);
								
								// With error 0 and null results the bit has already been cleared,
								// so the list ends up empty.
								if (rsp.getResults() != null)
								{
									mdb = new DorrivelDB(getApplicationContext());
									mdb.insertEnterprise(rsp.getResults(), 32);
								}
								break;
							}
						}
						// Requery re-runs the bit-32 query so the adapter and the empty-list hint
						// reflect the rewritten rows.
						if(mCursor != null)
						{
							mCursor.requery();
							if(mCursor.getCount() == 0)
							{
								mNoServiceHint.setVisibility(View.VISIBLE);
							}
							else
							{
								mNoServiceHint.setVisibility(View.GONE);
							}
						}
					}
					break;
				}
				case DorrivelPSGetServiceGroupListRsp.GET_SERVICE_GROUP_LIST_RSP:
				{
					dismissWaitingPopupWindow();
					DorrivelPSGetServiceGroupListRsp rsp = (DorrivelPSGetServiceGroupListRsp)getUASfromDorrivelNetMsg(msg.obj);
					if ( null != rsp)
					{
						DorrivelPSStruct.WIContactGroup [] groups = rsp.getResults();
						// A null or empty group array and an array with no permitted groups both
						// end in the same no-permission toast.
						if ( null != groups && 0 != groups.length )
						{
							ArrayList<HashMap<String,Object>> groupList = new ArrayList<HashMap<String,Object>>();
							for ( DorrivelPSStruct.WIContactGroup group : groups )
							{
								// Each map's keys (cid, name, count, default, permission) are what
								// SelectGroupActivity receives.
								if ( DorrivelActivityCommon.checkPermission(group.mPermission, DorrivelActivityCommon.DORRIVEL_PERMISSION_SEND_WI_MESSAGE) )
								{
									HashMap<String,Object> map = new HashMap<String,Object>();
									map.put("cid", group.mCId);
									map.put("name", group.mName);
									map.put("count", group.mCount);
									map.put("default", group.mIsDefault);
									map.put("permission", group.mPermission);
									groupList.add(map);
								}
							}
							if ( 0 < groupList.size() )
							{
								SelectGroupActivity.showActivity(MyServiceActivity.this,mSelectedEId,groupList);
							}
							else
							{
								Toast.makeText(getApplicationContext(), getString(R.string.no_permit_group), Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.no_permit_group), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}
		}
	};

	//broadcast received
	private BroadcastReceiver mBroadcastListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// The action string must match the one added to the filter in onCreate.
			if(action.equals("BrodcastMyServiceRefresh"))
			{
				DorrivelDebug.Log(TAG,"BroadcastReceiver BRODCAST_MY_SERVICE_REFRESH");
				initEnterpriseList();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The handler goes to the base class, which is expected to deliver server replies sent to
		// mActivityMessenger.
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.my_service);

		mCompanyList = (ListView) findViewById(R.id.my_service_list);
		mNoServiceHint = (TextView) findViewById(R.id.my_service_no_service_hint);
		
		// The selection keeps only rows with bit 32 of EnterpriseOwner set, the bit the response
		// handler clears and re-inserts.
		mCursor = getContentResolver().query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, 
				new String[]{"*"}, "(EnterpriseOwner&32)=32", null, null);
		if(mCursor.getCount() == 0)
		{
			mNoServiceHint.setVisibility(View.VISIBLE);
		}
		else
		{
			mNoServiceHint.setVisibility(View.GONE);
		}
		mListAdapter = new MyServiceListAdapter(getApplicationContext(), mCursor,mOnPublishWxClickListener);
		mCompanyList.setAdapter(mListAdapter);
		mCompanyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				DorrivelDebug.Log(TAG,"mCompanyList onItemClick position[" + position + "]");
				// Positions at or beyond the cursor count are ignored, so only real enterprise
				// rows open the detail screen.
				if(position < mCursor.getCount())
				{
					mCursor.moveToPosition(position);
					int enterpriseId = mCursor.getInt(mCursor.getColumnIndex("EnterpriseId"));
					CompanyDetailActivity.showActivity(MyServiceActivity.this, enterpriseId, true);
				}
			}
		});

		// Posted to the list so the server request is sent after onCreate returns and the view is
		// set up.
		mCompanyList.post(new Runnable()
		{
			@Override
			public void run() {
				initEnterpriseList();
			}
		});

		initWaitingPopupWindow();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("BrodcastMyServiceRefresh");
		registerReceiver(mBroadcastListener, filter);
	}

	@Override
	protected void onDestroy() 
	{
		// Unregisters the receiver registered in onCreate and closes the cursor the adapter reads,
		// before the base teardown.
		unregisterReceiver(mBroadcastListener);
		if (mCursor != null){
			mCursor.close();
			mCursor = null;
		}
		super.onDestroy();
	}
	
	public void onCreateClick(View v)
	{
		CreateServiceActivity.showActivity(this);
	}

	private void initEnterpriseList()
	{
		sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetMyServiceListReq(), mActivityMessenger));
	}
}
