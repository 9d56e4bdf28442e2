/*
 * Builds the editor's bottom tool panel as a fragment whose look and behaviour come from one
 * integer panel code. The code given to setAdapter before attach drives everything: onAttach
 * passes it to loadAdapter, which fetches a CategoryAdapter or an editor action from
 * FilterShowActivity. onCreateView then inflates the layout for that code and wires it, either to
 * the adapter (list track), to the looks style tabs, to four rotate/mirror buttons, or to the crop
 * aspect buttons. Crop selection lives in mCurrentSelected and is copied into static fields on
 * FilterShowActivity, so a rebuild after a screen change can restore it. The public static fields
 * here belong to no instance and keep their values across panel instances.
 */
package com.syteza.gallery.filtershow.category;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syteza.gallery.R;
import com.syteza.gallery.filtershow.FilterShowActivity;
import com.syteza.gallery.filtershow.editors.EditorCrop;
import com.syteza.gallery.filtershow.editors.EditorPanel;
import com.syteza.gallery.filtershow.filters.FilterRepresentation;
import com.syteza.gallery.filtershow.imageshow.MasterImage;
import com.syteza.gallery.util.Log;

/**
 * Implements View.OnClickListener only for the add button found in the list layouts; every other
 * view gets its own anonymous listener.
 */
public class CategoryPanel extends Fragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "CategoryPanel";
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentAdapter; createCategoryPanel reads
     * it back and hands it to loadAdapter when the fragment is recreated.
     */
    private static final String PARAMETER_TAG = "currentPanel";
    /**
     * Panel code that selects both the adapter in loadAdapter and the layout in
     * createCategoryPanel. It stays 2, the looks panel, when setAdapter is never called. Codes
     * handled here are 0, 1, 2, 3, 4, 6, 7, 8, 9 and 10; any other value loads nothing and
     * inflates nothing.
     */
    private int mCurrentAdapter = 2;
    /**
     * Looked up by id in each list layout. It stays null for layouts without such a button, and
     * updateAddButtonVisibility then returns at once.
     */
    private IconView mAddButton;
    /**
     * Root view handed back from onCreateView; only the branches that inflate a layout assign it.
     */
    private View mMainView = null;
    private boolean mIsVertical = false;

    /**
     * Indices of the four looks tabs. They are passed to setCurrentLooksType and
     * getCategoryLooksAdapter, and updateFilterTypeState switches on them.
     */
    public static final int CLASSIC_LOOKS_STYLE = 0;
    public static final int PORTRAIT_LOOKS_STYLE = 1;
    public static final int DELICACY_LOOKS_STYLE = 2;
    public static final int MOVIE_LOOKS_STYLE = 3;
    /**
     * Static looks index read only by loadAdapter case 3. Nothing in this class writes it, so it
     * holds whatever other code stored there, or 0.
     */
    public static int CURRENT_LOOKS_STYLE = 0;

    /**
     * These carry the same values, -1 and -2, that the rotate and mirror handlers pass to
     * EditorCrop.setCropType and that initGeometry tests. The class compares against the literals,
     * not these constants.
     */
    public static final int CHECK_RORATE = -1;
    public static final int CHECK_MIRROR = -2;

    /**
     * Looks tab labels, assigned only by initLooksPanel when the code is 2; updateFilterTypeState
     * and the tab listeners dereference them.
     */
    private TextView classicStyleTxt;
    private TextView portraitStyleTxt;
    private TextView delicacyStyleTxt;
    private TextView movieStyleTxt;

    /**
     * Adapter of the current panel. loadAdapter and the looks tab clicks replace it. The action
     * codes (1, 6, 8, 9) leave it untouched. refreshAdapter, the init*Panel methods,
     * updateAddButtonVisibility, onDetach and onActivityCreated all read it.
     */
    private CategoryAdapter mAdapter;
    /**
     * Looks list track, set only by initLooksPanel. onDetach uses it to unregister adapters, so
     * for every other panel it stays null and that cleanup is skipped.
     */
    private CategoryTrack panel;
    /**
     * Static marker that the horizontal mirror, rotate, original, free, 1:1 and 4:3 handlers set
     * to 1 through 6 in that order. It is -1 until one of them runs.
     */
    public static int stat = -1;
    /**
     * Static gate read by the rotate, mirror and geometry click handlers: while true they skip
     * their action and counter update. The horizontal handlers still set stat and panelName. This
     * class never writes it.
     */
    public static boolean mutiClick = false;
    /**
     * Static copy of the last code any instance received through setAdapter.
     */
    public static int mCurrentData ;
    /**
     * Static label string set next to stat by the same horizontal crop handlers.
     */
    public static String panelName;

    /**
     * Must run before the fragment attaches. onAttach and onCreateView read mCurrentAdapter, and a
     * later call does not rebuild what they already made.
     */
    public void setAdapter(int currentAdapter) {
        mCurrentAdapter = currentAdapter;
        mCurrentData = currentAdapter;
    }

    /**
     * Selection keys for the crop buttons: 0-4 for the vertical layout, 5-9 for the horizontal
     * one, and 10-13 for the rotate and mirror icons. selection() maps each key to its ImageView
     * and label and stores the key in FilterShowActivity.cropSelected.
     */
    private static final int VERTICAL_ORIGINAL = 0;//原图
    private static final int VERTICAL_FREEDOM = 1;//自由
    private static final int VERTICAL_1TO1 = 2;//1:1
    private static final int VERTICAL_3TO4 = 3;//3:4
    private static final int VERTICAL_9TO16 = 4;//9:16

    private static final int HORIZONTAL_ORIGINAL = 5;//原图
    private static final int HORIZONTAL_FREEDOM = 6;//自由
    private static final int HORIZONTAL_1TO1 = 7;//1:1
    private static final int HORIZONTAL_4TO3 = 8;//4:3
    private static final int HORIZONTAL_16TO9 = 9;//16:9

    /**
     * Rotate and mirror keys come in a horizontal and a vertical form. selection() sets
     * cropVertical from which form it gets.
     */
    private static final int HORIZONTAL_ROTATE_ICON = 10;
    private static final int VERTICAL_ROTATE_ICON = 11;
    private static final int HORIZONTAL_MIRROR_ICON = 12;
    private static final int VERTICAL_MIRROR_ICON = 13;


    /**
     * Filled by initAspectVerticalPanel from the vertical crop layout; selection() reaches them by
     * key.
     */
    ImageView aspectOriginalVertical;
    TextView aspectOriginalVerticalTextView;
    ImageView aspectFreedomVertical;
    TextView aspectFreedomVerticalTextView;
    ImageView aspect1to1Vertical;
    TextView aspect1to1VerticalTextView;
    ImageView aspect3to4Vertical;
    TextView aspect3to4VerticalTextView;
    ImageView aspect9to16Vertical;
    TextView aspect9to16VerticalTextView;
    ImageView  aspectMirrorHorizontal;
    TextView  aspectMirrorHorizontalTextView;
    ImageView aspecMirrorVertical;
    TextView aspecMirrorVerticalTextView;

    /**
     * Filled by initAspectPanelHorizontal from the horizontal crop layout; selection() reaches
     * them by key.
     */
    ImageView aspectOriginalHorizontal;
    TextView aspectOriginalHorizontalTextView;
    ImageView aspectFreedomHorizontal;
    TextView aspectFreedomHorizontalTextView;
    ImageView aspect1to1Horizontal;
    TextView aspect1to1HorizontalTextView;
    ImageView aspect4to3Horizontal;
    TextView aspect4to3HorizontalTextView;
    ImageView aspect16to9Horizontal;
    TextView aspect16to9HorizontalTextView;

    /**
     * Only the pair for the inflated orientation is filled; the other stays null.
     */
    ImageView aspectRotationHorizontal;
    TextView aspectRotationHorizontalTextView;
    ImageView aspectRotationVertical;
    TextView aspectRotationVerticalTextView;

    /**
     * Each flag lets its looks tab call panel.setAdapter only on the first click in this fragment.
     * Later clicks rebind only through initFilterAdapter's setNewAdapter. The classic tab has no
     * flag and calls setAdapter on every click.
     */
    private boolean isPrrtraitAdapterRegist = false;
    private boolean isDelicacyAdapterRegist = false;
    private boolean isMovieAdapterRegist = false;

    /**
     * Key of the crop button now marked. Handlers unmark it with selection(key, false) before
     * marking the new key, so one button shows as selected. The start value -1 hits selection's
     * default branch.
     */
    private int mCurrentSelected = -1;//判断哪个座次

    /**
     * Loads the adapter at attach time, before onCreateView, so the init*Panel methods find
     * mAdapter already set for the list codes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("fixtest","onAttach: " + mCurrentAdapter);
        // loadAdapter casts getActivity() to FilterShowActivity, so the host activity must be of
        // that type.
        loadAdapter(mCurrentAdapter);
    }

    /**
     * 刷新adapter
     */
    public void refreshAdapter() {
        // Always resets the selection with the caption code 10, whatever panel is showing.
        // Panels without a list (crop, draw) have no adapter to refresh.
        if (mAdapter == null) {
            // A null adapter would make both calls below throw; returning leaves the panel as it
            // is.
            return;
        }
        // The selection is reset before notifyDataSetChanged, so the redraw that notification
        // triggers already shows the new selection.
        mAdapter.initializeSelection(10);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Turns a panel code into either an adapter stored in mAdapter (codes 0, 2, 3, 4, 7, 10) or an
     * action whose representation the activity is asked to show (1, 6, 8, 9). List codes pass a
     * number to initializeSelection, and all of them except 4 then call updateCategories. Unknown
     * codes do nothing here except the final add button update.
     */
    public void loadAdapter(int id) {
        FilterShowActivity activity = (FilterShowActivity) getActivity();
        Log.d("cropTEST", "createCategoryPanel: ID " + id);

        switch (id) {
            case 0: {
                // Code 0 takes the borders adapter; a null result is still stored, and the init
                // method later skips binding it.
                CategoryAdapter adapter = activity.getCategoryBordersAdapter();
                mAdapter = adapter;
                if (adapter != null) {
                    adapter.initializeSelection(0);
                }
                activity.updateCategories();
                break;
            }
            case 1: {
                // Codes 1 and 6 run identical steps: the crop action's representation goes to
                // showRepresentation, and no adapter is stored.
                Action action = activity.getCropAction();
                if (action != null) {
                    activity.showRepresentation(action.getRepresentation());
                }
                break;
            }
            case 2: {
                // Code 2 follows the looks type stored in the activity, which the tab clicks
                // update through setCurrentLooksType. A recreated looks panel therefore gets the
                // adapter of the last tab chosen.
                CategoryAdapter adapter = activity
                        .getCategoryLooksAdapter(activity.getCurrentLooksType());
                mAdapter = adapter;
                if (adapter != null) {
                    // Both looks codes and all four tab clicks initialize with 2, not with their
                    // own code.
                    adapter.initializeSelection(2);
                }
                activity.updateCategories();
                break;
            }
            case 3: {
                // Code 3 chooses the looks adapter through the static CURRENT_LOOKS_STYLE rather
                // than the activity's stored type.
                CategoryAdapter adapter = activity
                        .getCategoryLooksAdapter(CURRENT_LOOKS_STYLE);
                mAdapter = adapter;
                if (adapter != null) {
                    adapter.initializeSelection(2);
                }
                activity.updateCategories();
                break;
            }
            case 4: {
                // Code 4 skips updateCategories, unlike the other list codes.
                CategoryAdapter adapter = activity.getCategoryVersionsAdapter();
                mAdapter = adapter;
                if (adapter != null) {
                    adapter.initializeSelection(4);
                }
                break;
            }
            case 6: {
                Action action = activity.getCropAction();
                if (action != null) {
                    activity.showRepresentation(action.getRepresentation());
                }
                break;
            }
            case 7: {
                CategoryAdapter adapter = activity
                        .getCategoryFiltersAdapter();
                mAdapter = adapter;
                if (adapter != null) {
                    adapter.initializeSelection(7);
                }
                activity.updateCategories();
                break;
            }
            case 8: {
                // Codes 8 and 9 both fetch the draw action. They differ only in the type code
                // written onto its representation before it is shown: 0 here, 3 for code 9.
                Action drawAction = activity.getDrawAction();
                if(drawAction != null) {
                    Log.d("fixtest","loadAdapter: DRAW");
                    FilterRepresentation rep = drawAction.getRepresentation();
                    rep.setTypeCode(0);
                    activity.showRepresentation(rep);
                }
                break;
            }
            case 9: {
                // Code 9 reuses getDrawAction, not a separate action.
                Action filterAddAction = activity.getDrawAction();
                if(filterAddAction != null) {
                    FilterRepresentation rep = filterAddAction.getRepresentation();
                    rep.setTypeCode(3);
                    activity.showRepresentation(rep);
                }
                break;
            }
            case 10: {
                // Code 10 stores the caption adapter. refreshAdapter re-initializes with this same
                // number 10.
                CategoryAdapter adapter = activity.getCaptionAdapter();
                mAdapter = adapter;
                if (adapter != null) {
                    adapter.initializeSelection(10);
                }
                activity.updateCategories();
                break;
            }
            default:
                break;
        }
        // Runs for every code so the add button follows the new mAdapter. On a new instance's call
        // from onAttach, mAddButton is still null and the method returns at once.
        updateAddButtonVisibility();
    }

    /**
     * Saves only the panel code; crop selection survives a rebuild through FilterShowActivity's
     * static fields instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAMETER_TAG, mCurrentAdapter);
    }

    /**
     * All view building goes through createCategoryPanel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createCategoryPanel(inflater, container, savedInstanceState);
    }

    /**
     * Builds the view for the current code. Codes with no branch here (5, 8, 9) return
     * mMainView unchanged, which is null for a new instance, so the fragment then has no view.
     * Code 8 only reloads its adapter from saved state.
     */
    public View createCategoryPanel(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The branches test mCurrentAdapter one after another, and at most one matches.
        Log.d("LOOKID","createCategoryPanel: bbb " + mCurrentAdapter);

        // Code 1, the crop panel. The layout orientation is decided first, then the matching
        // aspect layout is inflated, and initGeometry marks a button.
        if (mCurrentAdapter == 1) {
            FilterShowActivity activity = (FilterShowActivity) getActivity();
            // Assumes the activity's current editor is an EditorCrop; the cast throws otherwise.
            EditorCrop e = (EditorCrop)activity.getEditor();
            int layoutId;
            // After a screen change the saved cropVertical wins. When the editor's crop type is
            // -1, the set by the rotate buttons, the previous value is inverted. Otherwise the
            // image counts as portrait only when it is strictly taller than wide: 3000x4000 gives
            // true, and 4000x3000 and 3000x3000 give false.
            if(FilterShowActivity.IS_SCREEN_CHANGE){
                activity.mIsVertical = FilterShowActivity.cropVertical;
            } else if (e.getCropType() == -1){
                activity.mIsVertical = !activity.mIsVertical;
            } else {
                activity.mIsVertical = MasterImage.getImage().
                        getFilteredImage().getWidth() >=
                        MasterImage.getImage().getFilteredImage().getHeight() ? false : true;
            }

            Log.e("cropPanel", " vertical "+activity.mIsVertical);

            if (activity.mIsVertical){
                layoutId = R.layout.filtershow_aspect_panel_vertical;
            } else {
                layoutId = R.layout.filtershow_aspect_panel_horizontal;
            }
            Log.d("LOOKID", "createCategoryPanel: aaa");
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            LinearLayout mainView = (LinearLayout)inflater.inflate(layoutId, container, false);
            mMainView = mainView;
            // On recreation the saved code, not mCurrentAdapter, is loaded again; for code 1 that
            // only re-shows the crop representation.
            if (savedInstanceState != null) {
                int panel = savedInstanceState.getInt(PARAMETER_TAG);
                loadAdapter(panel);
            }
            // Runs after inflation because it binds the aspect buttons before selecting one of
            // them.
            initGeometry(mainView, activity.mIsVertical);
        }

        // Code 2, the looks panel: shared list layout, then tabs and track bound by
        // initLooksPanel.
        if (mCurrentAdapter == 2) {
            LinearLayout mainView = (LinearLayout)
                    inflater.inflate(R.layout.filtershow_category_panel_new, container, false);
            mMainView = mainView;
            if (savedInstanceState != null) {
                int panel = savedInstanceState.getInt(PARAMETER_TAG);
                loadAdapter(panel);
            }
            initLooksPanel(mainView);
        }

        // Code 0 uses the same list layout and binds whatever adapter onAttach loaded.
        if (mCurrentAdapter == 0) {
            LinearLayout mainView = (LinearLayout)
                    inflater.inflate(R.layout.filtershow_category_panel_new, container, false);
            mMainView = mainView;
            if (savedInstanceState != null) {
                int panel = savedInstanceState.getInt(PARAMETER_TAG);
                loadAdapter(panel);

            }
            initBorderPanel(mainView);
        }

        // Code 6 inflates the list layout too. Since loadAdapter stores no adapter for 6,
        // initGeomeryPanel binds only an adapter left in mAdapter from earlier, if any.
        if (mCurrentAdapter == 6) {
            Log.d("bottomTEST","createCategoryPanel: caijian");
            LinearLayout mainView = (LinearLayout)
                    inflater.inflate(R.layout.filtershow_category_panel_new, container, false);
            mMainView = mainView;
            if (savedInstanceState != null) {
                int panel = savedInstanceState.getInt(PARAMETER_TAG);
                loadAdapter(panel);
            }
            initGeomeryPanel(mainView);
        }

        // Code 7 uses the effect layout, whose views carry _effect ids.
        if (mCurrentAdapter == 7) {
            LinearLayout mainView = (LinearLayout)
                    inflater.inflate(R.layout.filtershow_effect_category_panel_new, container, false);
            mMainView = mainView;
            if (savedInstanceState != null) {
                int panel = savedInstanceState.getInt(PARAMETER_TAG);
                loadAdapter(panel);
            }
            initFiltersAddPanel(mainView);
        }

        // Code 8 inflates nothing, so mMainView stays as it was; only a recreated instance reloads
        // its saved code.
        if (mCurrentAdapter == 8) {
            if (savedInstanceState != null) {
                int panel = savedInstanceState.getInt(PARAMETER_TAG);
                Log.d("fixtest","createCategoryPanel:draw ");
                loadAdapter(panel);
            }
        }
        // Code 3 inflates the rotation layout. initFiltersPanel binds only its four buttons, so
        // the looks adapter loaded in onAttach is not attached to any view here.
        if (mCurrentAdapter == 3) {
            LinearLayout mainView = (LinearLayout)
                    inflater.inflate(R.layout.filtershow_rotation_panel, container, false);
            mMainView = mainView;
            if (savedInstanceState != null) {
                int panel = savedInstanceState.getInt(PARAMETER_TAG);
                loadAdapter(panel);
            }
            initFiltersPanel(mainView);
        }

        // Code 4 does no reload from saved state; it binds the versions adapter loaded in
        // onAttach.
        if (mCurrentAdapter == 4) {
            LinearLayout mainView = (LinearLayout)
                    inflater.inflate(R.layout.filtershow_category_panel_new, container, false);
            mMainView = mainView;
            initBorderPanel(mainView);
        }

        // Code 10 uses the effect layout like code 7, with the caption adapter.
        if (mCurrentAdapter == 10) {
            LinearLayout mainView = (LinearLayout)
                    inflater.inflate(R.layout.filtershow_effect_category_panel_new, container, false);
            mMainView = mainView;
            if (savedInstanceState != null) {
                int panel = savedInstanceState.getInt(PARAMETER_TAG);
                loadAdapter(panel);
            }
            initCaptionPanel(mainView);
        }

        // Null when no branch inflated a layout for this instance.
        return mMainView;
    }

    /**
     * Binds the rotation layout's four buttons. Clockwise and counter-clockwise pass true and
     * false to executeRotationAction; horizontal and up-down mirror pass true and false to
     * executeMirrorAction. Each accepted click adds one to the static
     * EditorPanel.mGeometryAppliedFiltersCount.
     */
    public void initFiltersPanel(LinearLayout view) {
        LinearLayout panel = (LinearLayout) view.findViewById(R.id.rotation_panel_id);
        ImageView rotationRight = (ImageView) view.findViewById(R.id.rotation_cw_id);
        ImageView rotationLeft = (ImageView) view.findViewById(R.id.rotation_ccw_id);
        ImageView rotationMirrorHorizontal = (ImageView) view.findViewById(R.id.rotation_mirror_id);
        ImageView rotationMirrorVertical = (ImageView) view.findViewById(R.id.rotation_mirror_updown_id);
        rotationRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When mutiClick is set, both the action and the counter increment are skipped, so
                // the click has no effect.
                if (!mutiClick) {
                    FilterShowActivity mActivity = (FilterShowActivity) getActivity();
                    mActivity.executeRotationAction(true);
                    Log.d("woatxxx","cropImageSelected: bbb");
                    EditorPanel.mGeometryAppliedFiltersCount ++;
                }
            }
        });
        rotationLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mutiClick) {
                    FilterShowActivity mActivity = (FilterShowActivity) getActivity();
                    mActivity.executeRotationAction(false);
                    Log.d("woatxxx","cropImageSelected: ccc");
                    EditorPanel.mGeometryAppliedFiltersCount ++;
                }
            }
        });
        rotationMirrorHorizontal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mutiClick) {
                    FilterShowActivity mActivity = (FilterShowActivity) getActivity();
                    mActivity.executeMirrorAction(true);
                    Log.d("woatxxx","cropImageSelected: ddd");
                    EditorPanel.mGeometryAppliedFiltersCount ++;
                }
            }
        });

        rotationMirrorVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mutiClick) {
                    FilterShowActivity mActivity = (FilterShowActivity) getActivity();
                    mActivity.executeMirrorAction(false);
                    Log.d("woatxxx","cropImageSelected: eee");
                    EditorPanel.mGeometryAppliedFiltersCount ++;
                }
            }
        });
    }

    /**
     * Binds the looks track and its style tabs. Each tab click stores its type in the activity,
     * recolours the tabs, swaps mAdapter for that type's adapter, resets its selection with 2,
     * rebinds the track and calls updateCategories.
     */
    public void initLooksPanel(LinearLayout mainView) {
        FilterShowActivity activity = (FilterShowActivity) getActivity();
        panel = (CategoryTrack) mainView.findViewById(R.id.listItems);
        // Only code 2 looks up the tab TextViews, and the listener setup below dereferences them;
        // createCategoryPanel calls this method only from the code 2 branch.
        if(mCurrentAdapter == 2) {
            LinearLayout lookstyle = (LinearLayout) mainView.findViewById(R.id.looks_style_layout);
            lookstyle.setVisibility(View.VISIBLE);
            classicStyleTxt = (TextView) lookstyle.findViewById(R.id.classic_style);
            portraitStyleTxt = (TextView) lookstyle.findViewById(R.id.portrait_style);
            delicacyStyleTxt = (TextView) lookstyle.findViewById(R.id.delicacy_style);
            movieStyleTxt = (TextView) lookstyle.findViewById(R.id.movie_style);

            // Reads the same stored type that loadAdapter case 2 used.
            int type = ((FilterShowActivity) getActivity()).getCurrentLooksType();
            // Re-fetches the adapter for that type before attaching it to the track.
            mAdapter = ((FilterShowActivity) getActivity()).getCategoryLooksAdapter(type);
            panel.setAdapter(mAdapter);
            updateFilterTypeState(type);
        }

        classicStyleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FilterShowActivity) getActivity()).setCurrentLooksType(CLASSIC_LOOKS_STYLE);
                // The classic tab guards setAdapter and initFilterAdapter with a null check on
                // panel, and calls setAdapter on every click.
                updateFilterTypeState(CLASSIC_LOOKS_STYLE);
                mAdapter = ((FilterShowActivity) getActivity())
                        .getCategoryLooksAdapter(CLASSIC_LOOKS_STYLE);
                if (mAdapter != null) {
                    mAdapter.initializeSelection(2);
                }
                if (panel != null) {
                    panel.setAdapter(mAdapter);
                    initFilterAdapter(panel, mainView, mAdapter);
                    activity.updateCategories();
                }
            }
        });

        // Unlike the classic tab, the portrait, delicacy and movie tabs call initFilterAdapter
        // without checking panel.
        portraitStyleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FilterShowActivity) getActivity()).setCurrentLooksType(PORTRAIT_LOOKS_STYLE);
                updateFilterTypeState(PORTRAIT_LOOKS_STYLE);
                mAdapter = ((FilterShowActivity) getActivity())
                        .getCategoryLooksAdapter(PORTRAIT_LOOKS_STYLE);
                if (mAdapter != null) {
                    mAdapter.initializeSelection(2);
                }
                // setAdapter runs only on this tab's first click; initFilterAdapter below still
                // calls setNewAdapter every time.
                if (!isPrrtraitAdapterRegist) {
                    isPrrtraitAdapterRegist = true;
                    panel.setAdapter(mAdapter);
                }
                initFilterAdapter(panel, mainView, mAdapter);
                activity.updateCategories();
            }
        });
        delicacyStyleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FilterShowActivity) getActivity()).setCurrentLooksType(DELICACY_LOOKS_STYLE);
                updateFilterTypeState(DELICACY_LOOKS_STYLE);
                mAdapter = ((FilterShowActivity) getActivity())
                        .getCategoryLooksAdapter(DELICACY_LOOKS_STYLE);
                if (mAdapter != null) {
                    mAdapter.initializeSelection(2);
                }
                if (!isDelicacyAdapterRegist) {
                    isDelicacyAdapterRegist = true;
                    panel.setAdapter(mAdapter);
                }
                initFilterAdapter(panel, mainView, mAdapter);
                activity.updateCategories();
            }
        });
        movieStyleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FilterShowActivity) getActivity()).setCurrentLooksType(MOVIE_LOOKS_STYLE);
                updateFilterTypeState(MOVIE_LOOKS_STYLE);
                mAdapter = ((FilterShowActivity) getActivity())
                        .getCategoryLooksAdapter(MOVIE_LOOKS_STYLE);
                if (mAdapter != null) {
                    mAdapter.initializeSelection(2);
                }
                if (!isMovieAdapterRegist) {
                    isMovieAdapterRegist = true;
                    panel.setAdapter(mAdapter);
                }
                initFilterAdapter(panel, mainView, mAdapter);
                activity.updateCategories();
            }
        });
        // Binds the adapter chosen above for the first display; tab clicks repeat this for their
        // new adapter.
        initFilterAdapter(panel, mainView, mAdapter);
        // The shared list layout may hold an add button; it is wired only when present.
        mAddButton = (IconView) mainView.findViewById(R.id.addButton);
        if (mAddButton != null) {
            mAddButton.setOnClickListener(this);
            updateAddButtonVisibility();
        }
    }

    /**
     * Unregisters the track's observer from mAdapter and from the portrait, delicacy and movie
     * adapters. The classic adapter is covered only when it is mAdapter at the time.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // panel is non-null only for the looks panel, so other panels skip this block.
        if (panel != null) {
            CategoryAdapter portraitAdapter = ((FilterShowActivity) getActivity())
                    .getCategoryLooksAdapter(PORTRAIT_LOOKS_STYLE);
            CategoryAdapter delicacyAdapter = ((FilterShowActivity) getActivity())
                    .getCategoryLooksAdapter(DELICACY_LOOKS_STYLE);
            CategoryAdapter movieAdapter = ((FilterShowActivity) getActivity())
                    .getCategoryLooksAdapter(MOVIE_LOOKS_STYLE);

            // An exception from any unregister call skips the remaining calls and is only printed,
            // so detaching still completes.
            try {
                if (mAdapter != null) {
                    panel.unRegisterDataObserver(mAdapter);
                }
                if (portraitAdapter != null) {
                    panel.unRegisterDataObserver(portraitAdapter);
                }
                if (delicacyAdapter != null) {
                    panel.unRegisterDataObserver(delicacyAdapter);
                }
                if (movieAdapter != null) {
                    panel.unRegisterDataObserver(movieAdapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets orientation 1 on the adapter and hands it the scroll container when that is a
     * BouncyHScrollView. It then links track and adapter both ways: setNewAdapter on the track,
     * setContainer on the adapter. A null adapter leaves the track unchanged.
     */
    private void initFilterAdapter(CategoryTrack panel, View mainView, CategoryAdapter adapter) {
        if (adapter != null) {
            adapter.setOrientation(1);
            View bsv = mainView.findViewById(R.id.scroll);
            // instanceof is false for null too, so a layout without a scroll view skips
            // setScrollView.
            if (bsv instanceof BouncyHScrollView) {
                adapter.setScrollView((BouncyHScrollView) bsv);
            }
            panel.setNewAdapter(adapter);
            adapter.setContainer(panel);
        }
    }

    /**
     * Colours the chosen tab with R.color.filter_type_selected and the other three white. An index
     * outside 0-3 changes nothing.
     */
    private void updateFilterTypeState(int type) {
        switch (type) {
            case CLASSIC_LOOKS_STYLE:
                classicStyleTxt.setTextColor(getResources().getColor(R.color.filter_type_selected));
                portraitStyleTxt.setTextColor(Color.WHITE);
                delicacyStyleTxt.setTextColor(Color.WHITE);
                movieStyleTxt.setTextColor(Color.WHITE);

                break;
            case PORTRAIT_LOOKS_STYLE:
                classicStyleTxt.setTextColor(Color.WHITE);
                portraitStyleTxt.setTextColor(getResources().getColor(R.color.filter_type_selected));
                delicacyStyleTxt.setTextColor(Color.WHITE);
                movieStyleTxt.setTextColor(Color.WHITE);
                break;
            case DELICACY_LOOKS_STYLE:
                classicStyleTxt.setTextColor(Color.WHITE);
                portraitStyleTxt.setTextColor(Color.WHITE);
                delicacyStyleTxt.setTextColor(getResources().getColor(R.color.filter_type_selected));
                movieStyleTxt.setTextColor(Color.WHITE);
                break;
            case MOVIE_LOOKS_STYLE:
                classicStyleTxt.setTextColor(Color.WHITE);
                portraitStyleTxt.setTextColor(Color.WHITE);
                delicacyStyleTxt.setTextColor(Color.WHITE);
                movieStyleTxt.setTextColor(getResources().getColor(R.color.filter_type_selected));
                break;
        }
    }

    /**
     * Attaches mAdapter to the listItems view. A CategoryTrack gets horizontal orientation 1 and
     * the scroll view; any other view is cast to ListView. Either way the adapter is told its
     * container. The add button, when present, is then wired to onClick.
     */
    public void initBorderPanel(LinearLayout view) {
        View listp = view.findViewById(R.id.listItems);
        // Cast directly, so the scroll id in this layout must be a BouncyHScrollView or null, or
        // the cast throws.
        BouncyHScrollView bsv = (BouncyHScrollView) view.findViewById(R.id.scroll);
        if (listp instanceof CategoryTrack) {
            CategoryTrack panel = (CategoryTrack) listp;
            if (mAdapter != null) {
                mAdapter.setOrientation(1);
                mAdapter.setScrollView(bsv);
                panel.setAdapter(mAdapter);
                mAdapter.setContainer(panel);
            }
        } else {
            // Layouts without a track hold a ListView under the same id, which takes the adapter
            // directly.
            if (mAdapter != null) {
                ListView panel = (ListView) view.findViewById(R.id.listItems);
                panel.setAdapter(mAdapter);
                mAdapter.setContainer(panel);
            }
        }

        // Runs even when mAdapter is null; updateAddButtonVisibility then hides the button.
        mAddButton = (IconView) view.findViewById(R.id.addButton);
        if (mAddButton != null) {
            mAddButton.setOnClickListener(this);
            updateAddButtonVisibility();
        }

    }

    /**
     * Same binding as initBorderPanel, except the scroll view is passed on as a plain View without
     * a cast.
     */
    public void initGeomeryPanel(LinearLayout view) {
        View listp = view.findViewById(R.id.listItems);
        View bsv = view.findViewById(R.id.scroll);
        if (listp instanceof CategoryTrack) {
            CategoryTrack panel = (CategoryTrack) listp;
            if (mAdapter != null) {
                mAdapter.setOrientation(1);
                mAdapter.setScrollView(bsv);
                panel.setAdapter(mAdapter);
                mAdapter.setContainer(panel);
            }
        } else {
            if (mAdapter != null) {
                ListView panel = (ListView) view.findViewById(R.id.listItems);
                panel.setAdapter(mAdapter);
                mAdapter.setContainer(panel);
            }
        }

        mAddButton = (IconView) view.findViewById(R.id.addButton);
        if (mAddButton != null) {
            mAddButton.setOnClickListener(this);
            updateAddButtonVisibility();
        }
    }

    /**
     * Same binding as initGeomeryPanel, but against the effect layout's listItems_effect,
     * scroll_effect and addButton_effect ids.
     */
    public void initFiltersAddPanel(LinearLayout view) {
        View listp = view.findViewById(R.id.listItems_effect);
        View bsv = view.findViewById(R.id.scroll_effect);
        if (listp instanceof CategoryTrack) {
            CategoryTrack panel = (CategoryTrack) listp;
            if (mAdapter != null) {
                mAdapter.setOrientation(1);
                mAdapter.setScrollView(bsv);
                panel.setAdapter(mAdapter);
                mAdapter.setContainer(panel);
            }
        } else {
            if (mAdapter != null) {
                ListView panel = (ListView) view.findViewById(R.id.listItems_effect);
                panel.setAdapter(mAdapter);
                mAdapter.setContainer(panel);
            }
        }

        // This button's id is addButton_effect, and onClick acts only on addButton, so its clicks
        // reach onClick without calling addCurrentVersion.
        mAddButton = (IconView) view.findViewById(R.id.addButton_effect);
        if (mAddButton != null) {
            mAddButton.setOnClickListener(this);
            updateAddButtonVisibility();
        }
    }

    /**
     * Identical to initFiltersAddPanel; the caption panel shares the effect layout and its ids.
     */
    public void initCaptionPanel(LinearLayout view) {
        View listp = view.findViewById(R.id.listItems_effect);
        View bsv = view.findViewById(R.id.scroll_effect);
        if (listp instanceof CategoryTrack) {
            CategoryTrack panel = (CategoryTrack) listp;
            if (mAdapter != null) {
                mAdapter.setOrientation(1);
                mAdapter.setScrollView(bsv);
                panel.setAdapter(mAdapter);
                mAdapter.setContainer(panel);
            }
        } else {
            if (mAdapter != null) {
                ListView panel = (ListView) view.findViewById(R.id.listItems_effect);
                panel.setAdapter(mAdapter);
                mAdapter.setContainer(panel);
            }
        }

        mAddButton = (IconView) view.findViewById(R.id.addButton_effect);
        if (mAddButton != null) {
            mAddButton.setOnClickListener(this);
            updateAddButtonVisibility();
        }
    }

    /**
     * Binds the aspect buttons for the given orientation without marking any of them; initGeometry
     * does both.
     */
    public void initDraw(LinearLayout view,boolean isPanelVertical) {

        if (isPanelVertical) {
            initAspectVerticalPanel(view);
        } else {
            initAspectPanelHorizontal(view);
        }
    }

    /**
     * Chooses which crop button starts marked. Crop type -1 gives the rotate key, -2 the mirror
     * key, and anything else the free-aspect key, each in the layout's orientation. A screen
     * change then replaces the choice with the saved cropSelected. A pending
     * EditorPanel.isMirrorRotationCancel after rotate or mirror falls back to free aspect.
     * Example: vertical, type -2, no screen change, no cancel gives VERTICAL_MIRROR_ICON, 13.
     */
    public void initGeometry(LinearLayout view, boolean isPanelVertical) {
        EditorCrop e = (EditorCrop)((FilterShowActivity)getActivity()).getEditor();

        // The buttons are bound inside each branch before selection() at the end touches them.
        if (isPanelVertical) {
            if (e.getCropType() == -1){
                mCurrentSelected = VERTICAL_ROTATE_ICON;
            } else if (e.getCropType() == -2) {
                mCurrentSelected = VERTICAL_MIRROR_ICON;
            } else {
                mCurrentSelected = VERTICAL_FREEDOM;
            }
            Log.e("cropPanel", " value 111 "+isPanelVertical);
            initAspectVerticalPanel(view);
        } else {
            if (e.getCropType() == -1){
                mCurrentSelected = HORIZONTAL_ROTATE_ICON;
            } else if (e.getCropType() == -2) {
                mCurrentSelected = HORIZONTAL_MIRROR_ICON;
            } else {
                mCurrentSelected = HORIZONTAL_FREEDOM;
            }
            Log.e("cropPanel", " value 222 "+isPanelVertical);
            initAspectPanelHorizontal(view);
        }
        // selection() writes cropSelected and cropVertical together, and createCategoryPanel took
        // the orientation from cropVertical, so the restored key belongs to the layout just
        // inflated.
        if(FilterShowActivity.IS_SCREEN_CHANGE){
            mCurrentSelected = FilterShowActivity.cropSelected;
        }
        // Tested after the screen-change override, so a cancel after rotate or mirror wins over
        // the restored key.
        int type = e.getCropType();
        boolean isRotation = (type == -1) || (type == -2);
        // The cancel flag is cleared on both paths, so each set is consumed by one panel build.
        // Only after rotate or mirror does it also move the selection to free aspect: 6
        // horizontal, 1 vertical.
        if (isRotation && EditorPanel.isMirrorRotationCancel){
            EditorPanel.isMirrorRotationCancel = false;
            mCurrentSelected = HORIZONTAL_FREEDOM;
            if (isPanelVertical) {
                mCurrentSelected = VERTICAL_FREEDOM;
            }
        } else if (!isRotation && EditorPanel.isMirrorRotationCancel){
            EditorPanel.isMirrorRotationCancel = false;
        }
        // Marks the key; the previous key is not unmarked because the views are freshly inflated.
        selection(mCurrentSelected,true);
    }

    /**
     * Marks or unmarks one crop button through setSelected on its ImageView and the selected or
     * normal label colour.
     */
    private void selection(int position, boolean value) {

        // Stored on every call, including unmarking, so after a handler's unmark/mark pair the
        // static field holds the new key. Keys 0-13 also write cropVertical from the key's group;
        // other keys such as -1 store only the key.
        FilterShowActivity.cropSelected = position;
        Log.e("cropPanel", "position: " + position + " value " + value);
        switch (position) {
            case VERTICAL_ORIGINAL:
                aspectOriginalVertical.setSelected(value);
                FilterShowActivity.cropVertical = true;
                if (value) {
                    // getColor(int, Theme) with a null theme requires API level 23 or later.
                    aspectOriginalVerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspectOriginalVerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case VERTICAL_FREEDOM:
                aspectFreedomVertical.setSelected(value);
                FilterShowActivity.cropVertical = true;
                if (value) {
                    aspectFreedomVerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspectFreedomVerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case VERTICAL_1TO1:
                aspect1to1Vertical.setSelected(value);
                FilterShowActivity.cropVertical = true;
                if (value) {
                    aspect1to1VerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspect1to1VerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case VERTICAL_3TO4:
                aspect3to4Vertical.setSelected(value);
                FilterShowActivity.cropVertical = true;
                if (value) {
                    aspect3to4VerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspect3to4VerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case VERTICAL_9TO16:
                aspect9to16Vertical.setSelected(value);
                FilterShowActivity.cropVertical = true;
                if (value) {
                    aspect9to16VerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspect9to16VerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case HORIZONTAL_ORIGINAL:
                aspectOriginalHorizontal.setSelected(value);
                FilterShowActivity.cropVertical = false;
                if (value) {
                    aspectOriginalHorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspectOriginalHorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case HORIZONTAL_FREEDOM:
                aspectFreedomHorizontal.setSelected(value);
                FilterShowActivity.cropVertical = false;
                if (value) {
                    aspectFreedomHorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspectFreedomHorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case HORIZONTAL_1TO1:
                aspect1to1Horizontal.setSelected(value);
                FilterShowActivity.cropVertical = false;
                if (value) {
                    aspect1to1HorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspect1to1HorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case HORIZONTAL_4TO3:
                aspect4to3Horizontal.setSelected(value);
                FilterShowActivity.cropVertical = false;
                if (value) {
                    aspect4to3HorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspect4to3HorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case HORIZONTAL_16TO9:
                aspect16to9Horizontal.setSelected(value);
                FilterShowActivity.cropVertical = false;
                if (value) {
                    aspect16to9HorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspect16to9HorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case HORIZONTAL_ROTATE_ICON:
                aspectRotationHorizontal.setSelected(value);
                FilterShowActivity.cropVertical = false;
                if (value) {
                    aspectRotationHorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspectRotationHorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case VERTICAL_ROTATE_ICON:
                aspectRotationVertical.setSelected(value);
                FilterShowActivity.cropVertical = true;
                if (value) {
                    aspectRotationVerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspectRotationVerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case HORIZONTAL_MIRROR_ICON:
                aspectMirrorHorizontal.setSelected(value);
                FilterShowActivity.cropVertical = false;
                if (value) {
                    aspectMirrorHorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspectMirrorHorizontalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;
            case VERTICAL_MIRROR_ICON:
                aspecMirrorVertical.setSelected(value);
                FilterShowActivity.cropVertical = true;
                if (value) {
                    aspecMirrorVerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_selected_color, null));
                } else {
                    aspecMirrorVerticalTextView.setTextColor(getResources().getColor(R.color.filtershow_crop_image_text_normal_color, null));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles only the button whose id is addButton by asking the activity to add the current
     * version; views with any other id are ignored.
     */
    @Override
    public void onClick(View view) {
        FilterShowActivity activity = (FilterShowActivity) getActivity();
        if (view.getId() == R.id.addButton) {
            activity.addCurrentVersion();
        }
    }

    /**
     * Shows the button only when the activity reports its image-state panel showing and mAdapter
     * exists and asks for the button; the label then comes from the adapter. Otherwise it is GONE
     * and takes no layout space.
     */
    public void updateAddButtonVisibility() {
        if (mAddButton == null) {
            return;
        }
        FilterShowActivity activity = (FilterShowActivity) getActivity();

        // Checks run left to right, so showAddButton is never called on a null adapter.
        boolean showAdd = activity.isShowingImageStatePanel() && mAdapter != null && mAdapter.showAddButton();

        if (showAdd) {
            mAddButton.setVisibility(View.VISIBLE);
            if (mAdapter != null) {
                mAddButton.setText(mAdapter.getAddButtonText());
            }
        } else {
            mAddButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the horizontal labels and buttons and installs their handlers. Aspect buttons
     * ignore a click on an already-marked button, move the mark, set crop type 1 and pass a crop
     * menu id to changeCropAspect. Rotate and mirror run an activity action, wait 400 ms, then set
     * crop type -1 or -2 on the editor and call exeCR.
     */
    private void initAspectPanelHorizontal(LinearLayout mainView){

        aspectOriginalHorizontalTextView = (TextView) mainView.findViewById(R.id.aspect_original_horizontal_textview_id);
        aspectFreedomHorizontalTextView = (TextView) mainView.findViewById(R.id.aspect_freedom_horizontal_textview_id);
        aspect1to1HorizontalTextView = (TextView) mainView.findViewById(R.id.aspect_1to1_horizontal_textview_id);
        aspect4to3HorizontalTextView = (TextView) mainView.findViewById(R.id.aspect_4to3_horizontal_textview_id);
        aspect16to9HorizontalTextView = (TextView) mainView.findViewById(R.id.aspect_16to9_horizontal_textview_id);
        aspectRotationHorizontalTextView = (TextView) mainView.findViewById(R.id.aspect_rotation_horizontal_textview_id);
        aspectMirrorHorizontalTextView = (TextView) mainView.findViewById(R.id.aspect_mirror_horizontal_textview_id);

        aspectMirrorHorizontal = (ImageView) mainView.findViewById(R.id.aspect_mirror_horizontal_imageview_id);
        // Clearing IS_SCREEN_CHANGE makes the next crop panel build choose its orientation from
        // the crop type and image size rather than from the saved cropVertical. This handler has
        // no already-marked check, so every accepted click mirrors again.
        aspectMirrorHorizontal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity.cropType=3;
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                // With mutiClick set, the mark, the mirror and the crop-type change are all
                // skipped, but stat and panelName below are still written.
                if(!mutiClick){
                    selection(mCurrentSelected,false);
                    mCurrentSelected = HORIZONTAL_MIRROR_ICON;
                    selection(mCurrentSelected,true);
                    activity.executeMirrorActionNewFeature(true);
                    Log.d("woatxxx","cropImageSelected: fff");
                    EditorPanel.mGeometryAppliedFiltersCount ++;
                    try {
                        // Click callbacks run on the main thread, so this pause blocks it for 400
                        // ms between the mirror action and the crop-type update; an interrupt only
                        // prints and goes on.
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The editor is fetched again after the pause. Crop type -2 is what
                    // initGeometry later reads to pick the mirror key.
                    EditorCrop e = (EditorCrop)((FilterShowActivity)getActivity()).getEditor();
                    e.setCropType(-2);
                    e.exeCR();
                }
                stat = 1;
                panelName = "镜像";
            }
        });

        aspectRotationHorizontal = (ImageView) mainView.findViewById(R.id.aspect_rotation_horizontal_imageview_id);
        // Rotate mirrors the mirror handler's flow, with executeRotationActionNewFeature and crop
        // type -1.
        aspectRotationHorizontal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;

                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                FilterShowActivity.cropType = 3;
                if(!mutiClick){
                    selection(mCurrentSelected,false);
                    mCurrentSelected = HORIZONTAL_ROTATE_ICON;
                    selection(mCurrentSelected,true);
                    activity.executeRotationActionNewFeature(true);
                    Log.d("woatxxx","cropImageSelected: ggg");
                    EditorPanel.mGeometryAppliedFiltersCount ++;

                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EditorCrop e = (EditorCrop)((FilterShowActivity)getActivity()).getEditor();
                    // Crop type -1 makes the next crop panel build invert the layout orientation
                    // in createCategoryPanel.
                    e.setCropType(-1);
                    e.exeCR();
                }
                stat = 2;
                panelName = "旋转";
            }
        });


        aspectOriginalHorizontal = (ImageView) mainView.findViewById(R.id.aspect_original_horizontal_imageview_id);
        // cropType and IS_SCREEN_CHANGE are set before the already-marked check, so a repeated
        // click still updates those two statics and nothing else.
        aspectOriginalHorizontal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity.cropType=1;
                if (aspectOriginalHorizontal.isSelected()) {
                    return;
                }
                selection(mCurrentSelected,false);
                mCurrentSelected = HORIZONTAL_ORIGINAL;
                selection(mCurrentSelected,true);
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                // Crop type 1 leaves rotate/mirror mode, so a later rebuild falls back to the
                // image-size test for orientation.
                editor.setCropType(1);
                // Original, 1:1 and 4:3 pass true to resaveParamter and free aspect passes false;
                // the 16:9 handlers make no such call.
                editor.changeCropAspect(R.id.crop_menu_original);
                editor.resaveParamter(true);
                stat = 3;
                panelName = "原图";
            }
        });
        aspectFreedomHorizontal = (ImageView) mainView.findViewById(R.id.aspect_freedom_horizontal_imageview_id);
        aspectFreedomHorizontal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity.cropType=1;
                if (aspectFreedomHorizontal.isSelected()) {
                    return;
                }
                selection(mCurrentSelected,false);
                mCurrentSelected = HORIZONTAL_FREEDOM;
                selection(mCurrentSelected,true);
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                editor.setCropType(1);
                editor.changeCropAspect(R.id.crop_menu_none);
                editor.resaveParamter(false);
                stat = 4;
                panelName = "自由";
            }
        });
        aspect1to1Horizontal = (ImageView) mainView.findViewById(R.id.aspect_1to1_horizontal_id);
        aspect1to1Horizontal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity.cropType=1;
                if (aspect1to1Horizontal.isSelected()) {
                    return;
                }
                selection(mCurrentSelected,false);
                mCurrentSelected = HORIZONTAL_1TO1;
                selection(mCurrentSelected,true);

                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                editor.setCropType(1);
                editor.changeCropAspect(R.id.crop_menu_1to1);
                editor.resaveParamter(true);
                stat = 5;
                panelName = "1:1";
            }
        });
        aspect4to3Horizontal = (ImageView) mainView.findViewById(R.id.aspect_4to3_horizontal_id);
        aspect4to3Horizontal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity.cropType = 1;
                if (aspect4to3Horizontal.isSelected()) {
                    return;
                }
                selection(mCurrentSelected,false);
                mCurrentSelected = HORIZONTAL_4TO3;
                selection(mCurrentSelected,true);
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                // The id follows activity.mIsVertical, not which button was pressed. The vertical
                // 3:4 handler uses the same expression, so on this layout mIsVertical false gives
                // the 4:3 menu id.
                int id = (activity.mIsVertical) ? R.id.crop_menu_3to4 : R.id.crop_menu_4to3;
                editor.setCropType(1);
                editor.changeCropAspect(id);
                editor.resaveParamter(true);
                stat = 6;
                panelName = "4:3";
            }
        });
        aspect16to9Horizontal = (ImageView) mainView.findViewById(R.id.aspect_16to9_horizontal_id);
        aspect16to9Horizontal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Unlike the other horizontal handlers, this one leaves IS_SCREEN_CHANGE, stat and
                // panelName untouched and does not call resaveParamter.
                FilterShowActivity.cropType=1;
                if (aspect16to9Horizontal.isSelected()) {
                    return;
                }
                selection(mCurrentSelected,false);
                mCurrentSelected = HORIZONTAL_16TO9;
                selection(mCurrentSelected,true);
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                int id = (activity.mIsVertical) ? R.id.crop_menu_9to16 : R.id.crop_menu_16to9;
                editor.setCropType(1);
                // changeCropAspect alone applies the ratio here.
                editor.changeCropAspect(id);
            }
        });
    }

    /**
     * Vertical counterpart of initAspectPanelHorizontal with the same flow per button. None of
     * these handlers writes stat or panelName.
     */
    private void initAspectVerticalPanel(LinearLayout mainView){

        aspectOriginalVerticalTextView = (TextView) mainView.findViewById(R.id.aspect_original_vertical_textview_id);
        aspectFreedomVerticalTextView = (TextView) mainView.findViewById(R.id.aspect_freedom_vertical_textview_id);
        aspect1to1VerticalTextView = (TextView) mainView.findViewById(R.id.aspect_1to1_vertical_textview_id);
        aspect3to4VerticalTextView = (TextView) mainView.findViewById(R.id.aspect_3to4_vertical_textview_id);
        aspect9to16VerticalTextView = (TextView) mainView.findViewById(R.id.aspect_9to16_vertical_textview_id);
        aspectRotationVerticalTextView = (TextView) mainView.findViewById(R.id.aspect_rotation_vertical_textview_id);
        aspecMirrorVerticalTextView = (TextView) mainView.findViewById(R.id.aspect_mirror_vertical_textview_id);

        aspecMirrorVertical = (ImageView) mainView.findViewById(R.id.aspect_mirror_vertical_imageview_id);
        // Vertical mirror also calls executeMirrorActionNewFeature(true), the same call as the
        // horizontal one; only the marked key differs.
        aspecMirrorVertical.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity.cropType = 3;
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                if(!mutiClick){
                    selection(mCurrentSelected,false);
                    mCurrentSelected = VERTICAL_MIRROR_ICON;
                    selection(mCurrentSelected,true);
                    activity.executeMirrorActionNewFeature(true);
                    Log.d("woatxxx","cropImageSelected: hhh");
                    EditorPanel.mGeometryAppliedFiltersCount ++;
                    try {
                        // Same 400 ms main-thread pause as the horizontal handlers before the
                        // editor is fetched again.
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d("isleepok","onClick: "+mutiClick);
                    EditorCrop e = (EditorCrop)((FilterShowActivity)getActivity()).getEditor();
                    e.setCropType(-2);
                    e.exeCR();
                }
            }
        });

        aspectRotationVertical = (ImageView) mainView.findViewById(R.id.aspect_rotation_vertical_imageview_id);
        // Sets crop type -1 like the horizontal rotate button, so the next build inverts
        // orientation again.
        aspectRotationVertical.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                FilterShowActivity.cropType = 3;

                if(!mutiClick){
                    selection(mCurrentSelected,false);
                    mCurrentSelected = VERTICAL_ROTATE_ICON;
                    selection(mCurrentSelected,true);
                    activity.executeRotationActionNewFeature(true);
                    Log.d("woatxxx","cropImageSelected: iii");
                    EditorPanel.mGeometryAppliedFiltersCount ++;
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EditorCrop e = (EditorCrop)((FilterShowActivity)getActivity()).getEditor();
                    e.setCropType(-1);
                    e.exeCR();
                }
            }
        });

        aspectOriginalVertical = (ImageView) mainView.findViewById(R.id.aspect_original_vertical_imageview_id);
        // Vertical original uses the same crop menu id as the horizontal one; only the marked key
        // and cropVertical differ.
        aspectOriginalVertical.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity.cropType=1;
                if (aspectOriginalVertical.isSelected()) {
                    return;
                }
                selection(mCurrentSelected,false);
                mCurrentSelected = VERTICAL_ORIGINAL;
                selection(mCurrentSelected,true);
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                editor.setCropType(1);
                editor.changeCropAspect(R.id.crop_menu_original);
                editor.resaveParamter(true);
            }
        });

        aspectFreedomVertical = (ImageView) mainView.findViewById(R.id.aspect_freedom_vertical_imageview_id);
        aspectFreedomVertical.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity.cropType=1;
                if (aspectFreedomVertical.isSelected()) {
                    return;
                }
                selection(mCurrentSelected,false);
                mCurrentSelected = VERTICAL_FREEDOM;
                selection(mCurrentSelected,true);
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                editor.setCropType(1);
                editor.changeCropAspect(R.id.crop_menu_none);
                editor.resaveParamter(false);
            }
        });
        aspect1to1Vertical = (ImageView) mainView.findViewById(R.id.aspect_1to1_vertical_id);
        aspect1to1Vertical.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity.cropType=1;
                if (aspect1to1Vertical.isSelected()) {
                    return;
                }
                selection(mCurrentSelected,false);
                mCurrentSelected = VERTICAL_1TO1;
                selection(mCurrentSelected,true);
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                editor.setCropType(1);
                editor.changeCropAspect(R.id.crop_menu_1to1);
                editor.resaveParamter(true);
            }
        });
        aspect3to4Vertical = (ImageView) mainView.findViewById(R.id.aspect_3to4_vertical_id);
        aspect3to4Vertical.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                FilterShowActivity.IS_SCREEN_CHANGE = false;
                FilterShowActivity.cropType=1;
                if (aspect3to4Vertical.isSelected()) {
                    return;
                }
                selection(mCurrentSelected,false);
                mCurrentSelected = VERTICAL_3TO4;
                selection(mCurrentSelected,true);
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                int id = (activity.mIsVertical) ? R.id.crop_menu_3to4 : R.id.crop_menu_4to3;
                editor.setCropType(1);
                editor.changeCropAspect(id);
                editor.resaveParamter(true);

            }
        });
        aspect9to16Vertical = (ImageView) mainView.findViewById(R.id.aspect_9to16_vertical_id);
        aspect9to16Vertical.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Like horizontal 16:9, this handler leaves IS_SCREEN_CHANGE set and makes no
                // resaveParamter call.
                FilterShowActivity.cropType = 1;
                if (aspect9to16Vertical.isSelected()) {
                    return;
                }
                selection(mCurrentSelected,false);
                mCurrentSelected = VERTICAL_9TO16;
                selection(mCurrentSelected,true);
                FilterShowActivity activity = (FilterShowActivity) getActivity();
                EditorCrop editor = (EditorCrop)activity.getEditor();
                // On the vertical layout, mIsVertical true gives the 9:16 menu id.
                int id = (activity.mIsVertical) ? R.id.crop_menu_9to16 : R.id.crop_menu_16to9;
                editor.setCropType(1);
                editor.changeCropAspect(id);
            }
        });
    }

    /**
     * Replays a click on one filter item once the activity exists. This happens only when the
     * activity's selected panel id is 7 and FilterShowActivity.mScrollIndex is not -1.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // -1 means no panel is selected, and nothing happens.
        int cropPos = ((FilterShowActivity) getActivity()).mSelectedPanelId;
        if (cropPos != -1) {
            FilterShowActivity activity = (FilterShowActivity) getActivity();
            if (cropPos == 7) {
                final int index = FilterShowActivity.mScrollIndex;
                if (index != -1) {
                    // Bounds check against the adapter's count: index 3 with 10 items clicks item
                    // 3, and index 10 with 10 items does nothing.
                    if ((mAdapter != null) && (mAdapter.getCount() > index)) {
                        Log.d("cateinto","index: "+index);
                        View view = mAdapter.getItem(index).getView();
                        // instanceof also excludes a null item view.
                        if (view instanceof CategoryView) {
                            final View action = view;
                            (view).post(new Runnable() {
                                public void run() {
                                    action.performClick();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

}
