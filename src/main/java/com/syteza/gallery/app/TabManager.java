/*
 * Drives the two-tab footer that switches the gallery between its time view and its album view. A
 * click on the inactive tab asks the StateManager to activate the matching page stack and then
 * restyles both tabs; a click on the album tab while it is already active steps back within the
 * album pages instead. mTabIndex records the selected tab and is set before the StateManager
 * switch runs.
 */
package com.syteza.gallery.app;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.syteza.gallery.R;

public class TabManager implements View.OnClickListener {

    /**
     * TAB_TIME leads to the main page stack, TAB_ALBUM to the folder page stack.
     */
    public enum TabIndex {TAB_TIME,TAB_ALBUM}
    private View mRoot;
    private View mTimeTab;
    private View mAlbumSetTab;

    private TextView mTimeTextView;
    private TextView mAlbumSetTextView;

    private StateManager mStateManager;
    private AbstractGalleryActivity mActivity;

    /**
     * Starts on TAB_TIME, so tapping the time tab does nothing until the index changes.
     */
    private TabIndex mTabIndex = TabIndex.TAB_TIME;
    /**
     * Fades for showing and hiding the footer; each is reset before it runs so the same Animation
     * object can be restarted.
     */
    private Animation mContainerAnimIn = new AlphaAnimation(0f, 1f);
    private Animation mContainerAnimOut = new AlphaAnimation(1f, 0f);

    private ImageView tab_photo_view;
    private ImageView tab_albumset_view;

    private int mCursorWidth;
    private int tabBarHeight;



    /**
     * Must be built after the activity's layout holds R.id.footer and its StateManager exists,
     * since both are looked up right away.
     */
    public TabManager(AbstractGalleryActivity activity){
        mActivity = (AbstractGalleryActivity) activity;
        mStateManager = mActivity.getStateManager();
        initTabView();
    }

    private void initTabView(){
        mRoot = mActivity.findViewById(R.id.footer);
        mTimeTab = mRoot.findViewById(R.id.tab_time);
        tab_photo_view = (ImageView) mTimeTab.findViewById(R.id.tab_photo_view);
        mTimeTextView = (TextView) mTimeTab.findViewById(R.id.tab_time_text);
        mTimeTab.setOnClickListener(this);
        mAlbumSetTab = mRoot.findViewById(R.id.tab_albumset);
        tab_albumset_view = (ImageView)mAlbumSetTab.findViewById(R.id.tab_albumset_view);
        mAlbumSetTextView = (TextView) mAlbumSetTab.findViewById(R.id.tab_albumset_text);
        mAlbumSetTab.setOnClickListener(this);
        tabBarHeight = (int) mActivity.getResources().getDimensionPixelSize(R.dimen.tab_height);

    }

    public int getTabHeight(){
        return tabBarHeight;
    }

    /**
     * Only records the index and restyles the tabs, without switching stacks: the chosen tab gets
     * its light icon and highlight text color, the other its normal ones.
     */
    public void updateTabIndex(TabIndex index){
        reset();
        mTabIndex = index;
        if(index == TabIndex.TAB_TIME){
            tab_photo_view.setBackgroundResource(R.drawable.tab_photo_light);
            tab_albumset_view.setBackgroundResource(R.drawable.tab_albumset_normal);
            mTimeTextView.setTextColor(mActivity.getResources().getColor(R.color.photo_text_color_hi));
            mAlbumSetTextView.setTextColor(mActivity.getResources().getColor(R.color.photo_text_color));
        }else if(index == TabIndex.TAB_ALBUM){
            tab_albumset_view.setBackgroundResource(R.drawable.tab_albumset_light);
            tab_photo_view.setBackgroundResource(R.drawable.tab_photo_normal);
            mAlbumSetTextView.setTextColor(mActivity.getResources().getColor(R.color.photo_text_color_hi));
            mTimeTextView.setTextColor(mActivity.getResources().getColor(R.color.photo_text_color));
        }

    }

    private void reset(){
    }

    /**
     * While an AlbumSetPage is on top the album tab shows the fixed all-albums label; otherwise it
     * takes text, except names starting with "continuous_IMG_", which leave the label unchanged.
     */
    public void setTabIndicatorText(String text) {
        if (mActivity.getStateManager().getTopStateNotEmpty() instanceof AlbumSetPage) {
            mAlbumSetTextView.setText(R.string.tab_all_albums);
        } else if (!text.startsWith("continuous_IMG_")) {
            mAlbumSetTextView.setText(text);
        }
    }

    /**
     * When hidden, the footer is INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    public void showTab(boolean show){
        if (show) {
            mRoot.clearAnimation();
            mContainerAnimIn.reset();
            mRoot.startAnimation(mContainerAnimIn);
            mRoot.setVisibility(View.VISIBLE);
        } else {
            mRoot.clearAnimation();
            mContainerAnimOut.reset();
            mRoot.startAnimation(mContainerAnimOut);
            mRoot.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Records the target tab, then activates its stack; restyling the tabs is left to the caller.
     */
    private void switchTo(TabIndex index){
        mTabIndex = index;
        if(index == TabIndex.TAB_TIME){
            mStateManager.switchToMainPage();
        }
        else if( index == TabIndex.TAB_ALBUM ){
            mStateManager.switchToFolderPage();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tab_time:
                if(mTabIndex == TabIndex.TAB_TIME){
                    return;
                }
                switchTo(TabIndex.TAB_TIME);
                break;
            case R.id.tab_albumset:
                // Re-tapping the active album tab acts as back: with several pages the top one
                // backs out, and with one page only an AlbumPage in view-content mode does. The
                // early return leaves the tab styling as it was.
                if(mTabIndex == TabIndex.TAB_ALBUM){
                    StateManager stateManager = mActivity.getStateManager();
                    if (stateManager != null) {
                        int stateCount = stateManager.getStateCount();
                        if (stateCount > 1) {
                            ActivityState currentState = stateManager.getTopState();
                            if (currentState != null) {
                                currentState.onBackPressed();
                            }
                        } else if (stateCount == 1) {
                            if(mActivity.isViewContent()) {
                                ActivityState currentState = stateManager.getTopState();
                                if (currentState != null && currentState instanceof AlbumPage) {
                                    currentState.onBackPressed();
                                }
                            }
                        }
                    }
                    return;
                }
                switchTo(TabIndex.TAB_ALBUM);
                break;
            default:
                break;
        }
        // Reached only after a switch, to restyle both tabs for the new index.
        updateTabIndex(mTabIndex);
    }

    public View getmRoot() {
        return mRoot;
    }

    /**
     * Replaces only the view that showTab animates and getmRoot returns; click listeners stay on
     * the tabs found in initTabView.
     */
    public void setmRoot(View mRoot) {
        this.mRoot = mRoot;
    }

    /**
     * Switches by position, 0 for time and 1 for album, ignoring any other value; unlike onClick,
     * it switches even when that tab is already selected.
     */
    public void switchTab(int index) {
        if(index == 0) {
            switchTo(TabIndex.TAB_TIME);
            updateTabIndex(TabIndex.TAB_TIME);
            return;
        } else if(index == 1) {
            switchTo(TabIndex.TAB_ALBUM);
            updateTabIndex(TabIndex.TAB_ALBUM);
            return;
        }
    }
}
