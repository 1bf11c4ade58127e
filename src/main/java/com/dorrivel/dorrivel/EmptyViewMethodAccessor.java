package com.dorrivel.dorrivel;

import android.view.View;

/**
 * Lets a list view take an empty view set through the normal setter or set it internally.
 */
public interface EmptyViewMethodAccessor {
    /**
     * Sets the empty view of the associated adapter view.
     *
     * @param emptyView The new empty view
     */
    public void setEmptyView(View emptyView);

    /**
     * Sets the mEmptyView member of the AdapterView instance.
     * Derived classes should override this method to set mEmptyView instead of
     * directly accessing it.
     *
     * @param emptyView The new empty view
     */
    public void setEmptyViewInternal(View emptyView);
}
