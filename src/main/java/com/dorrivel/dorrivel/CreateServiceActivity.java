/*
 * Shows a form that creates a new service or, when opened in edit mode, modifies an existing one
 * prefilled from intent extras. Each text field is edited in a separate CommonEditActivity, and
 * the returned text is written back in onActivityResult. The logo goes through camera or gallery,
 * then a crop step, then a background upload that stores the new URL in mLogoUrl. The confirm
 * button checks the fields and sends a create request; if an upload is still running, mIsDone
 * under mLock hands the send to the upload thread. Server replies and send failures reach
 * mHandler, which shows toasts and closes the activity on success.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.net.DorrivelNet;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSCreateWIServiceReq;
import com.dorrivel.dorrivel.ps.DorrivelPSCreateWIServiceRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.ps.DorrivelPSUploadImage;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CreateServiceActivity extends DorrivelActivityBase {
	
	private static final String TAG = CreateServiceActivity.class.getSimpleName();
    
	/**
	 * Intent extra keys that onCreate reads and showActivity writes; both sides must use the same
	 * constants, or the form opens with nulls and zeros.
	 */
	public static final String EXTRA_IS_EDIT = "IsEdit";
	public static final String EXTRA_SERVICE_ID = "ServiceId";
	public static final String EXTRA_SERVICE_NAME = "ServiceName";
	public static final String EXTRA_SERVICE_TYPE = "ServiceType";
	public static final String EXTRA_PROVIDER = "Provider";
	public static final String EXTRA_SERVICE_TEL = "ServiceTel";
	public static final String EXTRA_WEBSITE = "Website";
	public static final String EXTRA_ADDRESS = "Address";
	public static final String EXTRA_INTRODUCTION = "Introduction";
	public static final String EXTRA_LOGO = "Logo";
	
    /**
     * Request codes for CommonEditActivity, each mapped back to one view in onActivityResult. They
     * share one switch with DorrivelActivityCommon's photo request codes, so a clashing value
     * would not compile.
     */
    private static final int EDIT_SERVICE_NAME = 1;
    private static final int EDIT_PROVIDER_NAME = 2;
    private static final int EDIT_COMPANY_URL = 3;
    private static final int EDIT_COMPANY_ADDRESS = 4;
    private static final int EDIT_COMPANY_INTRODUCE = 5;
    private static final int EDIT_SERVICE_CONTACT = 6;
    private static final int EDIT_CITY_NUM = 7;
    private static final int EDIT_SERVICE_TEL = 8;
    private static final int EDIT_CONTACT_TEL = 9;
    
    /**
     * Maximum lengths sent as "dynamic_edit_limit"; the introduction limit (140) and contact name
     * limit (6) are written inline in showCommonEditText.
     */
    private static final int EDIT_SERVICE_NAME_LIMIT = 6;
    private static final int EDIT_SERVICE_PROVIDER_LIMIT = 30;
    private static final int EDIT_SERVICE_TEL_LIMIT = 11;
    private static final int EDIT_CITY_NUM_LIMIT = 4;
    private static final int EDIT_SERVICE_URL_LIMIT = 128;
    private static final int EDIT_ADDRESS_LIMIT = 128;
    
    public static final int SELECT_FORM_PHOTOS = 0;
    public static final int TAKE_PHOTO = 1; 
    
    /**
     * Logo URL sent with the create request. It starts as the EXTRA_LOGO value and is replaced by
     * the upload thread only after a successful upload.
     */
    private String mLogoUrl = null;
    private ImageView mServiceLogo = null;
    private TextView mServiceName = null;
    private Spinner mTypeSpinner = null;
    private TextView mProvider = null;
    private TextView mTelNum = null;
    private TextView mCompanyUrl = null;
    private TextView mCompanyAddr = null;
    private TextView mCompanyDes = null;
    private TextView mContactName = null;
    private RadioGroup mContactSex = null;
    private TextView mContactTel = null;
    
    /**
     * Spinner position used as an index into mCategoryIdList when the request is built, so it must
     * stay within that list's bounds.
     */
    private int mSelectedTypeIndex = 0;
    
    /**
     * Parallel lists filled row by row in initTypesSpinnerList: entry i of mTypeList is the
     * spinner label for category id i of mCategoryIdList.
     */
    private ArrayList<Integer> mCategoryIdList = new ArrayList<Integer>();
    private ArrayList<String> mTypeList = new ArrayList<String>();
    
    /**
     * Contact sex sent with the request; defaults to male until the radio group reports a change.
     */
    private boolean mIsMale = true;
    
    /**
     * Handshake between the confirm click and the upload thread, always read and written together
     * under mLock. Whichever side finishes second calls createService: the click sends at once if
     * no upload is running, and otherwise leaves mIsDone true so the upload thread sends when it
     * ends.
     */
    private boolean mIsUploadingImage = false;
    private boolean mIsDone = false;
    private Object mLock = new Object();
    
    /**
     * Copied from the intent extras in onCreate and used only to prefill the form when mIsEdit is
     * true.
     */
    boolean mIsEdit = false;
    int mServiceId = 0;
    String mStrServiceName;
    int mServiceType = 0;
    String mStrProvider;
    String mServiceTel;
    String mWebsite;
    String mAddress;
    String mIntroduction;
    
    /**
     * Logo URL as it was when the activity opened; after a successful edit it is compared with
     * mLogoUrl to decide whether the cached logo for mServiceId must be dropped.
     */
    private String mOriginalLogoUrl = null;
    
    /**
     * Handles three messages: the upload result posted by the upload thread, the create or modify
     * response, and the network send result. The base handler runs first.
     */
    private CommonHandler mHandler = new CommonHandler() {
    	@Override
    	public void handleMessage(Message msg) {    		
    		super.handleMessage(msg);
    		
            switch( msg.what )
            {
            	// upload image result
            	case DorrivelMessageId.DORRIVEL_UPLOAD_IMAGE_RESULT: {
            		// The upload thread also posts a null result, so both a null result and a
            		// non-zero mErrorId show the same failure toast; the new URL itself is stored
            		// by the thread, not here.
            		final DorrivelPSStruct.UploadImageResult uploadResult = (DorrivelPSStruct.UploadImageResult)msg.obj;           		
            		DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_UPLOAD_IMAGE_RESULT uploadResult[" + uploadResult + "]");
            		if (null != uploadResult) {
            			DorrivelDebug.Log(TAG, "handleMessage DORRIVEL_UPLOAD_IMAGE_RESULT mUrl[" + uploadResult.mUrl
            							+ "] mErrorId[" + uploadResult.mErrorId + "] mPId[" + uploadResult.mPId + "]");
                        if (0 !=  uploadResult.mErrorId) {
                        	Toast.makeText(CreateServiceActivity.this.getApplicationContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
                        }
            		} else {
            			Toast.makeText(CreateServiceActivity.this.getApplicationContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
            		}
            	} break;
            	// create / modify service response
            	case DorrivelPSCreateWIServiceRsp.CREATE_WI_SERVICE_RSP: {
            		// The waiting popup shown by the confirm click is dismissed as soon as any
            		// response arrives, before the error code is examined.
            		dismissWaitingPopupWindow();
            		
            		// If the message yields no response object, nothing is shown and the form
            		// stays open.
            		DorrivelPSCreateWIServiceRsp createRsp = (DorrivelPSCreateWIServiceRsp)CreateServiceActivity.this.getUASfromDorrivelNetMsg(msg.obj);
            		
            		if (null != createRsp) {
            			switch (createRsp.getErrorId()) {
            			// service name already exists
            			case -4:
            				Toast.makeText(getApplicationContext(), R.string.service_exist, Toast.LENGTH_SHORT).show();
            				break;
            			// maximum number of own services reached
            			case -9:
            				Toast.makeText(getApplicationContext(), R.string.max_my_service, Toast.LENGTH_SHORT).show();
            				break;
                    	case 0:
                    		// After a successful edit, the cached logo is removed only when a logo
                    		// now exists and it is new or different. For example, original "a" and
                    		// new "b" removes it; original null and new "b" removes it; original
                    		// "a" and new "a", or a null new URL, keeps it.
                    		if (mIsEdit) {
                    			if ((null == mOriginalLogoUrl) && (null != mLogoUrl)) {
                    				AsyncDataLoader.getAsyncLoaderInstance(getApplicationContext()).removeLogoImageCache(mServiceId);
                    			} else if ((null != mOriginalLogoUrl) && (null != mLogoUrl) && 
                    					!mLogoUrl.equals(mOriginalLogoUrl)) {
                    				AsyncDataLoader.getAsyncLoaderInstance(getApplicationContext()).removeLogoImageCache(mServiceId);
                    			}
                    			Toast.makeText(CreateServiceActivity.this.getApplicationContext(), R.string.modify_service_success, Toast.LENGTH_SHORT).show();
                    		} else {
                    			// A newly created service also triggers a reload of the subscribed
                    			// list from the server.
                    			getSubscribedEnterpriseFromServer();
                    			Toast.makeText(CreateServiceActivity.this.getApplicationContext(), R.string.create_service_success, Toast.LENGTH_SHORT).show();
                    		}
                    		// Both create and edit success send the refresh broadcast and then
                    		// close the form.
                    		DorrivelActivityCommon.sendMyServiceRefreshBroadcast(CreateServiceActivity.this);
                    		CreateServiceActivity.this.finish();
                    		break;
                    	// Any other error code shows the generic failure toast and leaves the form
                    	// open, so the user can confirm again.
                    	default:
                    		if (mIsEdit) {
                    			Toast.makeText(CreateServiceActivity.this.getApplicationContext(), R.string.modify_service_failed, Toast.LENGTH_SHORT).show();
                    		} else {
                    			Toast.makeText(CreateServiceActivity.this.getApplicationContext(), R.string.create_service_failed, Toast.LENGTH_SHORT).show();
                    		}
                    		break;
            			}
            		}
            	} break;
            	
            	// network send result
            	case DorrivelMessageId.DORRIVEL_SEND_RESULT: {
                    // The popup is dismissed for every send result, including successful sends. A
                    // toast appears only when the failed message was the create request.
                    dismissWaitingPopupWindow();
                    
                    DorrivelNetSendResult sendResult = (DorrivelNetSendResult)msg.obj;
                    if(DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult) {
                    	// getUACAId tells which request failed; results for other requests are
                    	// ignored here.
                    	switch (sendResult.mMsg.getUACAId()) {
                    	case DorrivelPSCreateWIServiceReq.CREATE_WI_SERVICE_REQ: 
                    		if (mIsEdit) {
                    			Toast.makeText(CreateServiceActivity.this.getApplicationContext(), R.string.modify_service_failed, Toast.LENGTH_SHORT).show();
                    		} else {
                    			Toast.makeText(CreateServiceActivity.this.getApplicationContext(), R.string.create_service_failed, Toast.LENGTH_SHORT).show();
                    		} break;
                    		
                    	default: break;
                    	}
                    } 
            	} break;
            }
    	}
    };
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {    
        // The handler is passed to the base class here, so it is in place before any request is
        // sent.
        super.onCreate(savedInstanceState, mHandler);
        setContentView(R.layout.create_service_2);
        
        Intent intent = getIntent();
        // Extras are read without a null check, so the activity expects to be started with the
        // extras that showActivity puts. Missing strings come back null, missing ints 0 and a
        // missing boolean false.
        Bundle bundle = intent.getExtras();
        mIsEdit = bundle.getBoolean(EXTRA_IS_EDIT);
        mServiceId = bundle.getInt(EXTRA_SERVICE_ID);
        mStrServiceName = bundle.getString(EXTRA_SERVICE_NAME);
        mServiceType = bundle.getInt(EXTRA_SERVICE_TYPE);
        mStrProvider = bundle.getString(EXTRA_PROVIDER);
        mServiceTel = bundle.getString(EXTRA_SERVICE_TEL);
        mWebsite = bundle.getString(EXTRA_WEBSITE);
        mAddress = bundle.getString(EXTRA_ADDRESS);
        mIntroduction = bundle.getString(EXTRA_INTRODUCTION);
        mLogoUrl = bundle.getString(EXTRA_LOGO);
        // This snapshot is taken before any upload can change mLogoUrl.
        mOriginalLogoUrl = mLogoUrl;
        
        DorrivelDebug.Log(TAG, "onCreate mIsEdit[" + mIsEdit + "] mServiceId[" + mServiceId + "] mLogoUrl[" + mLogoUrl + "]");
        mServiceLogo = (ImageView) findViewById(R.id.service_image);
        
        mServiceName = (TextView)findViewById(R.id.service_name_edit);
        
        mTypeSpinner = (Spinner)findViewById(R.id.user_define_service_type_spinner);
        // Must run before the adapter is built, because the adapter displays mTypeList and the
        // edit branch below searches mCategoryIdList.
        initTypesSpinnerList();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTypeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSpinner.setAdapter(adapter);
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		DorrivelDebug.Log(TAG, "mSelectedTypeIndex : " + position);
        		// The position indexes both parallel lists, so it selects the category id that
        		// createService sends.
        		mSelectedTypeIndex = position;
        	}
        	
        	@Override
        	public void onNothingSelected(AdapterView<?> parent) {
        		// With no selection the first category is used.
        		mSelectedTypeIndex = 0;
        	}
        });
        
        mProvider = (TextView)findViewById(R.id.service_provider_edit);
        mTelNum = (TextView)findViewById(R.id.tel2_edit);
        
        mCompanyUrl = (TextView)findViewById(R.id.web_url_edit);
        mCompanyAddr = (TextView)findViewById(R.id.address_edit);
        mCompanyDes = (TextView)findViewById(R.id.des_edit);
        mContactName = (TextView)findViewById(R.id.contact_name_edit);
        mContactSex = (RadioGroup)findViewById(R.id.create_service_contact_sex);
        mContactTel = (TextView)findViewById(R.id.contact_tel_edit);
        
        initWaitingPopupWindow();
        
        mContactSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Any checked id other than R.id.male sets the contact to female.
				mIsMale = (checkedId == R.id.male) ? true : false;
				DorrivelDebug.Log(TAG, "onCheckedChanged mIsMale[" + mIsMale + "]");
			}
        });
                
        // In edit mode the name, type and provider are locked by making them unclickable and
        // removing their compound drawables. The contact sections are hidden below, and the
        // confirm checks skip the contact fields when editing.
        if (mIsEdit) {
        	mServiceName.setClickable(false);
        	mServiceName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	mTypeSpinner.setClickable(false);
        	mProvider.setClickable(false);
        	mProvider.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	
        	// The drawable returned here, if any, is shown at once and a null return shows the
        	// default icon. The callback replaces the image later only when it delivers a non-null
        	// drawable.
        	Drawable contentImage = AsyncDataLoader.getAsyncLoaderInstance(this)
        												.loadImage(-1, DorrivelUtil.genImageName(mLogoUrl,
        												3), null, null,
        															new AsyncDataLoader.LoadImageCallback() {
																		@Override
																		public void loadImageFinished(Drawable imageDrawable, String imageName) {
																			DorrivelDebug.Log(TAG, "loadImageFinished : " + imageName);
																			if (null == imageDrawable) {
																				DorrivelDebug.Log(TAG, "loadImageFinished use default");
																			} else {
																				if(null != mServiceLogo) {
																					DorrivelDebug.Log(TAG, "loadImageFinished setImageDrawable");
																					// Clears any resource image, such as the default
																					// icon, before the loaded drawable is set.
																					mServiceLogo.setImageResource(0);
																					mServiceLogo.setImageDrawable(imageDrawable);
																				}
																			}
																		}
        												});
        	
        	if (null == contentImage) {
        		mServiceLogo.setImageResource(R.drawable.default_company_icon);
        	} else {
        		mServiceLogo.setImageDrawable(contentImage);
        	}
        	
			mServiceName.setText(mStrServiceName);
			// Maps the server category id to a spinner position by linear search. For example, ids
			// [3, 7, 9] with mServiceType 7 select position 1. Without a match the spinner stays
			// at 0; the loop does not stop early, so with duplicate ids the last match wins.
			for (int i = 0; i < mCategoryIdList.size(); i++) {
				int id = mCategoryIdList.get(i);
				if (id == mServiceType) {
					mTypeSpinner.setSelection(i);
				}
			}
			mProvider.setText(mStrProvider);
			mTelNum.setText(mServiceTel);
			mCompanyUrl.setText(mWebsite);
			mCompanyAddr.setText(mAddress);
			mCompanyDes.setText(mIntroduction);
			
			TextView title = (TextView)findViewById(R.id.create_service_title);
			title.setText(R.string.modify_service);
			
        	// Contact details are only collected when creating, so both contact layouts are
        	// removed from the edit form.
        	LinearLayout contactTitleLayout = (LinearLayout)findViewById(R.id.create_service_contact_title_layout);
        	contactTitleLayout.setVisibility(View.GONE);
        	LinearLayout contactFrameLayout = (LinearLayout)findViewById(R.id.create_service_contact_frame_layout);
        	contactFrameLayout.setVisibility(View.GONE);
        }
     }
	
    /**
     * Text edits return their value under "dynamic_edit_content" and go into the view tied to the
     * request code. Photos pass from camera or gallery to the crop step and then to the upload. A
     * non-OK result is ignored, except that a cancelled camera capture deletes temporary files.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	DorrivelDebug.Log(TAG, "req : " + requestCode + ", ret :" + resultCode);
    	if(resultCode == RESULT_OK) {
    		String editRet = null;
    		
    		switch(requestCode) {
    		case EDIT_SERVICE_NAME:
    			editRet = data.getExtras().getString("dynamic_edit_content");
    			DorrivelDebug.Log(TAG, "editRet : " + editRet);
    			mServiceName.setText(editRet);
    			break;
    			
    		case EDIT_PROVIDER_NAME:
    			editRet = data.getExtras().getString("dynamic_edit_content");
    			DorrivelDebug.Log(TAG, "editRet : " + editRet);
    			mProvider.setText(editRet);
    			break;
    			
    		case EDIT_COMPANY_URL:
    			editRet = data.getExtras().getString("dynamic_edit_content");
    			DorrivelDebug.Log(TAG, "editRet : " + editRet);
    			mCompanyUrl.setText(editRet);
    			break;
    			
    		case EDIT_COMPANY_ADDRESS:
    			editRet = data.getExtras().getString("dynamic_edit_content");
    			DorrivelDebug.Log(TAG, "editRet : " + editRet);
    			mCompanyAddr.setText(editRet);
    			break;
    			
    		case EDIT_COMPANY_INTRODUCE:
    			editRet = data.getExtras().getString("dynamic_edit_content");
    			DorrivelDebug.Log(TAG, "editRet : " + editRet);
    			mCompanyDes.setText(editRet);
    			break;
    			
    		case EDIT_SERVICE_CONTACT:
    			editRet = data.getExtras().getString("dynamic_edit_content");
    			DorrivelDebug.Log(TAG, "editRet : " + editRet);
    			mContactName.setText(editRet);
    			break;
    			
    		case EDIT_CITY_NUM:
    			editRet = data.getExtras().getString("dynamic_edit_content");
    			DorrivelDebug.Log(TAG, "editRet : " + editRet);
    			break;
    		
    		case EDIT_SERVICE_TEL:
    			editRet = data.getExtras().getString("dynamic_edit_content");
    			DorrivelDebug.Log(TAG, "editRet : " + editRet);
    			mTelNum.setText(editRet);
    			break;
    			
    		case EDIT_CONTACT_TEL:
    			editRet = data.getExtras().getString("dynamic_edit_content");
    			DorrivelDebug.Log(TAG, "editRet : " + editRet);
    			mContactTel.setText(editRet);
    			break;
    		// photo taken with the camera
    		case DorrivelActivityCommon.REQUEST_CODE_RESULT_CAMERA_WITH_DATA: {
    			// The captured image id is appended to the external images content URI to give the
    			// crop step a content URI.
    			Long imageId = DorrivelActivityCommon.
    					processAfterCaptured(this);
				Uri fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
							String.valueOf(imageId));
				startActivityForResult(DorrivelActivityCommon.
						getUriPhotoCropIntent(fileUri), DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA);
    		} break;
    			// photo picked from the gallery
    			case DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_PICKED_WITH_DATA: {
    				// A gallery result without a URI starts no crop.
    				Uri uri = data.getData();
    				if (null != uri) {
    					startActivityForResult(DorrivelActivityCommon.
    						getUriPhotoCropIntent(uri), DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA);
    				}
    				
    			} break;
			// cropped photo
			case DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA: {
				// The crop returns its bitmap in the "data" extra; if none is present, the logo
				// and upload state stay unchanged.
				Bitmap bitmapCrop = data.getParcelableExtra("data");
				if (null != bitmapCrop) {
					// Set before the thread starts, so a confirm click in the gap before the
					// thread runs waits for this upload instead of sending the old logo URL.
					mIsUploadingImage = true;
					// The rounded-corner bitmap is encoded as JPEG at quality 100, and those bytes
					// are what gets uploaded.
					bitmapCrop = DorrivelUtil.getRoundedCornerBitmap(bitmapCrop, 6.0f);
					final ByteArrayOutputStream os = new ByteArrayOutputStream();
					bitmapCrop.compress(Bitmap.CompressFormat.JPEG, 100, os);
					
					// upload the logo, then create the service if the user already confirmed
					new Thread(new Runnable() {
						@Override
						public void run() {
							mIsUploadingImage = true;
							// The upload runs synchronously on this worker thread, keeping the
							// network call off the UI thread that delivers onActivityResult.
							DorrivelPSStruct.UploadImageResult result = DorrivelPSUploadImage.
									uploadImage(	DorrivelNet.DORRIVEL_UPLOAD_PICTURE_URL, 
											(byte)2, 
											(byte)0, 
											DorrivelService.getLogonToken(getApplicationContext()),
											os.toByteArray(), 0, 0);
							try {
								os.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The result is posted even when null or failed, so the handler can
							// show the failure toast.
							sendMsgToActivity(DorrivelMessageId.DORRIVEL_UPLOAD_IMAGE_RESULT, result);
							if (null != result && 0 == result.mErrorId) {
								// mLogoUrl is set only when a result came back with mErrorId 0. A
								// null or failed result keeps the previous logo URL, which is what
								// createService() then sends.
								mLogoUrl = result.mUrl;
								DorrivelDebug.Log(TAG, "onActivityResult REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA mUrl[" + result.mUrl + "]");
							}
							// Clearing the flag and checking mIsDone in one locked block pairs
							// with the click handler. If the user confirmed during the upload, the
							// request is sent from here with the URL just stored; otherwise the
							// later click sends it.
							synchronized(mLock) {
								mIsUploadingImage = false;
								if (mIsDone) {
									DorrivelDebug.Log(TAG, "onActivityResult REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA createService mUrl[" + ((null != result) ? result.mUrl : null) + "]");
									createService();
									mIsDone = false;
								}
							}
						} 
						
					}).start();						
					// The preview shows the cropped bitmap at once, before the upload finishes and
					// whatever its outcome.
					mServiceLogo.setImageBitmap(bitmapCrop);
				}
			} break;
    		}
    	} else if(requestCode == DorrivelActivityCommon.REQUEST_CODE_RESULT_CAMERA_WITH_DATA) {
    		
    		// Runs for a non-OK camera result only; other cancelled requests do nothing.
    		DorrivelActivityCommon.delTempImageFiles();
    	}
    }
        
    /**
     * Picks the title, hint, limit and current text from the clicked view's id and opens
     * CommonEditActivity. Its answer returns to onActivityResult with the same request code.
     * Unknown ids return without launching anything.
     */
    public void showCommonEditText(View view) {
    	
    	int requestCode = 0;
    	String title = null;
    	String hint = null;
    	String content = null;
    	boolean isTelNumber = false;
    	int limit = 0;
    	boolean isUrlEdit = false;
    	
    	Intent intent = new Intent(this, CommonEditActivity.class);
    	
    	switch(view.getId()) {
    	case R.id.service_name_edit:
    		requestCode = EDIT_SERVICE_NAME;
    		title = getString(R.string.service_name_title);
    		hint = getString(R.string.user_define_service_name_edit_hint);
    		limit = EDIT_SERVICE_NAME_LIMIT;
    		content = mServiceName.getText().toString();
    		break;
    	case R.id.service_provider_edit:
    		requestCode = EDIT_PROVIDER_NAME;
    		title = getString(R.string.service_provider_title);
    		hint = getString(R.string.user_define_service_provider_hint);
    		limit = EDIT_SERVICE_PROVIDER_LIMIT;
    		content = mProvider.getText().toString();
    		break;
    	case R.id.web_url_edit:
    		requestCode = EDIT_COMPANY_URL;
    		isUrlEdit = true;
    		title = getString(R.string.service_web_url_title);
    		hint = getString(R.string.user_define_service_web_url_hint);
    		limit = EDIT_SERVICE_URL_LIMIT;
    		content = mCompanyUrl.getText().toString();
    		break;
    	case R.id.address_edit:
    		requestCode = EDIT_COMPANY_ADDRESS;
    		title = getString(R.string.service_adderss_title);
    		hint = getString(R.string.user_define_service_address_hint);
    		limit = EDIT_ADDRESS_LIMIT;
    		content = mCompanyAddr.getText().toString();
    		break;
    	case R.id.des_edit:
    		requestCode = EDIT_COMPANY_INTRODUCE;
    		title = getString(R.string.service_des_title);
    		hint = getString(R.string.user_define_service_des_hint);
    		limit = 140;
    		content = mCompanyDes.getText().toString();
    		break;
    	case R.id.contact_name_edit:
    		requestCode = EDIT_SERVICE_CONTACT;
    		title = getString(R.string.service_contact_title);
    		hint = getString(R.string.contact_hint);
    		limit = 6;
    		content = mContactName.getText().toString();
    		break;
    	// This case sets no content, so the editor opens with a null value.
    	case R.id.tel1_edit:
    		requestCode = EDIT_CITY_NUM;
    		title = getString(R.string.user_define_service_tel_hint1);
    		hint = getString(R.string.user_define_service_tel_hint1);
    		limit = EDIT_CITY_NUM_LIMIT;
    		isTelNumber = true;
    		break;
    	case R.id.tel2_edit:
    		requestCode = EDIT_SERVICE_TEL;
    		title = getString(R.string.user_define_service_tel_hint2);
    		hint = getString(R.string.user_define_service_tel_hint2);
    		content = mTelNum.getText().toString();
    		limit = EDIT_SERVICE_TEL_LIMIT;
    		isTelNumber = true;
    		break;
    	case R.id.contact_tel_edit:
    		requestCode = EDIT_CONTACT_TEL;
    		title = getString(R.string.service_contact_tel_title);
    		hint = getString(R.string.contact_tel_hint);
    		content = mContactTel.getText().toString();
    		limit = EDIT_SERVICE_TEL_LIMIT;
    		isTelNumber = true;
    		break;
    	default:
    		return;
    	}
    	
    	// These keys must match what CommonEditActivity reads; "type" is always 0 from this form.
    	intent.putExtra("dynamic_title", title);
    	intent.putExtra("dynamic_edit_limit", limit);
    	intent.putExtra("dynamic_edit_hint", hint);
    	intent.putExtra("telEdit", isTelNumber);
    	intent.putExtra("dynamic_edit_content", content);
    	intent.putExtra("urlEdit", isUrlEdit);
    	intent.putExtra("type", 0);
    	startActivityForResult(intent, requestCode);
    }
    	
    public void showImageSelectMenu(View v) {
			DorrivelActivityCommon.showImageSelectMenu(this);
	}
    
    public void onTitleNoBgRightButtonClick(View v) {
    	
    	String warning = null;
    	boolean isShowWarning = false;
    	DorrivelDebug.Log(TAG, "onTitleNoBgRightButtonClick str len[" + mServiceName.getText().toString().length()
    				+ "] view len[" + mServiceName.length() + "]");
    	if (0 == mServiceName.getText().toString().length()) {
    		isShowWarning = true;
    		warning =  getString(R.string.unedit_warining) + getString(R.string.service_name_title);
    	} else if (0 == mProvider.getText().toString().length()) {
    		isShowWarning = true;
    		warning =  getString(R.string.unedit_warining) + getString(R.string.service_provider_title);
    	} else if ((!mIsEdit) && (0 == mContactName.getText().toString().length())) {
    		isShowWarning = true;
    		warning =  getString(R.string.unedit_warining) + getString(R.string.service_contact_title);
    	} else if ((!mIsEdit) && (0 == mContactTel.getText().toString().length())) {
    		isShowWarning = true;
    		warning =  getString(R.string.unedit_warining) + getString(R.string.contact_tel_hint);
    	} else if ((mCompanyUrl.getText().toString().equals("http://")) ||
    			(((mCompanyUrl.getText().length() > 0) && 
    	    	!mCompanyUrl.getText().toString().startsWith("http://")))) {
    		isShowWarning = true;
    		warning = getString(R.string.invalid_url_warning); 
    	}
    	
    	if (isShowWarning) {
    		Toast.makeText(this, warning, Toast.LENGTH_SHORT).show();
    	} else {	
    		// mIsDone is set before the upload flag is checked, inside the same lock the upload
    		// thread uses. So if an upload is running, the flag stays true and the thread sends
    		// the request when it finishes.
    		synchronized(mLock) {
    			mIsDone = true;
    			showWaitingPopupWindow(v);
				if (!mIsUploadingImage) {
					DorrivelDebug.Log(TAG, "onTitleNoBgRightButtonClick createService");
					createService();
					mIsDone = false;
				} 
    		}
    	}
    }
    
    /**
     * Builds the request from the current view text and the fields. It is called either from the
     * confirm click or from the upload thread after the upload. The byte flag is 1 for an edit and
     * 0 for a create, and mServiceId is 0 for a create started by showActivity(Context). The reply
     * goes to mActivityMessenger and comes back to mHandler as CREATE_WI_SERVICE_RSP.
     */
    private void createService() {
    	
		// mCategoryIdList must hold an entry at mSelectedTypeIndex; get on an empty list throws.
		DorrivelDebug.Log(TAG, "createService type[" + mCategoryIdList.get(mSelectedTypeIndex) + "]");
    	sendMsgToServer( 
               new DorrivelNetMsg( new DorrivelPSCreateWIServiceReq(
                		mServiceName.getText().toString(),
                		mCategoryIdList.get(mSelectedTypeIndex).intValue(),
                		mProvider.getText().toString(),
                		mTelNum.getText().toString(),
                		mCompanyUrl.getText().toString(),
                		mCompanyAddr.getText().toString(),
                		mCompanyDes.getText().toString(),
                		mContactName.getText().toString(),
                		mIsMale,
                		mContactTel.getText().toString(),
                		mLogoUrl, 
                		(mIsEdit) ? (byte)1 : (byte)0,
                		mServiceId
                        ),
                        mActivityMessenger) );
    }
    
    private void initTypesSpinnerList() {
    	
    	// Reads every column in ascending OrderId order, so the spinner order follows OrderId. An
    	// empty result leaves both lists empty.
    	Cursor c = getContentResolver().query(DorrivelContentURI.DorrivelCategory.CONTENT_URI, new String[] {"*"}, null, null, "OrderId ASC");
    	if (c.getCount() > 0) { 
    		while (c.moveToNext()) {
    			// The name and id are added in the same pass over each row, which keeps the two
    			// lists parallel.
    			mTypeList.add(c.getString(c.getColumnIndex("Name")));
    			mCategoryIdList.add(c.getInt(c.getColumnIndex("CatalogId")));
    		}
    	}
    	c.close();
    }
    
    /**
     * Opens the form in create mode with service id 0 and every other value null or 0.
     */
    public static void showActivity(Context from) {
    	showActivity(from, false, 0, null, 0, null, null, null, null, null, null);
    }
    
    /**
     * Puts each argument under the matching EXTRA key for onCreate to read. Passing isEdit true
     * with the current values opens the prefilled edit form.
     */
    public static void showActivity(Context from, boolean isEdit, 
    								int serviceId, String serviceName, int serviceType, 
    								String provider, String serviceTel, String website, 
    								String addr, String introduction, String logo) {
    	Intent it = new Intent(from, CreateServiceActivity.class);
    	it.putExtra(EXTRA_IS_EDIT, isEdit);
    	it.putExtra(EXTRA_SERVICE_ID, serviceId);
    	it.putExtra(EXTRA_SERVICE_NAME, serviceName);
    	it.putExtra(EXTRA_SERVICE_TYPE, serviceType);
    	it.putExtra(EXTRA_PROVIDER, provider);
    	it.putExtra(EXTRA_SERVICE_TEL, serviceTel);
    	it.putExtra(EXTRA_WEBSITE, website);
    	it.putExtra(EXTRA_ADDRESS, addr);
    	it.putExtra(EXTRA_INTRODUCTION, introduction);
    	it.putExtra(EXTRA_LOGO, logo);
    	from.startActivity(it);
    }
}
