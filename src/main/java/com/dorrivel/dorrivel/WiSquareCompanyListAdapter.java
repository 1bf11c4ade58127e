/*
 * Binds cursor rows of enterprises to list items showing a logo, server name, enterprise name and
 * followed marker. Rows with a logo URL register their id, server name, URL and LogoImage column
 * with the AsyncDataLoader and request the image. A drawable returned at once is shown, and a
 * later callback sets the logo on the view captured at bind time. Rows without a URL show the
 * default company icon.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

public class WiSquareCompanyListAdapter extends CursorAdapter {
    
     private static final String TAG = "WiSquareCompanyListAdapter";
     
     private Context mContext = null;
     private Drawable mDefaultLogo;
     private AsyncDataLoader mAsyncDataLoader;
     LayoutInflater mInflater;
     
     public WiSquareCompanyListAdapter(Context context, Cursor c) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mAsyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(context);
        // The loader's limit is set only here, from 0 to the row count of the cursor given at
        // construction.
        mAsyncDataLoader.setLoadLimit(0,c.getCount());
        // Passed to the loader as the default image for every request.
        mDefaultLogo = context.getResources().getDrawable(R.drawable.default_company_icon);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
         
         final ImageView logo = (ImageView)view.findViewById(R.id.company_list_item_image);
         TextView serverName = (TextView)view.findViewById(R.id.company_list_item_server_name);
         TextView subInfo = (TextView)view.findViewById(R.id.company_list_item_sub_info);
         ImageView followedFlag = (ImageView)view.findViewById(R.id.followed_image);
         String logoUrl = cursor.getString(cursor.getColumnIndex("LogoUrl"));
         
         if(!DorrivelUtil.isNullString(logoUrl)){
           logo.setImageResource(R.drawable.default_company_icon);    
           mAsyncDataLoader.addNameAndUrlInDB(cursor.getInt(cursor.getColumnIndex("EnterpriseId")), 
                  cursor.getString(cursor.getColumnIndex("ServerName")), 
                  logoUrl, 
                  cursor.getString(cursor.getColumnIndex("LogoImage")));
           
           Drawable drawableLogo = mAsyncDataLoader.loadImageAndText(-1,
                  cursor.getInt(cursor.getColumnIndex("EnterpriseId")),mDefaultLogo, 
                  new AsyncDataLoader.LoadTextAndImageCallBack(){
                   @Override
                    public void loadTextAndImageFinished(Drawable obj, Integer enterpriseId) {
                         // The callback closes over the logo view from this bind, and on a
                         // non-null image also calls notifyDataSetChanged so the list rebinds.
                         if (obj != null) {
                                    logo.setImageDrawable(obj);
                                   notifyDataSetChanged();
                                }
                    }
           });
                    
           if(drawableLogo != null){
               logo.setImageDrawable(drawableLogo); 
           }else{
                logo.setImageResource(R.drawable.default_company_icon);  
           }
           
         }else{
             logo.setImageResource(R.drawable.default_company_icon);      
         }
         // Subscribed equal to 1 shows the followed marker; any other value hides it with GONE so
         // it takes no space.
         if(cursor.getInt(cursor.getColumnIndex("Subscribed"))==1){
            followedFlag.setVisibility(View.VISIBLE);
         }else{
            followedFlag.setVisibility(View.GONE);
         }
         serverName.setText(cursor.getString(cursor.getColumnIndex("ServerName")));
         subInfo.setText(cursor.getString(cursor.getColumnIndex("EnterpriseName"))); 
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing parent with attachToRoot false keeps the layout's root parameters while leaving
        // the list to add the view itself.
        return mInflater.inflate(R.layout.company_list_item, parent, false);  
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Only logs the filter text; the query itself is the base class's.
        DorrivelDebug.Log(TAG, "runQueryOnBackgroundThread constraint["+constraint+"]");
        return super.runQueryOnBackgroundThread(constraint);
    }
    
}
