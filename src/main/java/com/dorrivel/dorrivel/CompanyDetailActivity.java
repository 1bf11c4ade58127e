/*
 * Shows the detail page of one enterprise service, chosen by the id in the launching intent, and
 * offers either an owner view or a visitor view depending on the my-service extra. onCreate wires
 * the views, draws the picture wall from the local picture table, reads the locally stored logo
 * URL and posts a business-card request to the server. Server replies and local messages arrive in
 * mHandler, which writes fresh data to the local database, rereads the enterprise row into
 * mEnterprise and calls showDetail and refreshPictureWall to redraw. Image uploads, the grade
 * popup, reports and two broadcast actions all lead back into these same request and redraw paths.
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
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.net.DorrivelNet;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSComplaintWIServiceReq;
import com.dorrivel.dorrivel.ps.DorrivelPSComplaintWIServiceRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetEnterpriseBusinessCardReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetEnterpriseBusinessCardRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetPictureWallReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetPictureWallRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetServiceGroupListReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetServiceGroupListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGradeWIServiceReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGradeWIServiceRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.ps.DorrivelPSSubscribeReq;
import com.dorrivel.dorrivel.ps.DorrivelPSSubscribeRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSUploadImage;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.EmojiUtil;
import com.dorrivel.dorrivel.util.HorizontalListView;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Server requests go out through the base class's sendMsgToServer; the handler passed to the base
 * in onCreate receives the replies matched by its switch.
 */
public class CompanyDetailActivity extends DorrivelActivityBase {
	private static final String TAG = "CompanyDetailActivity";
	
	/**
	 * Extra keys written by showActivity and read in onCreate with getInt and getBoolean, so an
	 * absent key reads as 0 or false.
	 */
	public static final String EXTRA_ENTERPRISE_ID = "EnterpriseId";
	public static final String EXTRA_MY_SERVICE = "MyService";
	
	// 服务图片
	private ImageView mLogo = null;

	// 认证标志
	private ImageView mVerified = null;

	// 服务名称
	private TextView mName = null;

	// 服务主页
	private TextView mHomePage = null;

	// WIMessageCount
	private TextView mWiMessageCount = null;

	// 听众总数
	private TextView mListenerCount = null;

	// 企业名称
	private TextView mCompanyName = null;

	// 电子名片标签
	private TextView mEnterpriseTag = null;

	// 电子名片 电话
	private TextView mTel = null;

	// 电子名片 地址
	private TextView mAddress = null;

	// 电子名片 描述
	private TextView mDesc = null;

	// 关注按钮
	private Button mFollow = null;

	// 企业 服务ID 行业类别
	private TextView mOrgServiceID = null;

	/**
	 * Filled by showDetail with the category name looked up by mCategoryID.
	 */
	private TextView mOrgCategory = null;

	// 电子名片结构
	private DorrivelPSStruct.EnterpriseBusinessCard mEnterprise = null;

	// 线程方式，加载图片
	private AsyncDataLoader mAsyncDataLoader;

	// 图片列表
	private HorizontalListView mPictureListView;

	/**
	 * Adapter bound to mPictureList itself, so refreshPictureWall must change that list in place
	 * and never replace it.
	 */
	private HorizontalPictureListAdapter mPictureListAdapter = null;

	/**
	 * Each entry holds either "Image" (a picture URL) and "ImagePId" (its id) for a stored
	 * picture, or a single "ImageId" drawable for the add-picture tile that owner mode appends
	 * last; the gallery receives this same list.
	 */
	private ArrayList<HashMap<String, Object>> mPictureList = new ArrayList<HashMap<String, Object>>();

	private RatingBar mRatingBar;
	/**
	 * Read once from the intent; every request, database query and broadcast check in this class
	 * uses it.
	 */
	private int mEnterpriseId;

	/**
	 * Created by each gradeClick and set back to null by the popup's OK and Cancel buttons.
	 */
	private PopupWindow mGradePopup;
	private Button mHome;
	private Button mEdit;

	/**
	 * True selects the owner view: send-message button, add-picture tile and edit button, with
	 * follow, grading and message-count clicks hidden or disabled.
	 */
	private boolean mMyService;
	private LinearLayout mBottomLayout;
	private LinearLayout mPictureWallLayout;
	private LinearLayout mMessageCountLayout;

	// 企业服务图片下载地址
	private String mLogoUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The handler is handed to the base class here, which is how server replies reach
		// mHandler.
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.company_detail);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mEnterpriseId = bundle.getInt( EXTRA_ENTERPRISE_ID);
		mMyService = bundle.getBoolean( EXTRA_MY_SERVICE);
		
		DorrivelDebug.Log(TAG, "onCreate index[" + mEnterpriseId + "] mMyService[" + mMyService + "]");
		
		mLogo = (ImageView) findViewById(R.id.company_detail_logo);
		mVerified = (ImageView) findViewById(R.id.company_detail_verified);
		mName = (TextView) findViewById(R.id.company_detail_name);
		mWiMessageCount = (TextView) findViewById(R.id.company_detail_dorrivel_count);
		mListenerCount = (TextView) findViewById(R.id.company_detail_followed_count);
		mCompanyName = (TextView) findViewById(R.id.company_detail_company_name);
		mHomePage = (TextView) findViewById(R.id.company_detail_web);
		mEnterpriseTag = (TextView) findViewById(R.id.company_detail_tag);
		mTel = (TextView) findViewById(R.id.company_detail_tel);
		mAddress = (TextView) findViewById(R.id.company_detail_address);
		mDesc = (TextView) findViewById(R.id.company_detail_description);

		mFollow = (Button) findViewById(R.id.company_detail_follow);
		mOrgCategory = (TextView) findViewById(R.id.org_category);
		mOrgServiceID = (TextView) findViewById(R.id.org_serciceID);

		mAsyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(this);
		mHome = (Button) findViewById(R.id.company_detail_title_home);
		mEdit = (Button) findViewById(R.id.company_detail_title_edit);
		mBottomLayout = (LinearLayout) findViewById(R.id.company_detail_bottom_layout);
		mPictureListView = (HorizontalListView) findViewById(R.id.company_detail_picture_list);
		mRatingBar = (RatingBar) findViewById(R.id.company_detail_rating_bar_grade);
		mPictureWallLayout = (LinearLayout) findViewById(R.id.company_detail_picture_wall_layout);
		mMessageCountLayout = (LinearLayout) findViewById(R.id.company_detail_message_count_layout);
		
		// Binding happens before refreshPictureWall runs, because that method notifies this
		// adapter.
		mPictureListAdapter = new HorizontalPictureListAdapter(this, mPictureList);
		mPictureListView.setAdapter(mPictureListAdapter);

		mPictureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				DorrivelDebug.Log(TAG, "mCompanyList onItemClick position[" + position + "]");
				// Ignores taps past the end of the list.
				if (position < mPictureList.size()) {
					// In owner mode the last tile is the add tile when hasAddPicture finds one, so
					// tapping it opens the image-source menu; with 3 stored pictures plus the add
					// tile the size is 4 and position 3 opens the menu, while positions 0 to 2
					// open the gallery.
					if (mMyService && (mPictureList.size() - 1) == position && DorrivelActivityCommon.hasAddPicture(mPictureList)) {
						DorrivelActivityCommon.showImageSelectMenu(CompanyDetailActivity.this);
					}
					else {
						DorrivelGalleryActivity.showActivity(CompanyDetailActivity.this, mPictureList, position, mEnterpriseId, mMyService);
					}
				}
			}

		});
		
		// Stays hidden until showDetail finds that the current user is a super admin of an owned
		// service.
		mEdit.setVisibility(View.GONE);
		
		// Owner mode hides the home button and bottom layout and makes the message-count row
		// ignore taps; visitor mode shows and enables them.
		if (mMyService) {
			mHome.setVisibility(View.GONE);
			mBottomLayout.setVisibility(View.GONE);
			mMessageCountLayout.setClickable(false);
		}
		else {
			mHome.setVisibility(View.VISIBLE);
			mBottomLayout.setVisibility(View.VISIBLE);
			mMessageCountLayout.setClickable(true);
		}
		
		// The waiting popup must be prepared before the posted business-card request tries to show
		// it.
		initWaitingPopupWindow();
		
		// Draws whatever pictures are already stored so the wall appears before any server reply.
		refreshPictureWall();
		
		// Only the first matching row's LogoUrl is read; with no row or a null cursor mLogoUrl
		// stays null, which the business-card reply treats as a logo that was never stored.
		Cursor c = getContentResolver().query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, new String[] { "*" },
				"Enterprise.[EnterpriseId]=" + mEnterpriseId, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				mLogoUrl = c.getString(c.getColumnIndexOrThrow("LogoUrl"));
				break;
			}
			c.close();
		}
		
		// Deferred with post so the layout is attached before the waiting popup is anchored to it.
		findViewById(R.id.company_detail_layout).post(new Runnable() {

			@Override
			public void run() {
				getEnterpriseBusinessCardFromServer();
			}
			
		});
		
		// These action strings must match the ones tested in mBroadcastListener; the receiver is
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("BrodcastMyServiceRefresh");
		filter.addAction("BrodcastEnterprisePictureWallRefresh");
		registerReceiver(mBroadcastListener, filter);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DorrivelDebug.Log(TAG, "onActivityResult requestCode[" + requestCode + "] resultCode[" + resultCode + "] data[" + data + "]");
		
		// Every result other than RESULT_OK lands in default, where only a cancelled camera
		// capture needs cleanup of its temporary image files.
		switch (resultCode) {
		default: {
				// 拍照被取消，删除临时图片文件
				if (requestCode == DorrivelActivityCommon.REQUEST_CODE_RESULT_CAMERA_WITH_DATA) {
					DorrivelActivityCommon.delTempImageFiles();
				}
			}
			break;

		case RESULT_OK: {
				switch (requestCode) {
					// processAfterCaptured yields the media id of the captured photo, which is
					// appended to the external images URI (id 42 gives that URI with "/42") and
					// sent to the crop screen.
					case DorrivelActivityCommon.REQUEST_CODE_RESULT_CAMERA_WITH_DATA: { 
						Long imageId = DorrivelActivityCommon.processAfterCaptured(CompanyDetailActivity.this);
						Uri fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
						DorrivelDebug.Log(TAG, "fileUri : "+fileUri.toString());
						startActivityForResult(DorrivelActivityCommon.getUriPhotoCropIntent(fileUri),
								DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA);
					}
					break;
						
				// A picked gallery image goes straight to the crop screen; a null URI ends the
				// flow with nothing uploaded.
				case DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_PICKED_WITH_DATA:{
						Uri uri= data.getData();
						if (uri != null) {
							DorrivelDebug.Log(TAG, "uri : "+uri.toString());
							startActivityForResult(DorrivelActivityCommon.getUriPhotoCropIntent(uri),
									DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA);
						}
					}
					break;
						
				// The crop screen returns its bitmap in the "data" extra; a null bitmap ends the
				// flow without an upload.
				case DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA: {
						Bitmap bm = data.getParcelableExtra("data");
						DorrivelDebug.Log(TAG, "onActivityResult ACTIVITY_RESULT_PHOTO_CROP_WITH_DATA bm[" + bm + "]");
				        if (bm != null) {
				        	// Corners are rounded with radius 6 before JPEG encoding at quality
				        	// 100 into memory.
				        	bm = DorrivelUtil.getRoundedCornerBitmap(bm, 6);
				            final ByteArrayOutputStream os = new ByteArrayOutputStream();
				            bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
				            
				            // The upload runs on its own thread because it performs network I/O,
				            // and it reports back through a message rather than touching views.
				            new Thread(new Runnable() {

								@Override
								public void run() {
									DorrivelPSStruct.UploadImageResult uploadResult = DorrivelPSUploadImage.uploadImage(DorrivelNet.DORRIVEL_UPLOAD_PICTURE_URL, (byte) 2, (byte) 1, DorrivelService.getLogonToken(getApplicationContext()), os.toByteArray(), mEnterpriseId, 0);
				            		try {
										os.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
				            		// Hands the result, which may be null, to the upload-result
				            		// case of mHandler on the UI side.
				            		sendMsgToActivity(DorrivelMessageId.DORRIVEL_UPLOAD_IMAGE_RESULT, uploadResult);
								}
				            	
				            }).start();
				        }
					}
					break;
						
				// Returns from the report editor opened by reportClick, with the entered text
				// under the key "String", and sends it as a complaint about this enterprise.
				case DorrivelActivityCommon.REQUEST_CODE_COMMON_EDIT_RESULT: {
						String reportReason = data.getExtras().getString("String");
						DorrivelDebug.Log(TAG, "onActivityResult REQUEST_CODE_COMMON_EDIT_RESULT reportReason[" + reportReason + "]");
						
						sendMsgToServer(new DorrivelNetMsg(new DorrivelPSComplaintWIServiceReq(
								mEnterpriseId, reportReason), mActivityMessenger));
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration at the end of onCreate.
		unregisterReceiver(mBroadcastListener);
		
		// Clears the logo drawable's callback so it stops referencing this activity's ImageView
		// after the screen is gone.
		if (mLogo != null && mLogo.getDrawable() != null) {
			mLogo.getDrawable().setCallback(null);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs each reply or local message on the UI thread, where views and toasts may be touched.
	 */
	private CommonHandler mHandler = new CommonHandler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DorrivelMessageId.DORRIVEL_REFRESH_PICTURE_WALL:
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_REFRESH_PICTURE_WALL");
				refreshPictureWall();
				break;
			case DorrivelMessageId.DORRIVEL_UPLOAD_IMAGE_RESULT:{
				DorrivelPSStruct.UploadImageResult uploadResult = (DorrivelPSStruct.UploadImageResult)msg.obj;
				DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_UPLOAD_IMAGE_RESULT uploadResult[" + uploadResult + "]");
				// A null result and a nonzero error id both end in the same failure toast.
				if (uploadResult != null) {
					DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_UPLOAD_IMAGE_RESULT mUrl[" + uploadResult.mUrl + "] mErrorId[" + uploadResult.mErrorId + "] mPId[" + uploadResult.mPId + "]");
					// On success the wall is refetched from the server; that reply rewrites the
					// local picture rows and redraws, so the new picture appears only after the
					// round trip.
					if (uploadResult.mErrorId == 0) {
						getEnterprisePictureWallFromServer();
					}
					else {
						Toast.makeText(getApplicationContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			// Reply to the business-card request sent by getEnterpriseBusinessCardFromServer,
			// whether from onCreate, the refresh button or a broadcast.
			case DorrivelPSGetEnterpriseBusinessCardRsp.GET_ENTERPRISE_BUSINESS_RSP_AID:{
					DorrivelDebug.Log(TAG, "handleMessage GET_ENTERPRISE_BUSINESS_RSP_AID");
					DorrivelPSGetEnterpriseBusinessCardRsp getEnterpriseBusinessCardRsp = (DorrivelPSGetEnterpriseBusinessCardRsp) getUASfromDorrivelNetMsg(msg.obj);
					if (getEnterpriseBusinessCardRsp != null) {
						DorrivelPSStruct.EnterpriseBusinessCard enterpriseBusinessCard = getEnterpriseBusinessCardRsp.getEnterpriseBusinessCard();
						if (enterpriseBusinessCard != null) {
							// insertEnterprise takes an array, so the card is wrapped in a
							// one-element array; the loop just fills that single slot.
							DorrivelPSStruct.WIEnterprise[] enterpriseArray = new DorrivelPSStruct.WIEnterprise[1];
							for (int i = 0; i < enterpriseArray.length; i++) {
								enterpriseArray[i] = enterpriseBusinessCard;
							}
							
							// Saved for showDetail, which looks up the category name by this id.
							mCategoryID = enterpriseArray[0].mCatalogId;
							// The cached logo is dropped whenever the URL changed: stored null and
							// new non-null, or stored non-null and different (stored "a" with new
							// "b", or stored "a" with new null); stored and new both null keep the
							// cache.
							if (mLogoUrl == null && enterpriseBusinessCard.mLogoUrl != null) {
								mAsyncDataLoader.removeLogoImageCache(enterpriseBusinessCard.mEnterpriseId);
							}
							else if (mLogoUrl != null && !mLogoUrl.equals(enterpriseBusinessCard.mLogoUrl)) {
								mAsyncDataLoader.removeLogoImageCache(enterpriseBusinessCard.mEnterpriseId);
							}
							
							DorrivelDB dorrivelDB = new DorrivelDB(getApplicationContext());
							dorrivelDB.insertEnterprise(enterpriseArray, 4);
						}
					}
					
					// The row is reread from the database even when the reply was null, so the
					// screen shows whatever is stored, and the waiting popup is closed on every
					// path.
					DorrivelDB dorrivelDB = new DorrivelDB(CompanyDetailActivity.this);
					mEnterprise = dorrivelDB.getEnterpriseById(mEnterpriseId);
					dismissWaitingPopupWindow();
					showDetail();
				}
				break;

			case DorrivelPSSubscribeRsp.SUBSCRIBE_RSP_AID: {
				DorrivelDebug.Log(TAG, "handleMessage SUBSCRIBE_RSP_AID");
				// The original request supplies the enterprise id, since the response carries only
				// the outcome.
				DorrivelPSSubscribeReq subscribeReq = (DorrivelPSSubscribeReq) getUACfromDorrivelNetMsg(msg.obj);
				DorrivelPSSubscribeRsp subscribeRsp = (DorrivelPSSubscribeRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (subscribeRsp != null && subscribeReq != null) {
					byte errorId = subscribeRsp.getErrorId();
					DorrivelDebug.Log(TAG, "handleMessage SUBSCRIBE_RSP_AID errorId[" + errorId + "] getEnterpriseId[" + subscribeReq.getEnterpriseId() + "]");
					switch (errorId) {
						// The returned flag is kept in memory and in the Subscribed column;
						// showDetail reads 0 and 3 as not followed, 1 as followed and 2 as
						// awaiting verification.
						case 0:
							mEnterprise.mSubscribedFlag = subscribeRsp.getSubscribedFlag();
							ContentValues values = new ContentValues();
							values.put("Subscribed",
									mEnterprise.mSubscribedFlag);
							getContentResolver().update(
									DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI,
									values, "EnterpriseId=" + subscribeReq.getEnterpriseId(), null);
							
							// 更新视图
							showDetail();
	
							// 等待审核时，显示提示
							if (2 == mEnterprise.mSubscribedFlag) {
								Toast.makeText(getApplicationContext(),
										mEnterprise.mName + getResources().getString(R.string.company_detail_subscribed_verify),
										Toast.LENGTH_SHORT).show();
							}
	
							// 关注的服务直接通过，把资料申请消息设置为已处理
							if (1 == mEnterprise.mSubscribedFlag) {
								// A direct follow marks this enterprise's system messages as
								// handled by setting IsDone to 1.
								values = new ContentValues();
								values.put("IsDone", 1);
								getContentResolver().update(DorrivelContentURI.WISystemMessage.CONTENT_URI, values, "EId=" + subscribeReq.getEnterpriseId(), null);
							}
	
							// 取消关注或者已关注，则通知列表刷新
							if (0 == mEnterprise.mSubscribedFlag
									|| 1 == mEnterprise.mSubscribedFlag) {
								// Lists are told to refresh only for 0 and 1; an
								// awaiting-verification result leaves them as they are.
								DorrivelActivityCommon.notifyListUpdateAfterSubscribed(
										CompanyDetailActivity.this, subscribeReq.getEnterpriseId(), mEnterprise.mSubscribedFlag);
							}
							break;
	
						// Error -11 gets its own toast; every other nonzero error gets the general
						// follow-failure toast.
						case -11:
							Toast.makeText(CompanyDetailActivity.this, R.string.service_forbid_follow, Toast.LENGTH_SHORT).show();
							break;
						case 3:
						case 1:
						case 2:
							Toast.makeText(CompanyDetailActivity.this, R.string.wi_square_subscribed_fail, Toast.LENGTH_SHORT).show();
							break;
						default:
							Toast.makeText(CompanyDetailActivity.this, R.string.wi_square_subscribed_fail, Toast.LENGTH_SHORT).show();
							break;
					}
				}
				break;
			}
			
			case DorrivelPSComplaintWIServiceRsp.COMPLAINT_WI_SERVICE_RSP: {
				DorrivelDebug.Log(TAG, "handleMessage COMPLAINT_WI_SERVICE_RSP");
				DorrivelPSComplaintWIServiceRsp reportRsp = (DorrivelPSComplaintWIServiceRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (reportRsp != null) {
					// Only error 0 counts as a successful report; a null reply shows nothing.
					switch (reportRsp.getErrorId()) {
						case 0:
							Toast.makeText(CompanyDetailActivity.this, R.string.report_success, Toast.LENGTH_SHORT).show();
							break;
	
						default:
							Toast.makeText(CompanyDetailActivity.this, R.string.report_fail, Toast.LENGTH_SHORT).show();
							break;
					}
				}
				break;
			}
			
			case DorrivelPSGradeWIServiceRsp.GRADE_WI_SERVICE_RSP: {
				DorrivelDebug.Log(TAG, "handleMessage GRADE_WI_SERVICE_RSP");
				DorrivelPSGradeWIServiceRsp gradeRsp = (DorrivelPSGradeWIServiceRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (gradeRsp != null) {
					// Only error 0 counts as a successful grade; a null reply shows nothing.
					switch (gradeRsp.getErrorId()) {
						case 0:
							Toast.makeText(CompanyDetailActivity.this, R.string.grade_success, Toast.LENGTH_SHORT).show();
							break;
	
						default:
							Toast.makeText(CompanyDetailActivity.this, R.string.grade_fail, Toast.LENGTH_SHORT).show();
							break;
					}
				}
				break;
			}
				
			case DorrivelPSGetPictureWallRsp.GET_PICTURE_WALL_RSP: {
				DorrivelDebug.Log(TAG, "handleMessage GET_PICTURE_WALL_RSP");
				DorrivelPSGetPictureWallRsp pictureWallRsp = (DorrivelPSGetPictureWallRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (pictureWallRsp != null) {
					switch (pictureWallRsp.getErrorId()) {
						case 0: {
							// On success all local pictures of this enterprise are deleted first
							// and the server list is inserted in their place, so the table mirrors
							// the server; on a nonzero error the table is left as it was.
							getContentResolver().delete(DorrivelContentURI.DorrivelPicture.CONTENT_URI, "EnterpriseId=" + mEnterpriseId, null);
							DorrivelPSStruct.WIPictureItem[] pictureList = pictureWallRsp.getResults();
							// A null result list leaves the table empty, and the wall then shows
							// only the owner's add tile or is hidden.
							if (pictureList != null) {
								for (DorrivelPSStruct.WIPictureItem picItem : pictureList) {
									ContentValues values = new ContentValues();
									values.put("EnterpriseId", mEnterpriseId);
									values.put("PictureUrl", picItem.mUrl);
									values.put("PictureId", picItem.mPId);
									// 获取的图片都是企业的 服务图片
									values.put("PictureOwner", 0x01);
									getContentResolver().insert(DorrivelContentURI.DorrivelPicture.CONTENT_URI, values);
								}
							}
							
							refreshPictureWall();
							break;
						}
	
						default:
							break;
					}
				}
				break;
			}
				
			// Reply to the send-message button's group request: only groups whose permission
			// allows sending are offered, and an empty list or empty filtered list ends in the
			// no-permission toast.
			case DorrivelPSGetServiceGroupListRsp.GET_SERVICE_GROUP_LIST_RSP:{
					dismissWaitingPopupWindow();
					
					DorrivelPSGetServiceGroupListRsp rsp = (DorrivelPSGetServiceGroupListRsp) getUASfromDorrivelNetMsg(msg.obj);
					if (rsp != null) {
						DorrivelPSStruct.WIContactGroup[] icGroups = rsp.getResults();
						if (icGroups != null && icGroups.length != 0) {
							ArrayList<HashMap<String, Object>> groupList = new ArrayList<HashMap<String, Object>>();
							for (DorrivelPSStruct.WIContactGroup e : icGroups) {
								if (DorrivelActivityCommon.checkPermission(e.mPermission, DorrivelActivityCommon.DORRIVEL_PERMISSION_SEND_WI_MESSAGE)) {
									HashMap<String, Object> m = new HashMap<String, Object>();
									m.put("cid", e.mCId);
									m.put("name", e.mName);
									m.put("count", e.mCount);
									m.put("default", e.mIsDefault);
									m.put("permission", e.mPermission);
									groupList.add(m);
								}
							}
							if (groupList.size() > 0) {
								SelectGroupActivity.showActivity(CompanyDetailActivity.this, mEnterprise.mEnterpriseId, groupList);
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.no_permit_group), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.no_permit_group), Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
				
			case DorrivelMessageId.DORRIVEL_SEND_RESULT:{
					DorrivelNetSendResult sendResult = (DorrivelNetSendResult)msg.obj;
					dismissWaitingPopupWindow();
					
					// Any send failure shows a toast, but only a failed business-card request has
					// a fallback, which draws the locally stored row instead.
					if (DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult) {
						Toast.makeText(CompanyDetailActivity.this, R.string.send_fail, Toast.LENGTH_SHORT).show();
					
						switch (sendResult.mMsg.getUACAId()) {
						case DorrivelPSGetEnterpriseBusinessCardReq.GET_ENTERPRISE_BUSINESS_REQ_AID:{
								// 发送失败，从数据库获取
								DorrivelDB dorrivelDB = new DorrivelDB(CompanyDetailActivity.this);
								mEnterprise = dorrivelDB.getEnterpriseById(mEnterpriseId);
								// showDetail looks up the category name by the stored service's id.
								if (mEnterprise != null) {
									mCategoryID = mEnterprise.mCatalogId;
								}
								showDetail();
							}
							break;

						default:
							break;
						}
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Shows the waiting popup over the detail layout; the reply case and the send-failure case
	 * both dismiss it.
	 */
	private void getEnterpriseBusinessCardFromServer() {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.company_detail_layout);
		DorrivelDebug.Log(TAG, "getEnterpriseBusinessCardFromServer layout[" + layout + "]");
		showWaitingPopupWindow(layout);
		sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetEnterpriseBusinessCardReq(mEnterpriseId), mActivityMessenger));
	}
	
	/**
	 * Sent without the waiting popup; its reply rewrites the local picture rows and redraws the
	 * wall.
	 */
	private void getEnterprisePictureWallFromServer() {
		sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetPictureWallReq(mEnterpriseId), mActivityMessenger));
	}
	
	// 显示服务详情界面
	private void showDetail() {
		if (mEnterprise != null) {
			// Captured before the view is reset, so the previous logo serves as the loader's
			// placeholder image.
			Drawable defaultDrawable = mLogo.getDrawable();
			DorrivelDebug.Log(TAG, "showDetail mLogoUrl["+mEnterprise.mLogoUrl+"]");
			
			// 异步获取服务图片
			if (DorrivelUtil.isNullString(mEnterprise.mLogoUrl)) {
				mLogo.setImageResource(R.drawable.default_company_icon);
			}
			else {
				mLogo.setImageResource(R.drawable.default_company_icon);
				// 服务名称
				mAsyncDataLoader.getEnterpriseNameByID(mEnterpriseId, 0);
				// A non-null return is shown at once; a null return keeps the default icon until
				// the callback delivers a non-null drawable.
				Drawable drawableLogo = mAsyncDataLoader.loadImageAndText(-1, mEnterpriseId, defaultDrawable, new AsyncDataLoader.LoadTextAndImageCallBack() {

					@Override
					public void loadTextAndImageFinished(Drawable obj, Integer id) {
						DorrivelDebug.Log(TAG, "loadTextAndImageFinished obj[" + obj + "] id[" + id + "]");
						if (obj != null) {
							mLogo.setImageDrawable(obj);
							mLogo.invalidate();
						}
					}

				});
				DorrivelDebug.Log(TAG, "showDetail drawableLogo[" + drawableLogo + "]");
				
				if (drawableLogo == null) {
					mLogo.setImageResource(R.drawable.default_company_icon);
				}
				else {
					mLogo.setImageDrawable(drawableLogo);
				}
			}

			if (mEnterprise.mVerified) {
				mVerified.setVisibility(View.VISIBLE);
			} else {
				mVerified.setVisibility(View.GONE);
			}

			if (DorrivelUtil.isNullString(mEnterprise.mName)) {
				mName.setText(R.string.company_detail_content_none);
			} else {
				mName.setText(EmojiUtil.convertEmojiUnicodeCharToImage(getApplicationContext(), mEnterprise.mName));
			}

			if (DorrivelUtil.isNullString(mEnterprise.mHomePage)) {
				mHomePage.setText(R.string.company_detail_content_none);
			} else {
				mHomePage.setText(EmojiUtil.convertEmojiUnicodeCharToImage(getApplicationContext(), mEnterprise.mHomePage));
			}

			// Cleared before appending so repeated redraws do not pile up text; the first category
			// row by OrderId gives the name, and the fallback string is used when the category is
			// not stored locally.
			mOrgCategory.setText("");
			Cursor cursor = getContentResolver().query(
					DorrivelContentURI.DorrivelCategory.CONTENT_URI,
					new String[] { "*" },
					"CatalogId=" + mCategoryID, null, "OrderId ASC");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				mOrgCategory.append(cursor.getString(cursor.getColumnIndex("Name")));
			} else {// 本地没有该类别
				mOrgCategory.append(getString(R.string.wi_square_item18));
			}
			cursor.close();

			mOrgServiceID.setText(getString(R.string.org_service_id));
			// Appends the numeric id after the label, for example label then "1024".
			mOrgServiceID.append(((Integer) mEnterpriseId).toString());

			// Owner mode turns the follow button into a send-message button that first asks the
			// server for the service's groups.
			if (mMyService) {
				mFollow.setText(R.string.send_wi_message);
				mFollow.setBackgroundResource(R.drawable.button_company_detail_new_wi_message);
				mFollow.setClickable(true);
				mFollow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DorrivelDebug.Log(TAG, "mFollow onClick new message");
						showWaitingPopupWindow(v);
						sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetServiceGroupListReq(mEnterprise.mEnterpriseId),
								mActivityMessenger));
					}
				});
				
				if (mEnterprise.mIsSuperAdmin) {
					mEdit.setVisibility(View.VISIBLE);
				}
				else {
					mEdit.setVisibility(View.GONE);
				}
			}
			else {
				// Visitor mode: 0 and 3 send a follow request with 1; 1 asks for confirmation and
				// then sends 0 to unfollow; 2 disables the button; any other value leaves the
				// button as it was.
				switch (mEnterprise.mSubscribedFlag) {
					case 0:
					case 3:{
							mFollow.setText(R.string.company_detail_follow);
							mFollow.setBackgroundResource(R.drawable.button_company_detail_follow);
							mFollow.setTextColor(getResources().getColor(R.color.company_detail_button_followed));
							mFollow.setClickable(true);
							mFollow.setOnClickListener(new View.OnClickListener() {
	
								@Override
								public void onClick(View v) {
									sendMsgToServer(new DorrivelNetMsg(
											new DorrivelPSSubscribeReq(mEnterprise.mEnterpriseId, (byte) 1), mActivityMessenger));
								}
	
							});
							break;
						}
						
					case 1: {
							mFollow.setText(R.string.company_detail_unfollow);
							mFollow.setTextColor(getResources().getColor(R.color.company_detail_button_unfollow));
							mFollow.setBackgroundResource(R.drawable.button_company_detail_unfollow);
							mFollow.setClickable(true);
							mFollow.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(CompanyDetailActivity.this);
									builder.setMessage(R.string.company_detail_alert_unfollow);
									builder.setTitle(R.string.app_name);
									builder.setPositiveButton(R.string.ok,
											new android.content.DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													sendMsgToServer(new DorrivelNetMsg(
															new DorrivelPSSubscribeReq(mEnterprise.mEnterpriseId,
																	(byte) 0), mActivityMessenger));
												}
											});
									builder.setNegativeButton(R.string.cancel,
											new android.content.DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
									builder.create().show();
								}
							});
							break;
						}
						
					case 2:
						mFollow.setText(R.string.company_detail_wait_verify);
						mFollow.setTextColor(getResources().getColor(R.color.company_detail_button_verify));
						mFollow.setBackgroundResource(R.drawable.button_company_detail_verify);
						mFollow.setClickable(false);
						break;
				}
			}

			mWiMessageCount.setText(EmojiUtil.convertEmojiUnicodeCharToImage(getApplicationContext(), Integer.toString(mEnterprise.mMessageCount)));
			mListenerCount.setText(EmojiUtil.convertEmojiUnicodeCharToImage(getApplicationContext(), Integer.toString(mEnterprise.mListenerCount)));

			if (DorrivelUtil.isNullString(mEnterprise.mERName)) {
				mCompanyName.setText(R.string.company_detail_content_none);
			} else {
				mCompanyName.setText(EmojiUtil.convertEmojiUnicodeCharToImage(getApplicationContext(), mEnterprise.mERName));
			}

			// Tags are joined with a trailing space after each, so tags "a" and "b" give "a b "; a
			// null list leaves the previous text in place.
			if (mEnterprise.mTagList != null) {
				String strTag = "";
				for (DorrivelPSStruct.EnterpriseTag tempTag : mEnterprise.mTagList) {
					strTag = strTag + tempTag.mText + " ";
				}
				mEnterpriseTag.setText(EmojiUtil.convertEmojiUnicodeCharToImage(getApplicationContext(), strTag));
			}

			if (DorrivelUtil.isNullString(mEnterprise.mTel)) {
				mTel.setText(R.string.company_detail_content_none);
			} else {
				mTel.setText(mEnterprise.mTel);
			}

			if (DorrivelUtil.isNullString(mEnterprise.mAddress)) {
				mAddress.setText(R.string.company_detail_content_none);
			} else {
				mAddress.setText(EmojiUtil.convertEmojiUnicodeCharToImage(getApplicationContext(), mEnterprise.mAddress));
			}

			if (DorrivelUtil.isNullString(mEnterprise.mDesc)) {
				mDesc.setText(R.string.company_detail_content_none);
			} else {
				mDesc.setText(EmojiUtil.convertEmojiUnicodeCharToImage(getApplicationContext(), mEnterprise.mDesc));
			}

			mRatingBar.setRating(mEnterprise.mRate);
			
			initWaitingPopupWindow();
			
			refreshPictureWall();
		}
	}

	/**
	 * Rebuilds mPictureList from the local picture table and shows or hides the wall; called at
	 * start, after each picture-wall reply and at the end of showDetail.
	 */
	private void refreshPictureWall() {
		DorrivelDebug.Log(TAG, "refreshPictureWall");
		mPictureList.clear();
		Cursor cursor = getContentResolver().query(DorrivelContentURI.DorrivelPicture.CONTENT_URI, new String[] { "*" },
				"EnterpriseId=" + mEnterpriseId + " AND (" + "PictureOwner" + "&" + "1" + ")" + "=" + "1", null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("Image", cursor.getString(cursor.getColumnIndex("PictureUrl")));
				map.put("ImagePId", cursor.getInt(cursor.getColumnIndex("PictureId")));
				mPictureList.add(map);
				
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		// The add tile is appended only while the stored count is below MAX_PICTURE_WALL_COUNT,
		// which stops the owner from adding past that limit.
		if (mMyService) {
			if (mPictureList.size() < DorrivelActivityCommon.MAX_PICTURE_WALL_COUNT) {
				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.put("ImageId", R.drawable.add_picture);
				mPictureList.add(temp);
			}
		}
		
		// Lets the loader fetch images for the whole list range.
		mAsyncDataLoader.setLoadLimit(0, mPictureList.size());
		
		mPictureListAdapter.notifyDataSetChanged();
		
		// In owner mode below the limit the add tile keeps the list non-empty, so the wall stays
		// visible.
		if (mPictureList.size() == 0) {
			mPictureWallLayout.setVisibility(View.GONE);
		}
		else {
			mPictureWallLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Opens the visitor view.
	 */
	public static void showActivity(Context from, int enterpriseId) {
		showActivity(from, enterpriseId, false);
	}
	
	public static void showActivity(Context from, int enterpriseId, boolean myService) {
		Intent it = new Intent(from, CompanyDetailActivity.class);
		it.putExtra(CompanyDetailActivity.EXTRA_ENTERPRISE_ID, enterpriseId);
		it.putExtra(CompanyDetailActivity.EXTRA_MY_SERVICE, myService);
		from.startActivity(it);
	}

	/**
	 * Tapping the message count (clickable only in visitor mode) offers to follow for flags 0 and
	 * 3, opens the service's message screen for 1 and shows a waiting-for-verification toast for
	 * 2; nothing happens before mEnterprise is loaded.
	 */
	public void DorrivelMessageCountClick(View v) {
		if (mEnterprise != null) {
			switch (mEnterprise.mSubscribedFlag) {
				case 0:
				case 3:{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.company_detail_alert_follow);
						builder.setTitle(R.string.app_name);
						builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								sendMsgToServer(new DorrivelNetMsg(new DorrivelPSSubscribeReq(mEnterprise.mEnterpriseId,
										(byte) 1), mActivityMessenger));
							}
						});
						builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
						break;
					}
					
				case 1:
					CompanyActivity.showActivity(this, mEnterpriseId, false);
					break;
					
				case 2:
					Toast.makeText(this, R.string.company_detail_alert_verify, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Refetches the business card with the waiting popup shown.
	 */
	public void TitleButtonRefresh(View view) {
		getEnterpriseBusinessCardFromServer();
	}

	// 电子名片电话号码
	public void telClick(View view) {
		String tel = mEnterprise.mTel;
		if (!DorrivelUtil.isNullString(tel)) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
			startActivity(intent);
		}
	}

	/**
	 * Opens the homepage in the in-app browser; an empty value does nothing.
	 */
	public void webClick(View view) {
		String homepage = mEnterprise.mHomePage;
		if (!DorrivelUtil.isNullString(homepage)) {
			BroswerActivity.showActivity(this, homepage);
		}
	}

	/**
	 * Opens a map search for the address in the in-app browser; an empty address does nothing.
	 */
	public void addressClick(View view) {
		String address = mEnterprise.mAddress;
		if (!DorrivelUtil.isNullString(address)) {
			BroswerActivity.showActivity(this,
					"http://maps.google.com/maps?q=" + address);
		}
	}

	/**
	 * Rating bar inside the grade popup, replaced by every gradeClick.
	 */
	private CustomRatingBar mPopupGrade;

	private ImageView mUglyImage = null;

	/**
	 * Five star images indexed by rating progress minus one.
	 */
	private int[] mResId = new int[] { R.drawable.icon_star_set_1, R.drawable.icon_star_set_2, R.drawable.icon_star_set_3, R.drawable.icon_star_set_4,
			R.drawable.icon_star_set_5, };
	
	/**
	 * Builds a fresh full-screen grade popup each time; its OK button sends the rating and its
	 * Cancel button closes it.
	 */
	public void gradeClick(View view) {
		DorrivelDebug.Log(TAG, "gradeClick");

		View popupContentView = LayoutInflater.from(this).inflate(R.layout.popup_grade, null, false);
		mPopupGrade = (CustomRatingBar) popupContentView.findViewById(R.id.popup_grade);
		mUglyImage = (ImageView) popupContentView.findViewById(R.id.grade_ugly_bg);
		mPopupGrade.setUglyImage(mUglyImage);
		mPopupGrade.setUglyImageResId(mResId);

		mPopupGrade.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Progress 0 clears the image; progress 3 shows mResId[2].
				if (mUglyImage != null) {
					int cur_progress = ratingBar.getProgress();
					mUglyImage.setImageResource(0);
					if (cur_progress > 0) {
						mUglyImage.setImageResource(mResId[cur_progress - 1]);
					}
				}
			}

		});

		Button ok = (Button) popupContentView.findViewById(R.id.popup_grade_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A rating below one star is refused with a toast and the popup stays open.
				if (mPopupGrade.getRating() < 1.0f) {
					Toast.makeText(getApplicationContext(), R.string.grade_min, Toast.LENGTH_SHORT).show();
				} else {
					if (mPopupGrade != null) {
						mPopupGrade.destroyImageResId();
					}

					sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGradeWIServiceReq(
							mEnterpriseId, mPopupGrade.getRating()), mActivityMessenger));

					mGradePopup.dismiss();
					mGradePopup = null;
				}
			}
		});

		Button cancel = (Button) popupContentView.findViewById(R.id.popup_grade_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGradePopup.dismiss();

				if (mPopupGrade != null) {
					mPopupGrade.destroyImageResId();
				}

				mGradePopup = null;
			}
		});

		// Full-screen and focusable; the background drawable is set because PopupWindow needs one
		// for back and outside touches to dismiss it.
		mGradePopup = new PopupWindow(popupContentView, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT, true);
		mGradePopup.setBackgroundDrawable(new BitmapDrawable());
		mGradePopup.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Opens the report editor; the entered reason comes back through onActivityResult's
	 * edit-result case and is sent as a complaint.
	 */
	public void reportClick(View view) {
		DorrivelDebug.Log(TAG, "reportClick");
		
		CommonEditActivity.showActivity(this, getString(R.string.report_reason), 500, getString(R.string.report_hint), false, R.drawable.button_title_bar_report);
	}
	
	/**
	 * Opens the service editor prefilled with the current fields; the button is shown only to
	 * super admins in owner mode.
	 */
	public void TitleButtonEdit(View view) {
		DorrivelDebug.Log(TAG, "TitleButtonEdit");
		CreateServiceActivity.showActivity(this, true, mEnterpriseId, mEnterprise.mName, mEnterprise.mCatalogId,
				mEnterprise.mERName, mEnterprise.mTel, mEnterprise.mHomePage, mEnterprise.mAddress, mEnterprise.mDesc, mEnterprise.mLogoUrl);
	}
	
	/**
	 * Set from the business-card reply or the stored row on send failure, and used by showDetail's
	 * category lookup.
	 */
	private short mCategoryID;
	
	/**
	 * A my-service refresh always refetches the business card; a picture-wall refresh refetches
	 * only when its EnterpriseId extra, read as 0 if absent, matches this screen's id.
	 */
	private BroadcastReceiver mBroadcastListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("BrodcastMyServiceRefresh")) {
				DorrivelDebug.Log(TAG, "BroadcastReceiver BRODCAST_MY_SERVICE_REFRESH");
				getEnterpriseBusinessCardFromServer();
			}
			else if (intent.getAction().equals("BrodcastEnterprisePictureWallRefresh")) {
				int enterpriseId = intent.getIntExtra("EnterpriseId", 0);
				DorrivelDebug.Log(TAG, "BroadcastReceiver BRODCAST_ENTERPRISE_PICTURE_WALL_REFRESH enterpriseId["
						+ enterpriseId + "] mEnterpriseId[" + mEnterpriseId + "]");
				if (enterpriseId == mEnterpriseId) {
					getEnterprisePictureWallFromServer();
				}
			}
		}
	};
}
