/*
 * Searches the server for enterprises by id and lists the matches. The search text arrives as an
 * intent extra and fills the editor; it is sent once after the list view is posted to and again on
 * each button press, and each send shows the waiting popup. A reply is stored in the local
 * database, then a content-provider cursor filtered by the searched id backs
 * WiSquareCompanyListAdapter, and tapping a row opens CompanyDetailActivity for that row's
 * EnterpriseId. mCursor is closed whenever it is replaced and in onDestroy.
 */
package com.dorrivel.dorrivel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.Selection;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSSearchEnterpriseReq;
import com.dorrivel.dorrivel.ps.DorrivelPSSearchEnterpriseRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

public class WiSquareSearchActivity extends DorrivelActivityBase 
{
	public static final String EXTRA_SEARCH_CONTENT = "SearchContent";
	
	private static final String TAG = "WiSquareSearchActivity";
	/**
	 * Passed as the request's count argument, together with an offset of 0.
	 */
	private static final byte SEARCH_COUNT = 20;
	
	EditText mEditText;
	Button mButton;
	
	// 公司一览列表
	ListView mCompanyList;
	private WiSquareCompanyListAdapter mListAdapter = null;
	private Cursor mCursor = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Uses the two-argument onCreate so that messages to mActivityMessenger reach mHandler;
		// mHandler is a field initializer, so it already exists when this runs.
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.wi_square_search);
		
		// 获取Extra
		Intent intent = this.getIntent();
		// showActivity puts this extra, so getExtras returns a bundle when the activity is started
		// through it.
		Bundle extra = intent.getExtras();
        String searchContent = extra.getString(EXTRA_SEARCH_CONTENT);
        
        DorrivelDebug.Log(TAG, "onCreate searchContent[" + searchContent + "]");
        
        // 初始化弹出框
		initWaitingPopupWindow();
		
		// 搜索内容
		mEditText = (EditText) findViewById(R.id.wi_square_search_editor);
		mEditText.setText(searchContent);
		// Puts the text cursor after the last character of the search text.
		Selection.setSelection(mEditText.getText(), mEditText.getText().length());
		
		// 搜索按钮
		mButton = (Button)findViewById(R.id.wi_square_search_search);
		mButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				searchEnterpriseFromServer(mEditText.getText().toString());
			}
		});
		
		// 公司列表
		mCompanyList = (ListView) findViewById(R.id.wi_square_search_list);
		mCompanyList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) 
			{
				// 点击后进入公司详细
				mCursor.moveToPosition(position);
				
				int id = mCursor.getInt(mCursor.getColumnIndex("EnterpriseId"));
				CompanyDetailActivity.showActivity(WiSquareSearchActivity.this, id);
			}
		});
		  
		// Posting to the list view runs the first search, and the popup it shows, after onCreate
		// has returned instead of during it.
		mCompanyList.post(new Runnable()
        {
            @Override
            public void run() 
            {
            	// 搜索服务器
            	searchEnterpriseFromServer(mEditText.getText().toString());
            }
        });
	}
	
	@Override
	protected void onDestroy() 
	{
		// Runs after super.onDestroy, which has already dismissed the popup and unbound the
		// service.
		super.onDestroy();
		
		if(mCursor != null)
		{
			mCursor.close();
			mCursor = null;
		}
	}
	
	/**
	 * Receives what is sent to mActivityMessenger: send results and search responses; any other
	 * message is ignored.
	 */
	private CommonHandler mHandler = new CommonHandler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
                case DorrivelMessageId.DORRIVEL_SEND_RESULT: // 消息发送结果
                {
                	DorrivelNetSendResult netSendResult = (DorrivelNetSendResult)msg.obj;
                	
                	// Any send result closes the popup; a failure also shows a toast, while a
                	// success leaves the list waiting for the response message.
                	dismissWaitingPopupWindow();
                	
                	if(DorrivelNetResult.RESULT.ERROR_NONE != netSendResult.mResult)
                	{
                		// 发送未成功
                		Toast.makeText(WiSquareSearchActivity.this, R.string.send_fail, Toast.LENGTH_SHORT).show();
                	}
                	
                	break;
                }
                case DorrivelPSSearchEnterpriseRsp.SEARCH_ENTERPRISE_RSP_AID: // 搜索公司应答
                    {
                        // 一览接收到应用层的一览信息
                        DorrivelDebug.Log(TAG, "handleMessage SEARCH_ENTERPRISE_RSP_AID");
                        
                        // msg.obj is the DorrivelNetMsg holding both the request that was sent and
                        // its response; the request supplies the search key used in the query
                        // below.
                        DorrivelPSSearchEnterpriseReq searchEnterpriseReq = (DorrivelPSSearchEnterpriseReq)getUACfromDorrivelNetMsg(msg.obj);
                        DorrivelPSSearchEnterpriseRsp searchEnterpriseRsp = (DorrivelPSSearchEnterpriseRsp)getUASfromDorrivelNetMsg(msg.obj);
                        // A reply with no response part leaves the list as it was.
                        if(null != searchEnterpriseRsp)
                        {
                            // 一览信息获取
                            DorrivelPSStruct.WIEnterprise[] enterpriseList = searchEnterpriseRsp.getEnterpriseList();
                            
                            // 是否有搜索结果
                            if(enterpriseList != null)
                            {
                                // 列表更新
                                DorrivelDB dorrivelDB = new DorrivelDB(getApplicationContext());
                                dorrivelDB.insertEnterprise(enterpriseList, 8);
                            }
                            else
                            {
                            	// 没有搜索结果，提示
							    Toast.makeText(getApplicationContext(), 
							    		getString(R.string.not_found), Toast.LENGTH_SHORT).show();
                            }
                            
                            // 关闭Cursor
                    		if(mCursor != null)
                    		{
                    			// The old cursor is closed before the new one replaces it. This
                    			// happens even when nothing was found, and the new query then
                    			// shows whatever the database already holds for that id.
                    			mCursor.close();
                    			mCursor = null;
                    		}
                            
                            // 重新刷新列表
	                        ContentResolver resolver = getContentResolver();
	                        // Filters by EnterpriseId equal to the id that was searched, whatever
	                        // the editor holds now.
	                        mCursor = resolver.query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, 
	                        		new String[] {"*"}, 
	                        		"EnterpriseId=?", new String[] {searchEnterpriseReq.getSearchKey()}, null);
	                        
	                        // A new adapter is set on every response instead of swapping the
	                        // cursor inside the existing one.
	                        mListAdapter = new WiSquareCompanyListAdapter(WiSquareSearchActivity.this, mCursor);
	                        mCompanyList.setAdapter(mListAdapter);
	                        
	                        dismissWaitingPopupWindow();
                        }
                        
                        break;
                    }
                default:
                    break;
			}
		}
	};
	
	/*
     * 方法名:    showActivity
     * 
     * 描  述：   启动WiSquareSearch
     * 参  数：   Context activity 启动的activity 
     */
    static public void showActivity(Context activity, String searchContent)
    {
        Intent it = new Intent(activity, WiSquareSearchActivity.class);
        it.putExtra(EXTRA_SEARCH_CONTENT, searchContent);
        
        activity.startActivity(it);
    }
    
    /*
     * 方法名:    searchEnterpriseFromServer
     * 
     * 描  述：   搜索服务器
     * 参  数：   String enterpriseId 公司编号
     */
    private void searchEnterpriseFromServer(String enterpriseId)
	{
		// Empty input only shows a toast: no popup appears and nothing is sent.
		if(DorrivelUtil.isNullString(enterpriseId))
		{
			Toast.makeText(this.getApplicationContext(), R.string.search_error_no_input, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// 弹出waiting对话框
			showWaitingPopupWindow(mCompanyList);
			
			// 发送
			sendMsgToServer(new DorrivelNetMsg(new DorrivelPSSearchEnterpriseReq(
					DorrivelPSSearchEnterpriseReq.SEARCH_TYPE_ID, // 按公司编号搜索
			        enterpriseId, 
			        0, // 一览信息偏移
			        SEARCH_COUNT), mActivityMessenger));
		}
	}
}
