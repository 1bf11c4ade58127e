/*
 * Builds the settings screen from five corner-rounded lists and routes row taps, by position, to
 * other activities, dialogs or a version check. Each list is an ArrayList of maps holding an
 * "icon" drawable id and a resolved "text" string. The version check shows a waiting popup and
 * sends a DorrivelPSGetPolicyReq. mHandler turns the DorrivelPSGetPolicyRsp into a stored update
 * flag plus a forced-update dialog, an optional-update dialog or a toast, then refreshes the
 * header update hint. Logout and cache clearing use managed dialogs from onCreateDialog. The Weibo
 * row either offers to unbind or starts OAuth, depending on the stored token expiry.
 */
package com.dorrivel.dorrivel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSGetPolicyReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetPolicyRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.ImageCache;
import com.dorrivel.dorrivel.util.SinaWeiboUtil;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelSWInfo;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 设置页
 * 
 */
public class SettingActivity extends DorrivelActivityBase {
    private static final String TAG = "SettingActivity";
    /**
     * Number of keys per row map; indexes into mKeys, so it must not exceed mKeys.length.
     */
    private static final int LIST_ITEM_ELEMENTS = 2;
    
    /**
     * Map keys for every row: index 0 holds an Integer drawable id and index 1 holds an
     * already-resolved String, the shape each CornerRoundListAdapter is given.
     */
    public String[] mKeys = {"icon","text"};
    private CornerRoundListAdapter mMessageRelativeAdapter;
    private CornerRoundListAdapter mOtherAdapter;
    private CornerRoundListAdapter mPublishAdapter;
    private CornerRoundListAdapter mSystemSettingAdapter;
    private CornerRoundListAdapter mUpdateAdapter;
	private Button mUpdateHint;
    
    /**
     * Row data for the five lists; the position constants below only match a tap if rows are added
     * in the same order as the init method tables.
     */
    private ArrayList<HashMap<String, Object>> mMessageRelativeList = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> mPublishList = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> mSystemSettingList = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> mOtherList = new ArrayList<HashMap<String, Object>>();
    private ArrayList<HashMap<String, Object>> mUpdateList = new ArrayList<HashMap<String, Object>>();
    
    private static final int DORRIVEL_SETTING_PROFILE = 0;
    private static final int DORRIVEL_SETTING_MODIFY_PASSWORD = DORRIVEL_SETTING_PROFILE + 1; 
    private static final int DORRIVEL_SETTING_WEIBO_BOUND = DORRIVEL_SETTING_PROFILE + 2; 
    /**
     * Row count for the message list, 3, so the loop in initMessageRelativeList reads rows 0 to 2
     * of its table.
     */
    private static final int MESSAGE_RELATE_ITEMS = DORRIVEL_SETTING_PROFILE + 3;
    
    private static final int DORRIVEL_SETTING_MY_SERVICE = 0; 
    private static final int DORRIVEL_SETTING_PUBLISH = DORRIVEL_SETTING_MY_SERVICE + 1;
    
    private static final int DORRIVEL_SETTING_SYSTEM = 0;
    private static final int DORRIVEL_SETTING_LOGOUT = DORRIVEL_SETTING_SYSTEM + 1; 
    private static final int DORRIVEL_SETTING_UPDATE = DORRIVEL_SETTING_SYSTEM + 2;    
    private static final int DORRIVEL_SETTING_CLEAR_CACHE = DORRIVEL_SETTING_SYSTEM + 3;
    /**
     * Row count used by initSystemSettingList; with the value 3 it builds positions 0, 1 and 2
     * (app settings, logout, update).
     */
    private static final int SYSTEM_SETTING_ITEMS = DORRIVEL_SETTING_SYSTEM + 3;
    
    private static final int DORRIVEL_SETTING_ABOUT = 0;
    private static final int OTHER_LIST_ITEM = DORRIVEL_SETTING_ABOUT + 1;
   
    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_YES_NO_MESSAGE = 0;
    private static final int DIALOG_LOGOUT_WARNING = 1;
    
    /**
     * Row count for the single-row update list, equal to 1.
     */
    private static final int UPDATE_LIST_ITEM = DORRIVEL_SETTING_ABOUT + 1;
    /**
     * Holds whichever dialog onCreateDialog built last, so onDestroy can dismiss it.
     */
    private AlertDialog mAlertDialog;
    
    /**
     * Passed to the base onCreate; receives send results and version-check responses.
     */
    private CommonHandler mHandler = new CommonHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            /* 消息发送结果 */
            case 16: {
                // Any failed send closes the waiting popup and shows a toast; success only closes
                // the popup.
                DorrivelNetSendResult sendResult = (DorrivelNetSendResult) msg.obj;
                dismissWaitingPopupWindow();
                if (DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult) {
                    Toast.makeText(SettingActivity.this, R.string.send_fail, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            
            /* 获取新版本响应消息 */
            case 111:
                DorrivelDebug.Log(TAG, "handleMessage GET_POLICY_RSP_AID");
                // The response is unwrapped from the DorrivelNetMsg in msg.obj; a null download
                // URL is read as "no update" regardless of the flag.
                DorrivelPSGetPolicyRsp getPolicyRsp = (DorrivelPSGetPolicyRsp) getUASfromDorrivelNetMsg(msg.obj);
                
                // A flag of -1 is stored so the header hint logic sees that no update is pending.
                if (getPolicyRsp.getDownloadUrl() == null) {
                    DorrivelService.setUpdateFlag((byte) -1); // no update
                    
                    Toast.makeText(
                            getApplicationContext(), 
                            R.string.update_latest, 
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The server's flag is stored before branching: 1 gives a forced dialog, 0 an
                    // optional one, any other value only the "latest" toast.
                    DorrivelService.setUpdateFlag(getPolicyRsp.getUpdateFlag());
                    
                    final String url = getPolicyRsp.getDownloadUrl();

                    /* 强制升级 */
                    if (1 == getPolicyRsp.getUpdateFlag()) {
                        // Forced update: both buttons end by sending message 11 to the service,
                        // and the positive button first opens the download URL in a viewer.
                        Dialog dialog = new AlertDialog.Builder(getApplicationContext())
                                .setTitle(R.string.update)
                                .setMessage(getPolicyRsp.getDesc())
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                DorrivelDebug.Log(TAG, "update url["
                                                        + url + "]");
                                                Uri uri = Uri.parse(url);
                                                Intent intent = new Intent("android.intent.action.VIEW", uri);
                                                // NEW_TASK is set so the view intent can be started
                                                // from this callback no matter which context handles
                                                // it.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                sendMsgToService(11, null);
                                            }
                                        })
                                .setNegativeButton(R.string.update_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                // Declining still sends the same message 11 as
                                                // accepting.
                                                sendMsgToService(11, null);
                                            }
                                        }).create();
                        
                        /* 使用ApplicationContext创建的对话框需设为系统窗口才能显示 */
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        dialog.show();
                        
                    /* 可选升级 */   
                    } else if (getPolicyRsp.getUpdateFlag() == 0) {
                        // Optional update: accepting opens the URL and dismisses; declining only
                        // dismisses, so the app continues.
                        AlertDialog dialog = 
                                new AlertDialog.Builder(getApplicationContext())
                                .setTitle(R.string.update)
                                .setMessage(getPolicyRsp.getDesc())
                                .setPositiveButton(R.string.update,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                DorrivelDebug.Log(TAG, "update url["
                                                        + url + "]");
                                                Uri uri = Uri.parse(url);
                                                Intent intent = new Intent("android.intent.action.VIEW", uri);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(R.string.update_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                        
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        dialog.show();
                
                    }else {
                        // A URL with an unrecognised flag is treated like no update for the user,
                        // though the flag was already stored above.
                        Toast.makeText(
                                getApplicationContext(), 
                                R.string.update_latest, 
                                Toast.LENGTH_SHORT).show();
                    }
                }
                
                // Runs after every branch, so the popup from sendGetPolicyReq is always closed and
                // the header hint reflects the flag just stored.
                dismissWaitingPopupWindow();
                pageHeadUpdateHintShow();
                break;
            
            default:
                break;
            }
        }
    };
    
    private AdapterView.OnItemClickListener mMessageListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // Position equals the row index from initMessageRelativeList: 0 profile, 1 password, 2
            // Weibo.
            switch (position) {
            case DORRIVEL_SETTING_PROFILE: // 个人资料
                Intent itProfile = new Intent(SettingActivity.this, ProfileActivity.class);
                startActivity(itProfile);
                
                break;

            case DORRIVEL_SETTING_MODIFY_PASSWORD: // 修改密码
                ChangePasswordActivity.showActivity(SettingActivity.this);
                break;
                
            // Bound or not is decided inside weiboBoundProcess from the stored expiry.
            case DORRIVEL_SETTING_WEIBO_BOUND: // 绑定微博
                /* 如果已经绑定，询问是否需要解除绑定 */
                weiboBoundProcess();
                
                break;
                
            default:
                break;
            }
        }
    };
    
    private AdapterView.OnItemClickListener mPublishListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // Only row 0 exists in this list, built by initPublishList.
            switch (position) {
            case DORRIVEL_SETTING_MY_SERVICE: // 我的服务
                Intent itService = new Intent(SettingActivity.this, MyServiceActivity.class);
                startActivity(itService);

                break;

            default:
                break;
            }
        }
    };
    
    private AdapterView.OnItemClickListener mSystemSettingListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // Positions follow the table order in initSystemSettingList: 0 app settings, 1 logout,
            // 2 update check.
            switch (position) {
            case DORRIVEL_SETTING_SYSTEM: // 应用设置
                Intent itSettingApp = new Intent(SettingActivity.this, SettingAppActivity.class);
                startActivity(itSettingApp);

                break;
            
            case DORRIVEL_SETTING_LOGOUT: // 注销
                // The logout only happens when the dialog's OK button is pressed.
                showDialog(DIALOG_LOGOUT_WARNING);
                
                break;
		
            case DORRIVEL_SETTING_UPDATE: // 版本更新
                
                sendGetPolicyReq();
                break;
                
            case DORRIVEL_SETTING_CLEAR_CACHE: // 清空缓存
                // Shows the confirm dialog; the cache is cleared only from its OK button.
                showDialog(DIALOG_YES_NO_MESSAGE);
                break;
                
            default:
                break;
            }
        }
    };
    
    private AdapterView.OnItemClickListener mOtherListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            switch (position) {
            case DORRIVEL_SETTING_ABOUT: // 关于
                Intent itAbout = new Intent(SettingActivity.this, SettingAboutActivity.class);
                startActivity(itAbout);
                break;
                
            default:
                break;
            }
        }
    };
    
    /**
     * This listener acts on the list's single row, position 0.
     */
    private AdapterView.OnItemClickListener mUpdateListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            switch (position) {
            case 0: // 版本更新
                
                sendGetPolicyReq();
                break;
                
            default:
                break;
            }
        }
    };
    
    /**
     * Shared by the update rows and the header hint button; the waiting popup stays up until
     * mHandler handles the response.
     */
    private void sendGetPolicyReq() {
        // The popup is anchored on the root layout, so initWaitingPopupWindow must already have
        // run in onCreate.
        LinearLayout layoutView = (LinearLayout) findViewById(R.id.setting_layout);
        showWaitingPopupWindow(layoutView);
        
        // The request carries the installed version name, the second argument is null, and
        // mActivityMessenger goes along with the message.
        sendMsgToServer(new DorrivelNetMsg(new 
                DorrivelPSGetPolicyReq(DorrivelSWInfo
                        .getAppVersionName(getApplicationContext()), null),
                        mActivityMessenger));
    }
    
    /**
     * The public (View) signature is the form Android uses for an onClick handler named in a
     * layout.
     */
    public void pageHeadUpdateHintClick(View v) {
    	
        DorrivelDebug.Log(TAG, "pageHeadUpdateHintClick");
    	
    	sendGetPolicyReq();
    }
    
    private void pageHeadUpdateHintShow() {
    	
    	// The hint is visible only while DorrivelService.needUpdate() returns true.
    	DorrivelDebug.Log(TAG, "pageHeadUpdateHintShow needUpdate[" +
    				DorrivelService.needUpdate() + "]");

    	/* 根据更新标志决定是否显示更新提示 */
    	if (DorrivelService.needUpdate()) {
    		// Called from onCreate and again after each version-check response, so the hint
    		// follows the latest stored flag.
    		mUpdateHint.setVisibility(View.VISIBLE);
    	} else {
    		mUpdateHint.setVisibility(View.GONE);
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing mHandler here lets the base class deliver incoming messages to the switch above.
        super.onCreate(savedInstanceState, mHandler);
        setContentView(R.layout.setting);
        
        /* 更新提示 */
        mUpdateHint = (Button)findViewById(R.id.setting_update_hint);
		// mUpdateHint must be assigned first, or the visibility call would hit a null field.
		pageHeadUpdateHintShow();
		
		/* 离线提示 */
		mOfflineHint = (Button)findViewById(R.id.offline_hint);
		// mOfflineHint is assigned on the line above for the same reason.
		pageHeadOfflineHintShow();
        
        // Lists are filled before the adapters are created and before the height fixes measure
        // their rows.
        initMessageRelativeList();
        initPublishList();
        initSystemSettingList();
        initOtherList();
        initUpdateList();
        
        // All five adapters share one row layout and take their data lists directly.
        mMessageRelativeAdapter = new CornerRoundListAdapter(this, R.layout.corner_round_list_item, mMessageRelativeList);
        mPublishAdapter = new CornerRoundListAdapter(this, R.layout.corner_round_list_item, mPublishList);
        mSystemSettingAdapter = new CornerRoundListAdapter(this, R.layout.corner_round_list_item, mSystemSettingList);
        mOtherAdapter = new CornerRoundListAdapter(this, R.layout.corner_round_list_item, mOtherList);
        mUpdateAdapter = new CornerRoundListAdapter(this, R.layout.corner_round_list_item, mUpdateList);
        
        // ListView1 to ListView5 map to message, system, other, publish and update lists, in that
        // order.
        CornerRoundListView messageRelativeListView = (CornerRoundListView)findViewById(R.id.ListView1);
        messageRelativeListView.setAdapter(mMessageRelativeAdapter);
        messageRelativeListView.setOnItemClickListener(mMessageListListener);
        
        CornerRoundListView systemSettingListView = (CornerRoundListView)findViewById(R.id.ListView2);
        systemSettingListView.setAdapter(mSystemSettingAdapter);
        systemSettingListView.setOnItemClickListener(mSystemSettingListListener);
        
        CornerRoundListView otherListView = (CornerRoundListView)findViewById(R.id.ListView3);
        otherListView.setAdapter(mOtherAdapter);
        otherListView.setOnItemClickListener(mOtherListListener);
        
        CornerRoundListView publishListView = (CornerRoundListView)findViewById(R.id.ListView4);
        publishListView.setAdapter(mPublishAdapter);
        publishListView.setOnItemClickListener(mPublishListListener);
        
        CornerRoundListView updateListView = (CornerRoundListView)findViewById(R.id.ListView5);
        updateListView.setAdapter(mUpdateAdapter);
        updateListView.setOnItemClickListener(mUpdateListListener);
        
        // Each list is sized to its rows, so all five lists display in full.
        DorrivelUtil.setListViewHeightBasedOnChildren(messageRelativeListView);
        DorrivelUtil.setListViewHeightBasedOnChildren(systemSettingListView);
        DorrivelUtil.setListViewHeightBasedOnChildren(otherListView);
        DorrivelUtil.setListViewHeightBasedOnChildren(publishListView);
        DorrivelUtil.setListViewHeightBasedOnChildren(updateListView);
        
        // Created last; the update request and the clear-cache dialog both rely on it.
        initWaitingPopupWindow();
    }
    
    @Override
    protected void onDestroy() {
        DorrivelDebug.Log(TAG, "onDestroy mAlertDialog[" + mAlertDialog + "]");
        
        // A dialog still showing when the activity is destroyed would otherwise leak its window.
        if(mAlertDialog != null)
            mAlertDialog.dismiss();
        // Dropping the row lists releases their maps and resolved strings with the activity.
        mMessageRelativeList = null;
        mPublishList = null;
        mSystemSettingList = null;
        mOtherList = null;
        mUpdateList = null;
        
        super.onDestroy();
    }

    /**
     * Each table row is {drawable id, string id}; j == 1 turns the string id into text and j == 0
     * stores the drawable id unchanged as an Integer.
     */
    public void initMessageRelativeList() {
        int[][] values = new int[][]
        {
                {R.drawable.icon_user, R.string.setting_profille},
                {R.drawable.icon_password, R.string.profile_change_pw},
                {R.drawable.icon_inphase_2x, R.string.weibo_bound_setting},
        };
        
        HashMap<String, Object> map = null;
        
        // For example i = 2 gives the Weibo row with text from weibo_bound_setting at position 2,
        // matching DORRIVEL_SETTING_WEIBO_BOUND.
        for(int i = 0; i < MESSAGE_RELATE_ITEMS; i++){
            map = new HashMap<String, Object>();
            for(int j = 0; j < LIST_ITEM_ELEMENTS; j++){
                if (j == 1) map.put(mKeys[j], getString(values[i][j]));
                else map.put(mKeys[j], values[i][j]);
            }
            mMessageRelativeList.add(map);
        }
    }
    
    /**
     * The table is flat: index 0 is the icon and index 1 the text id of the only row.
     */
    public void initPublishList() {
        int[] values = new int[]
        {
                R.drawable.icon_promulgate, R.string.my_service,
        };
        
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put(mKeys[0], values[0]);
        map.put(mKeys[1], getString(values[1]));
        mPublishList.add(map);
    }
    
    /**
     * The table has three rows and the loop bound is SYSTEM_SETTING_ITEMS, so both must change
     * together when rows are added.
     */
    public void initSystemSettingList() {
        int[][] values = new int[][]
        {
                {R.drawable.icon_setting, R.string.setting_app},
                {R.drawable.icon_logout, R.string.setting_app_logout},
                { R.drawable.icon_update, R.string.update},
        };
        
        HashMap<String, Object> map = null;
        
        // One new map per row; reusing a map would make every row show the last entry.
        for(int i = 0; i < SYSTEM_SETTING_ITEMS; i++){
            map = new HashMap<String, Object>();
            map.put(mKeys[0], values[i][0]);
            map.put(mKeys[1], getString(values[i][1]));
            mSystemSettingList.add(map);
        }
    }
    
    /**
     * Single About row at position 0, the position mOtherListListener handles.
     */
    public void initOtherList() {
        int[][] values = new int[][]
        {
                { R.drawable.icon_abuot, R.string.setting_about},
        };
        
        HashMap<String, Object> map = null;
        
        for(int i = 0; i < OTHER_LIST_ITEM; i++){
            map = new HashMap<String, Object>();
            map.put(mKeys[0], values[i][0]);
            map.put(mKeys[1], getString(values[i][1]));
            mOtherList.add(map);
        }
    }
    
    /**
     * Same update row as in the system list, shown as its own list tapped at position 0.
     */
    public void initUpdateList() {
        int[][] values = new int[][]
        {
                { R.drawable.icon_update, R.string.update},
        };
        
        HashMap<String, Object> map = null;
        
        for(int i = 0; i < UPDATE_LIST_ITEM; i++){
            map = new HashMap<String, Object>();
            map.put(mKeys[0], values[i][0]);
            map.put(mKeys[1], getString(values[i][1]));
            mUpdateList.add(map);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the Activity calls this only the first time each id is shown and reuses
        // the result afterwards.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_YES_NO_MESSAGE:
                // The popup is rebuilt before the clear-cache dialog is created.
                initWaitingPopupWindow();
                
                // OK clears the image cache; Cancel does nothing beyond closing the dialog.
                mAlertDialog = new AlertDialog.Builder(this).setMessage(
                              R.string.clear_cache_altert_content).setPositiveButton(R.string.alert_dialog_ok,
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int whichButton) {
                                          clearCacheData();
                                      }
                                  }).setNegativeButton(R.string.alert_dialog_cancel,
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int whichButton) {
                                      }
                                  }).create();
                                  
                dialog = mAlertDialog;
                break;
            
            case DIALOG_LOGOUT_WARNING:
                // OK sends the logout request to the service and then removes the local Weibo
                // binding; Cancel only closes.
                mAlertDialog = new AlertDialog.Builder(this).setMessage(
                        R.string.logout_warning).setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    sendMsgToService(DorrivelMessageId.DORRIVEL_LOGOUT_REQ, null);
                                    //取消微博账号绑定
                                    SinaWeiboUtil.cancelWeiboBound(getApplicationContext());
                                }
                            }).create();
                            
                dialog = mAlertDialog;
                break;
            default:
                // Unknown ids fall back to the base implementation.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Clears the image cache held by AsyncDataLoader and confirms with a toast.
     */
    public void clearCacheData(){
        ImageCache imageCache = AsyncDataLoader.getImageCache();
        imageCache.clearCaches();
        
        Toast.makeText(this,R.string.clear_cache_finished, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public boolean isMainTabItem() {
        // Returning true marks this screen as a main tab item for the base class.
        DorrivelDebug.Log(TAG, "isMainTabItem " + this);
        return true;
    }
    
    /*
     * weiboBoundProcess :微博账号绑定。
     * 如果已经绑定，询问是否需要解除绑定。
     * 如果没有绑定，执行绑定流程。
     */
    private void weiboBoundProcess(){
        // expires_in is read in seconds, with 0 when nothing is stored, and compared with the
        // current time in seconds.
        int expires = DorrivelProfile.getInstance(getApplicationContext()).getInt("expires_in", 0);
        // Example: expires 1000 and current 900 means bound, so the unbind dialog shows; expires
        // 0, or current 1000 or more, starts OAuth instead.
        int current = (int)(System.currentTimeMillis()/1000L);
        //expires不等于0代表已经绑定微博
        //current < expires代表token还在有效期
        if (0 != expires &&  current < expires) {
            //询问是否取消微博绑定
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.weibo_unbound_notice)
                    .setMessage(R.string.weibo_unbound_warning)
                    .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                        // Cancel keeps the binding unchanged.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // OK clears the stored Weibo binding and confirms with a
                                    // toast.
                                    SinaWeiboUtil.cancelWeiboBound(getApplicationContext());
                                    Toast.makeText(getApplicationContext(), R.string.weibo_unbound_success,Toast.LENGTH_SHORT).show();
                                }
                            }).create();
            // Shown directly rather than through showDialog, so a new dialog is built on every
            // tap.
            alertDialog.show();
        }else{
            // Not bound or expired: run the OAuth flow with this activity as context.
            SinaWeiboUtil.getSinaWeiboUtilInstance(this, this).weiboOauthProcess(this);
        }
    }
}
