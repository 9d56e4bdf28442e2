package com.syteza.gallery.filtershow.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.filtershow.filters.FilterRepresentation;
import com.syteza.gallery.filtershow.imageshow.MasterImage;

/**
 * The entries of one tool list (looks, borders, adjustments, captions, versions). A click on an
 * entry shows its representation in the editor and selects it; a versions entry of a tool with
 * a panel of its own opens that panel.
 */
public class CategoryAdapter extends ArrayAdapter<Action> {
    private final FilterShowActivity mActivity;
    private final String mAddButtonText;
    private int mSelectedPosition = -1;
    private int mOrientation = IconView.VERTICAL;
    private int mPanelCode = -1;
    private View mContainer;
    private View mScrollView;

    /**
     * addButtonText non-null gives the list an add button with that text.
     */
    public CategoryAdapter(FilterShowActivity activity, String addButtonText) {
        super(activity, 0);
        mActivity = activity;
        mAddButtonText = addButtonText;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setContainer(View container) {
        mContainer = container;
    }

    public void setScrollView(View scrollView) {
        mScrollView = scrollView;
    }

    public boolean showAddButton() {
        return mAddButtonText != null;
    }

    public String getAddButtonText() {
        return mAddButtonText;
    }

    /**
     * Selects the entry whose representation is applied to the image, if any, for the panel with
     * the given MainPanel code.
     */
    public void initializeSelection(int panelCode) {
        mPanelCode = panelCode;
        mSelectedPosition = -1;
        for (FilterRepresentation rep : MasterImage.getImage().getRepresentations()) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).getRepresentation() == rep) {
                    mSelectedPosition = i;
                }
            }
        }
    }

    public boolean isSelected(View view) {
        return mSelectedPosition >= 0 && mSelectedPosition < getCount()
                && getItem(mSelectedPosition).getView() == view;
    }

    void onItemClick(Action action) {
        if (mPanelCode == MainPanel.VERSIONS
                && mActivity.showToolPanel(action.getRepresentation())) {
            return;
        }
        mSelectedPosition = getPosition(action);
        if (mPanelCode == MainPanel.FILTERS_ADD) {
            FilterShowActivity.mScrollIndex = mSelectedPosition;
        }
        mActivity.showRepresentation(action.getRepresentation());
        if (mContainer != null) {
            mContainer.invalidate();
            if (mContainer instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) mContainer;
                for (int i = 0; i < group.getChildCount(); i++) {
                    group.getChildAt(i).invalidate();
                }
            }
        }
        View view = action.getView();
        if (mScrollView instanceof ViewGroup && view != null) {
            // Scrolls the list so the chosen entry is fully shown.
            ((ViewGroup) mScrollView).requestChildFocus(view, view);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryView view = convertView instanceof CategoryView
                ? (CategoryView) convertView : new CategoryView(getContext());
        view.setOrientation(mOrientation);
        view.setAction(getItem(position), this);
        return view;
    }
}
