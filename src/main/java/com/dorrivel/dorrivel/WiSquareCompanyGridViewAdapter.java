/*
 * Adapts a list of enterprise maps to grid cells that show a logo, a name and a followed marker.
 * Each map is read by key: EnterpriseId as an Integer, enterprise_infor holding name, logo URL and
 * path, and Subscribed as an Integer. Each bind registers the enterprise's name and logo details
 * with the AsyncDataLoader, asks it for the image, and shows either the drawable it returns at
 * once or a default logo. A later callback finds the cell by its enterprise id tag and sets the
 * loaded image.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrivel.dorrivel.sys.DorrivelStruct;

import java.util.ArrayList;
import java.util.HashMap;

public class WiSquareCompanyGridViewAdapter extends BaseAdapter{
   
    private Context mContext = null;
    private LayoutInflater mInflater;
    private GridView mGridView;
    /**
     * Obtained once in the constructor, which gives it a load limit from 0 to the list size.
     */
    private AsyncDataLoader mAsyncDataLoader;
    private Drawable mDefaultLogo;
    private ArrayList<HashMap<String,Object>> mList;

    public WiSquareCompanyGridViewAdapter(Context context, ArrayList<HashMap<String,Object>> list,GridView grid)  
    {  
        mContext = context;
        mGridView = grid;
        mList= list;
        mInflater = LayoutInflater.from(mContext);
        mAsyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(mContext);
        mAsyncDataLoader.setLoadLimit(0,mList.size());
    }       

    public int getCount()  {  
        return mList.size();  
    }

    public Object getItem(int position) {  
        return mList.get(position);  
    }

    /**
     * The position doubles as the id, so ids hold only while the list order stays the same.
     */
    public long getItemId(int position) {
        return position;  
    }
    
    public View getView(final int position, View convertView, ViewGroup parent)   
    {        
        ViewHolder infor;  
        // Recycled cells reuse the holder stored in their tag; new ones inflate the layout and
        // look up their three views once.
        if (convertView == null){         
      
          convertView = mInflater.inflate(R.layout.wi_square_gridview_item, null); 
          infor = new ViewHolder();
          infor.mLogo = (ImageView)convertView.findViewById(R.id.gridview_logo);
          infor.mName = (TextView)convertView.findViewById(R.id.gridview_name);
          // Taken from each newly inflated layout's logo image and passed to the loader as its
          // default.
          mDefaultLogo = infor.mLogo.getDrawable();
          infor.mFollowedFlag = (ImageView)convertView.findViewById(R.id.grid_followed_image);
          convertView.setTag(infor);            
        }else{
          infor = (ViewHolder)convertView.getTag();
        }
        
        Integer eid = (Integer)(mList.get(position).get("EnterpriseId"));
        // A recycled cell's tag is replaced here, so a late image for its old enterprise no longer
        // finds it by tag.
        infor.mLogo.setTag(eid);
        DorrivelStruct.EnterpriseNameAndLogoURL enterpriseInfor = (DorrivelStruct.EnterpriseNameAndLogoURL)mList.get(position).get("enterprise_infor");
        infor.mName.setText(enterpriseInfor.name);
        AsyncDataLoader.getAsyncLoaderInstance(mContext).addNameAndUrlInDB(eid, enterpriseInfor.name, enterpriseInfor.logoUrl, enterpriseInfor.logoPath);
        Drawable drawableLogo = mAsyncDataLoader.loadImageAndText(position,eid,mDefaultLogo, new AsyncDataLoader.LoadTextAndImageCallBack(){
            public void loadTextAndImageFinished(Drawable obj, Integer enterpriseId){
                // The callback's enterpriseId is looked up as a view tag, the one set on the logo
                // above; if no visible view carries it the image is dropped, but the
                // grid is still refreshed.
                ImageView imageViewByTag = (ImageView) mGridView.findViewWithTag(enterpriseId);
                if(obj != null){
                    if (imageViewByTag != null) {
                      imageViewByTag.setImageDrawable(obj);
                    }
                   notifyDataSetChanged();
                 }
              }                
        });
        // A null result shows brand_logo_default; otherwise the drawable returned right away is
        // shown.
        if(drawableLogo==null){
           infor.mLogo.setImageResource(R.drawable.brand_logo_default);    
        }else{
           infor.mLogo.setImageDrawable(drawableLogo);
        }
        
        // Subscribed must be an Integer; 1 shows the followed marker, any other value hides it
        // with GONE so it takes no space.
        if(((Integer)mList.get(position).get("Subscribed")).intValue()==1){
           infor.mFollowedFlag.setVisibility(View.VISIBLE);
        }else{
           infor.mFollowedFlag.setVisibility(View.GONE);
        }
        return convertView;  
    }  

     
    static class ViewHolder
    {
        ImageView mLogo;
        TextView  mName;
        ImageView mFollowedFlag;
    }  
}
