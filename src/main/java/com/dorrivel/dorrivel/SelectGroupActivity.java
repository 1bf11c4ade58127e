/*
 * Shows the groups passed in the launching intent as a column of checkbox rows, headed by an "all
 * groups" row. It also offers an option to sync to Weibo. Row 0 of mGroupLayout is the "all
 * groups" row, and row i (i ≥ 1) belongs to mList.get(i-1). Each checkbox is found by its tag,
 * which is the group's name, so the layout and mList must stay in the same order. Checking a row
 * and checking "all" keep each other consistent through updateAllGroupChecked. The next button
 * passes the selected group maps and the Weibo choice to the message editor.
 */
package com.dorrivel.dorrivel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.util.SinaWeiboUtil;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectGroupActivity extends DorrivelActivityBase {

	private final static String TAG = SelectGroupActivity.class.getSimpleName();
	
	public static final String EXTRA_SERVICE_ID = "ServiceId";
	private static final String GROUP_TAG = "group";
	
	//每行根布局高度：38dp
	private static final int GROUP_ITEM_HEIGHT = 38;
	//checkbox距离边框左边距：16dp
	private static final int GROUP_ITEM_LEFT_MARGIN = 16;
	//checkbox距离边框右边距：6dp
	private static final int GROUP_ITEM_RIGHT_MARGIN = 6;
	//checkbox字体大小：15sp
	private static final int GROUP_CHECKBOX_TEXTSIZE = 15;
	
	private LinearLayout mGroupLayout = null;
	/**
	 * The group maps from the intent; each is expected to hold its display name under "name", and
	 * the same maps are handed on when selected.
	 */
	private ArrayList<HashMap<String, Object>> mList = null;
	private int mServiceId = 0;
	/**
	 * Filled from the default display in onCreate and used to turn dp sizes into pixels; at
	 * density 2.0 a 38 dp row becomes 76 px.
	 */
	private DisplayMetrics mMetrics = new DisplayMetrics();
	private CheckBox mWeiboSync = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_group);
		
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(mMetrics);
		
		mGroupLayout = (LinearLayout)this.findViewById(R.id.checkbox_list_layout);
		
		Intent intent = this.getIntent();
		mServiceId = intent.getExtras().getInt(EXTRA_SERVICE_ID);
		DorrivelDebug.Log(TAG, "serviceId : " + mServiceId);
		
		// Must be read before the weibo checkbox and receiver are set up, because updateGroupList
		// builds the rows from it.
		mList = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra(GROUP_TAG);
		updateGroupList(mList);
		
		mWeiboSync = (CheckBox)this.findViewById(R.id.weibo_sync_checkbox);
		mWeiboSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mWeiboSync.isChecked()){
					// expires_in is compared with the current time in seconds, so a stored value
					// of 0 or any past second counts as unauthorized.
					int expires = DorrivelProfile.getInstance(getApplicationContext()).getInt("expires_in", 0);
					if(expires == 0 || expires <= System.currentTimeMillis()/1000){
						//not authorized or expired.
						mWeiboSync.setChecked(false);
						SinaWeiboUtil.getSinaWeiboUtilInstance(SelectGroupActivity.this, getApplicationContext()).weiboOauthProcess(SelectGroupActivity.this);
					}
				}else{
					mWeiboSync.setChecked(false);
				}
			}
		});

		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cancel_grant");
		intentFilter.addAction("grant_failed");
		intentFilter.addAction("grant_success");
		// Registered here and unregistered in onDestroy, so grant results are only received while
		// this activity exists.
		registerReceiver(mBroadcastListener, intentFilter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastListener);
		mBroadcastListener = null;
	}
	
	private BroadcastReceiver mBroadcastListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A cancelled or failed grant unchecks the box only when no authorization was ever
			// stored (expires_in is 0); an expired one leaves it as it is.
			if(intent.getAction().equals("cancel_grant")||
					intent.getAction().equals("grant_failed")) {
				if(mWeiboSync != null && mWeiboSync.isChecked()) {
					int expires = DorrivelProfile.getInstance(getApplicationContext()).getInt("expires_in", 0);
					if(expires == 0){
						//not authorized.
						mWeiboSync.setChecked(false);
					}
				}
			}else if(intent.getAction().equals("grant_success")){
				if(mWeiboSync != null) {
					mWeiboSync.setChecked(true);
				}
			}
		}
	};
	
	/**
	 * Builds one row: the name on the left, a checkbox on the right tagged with the name, and a
	 * dotted line along the bottom, all inside a RelativeLayout.
	 */
	private View genRelativeLayoutItemView(String groupName){
		
		RelativeLayout rl = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(GROUP_ITEM_HEIGHT*mMetrics.density));
		params.setMargins((int)(GROUP_ITEM_LEFT_MARGIN*mMetrics.density), 0, (int)(GROUP_ITEM_RIGHT_MARGIN*mMetrics.density), 0);
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView name = new TextView(this);
		name.setText(groupName);
		name.setTextSize(GROUP_CHECKBOX_TEXTSIZE);
		name.setTextColor(getResources().getColor(R.color.group_checkbox_text_color));
		name.setGravity(android.view.Gravity.CENTER_VERTICAL);
		name.setLayoutParams(lp1);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		final CheckBox checkbox = new CheckBox(this);
		checkbox.setButtonDrawable(R.drawable.group_checkbox_style);
		checkbox.setGravity(android.view.Gravity.CENTER_VERTICAL);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkbox.setChecked(isChecked);
				updateAllGroupChecked(buttonView,isChecked);
			}
		});
		// The tag is how the other methods find this checkbox with findViewWithTag, so two groups
		// with the same name would resolve to the same row's box.
		checkbox.setTag(groupName);
		checkbox.setLayoutParams(lp2);
		
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ImageView line = new ImageView(this);
		line.setImageResource(R.drawable.line_dot_290);
		line.setLayoutParams(lp3);
		
		rl.addView(name);
		rl.addView(checkbox);
		rl.addView(line);
		
		return rl;		
	}
	
	private void addCheckBoxView(String groupName){
		mGroupLayout.addView(genRelativeLayoutItemView(groupName));
	}
	
	private void updateGroupList(ArrayList<HashMap<String, Object>> list){
		
		int size = list.size();
		// With an empty list, not even the "all groups" row is added, so the layout has no
		// children.
		if(mGroupLayout != null && size > 0){
			addCheckBoxView(getString(R.string.all_group));
			
			for(HashMap<String, Object> map : list){
				addCheckBoxView((String)map.get("name"));
			}
		}
	}
	
	/**
	 * Returns copies of all maps when "all groups" is checked. Otherwise it returns only the
	 * checked rows' maps, in list order, or null when none are checked.
	 */
	private ArrayList<HashMap<String, Object>> getSelectedGroupIds(){
		
		if(mGroupLayout == null){
			return null;
		}
		
		int len = mGroupLayout.getChildCount();
		CheckBox checkBox = null;
		
		// Child 0 is always the "all groups" row, added first by updateGroupList.
		checkBox = (CheckBox)(mGroupLayout.getChildAt(0)).findViewWithTag(getString(R.string.all_group));
		
		int size = mList.size();
		ArrayList<HashMap<String, Object>> groupList=new ArrayList<HashMap<String,Object>>();
	
		if(checkBox.isChecked() && size > 0){
			//全选   
			for(int i = 0;i < size;i++){
				groupList.add(mList.get(i));
			}
			
			return groupList;
		}else{
			//统计被选中的分组数，若n=0，返回null
			int n = 0;
			for(int i = 1;i < len;i++){
				checkBox = (CheckBox)(mGroupLayout.getChildAt(i)).findViewWithTag(mList.get(i-1).get("name"));
				if(checkBox.isChecked()){
					n++;
				}
			}
			if(n > 0){
				//表示有分组被选中   
				for(int i = 1;i < len;i++){
					checkBox = (CheckBox)(mGroupLayout.getChildAt(i)).findViewWithTag(mList.get(i-1).get("name"));
					if(checkBox.isChecked()){
						groupList.add(mList.get(i-1));
					}
				}
				return groupList;
			}
		}
		
		return null;
	}
	
	/**
	 * len is the child count; index 0 is skipped because it is the "all groups" row. An empty
	 * range (len 1) yields true.
	 */
	private boolean isAllGroupSelected(final int len){
		
		boolean allSelected = true;
		for(int i=1; i < len; i++){
			CheckBox checkBox = (CheckBox)(mGroupLayout.getChildAt(i)).findViewWithTag(mList.get(i-1).get("name"));
			if(checkBox.isChecked() == false){
				allSelected = false;
				break;
			}
		}
		return allSelected;
	}
	
	private void clearAllGroupSelected(final int len) {

		for (int i = 1; i < len; i++) {
			CheckBox checkBox = (CheckBox) (mGroupLayout.getChildAt(i)).findViewWithTag(mList.get(i - 1).get("name"));
			checkBox.setChecked(false);
		}
	}
	
	/**
	 * Returns true when there are no rows or when neither "all groups" nor any single group is
	 * checked.
	 */
	private boolean isSelectedGroupEmpty(){
		if(mGroupLayout == null){
			return true;
		} else {
			int len = mGroupLayout.getChildCount();
			CheckBox checkBox = (CheckBox) (mGroupLayout.getChildAt(0)).findViewWithTag(getString(R.string.all_group));
			if (checkBox.isChecked() == true) {
				return false;
			} else {
				for (int i = 1; i < len; i++) {
					checkBox = (CheckBox) (mGroupLayout.getChildAt(i)).findViewWithTag(mList.get(i - 1).get("name"));
					if (checkBox.isChecked() == true) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Runs from each checkbox's change listener. CheckBox fires the listener only when its state
	 * actually changes, which keeps the updates below from looping.
	 */
	private void updateAllGroupChecked(CompoundButton buttonView, boolean isChecked){
		
		if(mGroupLayout == null){
			return;
		}
		
		int len = mGroupLayout.getChildCount();
		if(len <= 0){
			return;
		}
		
		CheckBox checkBox = (CheckBox)(mGroupLayout.getChildAt(0)).findViewWithTag(getString(R.string.all_group));
				
		// Checking "all" checks every row. Unchecking it clears the rows only if they were all
		// checked, which is the case when the user unchecks "all" directly.
		if(buttonView.equals(checkBox)){
	
			if(isChecked){
				for(int i=1; i < len; i++){
					checkBox = (CheckBox)(mGroupLayout.getChildAt(i)).findViewWithTag(mList.get(i-1).get("name"));
					checkBox.setChecked(true);
				}
			}else{
				if(isAllGroupSelected(len)){
					clearAllGroupSelected(len);
				}
			}
		}else{
			// Unchecking one row, e.g. group 2 of 3, unchecks "all". That fires this method again
			// for the "all" box with false, and since not every row is checked then, the other
			// rows stay checked.
			if(isAllGroupSelected(len)){
				checkBox.setChecked(true);
			}else{
				checkBox.setChecked(false);
			}
		}
	}
	
	public void onSelectGroupNextOperationClick(View view){
		
		if (isSelectedGroupEmpty() == true) {
			Toast.makeText(this, this.getString(R.string.no_group_warning), Toast.LENGTH_SHORT).show();
		} else {
			// finish() only marks this activity to close, so the editor is still started by the
			// next statement.
			finish();
			// getSelectedGroupIds cannot return null here, because the empty check above has
			// already passed.
			CommonEditActivity.showActivityForNewWiMessage(this, this.getString(R.string.edit_message),this.getString(R.string.edit_message), mServiceId, getSelectedGroupIds(), mWeiboSync.isChecked());
		}
	}
	
	/**
	 * The list travels as a Serializable extra, so the maps and their values must be serializable.
	 */
	public static void showActivity(Context from,int serviceId,ArrayList<HashMap<String, Object>>groupList){
		Intent intent = new Intent(from,SelectGroupActivity.class);
		intent.putExtra(EXTRA_SERVICE_ID, serviceId);
		intent.putExtra(GROUP_TAG, groupList);
		from.startActivity(intent);
	}
}
