/*
 * Lets the user view and edit their own profile and personal picture wall. onCreate reads the
 * cached profile from DorrivelProfile into mProfile and builds the wall from picture rows that
 * have PictureOwner bit 2 set. It then posts a server request for fresh data. Server replies reach
 * mHandler: a get reply overwrites the store and refreshes the views, and a successful save reply
 * stores the sent values and closes the screen. The birthday lives in mCalendar in GMT+08:00; it
 * is shown as yyyy-MM-dd and sent and stored as yyyyMMdd. Cropped photos are uploaded on a worker
 * thread, stored as rows, and inserted into the wall on the UI thread.
 */
package com.dorrivel.dorrivel;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNet;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSGetUserInforReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetUserInforRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSSetUserInforReq;
import com.dorrivel.dorrivel.ps.DorrivelPSSetUserInforRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.ps.DorrivelPSUploadImage;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.HorizontalListView;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ProfileActivity extends DorrivelActivityBase {
	private static final String TAG = "ProfileActivity";
	
	/**
	 * Character limits enforced by the WITextWatcher instances attached in onCreate.
	 */
	private static final int MAX_NICK_LEN = 6;
	private static final int MAX_EMAIL_LEN = 128;
	
	private TextView mNum = null;
	private EditText mEmail = null;
	private EditText mNickName = null;
	private TextView mBirthday = null;
	private Spinner mVocation = null;
	private Spinner mEducation = null;
	private Spinner mRegion = null;
	private HorizontalListView mPictureListView = null;
	
	private Profile mProfile = null;
	private HorizontalPictureListAdapter mPictureListAdapter = null;
	/**
	 * Each entry is either a picture ("Image" URL plus "ImagePId") or, at most once and last, the
	 * add tile ("ImageId" drawable). The click handler and the upload code rely on that trailing
	 * position.
	 */
	private ArrayList<HashMap<String, Object>> mPictureList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds the birthday being edited. It uses the same GMT+08:00 zone as every formatter here, so
	 * a date parsed and formatted back keeps its day.
	 */
	private Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.profile);
		
		mNum = (TextView) findViewById(R.id.profile_num);
		mEmail = (EditText) findViewById(R.id.profile_email);
		mNickName = (EditText) findViewById(R.id.profile_nickname);
		mBirthday = (TextView) findViewById(R.id.profile_birthday);
		mVocation = (Spinner) findViewById(R.id.profile_vocation);
		mEducation = (Spinner) findViewById(R.id.profile_education);
		mRegion = (Spinner) findViewById(R.id.profile_region);
		mPictureListView = (HorizontalListView)findViewById(R.id.profile_picture_list);
		
		mEmail.addTextChangedListener(new WITextWatcher(mEmail, MAX_EMAIL_LEN));
		mNickName.addTextChangedListener(new WITextWatcher(mNickName, MAX_NICK_LEN, true, null, null));

		// An empty holder that is filled straight away from the local store, so the views show
		// cached data before the server replies.
		mProfile = new Profile(null, null, null, null, 0, 0, 0, 0);
		getProfileFromFile(mProfile);
		
		// The bitwise test selects rows whose PictureOwner has bit 2 set; uploads below insert
		// rows with owner 2 so they match this query.
		Cursor c = getContentResolver().query(DorrivelContentURI.DorrivelPicture.CONTENT_URI,
											new String[] {"*"} ,
											"(PictureOwner&2)=2",
											null,
											null);
		
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			while(c.isAfterLast() == false)
			{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("Image", c.getString(c.getColumnIndex("PictureUrl")));
				map.put("ImagePId", c.getInt(c.getColumnIndex("PictureId")));
				
				mPictureList.add(map);
				c.moveToNext();
			}
		}
		c.close();
		
		// The add tile is appended only while there are fewer pictures than
		// MAX_PICTURE_WALL_COUNT. For example, 3 stored pictures give a list of 4 with the tile at
		// index 3.
		if(mPictureList.size() < DorrivelActivityCommon.MAX_PICTURE_WALL_COUNT)
		{
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("ImageId", R.drawable.add_picture);
			mPictureList.add(temp);
		}

		mPictureListAdapter = new HorizontalPictureListAdapter(this, mPictureList);
		mPictureListView.setAdapter(mPictureListAdapter);
		mPictureListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view,
					int position,
					long id)
			{
				DorrivelDebug.Log(TAG, "mCompanyList onItemClick position[" + position + "]");
				
				// The tapped index counts the add tile too. If the last item is the tile, the
				// image source menu opens; any other index opens the gallery at that picture.
				if(position < mPictureList.size())
				{
					// 如果最后一个是 加号图标那么那么不启动 图库视图 而是启动添加图像选择界面
					if(((mPictureList.size() - 1) == position) &&
						DorrivelActivityCommon.hasAddPicture(mPictureList))
					{
						DorrivelActivityCommon.showImageSelectMenu(ProfileActivity.this);
					}
					else
					{
						DorrivelGalleryActivity.showActivity(
								ProfileActivity.this,
								mPictureList,
								position,
								0,
								true);
					}
				}
			}
		});
		
		initWaitingPopupWindow();
		
		// Posting defers the request until the layout is attached, because getProfileFromServer
		// anchors a waiting popup to it.
		findViewById(R.id.profile_layout).post(new Runnable() {
			public void run() {
				// 从服务器请求
				getProfileFromServer();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DorrivelDebug.Log(TAG, "onActivityResult requestCode[" + requestCode + "] resultCode[" + resultCode + "]");
		
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				// 拍照得到照片后的动作
				case DorrivelActivityCommon.REQUEST_CODE_RESULT_CAMERA_WITH_DATA:
					// The captured photo's media id is appended to the external images URI to
					// build the content URI that the crop step needs.
					Long id = DorrivelActivityCommon.processAfterCaptured(this);
					Uri fileUri =
							Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					Intent cropIntent = DorrivelActivityCommon.getUriPhotoCropIntent(fileUri);
					startActivityForResult(cropIntent, DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA);
					break;
				// 从图库选取照片后的动作
				case DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_PICKED_WITH_DATA:
					Uri uri = data.getData();
					if (uri != null)
					{
						cropIntent = DorrivelActivityCommon.getUriPhotoCropIntent(uri);
						startActivityForResult(cropIntent, DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA);
					}
					break;
				// 裁剪后直接获得图像数据的动作
				case DorrivelActivityCommon.REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA:
					{
						// The crop step returns the bitmap in the "data" extra. A null bitmap
						// means nothing is uploaded.
						Bitmap bm = data.getParcelableExtra("data");
						DorrivelDebug.Log(TAG, "onActivityResult ACTIVITY_RESULT_PHOTO_CROP_WITH_DATA bm[" + bm + "]");
						if(bm != null)
						{
							// Corners are rounded with radius 6 and the image is encoded as JPEG
							// at quality 100 before it leaves the UI thread.
							bm = DorrivelUtil.getRoundedCornerBitmap(bm, 6.0f);
							
							final ByteArrayOutputStream os = new ByteArrayOutputStream();
			                bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
							
			                // The upload runs on its own thread because it is a network call. The
			                // stream is closed after its bytes have been read.
			                new Thread(new Runnable() {
								@Override
								public void run() {
				                    DorrivelPSStruct.UploadImageResult result = DorrivelPSUploadImage.uploadImage(DorrivelNet.DORRIVEL_UPLOAD_PICTURE_URL,
																				   (byte)2, 
																				   (byte)1,
																				   DorrivelService.getLogonToken(getApplicationContext()),
																				   os.toByteArray(),
																				   0, 
																				   0);
									try
									{
										os.close();
									} catch (IOException e)
									{
										e.printStackTrace();
									}
									
									if(result != null)
									{
										DorrivelDebug.Log(TAG, "onActivityResult ACTIVITY_RESULT_PHOTO_CROP_WITH_DATA mUrl[" + result.mUrl + "]");
									}
									// The stored picture becomes a personal one (PictureOwner 2), shown before the add tile.
									if(result != null && result.mUrl != null)
									{
										final HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("Image", result.mUrl);
										map.put("ImagePId", result.mPId);
										ContentValues values = new ContentValues();
										values.put("PictureUrl", result.mUrl);
										values.put("PictureId", result.mPId);
										values.put("PictureOwner", 2);
										getContentResolver().insert(DorrivelContentURI.DorrivelPicture.CONTENT_URI, values);
										// mPictureList backs the adapter, so it is changed only on
										// the UI thread.
										runOnUiThread(new Runnable() {
											public void run() {
												// Inserting at size - 1 puts the new picture just
												// before the trailing add tile. With 3 pictures plus
												// the tile (size 4), the picture goes to index 3 and
												// the tile moves to 4.
												mPictureList.add(mPictureList.size() - 1, map);
												// With 8 pictures the add tile goes, as onCreate leaves it out.
												if(mPictureList.size() > DorrivelActivityCommon.MAX_PICTURE_WALL_COUNT)
												{
													mPictureList.remove(mPictureList.size() - 1);
												}
												mPictureListAdapter.notifyDataSetChanged();
											}
										});
									}
								}
			                }).start();
						}
					}
					
					break;
			}
		}
		else
		{
			if(requestCode == DorrivelActivityCommon.REQUEST_CODE_RESULT_CAMERA_WITH_DATA)
			{
				// 注意，需要把之前没有选择剪裁的那个文件 也进行删除，不能只删一个
				DorrivelActivityCommon.delTempImageFiles();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		DorrivelDebug.Log(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Refreshes the views from the in-memory mProfile; nothing is reloaded from the store
		// here.
		ShowProfile(mProfile);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Fills the views each time the activity becomes visible, using whatever mProfile
		// currently holds.
		ShowProfile(mProfile);
	}
	
	/**
	 * Writes profile fields into the views. Null strings are skipped, but getProfileFromFile
	 * returns "" instead of null, so those fields are normally set.
	 */
	private void ShowProfile(Profile profile) {
		DorrivelDebug.Log(TAG, "ShowProfile");
		
		if (profile.mNum != null) {
			DorrivelDebug.Log(TAG, "ShowProfile mNum[" + profile.mNum + "]");
			mNum.setText(profile.mNum);
		}
		if (profile.mEmail != null) {
			DorrivelDebug.Log(TAG, "ShowProfile mEmail[" + profile.mEmail + "]");
			mEmail.setText(profile.mEmail);
		}
		if (profile.mNickname != null) {
			DorrivelDebug.Log(TAG, "ShowProfile mNickname[" + profile.mNickname + "]");
			mNickName.setText(profile.mNickname);
		}
		// An empty birthday, such as a null the server sent and that was stored as "", falls back
		// to 1980-01-01. A string that fails to parse leaves mCalendar unchanged.
		if(!DorrivelUtil.isNullString(profile.mBirthday))
		{
			DorrivelDebug.Log(TAG, "ShowProfile mBirthday[" + profile.mBirthday + "]");
			Date date;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
				date = sdf.parse(profile.mBirthday);
				mCalendar.setTime(date);
			} catch (ParseException e) {
				DorrivelDebug.Log(TAG, "ShowProfile mBirthday parse error");
			}
		}
		else
		{
			mCalendar.set(Calendar.YEAR, 1980);
			mCalendar.set(Calendar.MONTH, 0);
			mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		
		updateDate();

		DorrivelDebug.Log(TAG, "ShowProfile mVocation[" + profile.mVocation + "]");
		// Vocation and education are stored as raw spinner positions; region goes through the
		// index mapping below.
		mVocation.setSelection(profile.mVocation);
		DorrivelDebug.Log(TAG, "ShowProfile mEducation[" + profile.mEducation + "]");
		mEducation.setSelection(profile.mEducation);
		DorrivelDebug.Log(TAG, "ShowProfile mRegion[" + profile.mRegion + "]");
		mRegion.setSelection(regionIndexToSpinnerIndex(profile.mRegion));

	}

	private void getProfileFromServer()
	{
		DorrivelDebug.Log(TAG, "getProfileFromServer");
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.profile_layout);
		// The popup stays up until mHandler receives the GET_USER_INFOR_RSP_AID reply or a send
		// result.
		showWaitingPopupWindow(layout);
		
		DorrivelPSGetUserInforReq getUserInfoReq = new DorrivelPSGetUserInforReq();
		DorrivelNetMsg sendMsg = new DorrivelNetMsg(getUserInfoReq, mActivityMessenger);
		sendMsgToServer(sendMsg);
	}
	
	/**
	 * A missing key yields the default shown: "" for strings, 0 for ints, and "19820129" for the
	 * birthday, which ShowProfile displays as 1982-01-29.
	 */
	private void getProfileFromFile(Profile profile) {
		
		DorrivelProfile dorrivelProfile = DorrivelProfile.getInstance(this);
		
		profile.mNum = dorrivelProfile.getString("account", "");
		DorrivelDebug.Log(TAG, "getProfileFromFile mNum[" + profile.mNum + "]");
		profile.mEmail = dorrivelProfile.getString("profile_email", "");
		DorrivelDebug.Log(TAG, "getProfileFromFile mEmail[" + profile.mEmail + "]");
		profile.mNickname = dorrivelProfile.getString("profile_nick", "");
		DorrivelDebug.Log(TAG, "getProfileFromFile mNickname[" + profile.mNickname + "]");
		profile.mBirthday = dorrivelProfile.getString("profile_birthday", "19820129");
		DorrivelDebug.Log(TAG, "getProfileFromFile mBirthday[" + profile.mBirthday + "]");
		profile.mVocation = dorrivelProfile.getInt("profile_vocation", 0);
		DorrivelDebug.Log(TAG, "getProfileFromFile mVocation[" + profile.mVocation + "]");
		profile.mEducation = dorrivelProfile.getInt("profile_education", 0);
		DorrivelDebug.Log(TAG, "getProfileFromFile mEducation[" + profile.mEducation + "]");
		profile.mRegion = dorrivelProfile.getInt("profile_region", 0);
		DorrivelDebug.Log(TAG, "getProfileFromFile mRegion[" + profile.mRegion + "]");
		profile.mCity = dorrivelProfile.getInt("profile_city", 0);
		DorrivelDebug.Log(TAG, "getProfileFromFile mCity[" + profile.mCity + "]");
	}

	public static void showActivity(Context from) {
		Intent it = new Intent(from, ProfileActivity.class);
		from.startActivity(it);
	}
	
	/**
	 * Holds one profile snapshot. Fields are public and reassigned in place by getProfileFromFile.
	 */
	private class Profile {
		public String mNum;
		public String mEmail;
		public String mNickname;
		public String mBirthday;
		public int mVocation;
		public int mEducation;
		public int mRegion;
		public int mCity;
		
		Profile(String num, String email, String nick, String birthday, 
				int vocation, int education, int region, int city) {
			mNum = num;
			mEmail = email;
			mNickname = nick;
			mBirthday = birthday;
			mVocation = vocation;
			mEducation = education;
			mRegion = region;
			mCity = city;
		}
	}
	
	/**
	 * Field initializers run when the object is constructed, so this handler already exists when
	 * onCreate passes it to the base class.
	 */
	private CommonHandler mHandler = new CommonHandler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			
			case DorrivelMessageId.DORRIVEL_SEND_RESULT:
				{
					DorrivelNetSendResult sendResult = (DorrivelNetSendResult)msg.obj;
					
					// A send result ends the wait whatever the outcome; a toast appears only when
					// the result is not ERROR_NONE.
					dismissWaitingPopupWindow();
					
					if(DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult)
					{
						Toast.makeText(
								ProfileActivity.this,
								R.string.send_fail,
								Toast.LENGTH_SHORT).show();
					}
				}
				
				break;
			
			case DorrivelPSGetUserInforRsp.GET_USER_INFOR_RSP_AID: {
				
				DorrivelDebug.Log(TAG, "handleMessage GET_USER_INFOR_RSP");
				DorrivelPSGetUserInforRsp UserInforRsp = (DorrivelPSGetUserInforRsp) getUASfromDorrivelNetMsg(msg.obj);
				if(UserInforRsp != null){
					DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
					// Null strings in the reply are stored as "". The views are then reloaded from
					// the store so they and mProfile match it.
					profile.setString("profile_email", ((UserInforRsp.getEmail()==null)?"":UserInforRsp.getEmail()));
					profile.setString("profile_nick", ((UserInforRsp.getNickname()==null)?"":UserInforRsp.getNickname()));
					profile.setString("profile_birthday", ((UserInforRsp.getBirthday()==null)?"":UserInforRsp.getBirthday()));
					profile.setInt("profile_vocation", UserInforRsp.getVocation());
					profile.setInt("profile_education", UserInforRsp.getEducation());
					profile.setInt("profile_region", UserInforRsp.getRegion());
					profile.setInt("profile_city", UserInforRsp.getCity());
					
					getProfileFromFile(mProfile);
					ShowProfile(mProfile);
					// 更新我的界面数据显示 
					DorrivelActivityCommon.sendBroadcastUserInformationRefresh(ProfileActivity.this);
				}
				// Runs even when the reply could not be extracted, so the waiting popup never
				// stays up.
				dismissWaitingPopupWindow();
				
				break;
			}
			
			case DorrivelPSSetUserInforRsp.SET_USER_INFOR_RSP_AID: {
				
				DorrivelDebug.Log(TAG, "handleMessage SET_USER_INFOR_RSP");
				// The request is read back as well as the reply, because on success the store is
				// updated from the values that were sent.
				DorrivelPSSetUserInforReq setUserInfoReq = (DorrivelPSSetUserInforReq) getUACfromDorrivelNetMsg(msg.obj);
				DorrivelPSSetUserInforRsp setUserInfoRsp = (DorrivelPSSetUserInforRsp) getUASfromDorrivelNetMsg(msg.obj);
				if (setUserInfoRsp != null) {
					switch(setUserInfoRsp.getErrorId()){
		    		
		    		// Error id 0 is success: the sent values are stored, other screens are told to
		    		// refresh, and the activity finishes.
		    		case 0:	
		    			{		
			    			DorrivelProfile.getInstance(getApplicationContext()).setString("profile_email", setUserInfoReq.getEmail());
			    			DorrivelProfile.getInstance(getApplicationContext()).setString("profile_nick", setUserInfoReq.getNickname());
							DorrivelProfile.getInstance(getApplicationContext()).setString("profile_birthday", setUserInfoReq.getBirthday());			
							DorrivelProfile.getInstance(getApplicationContext()).setInt("profile_vocation", setUserInfoReq.getVocation());
							DorrivelProfile.getInstance(getApplicationContext()).setInt("profile_education", setUserInfoReq.getEducation());
							DorrivelProfile.getInstance(getApplicationContext()).setInt("profile_region", setUserInfoReq.getRegion());
							DorrivelProfile.getInstance(getApplicationContext()).setInt("profile_city", setUserInfoReq.getCity());
							
							DorrivelActivityCommon.sendBroadcastUserInformationRefresh(ProfileActivity.this);
							
							Toast.makeText(getApplicationContext(),getResources().getString(R.string.profile_save_success),Toast.LENGTH_SHORT).show();
							finish();
		    			}
		    			
						break;
		    			
		    		case 1:
					case 2:
					case 3: 
					{
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.profile_save_fail),Toast.LENGTH_SHORT).show();
					}
						break;
						
					default:
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.profile_save_fail),Toast.LENGTH_SHORT).show();
						break;
		    		}
				}
				// Runs for every save reply. If the save failed the store is unchanged, so this
				// puts back the stored values over the user's unsaved edits.
				getProfileFromFile(mProfile);
				dismissWaitingPopupWindow();
				ShowProfile(mProfile);
				break;
			}
			
			default:
				break;
			}
		}
	};
	
	public void TitleButtonSave(View v) {
		String email = mEmail.getText().toString();
		// An empty email is accepted; a non-empty one must pass DorrivelUtil.isEmail, or the save
		// is refused with a toast.
		if (email.equals("") || DorrivelUtil.isEmail(email)) {
			String nick = mNickName.getText().toString();
			Date date = mCalendar.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			// Uses the same pattern and zone as ShowProfile's parser, so a birthday read as
			// "19820129" is sent back as "19820129".
			String birthday = sdf.format(date);
			int vocation = mVocation.getSelectedItemPosition();
			int education = mEducation.getSelectedItemPosition();
			int region = spinnerIndexToRegionIndex(mRegion.getSelectedItemPosition());
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.profile_layout);
			showWaitingPopupWindow(layout);
			
			DorrivelPSSetUserInforReq setUserInforReq = new DorrivelPSSetUserInforReq(nick, email, birthday, 
																				vocation, education, 
																				region, 1);
			DorrivelNetMsg sendMsg = new DorrivelNetMsg(setUserInforReq, mActivityMessenger);
			sendMsgToServer(sendMsg);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_not_email), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Region values above 22 are shifted down one to get the spinner position, so region 24 is
	 * shown at position 23.
	 */
	private int regionIndexToSpinnerIndex(int regionIndex)
	{
		if(regionIndex > 22)
		{
			return regionIndex -1;
		}
		return regionIndex;
	}
	
	/**
	 * The inverse shift: spinner positions above 22 gain one, so position 23 saves as region 24,
	 * and the value 23 is never produced.
	 */
	private int spinnerIndexToRegionIndex(int spinnerIndex)
	{
		if(spinnerIndex > 22)
		{
			return spinnerIndex + 1;
		}
		return spinnerIndex;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// birthday
	
	public void birthdayClick(View v) {		
		// The dialog opens on the date currently held in mCalendar. Both Calendar and
		// DatePickerDialog count months from 0.
		new DatePickerDialog(this, 
							mDateListener, 
							mCalendar.get(Calendar.YEAR), 
							mCalendar.get(Calendar.MONTH), 
							mCalendar.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
		    mCalendar.set(Calendar.YEAR, year);
		    mCalendar.set(Calendar.MONTH, monthOfYear);
		    mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		    // Only the calendar and the label change here; the new date reaches the server only
		    // when TitleButtonSave runs.
		    updateDate();
		}
       
    };
    
    private void updateDate() {	
    	// Display uses yyyy-MM-dd, while storage and the request use yyyyMMdd.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
    	mBirthday.setText(sdf.format(mCalendar.getTime()));
    }
}
