/*
 * Shows a swipeable gallery of pictures passed in through the Intent and, when opened as editable,
 * lets the user delete the selected picture on the server. onCreate filters the incoming list into
 * mImageList and hands that same list object to DorrivelGalleryAdapter, so a change made here
 * shows once notifyDataSetChanged is called. A delete takes two steps: the confirm button only
 * sends a request carrying mEnterpriseId and the picture's "ImagePId", and the entry leaves the
 * list only when mHandler gets a reply with error id 0. showActivity packs the extras that
 * onCreate reads.
 */
package com.dorrivel.dorrivel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.Toast;

import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSDeleteWIServicePicReq;
import com.dorrivel.dorrivel.ps.DorrivelPSDeleteWIServicePicRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The extra keys below are written by showActivity and read by onCreate, so both sides must use
 * the same names.
 */
public class DorrivelGalleryActivity extends DorrivelActivityBase {
    private final static String TAG = "DorrivelGalleryActivity";
    private final static String EXTRA_IMAGE_LIST = "ImageList";
    private final static String EXTRA_DEFAULT_INDEX = "DefaultIndex";
    private final static String EXTRA_ENTERPRISE_ID = "EnterpriseId";
    private final static String EXTRA_EDITABLE = "Editable";
    private Gallery mGallery = null;
    private DorrivelGalleryAdapter mGalleryAdapter = null;
    /**
     * Pictures actually shown, each a map read by key: "Image" holds the path the adapter loads,
     * and deletable entries also hold an integer "ImagePId". The adapter shares this reference.
     */
    ArrayList<HashMap<String, Object>> mImageList = new ArrayList<HashMap<String, Object>>();
    /**
     * Position to select first, shifted so that it indexes mImageList rather than the incoming
     * list.
     */
    private int mDefaultIndex = 0;
    /**
     * Comes from the showActivity serviceId argument and is sent as the first argument of each
     * delete request.
     */
    private int mEnterpriseId = 0;
    private boolean mEditable = false;
    private Button mDelete = null;

    //从NetService收到的消息在此处理
    private CommonHandler mHandler = new CommonHandler() {
        @Override
        public void handleMessage(Message msg) {
            // The base handler sees every message first; the switch below adds this screen's
            // handling.
            super.handleMessage(msg);
            switch (msg.what) {
                case DorrivelMessageId.DORRIVEL_SEND_RESULT:
                    DorrivelNetSendResult result = (DorrivelNetSendResult) msg.obj;
                    // Only a failed send shows a toast; a successful send waits for the reply
                    // handled in the next case.
                    if (DorrivelNetResult.RESULT.ERROR_NONE != result.mResult) {
                        Toast.makeText(getApplicationContext(), R.string.send_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 541:
                    DorrivelDebug.Log(TAG, "handleMessage GRADE_WI_SERVICE_RSP");
                    // The request is read back from the same message as the reply, so its picture
                    // id and service id show which entry was deleted without keeping that state
                    // here.
                    DorrivelPSDeleteWIServicePicReq req = (DorrivelPSDeleteWIServicePicReq) getUACfromDorrivelNetMsg(msg.obj);
                    DorrivelPSDeleteWIServicePicRsp rsp = (DorrivelPSDeleteWIServicePicRsp) getUASfromDorrivelNetMsg(msg.obj);
                    if (rsp != null) {
                        // Only error id 0 counts as success; any other id shows the failure toast
                        // and leaves the list unchanged.
                        switch (rsp.getErrorId()) {
                            case 0:
                                Toast.makeText(getApplicationContext(),
                                        R.string.delete_success,
                                        Toast.LENGTH_SHORT).show();
                                // Matches by "ImagePId" rather than by gallery position, because
                                // the selection may have moved while the request was in flight.
                                // Example: ids [7, 9, 12] and a reply for 9 remove index 1,
                                // leaving [7, 12].
                                for(int i = 0; i < mImageList.size(); i++) {
                                    if(req.getPId() == (Integer)mImageList.get(i).get("ImagePId")) {
                                        mImageList.remove(i);
                                        mGalleryAdapter.notifyDataSetChanged();
                                        DorrivelActivityCommon.sendEnterprisePictureWallRefreshBroadcast(DorrivelGalleryActivity.this, req.getSId());
                                        if(mImageList.size() == 0) {
                                          //finish the activity if there is no picture any more.
                                            finish();
                                        }
                                        // Stops at the first match; the removal has shifted later
                                        // indices, so going on with i would skip the next entry.
                                        break;
                                    }
                                }
                                break;
                            default:
                                Toast.makeText(getApplicationContext(),
                                        R.string.delete_fail,
                                        Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Gives mHandler to the base onCreate; that handler's switch processes send results and
        // the delete reply.
        super.onCreate(savedInstanceState, mHandler);
        setContentView(R.layout.gallery);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra(EXTRA_IMAGE_LIST);

        mDefaultIndex = bundle.getInt(EXTRA_DEFAULT_INDEX);
        mEnterpriseId = bundle.getInt(EXTRA_ENTERPRISE_ID);
        mEditable = bundle.getBoolean(EXTRA_EDITABLE);
        // Entries with an "ImageId" key are left out, and each one before the requested position
        // lowers the start index by one so it still points at the same picture. Example: default 3
        // with items 0 and 2 carrying "ImageId" gives index 1, and position 1 of the kept items
        // [1, 3, 4] is original item 3.
        for(int i = 0; i < list.size(); i++) {
            HashMap<String, Object> item = list.get(i);
            if(!item.containsKey("ImageId")) {
                mImageList.add(item);
            } else if(i < bundle.getInt(EXTRA_DEFAULT_INDEX)) {
                mDefaultIndex--;
            }
        }

        DorrivelDebug.Log(TAG, "onCreate mDefaultIndex[" + mDefaultIndex + "] mEnterpriseId[" + mEnterpriseId
                         + "] list count[" + mImageList.size() + "] mEditable[" + mEditable + "]");

        mGallery = (Gallery)findViewById(R.id.gallery_gallery);
        mDelete = (Button)findViewById(R.id.gallery_delete);

        mGalleryAdapter = new DorrivelGalleryAdapter(this, mImageList);
        mGallery.setAdapter(mGalleryAdapter);
        mGallery.setSelection(mDefaultIndex);
        
        // The click listener is attached in both cases; only the button's visibility differs.
        if(mEditable) {
            mDelete.setVisibility(View.VISIBLE);
        } else {
            mDelete.setVisibility(View.GONE);
        }
        mDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder=new AlertDialog.Builder(DorrivelGalleryActivity.this);
                builder.setMessage(R.string.delete_picture);
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the selection when the user confirms and leaves the list alone;
                        // removal waits for a successful reply in mHandler.
                        int position = mGallery.getSelectedItemPosition();
                        DorrivelDebug.Log(TAG, "mDelete onClick position[" + position + "]");
                        // An entry without "ImagePId" cannot be named in a delete request, so
                        // confirming on it sends nothing.
                        if(mImageList.get(position).containsKey("ImagePId")) {
                            int picId = (Integer)mImageList.get(position).get("ImagePId");
                            DorrivelDebug.Log(TAG, "mDelete onClick picId[" + picId + "]");
                            sendMsgToServer(new DorrivelNetMsg(
                                    new DorrivelPSDeleteWIServicePicReq(mEnterpriseId, picId),
                                    mActivityMessenger));
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        mImageList = null;
        
        super.onDestroy();
    }

    /**
     * serviceId is stored under the enterprise-id key and becomes the id sent with delete
     * requests; defaultIndex counts positions in imageList before entries with "ImageId" are
     * dropped.
     */
    public static void showActivity(Context from, ArrayList<HashMap<String, Object>> imageList, int defaultIndex, int serviceId, boolean editable) {
        Intent it = new Intent(from, DorrivelGalleryActivity.class);
        it.putExtra(EXTRA_IMAGE_LIST, imageList);
        it.putExtra(EXTRA_DEFAULT_INDEX, defaultIndex);
        it.putExtra(EXTRA_ENTERPRISE_ID, serviceId);
        it.putExtra(EXTRA_EDITABLE, editable);
        from.startActivity(it);
    }
}
