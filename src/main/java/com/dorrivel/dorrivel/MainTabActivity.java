/*
 * Hosts the five-tab main screen, embedding each tab's activity through a LocalActivityManager
 * whose lifecycle calls are forwarded from this activity's own onPause, onResume, onStop and
 * onDestroy. refreshTab repaints tab icons, title colours and the message badge on each tab
 * change, while a broadcast receiver lets other code switch tabs or bump the unread count shown on
 * the message tab. Selecting the square tab requests the catalog list when the stored catalog
 * version trails the service's, and the handler writes the reply to the database. The back key
 * never finishes the activity directly; it opens a confirmation dialog for exiting or for moving
 * to the background.
 */
package com.dorrivel.dorrivel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSGetCatalogListReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetCatalogListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.sys.DorrivelActivitiesManager;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

public class MainTabActivity extends DorrivelActivityBase{
	private static final String TAG = "MainTabActivity";
	
	/**
	 * Tab positions in the order onCreate adds them; refreshTab's icon arrays and the broadcast
	 * TabIndex extra rely on this order.
	 */
	public static final int HOMEPAGE_INDEX = 0;
	public static final int MESSAGE_INDEX = 1;
	public static final int WISQUARE_INDEX = 2;
	public static final int FAVORITE_INDEX = 3;
	public static final int MORE_INDEX = 4;
	public static final int WIMESSAGE_INDEX = 0;
	
	private TabHost mTabHost;
	private TabWidget mTabWidget;
	
	LayoutInflater mLayoutInflater;
	/**
	 * Static so isRegisterBroadcastReceiver can report, without an instance, whether the receiver
	 * is registered; set after registerReceiver in onCreate and cleared in onDestroy.
	 */
	private static boolean mIsRegBroadcastReceiver = false;
	
	LocalActivityManager mLocalActivityManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,mHandler);
		setContentView(R.layout.maintab);

		mLayoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTabHost = (TabHost) findViewById(R.id.maintab_tabhost);	
		
		// The true argument puts the manager in single mode, so only the current tab's embedded
		// activity is resumed; dispatchCreate hands it the saved state before setup lets the
		// TabHost start tab activities through it.
		mLocalActivityManager=new LocalActivityManager(this,true);
		mLocalActivityManager.dispatchCreate(savedInstanceState);
		mTabHost.setup(mLocalActivityManager);

		// Each tab's tag is its title string, and the tabs must be added in the same order as the
		// icon arrays in refreshTab, which recolours by position.
		addTab(getString(R.string.followed), R.drawable.main_home, new Intent(this, FollowedMainActivity.class));
		
		// Only the message tab uses the layout that holds the unread badge.
		addMessageTab(getString(R.string.message), R.drawable.main_system_message, new Intent(this, MessageActivity.class));
		
		addTab(getString(R.string.wi_square), R.drawable.main_wi_square, new Intent(this, WiSquareActivity.class));
		
		addTab(getString(R.string.my_favorite), R.drawable.main_favorite, new Intent(this, FavoriteActivity.class));
		
		addTab(getString(R.string.more), R.drawable.main_more, new Intent(this, SettingActivity.class));

		mTabHost.setCurrentTab(0);	
		
		mTabWidget = mTabHost.getTabWidget();
		
		// Called directly because the change listener is attached only afterwards, so the initial
		// setCurrentTab(0) triggered no repaint.
		refreshTab();
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				dismissWaitingPopupWindow();
				// Catalog refresh check: for example, a stored CatalogVersion of 3 (0 when never
				// saved) and a service version of 5 sends one list request, whose reply is handled
				// in mHandler; an equal or newer local version sends nothing.
				if(WISQUARE_INDEX == mTabHost.getCurrentTab()){
					int localVersion = DorrivelProfile.getInstance(getApplicationContext()).getInt("CatalogVersion",0);
					int serverVersion = DorrivelService.getCatalogVersion();
					DorrivelDebug.Log(TAG, "onTabChanged localVersion["+localVersion+"] serverVersion["+serverVersion+"]");
					if(localVersion < serverVersion){
						DorrivelNetMsg netMsg = new DorrivelNetMsg(new DorrivelPSGetCatalogListReq(), mActivityMessenger);
						DorrivelActivityBase.sendMsgToServer(netMsg);
					}
				}
				refreshTab();
			}
		});

		// The flag is static, so it is reset here in case an earlier instance left it set while
		// its dialog was open.
		mIsShowAlertDialog = false;
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BrodcastMainTabChangeTab");
		intentFilter.addAction("BroadcaseNewNoticeCountUpdate");
		// Registered for the whole life of the activity, not only while visible, so tab switches
		// and badge updates still arrive while it is paused; onDestroy unregisters it.
		this.registerReceiver(mBroadcastListener, intentFilter);
		mIsRegBroadcastReceiver = true;
		
		// Drops the launch, login and registration screens from the activity registry once the
		// main tabs are shown.
		DorrivelActivitiesManager.getInstance().remove("LogoActivity");
		DorrivelActivitiesManager.getInstance().remove("LoginActivity");
		DorrivelActivitiesManager.getInstance().remove("RegisterActivity");
		DorrivelActivitiesManager.getInstance().remove("RegisterIdentifyActivity");
		DorrivelActivitiesManager.getInstance().remove("WelcomeActivity");
		DorrivelActivitiesManager.getInstance().remove("IntroduceActivity");
	};
	
	@Override
	protected void onPause(){
		super.onPause();
		// Forwards the lifecycle to the embedded tab activities; isFinishing tells them whether
		// they are being finished too.
		mLocalActivityManager.dispatchPause(isFinishing());
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        mLocalActivityManager.dispatchResume();
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        mLocalActivityManager.dispatchStop();
    }
	
	@Override
	protected void onDestroy(){
		// Closes any confirmation dialog still on screen so it does not outlive the destroyed
		// window.
		if(mIsShowAlertDialog && null != mDialog){
			mDialog.dismiss();
		}
		this.unregisterReceiver(mBroadcastListener); 
		mIsRegBroadcastReceiver = false;
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(isFinishing());
		
		DorrivelDebug.Log(TAG, "onDestroy getState["+DorrivelService.getState()+"]");
		// Tells the service to exit unless it is still in the pre-login state.
		if(DorrivelService.STATE_PRELOGIN != DorrivelService.getState()){
			sendMsgToService(DorrivelMessageId.DORRIVEL_EXIT,null);
		}
	};
	
	private void addTab(String title,int icon,Intent it){
		// Builds a custom indicator view (icon plus title) for a tab whose content is the given
		// activity intent.
		RelativeLayout tabItemLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.main_tab_item, null);
		ImageView tabIcon = (ImageView) tabItemLayout.findViewById(R.id.main_tab_icon);
		tabIcon.setBackgroundResource(icon);
		TextView tabTitle = (TextView) tabItemLayout.findViewById(R.id.main_tab_title);
		tabTitle.setText(title);
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(title);
		tabSpec.setIndicator(tabItemLayout);
		tabSpec.setContent(it);
		mTabHost.addTab(tabSpec);
	}
	
	private void addMessageTab(String title,int icon,Intent it){
		View v = LayoutInflater.from(this).inflate(R.layout.message_tab_item_view, null);
		ImageView tabIcon = (ImageView) v.findViewById(R.id.main_tab_icon);
		tabIcon.setBackgroundResource(icon);
		TextView tabTitle = (TextView) v.findViewById(R.id.main_tab_title);
		tabTitle.setText(title);
		
		// Starts with a count of 0, which hides the badge until refreshTab or a broadcast supplies
		// a positive count.
		updateMessageCountElement(v,0);
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(title);
		tabSpec.setIndicator(v);
		tabSpec.setContent(it);
		mTabHost.addTab(tabSpec);
	}
	
	private void refreshTab(){
		// Indexed by tab position, so both arrays need one entry per tab, in the order onCreate
		// adds the tabs; a sixth tab would index past the end.
		int[] normalBG = new int[]{R.drawable.main_home,R.drawable.main_system_message,R.drawable.main_wi_square,R.drawable.main_favorite,R.drawable.main_more};
		int[] selectedBG = new int[]{R.drawable.main_home_actived,R.drawable.main_system_message_actived,R.drawable.main_wi_square_actived,R.drawable.main_favorite_actived,R.drawable.main_more_actived};
	
		for(int i = 0; i < mTabWidget.getChildCount(); i++){
			View view = mTabWidget.getChildTabViewAt(i);
			TextView tv = (TextView)view.findViewById(R.id.main_tab_title);
			ImageView icon = (ImageView)view.findViewById(R.id.main_tab_icon);
			
			// Applied to every tab view, but only the message tab's layout contains
			// message_count_layout, so updateMessageCountElement leaves the other tab views
			// unchanged.
			updateMessageCountElement(view,MessageActivity.getNewSystemMessageCount());
			
			if (i == mTabHost.getCurrentTab()) {
				icon.setImageResource(selectedBG[i]);
				tv.setText(tv.getText());
				tv.setTextColor(Color.rgb(90, 171, 228));
			} else {
				icon.setImageResource(normalBG[i]);
				tv.setText(tv.getText());
				tv.setTextColor(Color.rgb(180, 180, 180));
			}
		}		  
	}
	
	/**
	 * Shows the badge with the count as text when count is positive (3 displays "3") and hides it
	 * for zero or a negative count; views without the badge layout are left unchanged.
	 */
	private void updateMessageCountElement(View v, Integer count){
		LinearLayout msgCountLayout = (LinearLayout) v.findViewById(R.id.message_count_layout);
		if(msgCountLayout != null){
			TextView msgCount = (TextView) v.findViewById(R.id.sys_msg_count);
			if(count > 0){
				msgCount.setText(count.toString());
				msgCount.setVisibility(View.VISIBLE);
				msgCountLayout.setVisibility(View.VISIBLE);
			}else{
				msgCount.setVisibility(View.GONE);
				msgCountLayout.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isSuperDispatch = true;
		// Every back-key event is consumed by returning true without calling super, so back never
		// finishes this activity; the static flag stops a second dialog from opening while one is
		// showing.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			isSuperDispatch = false;
			DorrivelDebug.Log(TAG, "MainTabActivity KEYCODE_BACK isShowAlertDialog["+mIsShowAlertDialog+"]");
			if(!mIsShowAlertDialog){
				// A long press asks whether to exit; every button and the cancel path reset the
				// flag and mDialog, so a later back press can open the next dialog.
				if(event.isLongPress()){
					DorrivelDebug.Log(TAG, "MainTabActivity KEYCODE_BACK ACTION_UP");
					mIsShowAlertDialog = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.exit);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mIsShowAlertDialog = false;
							mDialog = null;
							// The service is told to exit; this activity does not finish itself
							// here.
							sendMsgToService(DorrivelMessageId.DORRIVEL_EXIT,null);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mIsShowAlertDialog = false;
							mDialog = null;
						}
					});
					
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							DorrivelDebug.Log(TAG, "MainTabActivity KEYCODE_BACK onCancel");
							mIsShowAlertDialog = false;
							mDialog = null;
						}
					});

					mDialog = builder.show();
				}else if (event.getAction() == KeyEvent.ACTION_UP) {
					DorrivelDebug.Log(TAG, "MainTabActivity KEYCODE_BACK ACTION_UP");
					mIsShowAlertDialog = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.run_background);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {			
						public void onClick(DialogInterface dialog, int id) {
							mIsShowAlertDialog = false;
							mDialog = null;
							
							//goto background !
							Intent intent = new Intent(Intent.ACTION_MAIN);  
					        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					        intent.addCategory(Intent.CATEGORY_HOME);  
					          
					        try{  
					            startActivity(intent);  
					        }catch(SecurityException e) 
					        { 
					        	DorrivelDebug.Log(TAG, "MainTabActivity KEYCODE_BACK SecurityException");
					        	Intent it = new Intent(Intent.ACTION_MAIN, null);
					        	it.putExtra("GOHOME", "GOHOME"); 
					        	it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK); 
					        	it.setClassName("com.android.launcher", "com.android.launcher.HomeScreen"); 
					        	startActivity(it); 
					        }  
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mIsShowAlertDialog = false;
							mDialog = null;
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							DorrivelDebug.Log(TAG, "MainTabActivity KEYCODE_BACK onCancel");
							mIsShowAlertDialog = false;
							mDialog = null;
						}
					});
					mDialog = builder.show();
				}
			}
			break;
		}
		if (isSuperDispatch) {
			return super.dispatchKeyEvent(event);
		} else {
			return true;
		}
	}
	
	PopupWindow mPopupWindow;
	/**
	 * Passed to the base class in onCreate; it receives send results and the catalog reply to the
	 * request made in onTabChanged.
	 */
	private CommonHandler mHandler = new CommonHandler() {	
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case DorrivelMessageId.DORRIVEL_SEND_RESULT:{
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_SEND_RESULT");
				DorrivelNetSendResult sendResult = (DorrivelNetSendResult)msg.obj;
				// A send failure hides the waiting popup and shows a short toast; success needs no
				// action here.
				if(DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult){
					dismissWaitingPopupWindow();
					Toast.makeText(getApplicationContext(), R.string.send_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// On a reply with error id 0 the Catalog table is cleared and refilled with the
			// results, then CatalogVersion is set to the service's current version, so the next
			// onTabChanged check finds it up to date; a null or failed reply leaves both the table
			// and the version untouched.
			case 4161:{
				DorrivelDebug.Log(TAG, "handleMessage GET_CATALOG_LIST_RSP");
				DorrivelPSGetCatalogListRsp catalogListRsp = (DorrivelPSGetCatalogListRsp) getUASfromDorrivelNetMsg(msg.obj);
				if(null != catalogListRsp){
					byte error = catalogListRsp.getErrorId();
					if(0 == error){
						DorrivelPSStruct.WICatalogItem[] results = catalogListRsp.getResults();
						DorrivelDB db = new DorrivelDB(getApplicationContext());
						db.clearTable("Catalog");
						DorrivelDB dorrivelDB = new DorrivelDB(getApplicationContext());
						dorrivelDB.insertCatalog(results);   
						DorrivelProfile.getInstance(getApplicationContext()).setInt("CatalogVersion",DorrivelService.getCatalogVersion());
					}
				}
				break;
			}
			}
		}		
	};	
	
	private Dialog mDialog = null;
	/**
	 * Static, so every instance shares it and it outlives this one; onCreate resets it.
	 */
	static boolean mIsShowAlertDialog = false;
	private BroadcastReceiver mBroadcastListener = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("BrodcastMainTabChangeTab")){
				// TabIndex uses the *_INDEX positions; a missing extra selects the first tab.
				int index = intent.getIntExtra("TabIndex", 0);
				DorrivelDebug.Log(TAG, "BroadcastReceiver BRODCAST_MAINTAB_CHANGE_TAB index["+index+"]");
				mTabHost.setCurrentTab(index);
			}else if(intent.getAction().equals("BroadcaseNewNoticeCountUpdate")){
				// Counts a new notice only while the message tab is not showing; the counter is
				// held statically in MessageActivity, and the loop refreshes the badge, which only
				// the message tab view carries.
				if(mTabHost.getCurrentTab() != MESSAGE_INDEX){
					MessageActivity.updateNewSystemMessageCount();
					Integer count = MessageActivity.getNewSystemMessageCount();
					for(int i = 0; i < mTabWidget.getChildCount(); i++){
						updateMessageCountElement(mTabWidget.getChildTabViewAt(i),count);
					}
				}
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DorrivelDebug.Log(TAG, "onConfigurationChanged getCurrentTab["+mTabHost.getCurrentTab()+"]");
		super.onConfigurationChanged(newConfig);
		// Rebroadcasts the configuration change under its own action so other components can react
		// to it.
		Intent it = new Intent("BrodcastOrientationChange");
		sendBroadcast(it);
	}
	
	
	

	public static boolean isRegisterBroadcastReceiver() {
		return mIsRegBroadcastReceiver;
	}
}
