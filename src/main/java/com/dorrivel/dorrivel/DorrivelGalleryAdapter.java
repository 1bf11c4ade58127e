/*
 * Supplies gallery views for a list of picture maps, each view showing the map's "Image" path
 * loaded through the shared AsyncDataLoader. The list is the caller's own object, so after the
 * caller removes an entry it must call notifyDataSetChanged for getCount and getView to follow.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.ArrayList;
import java.util.HashMap;

public class DorrivelGalleryAdapter extends BaseAdapter {
    private final static String TAG = "DorrivelGalleryAdapter";
    /**
     * Same reference as the caller's list and never copied here, so size() reflects every change
     * the caller makes.
     */
    private ArrayList<HashMap<String, Object>> mImageList = null;
    private Context mContext = null;
    private AsyncDataLoader mAsyncDataLoader = null;

    public DorrivelGalleryAdapter(Context context, ArrayList<HashMap<String, Object>> list){
        mContext = context;
        mImageList = list;
        this.mAsyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(context);
        // Sets the shared loader's limit from 0 to the list size at construction time; the limit
        // is not updated later when the list shrinks.
        this.mAsyncDataLoader.setLoadLimit(0, mImageList.size());
    }

    @Override
    public int getCount() {        
        return mImageList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view from the gallery is reused; only a missing one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gallery_item, null);
        }
        final ImageView img = (ImageView)convertView.findViewById(R.id.gallery_item_picture);
        String picUrlPath = (String)mImageList.get(position).get("Image");
        Drawable contentImage = null;
        img.setTag(picUrlPath);

        // A cached image is returned at once; otherwise the callback fills the view later and the
        // default icon is shown meanwhile. A recycled view ignores a late callback for its old
        // position: its tag names the picture it shows now.
        contentImage = AsyncDataLoader.getAsyncLoaderInstance(mContext)
                .loadImage(position, picUrlPath, null, null,
                        new AsyncDataLoader.LoadImageCallback() {
            @Override
            public void loadImageFinished(Drawable drawable, String path) {
                DorrivelDebug.Log(TAG, "loadImageFinished : " + path);
                // A failed load leaves the placeholder set below in place.
                if(drawable == null) {                    
                    DorrivelDebug.Log(TAG, "loadImageFinished use default");
                } else if (img != null && picUrlPath.equals(img.getTag())){
                    DorrivelDebug.Log(TAG, "loadImageFinished setImageDrawable");
                    // Clears the current drawable before the loaded one is set.
                    img.setImageResource(0);
                    img.setImageDrawable(drawable);
                }
            }
        });
        if(contentImage == null) {
            img.setImageResource(R.drawable.default_company_icon);
        } else {
            img.setImageDrawable(contentImage);
        }

        return convertView;
    }

}
