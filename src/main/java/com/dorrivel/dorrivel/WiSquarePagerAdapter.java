/*
 * Splits category cursor rows into pages of grids for a ViewPager, sizing each grid so its items
 * fit the screen. The constructor first inflates a throwaway page to run initGridViewSetting,
 * which sets mItemsPerPage from the display's size in dp, then builds all pages up front, filling
 * each grid with the Pic and Name of its slice of rows. Clicking a grid item maps its page tag and
 * position back to a cursor row and opens the company screen for that category. Built pages live
 * in mListViews and are only added to or removed from the pager.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WiSquarePagerAdapter extends PagerAdapter {

    /**
     * Heights in dp of screen parts subtracted from the display height before rows are counted.
     */
    public static final int TITLEBAR_HEIGHT = 44;

    public static final int SEARCH_BAR_HEIGHT = 34;

    public static final int TABBAR_HEIGHT = 44;

    /**
     * Item size in dp; the gap constant below is used both between columns and between rows.
     */
    public static final int GRIDVIEW_ITEM_WIDTH = 100;

    public static final int GRIDVIEW_ITEM_HEIGHT = 100;

    public static final int GRIDVIEW_ITEM_HORIZONTAL_GAP = 6;

    public static final int PAGE_COUNT_HEIGHT = 20;

    public static final int STATUSBAR_HEIGHT = 24;

    private static final String TAG = "WiSquarePagerAdapter";

    private Context mContext = null;

    LayoutInflater mInflater = null;

    ArrayList<View> mListViews = new ArrayList<View>();

    ArrayList<ImageView> mPageBackgrounds = new ArrayList<ImageView>();

    /**
     * Zero until initGridViewSetting runs, and the page count divides by it, so it must be set
     * before pages are built.
     */
    private int mItemsPerPage = 0;

    Cursor mCursor;

    Display mDisplay;

    public WiSquarePagerAdapter(Context context, Cursor cursor, Display display) {

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mCursor = cursor;
        mDisplay = display;
        {
            /* computes mItemsPerPage before the pages are built */
            View temp = mInflater.inflate(R.layout.wi_square_pager, null);
            GridView grid = (GridView) temp.findViewById(R.id.wi_square_pager_gridview);
            initGridViewSetting(mDisplay, grid);
        }
        AsyncDataLoader.getAsyncLoaderInstance(mContext).setLoadLimit(0,mCursor.getCount());
        DorrivelDebug.Log(TAG, "WiSquarePagerAdapter getCount[" + mCursor.getCount() + "]");

        if (mCursor.getCount() > 0) {

            // Ceiling division: with 25 rows and 12 per page, (25 + 11) / 12 = 3 pages, the last
            // holding one item.
            int pageCount = (mCursor.getCount() + mItemsPerPage - 1) / mItemsPerPage;

            for (int i = 0; i < pageCount; i++) {

                View page = mInflater.inflate(R.layout.wi_square_pager, null);

                GridView grid = (GridView) page.findViewById(R.id.wi_square_pager_gridview);
                initGridViewSetting(mDisplay, grid);

                ImageView image = (ImageView) page.findViewById(R.id.wi_square_pager_bg);

                ArrayList<Map<String, String>> itemList = new ArrayList<Map<String, String>>();

                // The absolute row is mItemsPerPage * i + j; the second bound stops the last page
                // at the final row.
                for (int j = 0; j < mItemsPerPage && (mItemsPerPage * i + j) < mCursor.getCount(); j++) {
                    mCursor.moveToPosition(mItemsPerPage * i + j);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("PIC", mCursor.getString(mCursor.getColumnIndex("Pic")));
                    map.put("TITLE", mCursor.getString(mCursor.getColumnIndex("Name")));
                    itemList.add(map);
                }
                WiSquarePagerItemAdapter itemListAdapter = new WiSquarePagerItemAdapter(context,
                        itemList);

                grid.setAdapter(itemListAdapter);
                // The page number tagged on the grid lets the click listener recover the absolute
                // row.
                grid.setTag(Integer.valueOf(i));

                mListViews.add(page);
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        GridView grid = (GridView) parent;
                        int page = ((Integer) grid.getTag()).intValue();

                        DorrivelDebug.Log(TAG, "onItemClick page[" + page + "] position[" + position
                                + "]");
                        // With 12 per page, position 3 on page 2 is row 27; this moves the shared
                        // cursor.
                        mCursor.moveToPosition(mItemsPerPage * page + position);
                        WiSquareCompanyActivity.showActivity(mContext, mCursor.getInt(mCursor
                                .getColumnIndex("CatalogId")), mCursor.getString(mCursor
                                .getColumnIndex("Name")), mCursor.getInt(mCursor
                                .getColumnIndex("ServiceCount")));
                    }
                });
                mPageBackgrounds.add(image);
            }
        }

    }

    /**
     * Sets the background on every page's background image; WiSquareActivity calls it after
     * construction in landscape.
     */
    public void updateGridViewBackground(int resid) {
        for (ImageView image : mPageBackgrounds) {
            image.setBackgroundResource(resid);
        }
    }

    /**
     * Removes the page from the pager but keeps it in mListViews, so instantiateItem can add the
     * same view back later.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(mListViews.get(position));
    }

    @Override
    public void finishUpdate(View container) {

    }

    @Override
    public int getCount() {
        return mListViews.size();
    }

    /**
     * The page view itself is the key object, which matches the identity check in
     * isViewFromObject.
     */
    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(mListViews.get(position), 0);
        return mListViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {

    }

    public void initGridViewSetting(Display display, GridView grid) {
        int width = display.getWidth();
        int height = display.getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        DorrivelDebug.Log(TAG, "initGridViewSetting densityDpi[" + metrics.densityDpi
                + "] metrics.density[" + metrics.density + "]");

        // Only a default branch, so every density takes the same path.
        switch (metrics.densityDpi) {
        default: {

            int dpWidth = (int) (width / metrics.density);
            int dpHeight = (int) (height / metrics.density);
            DorrivelDebug.Log(TAG, "initGridViewSetting dpWidth[" + dpWidth + "] dpHeight["
                    + dpHeight + "]");
            // n items need only n - 1 gaps, hence the gap added on top; 360 dp wide gives (360 +
            // 6) / 106 = 3 columns, and at least 1.
            int colItems = (dpWidth + GRIDVIEW_ITEM_HORIZONTAL_GAP)
                    / (GRIDVIEW_ITEM_WIDTH + GRIDVIEW_ITEM_HORIZONTAL_GAP);
            if (colItems < 1)
                colItems = 1;

            // The bars take 166 dp in all; 640 dp high gives (640 - 166 + 6) / 106 = 4 rows, and
            // at least 1.
            int rowItems = ((dpHeight - STATUSBAR_HEIGHT - TITLEBAR_HEIGHT - TABBAR_HEIGHT - PAGE_COUNT_HEIGHT - SEARCH_BAR_HEIGHT) + GRIDVIEW_ITEM_HORIZONTAL_GAP)
                    / (GRIDVIEW_ITEM_HEIGHT + GRIDVIEW_ITEM_HORIZONTAL_GAP);
            if (rowItems < 1)
                rowItems = 1;

            DorrivelDebug
                    .Log(TAG, "initGridViewSetting colItems[" + colItems + "] rowItems["
                            + rowItems + "]");

            int paddHorizontal = (int) (((dpWidth - colItems * GRIDVIEW_ITEM_WIDTH - (colItems - 1)
                    * GRIDVIEW_ITEM_HORIZONTAL_GAP) / 2) * metrics.density);
            int paddVertical = (int) (((dpHeight - rowItems * GRIDVIEW_ITEM_HEIGHT)) / 2 * metrics.density);

            DorrivelDebug.Log(TAG, "initGridViewSetting padding[" + paddHorizontal
                    + "] paddVertical[" + paddVertical + "]");

            // Sizes in dp are turned back into pixels by multiplying by density; STRETCH_SPACING
            // spreads extra width into the gaps between columns.
            grid.setPadding(0, 0, 0, 0);
            grid.setHorizontalSpacing((int) (GRIDVIEW_ITEM_HORIZONTAL_GAP * metrics.density));
            grid.setVerticalSpacing((int) (GRIDVIEW_ITEM_HORIZONTAL_GAP * metrics.density));
            grid.setNumColumns(colItems);
            grid.setColumnWidth((int) (GRIDVIEW_ITEM_WIDTH * metrics.density));
            grid.setStretchMode(GridView.STRETCH_SPACING);
            // 3 columns by 4 rows gives 12 items per page; each call overwrites the field.
            mItemsPerPage = colItems * rowItems;
        }
        }
    }
}
