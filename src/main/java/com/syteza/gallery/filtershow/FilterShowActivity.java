/*
 * Loads the image named by the Uri in the intent (or by a saved Uri) into the MasterImage
 * singleton, then builds the image views and adds the MainPanel and EditorPanel fragments that
 * hold the tools. Tools reach this activity through its public methods: the list getters build
 * their CategoryAdapter on first call and keep it, showRepresentation hands a chosen edit to the
 * matching editor, and the rotation, mirror and crop calls all change the one crop representation
 * that setupEditors finds or creates. The public static fields outlive the activity and are read
 * by the panels, so a new session resets some of them in onCreate. Save runs SaveImage in the
 * background and returns the new file's Uri as the activity result.
 */
package com.syteza.gallery.filtershow;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryActivity;
import com.syteza.gallery.filtershow.caption.CaptionRepresentation;
import com.syteza.gallery.filtershow.caption.data.AssetItem;
import com.syteza.gallery.filtershow.caption.view.DrawRect;
import com.syteza.gallery.filtershow.category.Action;
import com.syteza.gallery.filtershow.category.CategoryAdapter;
import com.syteza.gallery.filtershow.category.CategoryPanel;
import com.syteza.gallery.filtershow.category.MainPanel;
import com.syteza.gallery.filtershow.controller.ColorChooserDraw;
import com.syteza.gallery.filtershow.controller.SizeChooserDraw;
import com.syteza.gallery.filtershow.controller.SizeChooserMosaic;
import com.syteza.gallery.filtershow.editors.Editor;
import com.syteza.gallery.filtershow.editors.EditorCaption;
import com.syteza.gallery.filtershow.editors.EditorCrop;
import com.syteza.gallery.filtershow.editors.EditorPanel;
import com.syteza.gallery.filtershow.filters.FilterAdjustRepresentation;
import com.syteza.gallery.filtershow.filters.FilterBorderRepresentation;
import com.syteza.gallery.filtershow.filters.FilterCropRepresentation;
import com.syteza.gallery.filtershow.filters.FilterDrawRepresentation;
import com.syteza.gallery.filtershow.filters.FilterLookRepresentation;
import com.syteza.gallery.filtershow.filters.FilterRepresentation;
import com.syteza.gallery.filtershow.imageshow.ImageCaption;
import com.syteza.gallery.filtershow.imageshow.ImageShow;
import com.syteza.gallery.filtershow.imageshow.MasterImage;
import com.syteza.gallery.filtershow.meishefilter.NvAsset;
import com.syteza.gallery.filtershow.tools.SaveImage;

/**
 * The photo editor, started with action "action_nextgen_edit" and the image's content Uri and
 * MIME type. It shows the image above the tool bar (MainPanel) and the tools' panels; Save writes
 * the edited image as a new file and returns its Uri, Cancel leaves the original.
 */
public class FilterShowActivity extends FragmentActivity implements View.OnClickListener {
    public static final String IS_PANO = "is_pano";
    public static final String GROUP_ID = "group_id";
    /**
     * Bundle keys: the open panel and the Uri from onActivityResult are kept through activity
     * recreation.
     */
    private static final String STATE_SELECTED_PANEL = "selected_panel";
    private static final String STATE_SAVED_URI = "saved_uri";
    /**
     * Request code matched in onActivityResult; only a result with this code replaces the image
     * being edited.
     */
    private static final int REQUEST_MOSAIC = 1000;
    /**
     * Images with a longer side than this are too long for the GL texture of the caption and
     * looks rendering, which are then disabled.
     */
    private static final int GL_TEXTURE_LIMIT = 8192;

    // State kept across screen changes and read by the panels.
    public static boolean IS_SCREEN_CHANGE = false;
    public static boolean cropVertical = false;
    public static int cropType = 1;
    /**
     * Reset to -1 in onCreate, together with mScrollIndex and mCurrentPanel, whenever a new image
     * is loaded rather than the same one kept after a screen change.
     */
    public static int cropSelected = -1;
    public static boolean isLandscape = false;
    public static int mCurrentPanel = -1;
    /**
     * Set back to -1 on every onResume.
     */
    public static int mShareTime = -1;
    public static boolean isScreenShotLaunch = false;
    public static int mScrollIndex = -1;
    public static boolean isDrawColor = false;

    public boolean mIsVertical = false;
    public boolean isclick = false;
    /**
     * Set when the activity is created; MainPanel then shows mSelectedPanelId again.
     */
    public boolean isOnCreate = false;
    /**
     * Filled from the saved state only when the activity is recreated with the image MasterImage
     * already holds; onSaveInstanceState writes it back.
     */
    public int mSelectedPanelId = -1;
    /**
     * showRepresentation casts this to a ViewGroup and puts the draw tool's choosers into it, so
     * the layout must give it a ViewGroup.
     */
    public View mEditControl;
    /**
     * resetPanlWidth changes its layout size when the orientation changes.
     */
    public View framelayoutMainpanel;

    private ImageShow mImageShow;
    private ImageCaption mImageCaption;
    private DrawRect mDrawRect;
    private FrameLayout mImageContainer;
    private TextView mSaveButton;
    /**
     * Uri of the file returned through onActivityResult. It is used instead of the intent's Uri
     * when the activity is recreated, counts as a modification in isModifyPicture and becomes the
     * result of onBackPressed.
     */
    private Uri mSavedUri;
    /**
     * setCurrentLooksType keeps this and CategoryPanel.CURRENT_LOOKS_STYLE equal.
     */
    private int mCurrentLooksType = CategoryPanel.CLASSIC_LOOKS_STYLE;

    /**
     * mEditor, mEditorCrop, mEditorCaption, mCropRepresentation, mDrawRepresentation and both
     * actions are all set together in setupEditors; a non-null mEditor means all of them exist.
     */
    private Editor mEditor;
    private EditorCrop mEditorCrop;
    private EditorCaption mEditorCaption;
    private Editor mCurrentEditor;
    private FilterCropRepresentation mCropRepresentation;
    private FilterDrawRepresentation mDrawRepresentation;
    private Action mCropAction;
    private Action mDrawAction;
    /**
     * Indexed by the CategoryPanel looks style constants; built in full on the first
     * getCategoryLooksAdapter call.
     */
    private CategoryAdapter[] mLooksAdapters;
    private CategoryAdapter mBordersAdapter;
    private CategoryAdapter mFiltersAdapter;
    private CategoryAdapter mCaptionAdapter;
    private CategoryAdapter mVersionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on each creation, so a rotation updates it before the panels lay themselves out.
        isLandscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // True only when the system recreates the activity, such as after a screen rotation.
        IS_SCREEN_CHANGE = savedInstanceState != null;
        if (savedInstanceState != null) {
            mSavedUri = savedInstanceState.getParcelable(STATE_SAVED_URI);
        }
        // A Uri saved in the state outranks the intent's, so after a recreation the editor keeps
        // the file it went on with rather than the file it was started with.
        Uri uri = mSavedUri != null ? mSavedUri : getIntent().getData();
        MasterImage master = MasterImage.getImage();
        // MasterImage is a singleton that outlives the activity, so the image is reloaded unless
        // this is a recreation and the singleton still holds the same Uri. For example, rotating
        // the device while editing skips the reload, keeps the edits and restores the panel id in
        // the else branch.
        if (savedInstanceState == null || uri == null || !uri.equals(master.getUri())) {
            mScrollIndex = -1;
            cropSelected = -1;
            // A new editing session starts with no panel open (the statics outlive the activity).
            mCurrentPanel = -1;
            // Without an image nothing can be edited: the toast is shown and the return stops
            // before any view or fragment is set up.
            if (uri == null || !master.loadBitmap(this, uri)) {
                Toast.makeText(this, R.string.filtershow_cannot_load_image, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            mSelectedPanelId = savedInstanceState.getInt(STATE_SELECTED_PANEL, -1);
        }
        // Read by MainPanel to tell a fresh creation from later calls.
        isOnCreate = true;

        setContentView(R.layout.filtershow_activity);
        mImageContainer = (FrameLayout) findViewById(R.id.imageshow_container);
        mImageShow = (ImageShow) findViewById(R.id.imageShow);
        mImageCaption = (ImageCaption) findViewById(R.id.imageCaption);
        mDrawRect = (DrawRect) findViewById(R.id.drawRect);
        mEditControl = findViewById(R.id.edit_control);
        framelayoutMainpanel = findViewById(R.id.main_panel_container);
        mSaveButton = (TextView) findViewById(R.id.filtershow_save);
        mSaveButton.setOnClickListener(this);
        findViewById(R.id.filtershow_cancel).setOnClickListener(this);
        // Needs mSaveButton found first; it enables Save only when the image already has edits,
        // which after a recreation it can.
        isModifyPicture();

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager restores the fragments by their tags, so they
        // are added only when none is found; adding them again would put duplicate panels in the
        // containers.
        MainPanel mainPanel = (MainPanel) fm.findFragmentByTag(MainPanel.FRAGMENT_TAG);
        if (mainPanel == null) {
            mainPanel = new MainPanel();
            fm.beginTransaction()
                    .replace(R.id.editor_panel_container, new EditorPanel(), EditorPanel.FRAGMENT_TAG)
                    .replace(R.id.main_panel_container, mainPanel, MainPanel.FRAGMENT_TAG)
                    .commit();
        }
        // The button view is new after each recreation, so it is handed over on every onCreate,
        // even when the fragment was restored.
        mainPanel.setToggleVersionsPanelButton((ImageButton) findViewById(R.id.filtershow_versions));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored even when -1, which getInt's default of -1 gives back the same way.
        outState.putInt(STATE_SELECTED_PANEL, mSelectedPanelId);
        outState.putParcelable(STATE_SAVED_URI, mSavedUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any share timing left from before the pause is discarded when the editor returns to the
        // front.
        mShareTime = -1;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.filtershow_save) {
            // false: save and finish with a toast, not share.
            saveImage(false);
        } else if (view.getId() == R.id.filtershow_cancel) {
            onBackPressed();
        }
    }

    /**
     * Leaving without saving returns the image MosaicActivity saved, if any.
     */
    @Override
    public void onBackPressed() {
        // A Uri from onActivityResult is a new file already written, so it is returned as a
        // success even though the current edits are dropped.
        if (mSavedUri != null) {
            setResult(RESULT_OK, new Intent().setData(mSavedUri));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * MosaicActivity saved the image with mosaic as a new file: editing goes on with it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of REQUEST_MOSAIC that carries a Uri is used; a cancelled one
        // leaves the editor as it was.
        if (requestCode == REQUEST_MOSAIC && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            mSavedUri = data.getData();
            // The returned file replaces the image in MasterImage, and the views and lists below
            // are refreshed to match it.
            MasterImage.getImage().loadBitmap(this, mSavedUri);
            showDefaultImageView();
            updateCategories();
            isModifyPicture();
        }
    }

    private void saveImage(final boolean share) {
        // Disabled at once so a second tap cannot start a second save while one is running; only
        // the failure path turns it back on, through isModifyPicture.
        mSaveButton.setEnabled(false);
        new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... params) {
                // Writing the file runs off the main thread; a null Uri means the save failed.
                return SaveImage.saveEditedImage(FilterShowActivity.this);
            }

            @Override
            protected void onPostExecute(Uri uri) {
                // The activity may have been closed while the file was written, and then there is
                // no window for a toast or chooser.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (uri == null) {
                    Toast.makeText(FilterShowActivity.this, R.string.filtershow_save_failed,
                            Toast.LENGTH_SHORT).show();
                    isModifyPicture();
                    return;
                }
                // Set before finish in both branches, so the caller gets the new Uri whether or
                // not the image is shared.
                setResult(RESULT_OK, new Intent().setData(uri));
                if (share) {
                    // The read permission flag lets the app chosen from the chooser open the
                    // content Uri of the saved file.
                    Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, null));
                } else {
                    Toast.makeText(FilterShowActivity.this, R.string.filtershow_saved,
                            Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }.execute();
    }

    public boolean isSecureCameraCall() {
        // False when the intent has no such extra.
        return getIntent().getBooleanExtra(GalleryActivity.SECURE_CAMERA_EXTRA, false);
    }

    public boolean isGlTextureLimit() {
        android.graphics.Rect bounds = MasterImage.getImage().getOriginalBounds();
        // Compares the longer side, e.g. a 9000 x 4000 image gives 9000 > 8192, true; an 8192 x
        // 8192 one gives false.
        return Math.max(bounds.width(), bounds.height()) > GL_TEXTURE_LIMIT;
    }

    /**
     * Whether the image has edits; Save is enabled only then.
     */
    public boolean isModifyPicture() {
        // A file returned through onActivityResult counts as a change even with no edits on it, so
        // it can be saved.
        boolean modified = MasterImage.getImage().hasModifications() || mSavedUri != null;
        // mSaveButton is null until onCreate finds it; until then only the result is given.
        if (mSaveButton != null) {
            mSaveButton.setEnabled(modified);
        }
        return modified;
    }

    /**
     * Another panel than the caption one puts the caption frame away.
     */
    public void setCurrentPanel(int currentPanel) {
        // Stored in the static field, so the value is seen by the panels and survives recreation.
        mCurrentPanel = currentPanel;
        // Any panel but the caption one hides the caption frame and shows the plain image.
        if (currentPanel != MainPanel.CAPTION) {
            showDefaultImageView();
        }
    }

    public int getCurrentPanel() {
        return mCurrentPanel;
    }

    public int getCurrentLooksType() {
        return mCurrentLooksType;
    }

    public void setCurrentLooksType(int looksType) {
        mCurrentLooksType = looksType;
        // Kept equal so CategoryPanel reads the same style this activity reports.
        CategoryPanel.CURRENT_LOOKS_STYLE = looksType;
    }

    public Editor getEditor() {
        return mCurrentEditor;
    }

    // ---- tools

    private void setupEditors() {
        // The guard runs the setup once; every method that uses the crop or draw representation
        // calls this first, so the order of those calls does not matter.
        if (mEditor != null) {
            return;
        }
        mEditor = new Editor(this);
        mEditorCrop = new EditorCrop(this);
        mEditorCaption = new EditorCaption(this);
        // After a screen change the image keeps its edits: the tools go on with them.
        for (FilterRepresentation rep : MasterImage.getImage().getRepresentations()) {
            if (rep instanceof FilterCropRepresentation) {
                mCropRepresentation = (FilterCropRepresentation) rep;
            } else if (rep instanceof FilterDrawRepresentation) {
                mDrawRepresentation = (FilterDrawRepresentation) rep;
            }
        }
        // No crop on the image yet: a new representation is made, and it only becomes part of the
        // image when an editor commits or refreshes it.
        if (mCropRepresentation == null) {
            mCropRepresentation = new FilterCropRepresentation(getString(R.string.filtershow_crop));
        }
        if (mDrawRepresentation == null) {
            mDrawRepresentation = new FilterDrawRepresentation(getString(R.string.filtershow_draw));
        }
        mCropAction = new Action(mCropRepresentation.getName(), mCropRepresentation);
        mDrawAction = new Action(mDrawRepresentation.getName(), mDrawRepresentation);
        // Only the crop editor is bound here; the plain editor gets its representation in
        // showRepresentation.
        mEditorCrop.setLocalRepresentation(mCropRepresentation);
    }

    public Action getCropAction() {
        setupEditors();
        return mCropAction;
    }

    public Action getDrawAction() {
        setupEditors();
        return mDrawAction;
    }

    /**
     * Makes rep the edit being worked on, with its editor and controls.
     */
    public void showRepresentation(FilterRepresentation rep) {
        // A null pick is ignored and changes nothing, not even the Save button.
        if (rep == null) {
            return;
        }
        setupEditors();
        MasterImage master = MasterImage.getImage();
        ViewGroup controls = (ViewGroup) mEditControl;
        if (rep instanceof CaptionRepresentation) {
            // A caption template: each tap adds a new caption made from it.
            CaptionRepresentation template = (CaptionRepresentation) rep;
            // A new representation is built from the template each time, so every tap adds its own
            // caption while the template in the list stays unchanged. Its text starts as the input
            // hint.
            CaptionRepresentation caption = new CaptionRepresentation(template.getName(),
                    template.getSerializationName(),
                    new AssetItem(template.getAssetItem().getAsset()),
                    getString(R.string.caption_input_hint));
            mCurrentEditor = mEditorCaption;
            mEditorCaption.setLocalRepresentation(caption);
            master.setCurrentFilterRepresentation(caption);
            mImageCaption.setVisibility(View.VISIBLE);
            mDrawRect.setVisibility(View.VISIBLE);
            mImageCaption.setEditor(mEditorCaption);
            // The caption view gets the frame, image view and container it works over.
            mImageCaption.setCaptionRepresentation(caption, mDrawRect, mImageShow, mImageContainer);
        } else if (rep instanceof FilterCropRepresentation) {
            mCurrentEditor = mEditorCrop;
            // rep itself is not used here: the crop editor commits the crop representation bound
            // to it in setupEditors.
            mEditorCrop.commitLocalRepresentation();
        } else {
            mCurrentEditor = mEditor;
            mEditor.setLocalRepresentation(rep);
            mEditor.commitLocalRepresentation();
            if (rep instanceof FilterDrawRepresentation) {
                FilterDrawRepresentation draw = (FilterDrawRepresentation) rep;
                // Cleared first so the choosers of an earlier draw pick are not left in the
                // control area.
                controls.removeAllViews();
                // The colour type gets a colour chooser and a brush size chooser; every other type
                // gets the mosaic size chooser.
                if (draw.getTypeCode() == FilterDrawRepresentation.TYPE_COLOR) {
                    new ColorChooserDraw().setUp(controls, draw.getColorParameter(), mEditor);
                    new SizeChooserDraw().setUp(controls, null, mEditor);
                } else {
                    new SizeChooserMosaic().setUp(controls, null, mEditor);
                }
                controls.setVisibility(View.VISIBLE);
            } else if (rep instanceof FilterAdjustRepresentation) {
                // The adjust sliders live in EditorPanel; when that fragment is not found the pick
                // is committed without them.
                EditorPanel panel = (EditorPanel) getSupportFragmentManager()
                        .findFragmentByTag(EditorPanel.FRAGMENT_TAG);
                if (panel != null) {
                    panel.showRepresentation((FilterAdjustRepresentation) rep);
                }
            }
        }
        // Run after every pick so Save matches whether the image now has edits.
        isModifyPicture();
    }

    /**
     * Opens the panel of the tool that made rep, as a tap on that tool's button does, with rep
     * chosen there: a look the looks of its style, a border the borders, a crop the crop panel
     * and a rotation or mirror alone the rotation panel. False for the other edits.
     */
    public boolean showToolPanel(FilterRepresentation rep) {
        int button;
        if (rep instanceof FilterLookRepresentation) {
            button = R.id.looks_image;
            // Loops over the style numbers 0 to MOVIE_LOOKS_STYLE and compares by identity, so the
            // style whose list holds this very object is selected before the looks button is
            // clicked.
            for (int type = 0; type <= CategoryPanel.MOVIE_LOOKS_STYLE; type++) {
                CategoryAdapter looks = getCategoryLooksAdapter(type);
                for (int i = 0; i < looks.getCount(); i++) {
                    if (looks.getItem(i).getRepresentation() == rep) {
                        setCurrentLooksType(type);
                    }
                }
            }
        } else if (rep instanceof FilterBorderRepresentation) {
            button = R.id.borderButton;
        } else if (rep instanceof FilterCropRepresentation) {
            // A crop that actually cuts the image opens the crop panel; one that only rotates or
            // mirrors opens the rotation panel.
            button = ((FilterCropRepresentation) rep).isCropped() ? R.id.crop_image
                    : R.id.rotation_Image;
        } else {
            return false;
        }
        // performClick reports true only when the button has a click listener to run.
        return findViewById(button).performClick();
    }

    public void executeRotationAction(boolean clockwise) {
        setupEditors();
        // Rotation and mirroring change the shared crop representation, so they stack with the
        // crop; refreshing makes MasterImage redraw with it.
        mCropRepresentation.rotate(clockwise);
        MasterImage.getImage().refreshCurrentFilterRepresentation(mCropRepresentation);
        isModifyPicture();
    }

    public void executeMirrorAction(boolean horizontal) {
        setupEditors();
        mCropRepresentation.mirror(horizontal);
        MasterImage.getImage().refreshCurrentFilterRepresentation(mCropRepresentation);
        isModifyPicture();
    }

    /**
     * The crop panel's rotation: always clockwise when told true.
     */
    public void executeRotationActionNewFeature(boolean clockwise) {
        executeRotationAction(clockwise);
    }

    public void executeMirrorActionNewFeature(boolean horizontal) {
        executeMirrorAction(horizontal);
    }

    /**
     * Sets the crop tool's crop type and, when rect is not null, its crop (fractions of the image).
     */
    public void resetSaveRectfAndCropType(RectF rect, int type) {
        setupEditors();
        // The crop type is set even when rect is null, which leaves the current crop as it is.
        mEditorCrop.setCropType(type);
        if (rect != null) {
            mCropRepresentation.setCrop(rect);
        }
    }

    /**
     * Back to the plain image view: the caption frame goes away.
     */
    public void showDefaultImageView() {
        // mImageCaption is null until onCreate sets up the views; then there is nothing to hide.
        if (mImageCaption == null) {
            return;
        }
        mImageCaption.setVisibility(View.GONE);
        // Clears the rectangle drawn around the caption before the frame is hidden.
        mDrawRect.setDrawRect(null, 0);
        mDrawRect.setVisibility(View.GONE);
        mImageShow.setVisibility(View.VISIBLE);
        mImageShow.invalidate();
    }

    public void resetPanlWidth() {
        ViewGroup.LayoutParams params = framelayoutMainpanel.getLayoutParams();
        // Landscape lays the main panel out as a column on the side (wrap width, full height);
        // portrait as a row across the bottom (full width, wrap height).
        params.width = isLandscape ? ViewGroup.LayoutParams.WRAP_CONTENT
                : ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        framelayoutMainpanel.setLayoutParams(params);
    }

    /**
     * Deletes the image being edited (offered for screenshots) and closes the editor.
     */
    public void delPic() {
        Uri uri = MasterImage.getImage().getUri();
        if (uri != null) {
            // Deletes through the content resolver; with no Uri loaded nothing is deleted, but the
            // editor still closes with RESULT_CANCELED.
            getContentResolver().delete(uri, null, null);
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Saves the edited image, then shares it.
     */
    public void sharePic() {
        // true: after saving, the share chooser opens instead of the toast.
        saveImage(true);
    }

    // ---- tool lists

    private CategoryAdapter newAdapter() {
        return new CategoryAdapter(this, null);
    }

    private void addLook(CategoryAdapter adapter, int nameId, ColorMatrix matrix) {
        String name = getString(nameId);
        adapter.add(new Action(name, new FilterLookRepresentation(name, matrix)));
    }

    /**
     * A matrix scaling each channel around mid grey by contrast, then adding the offsets, with the
     * given saturation.
     */
    private static ColorMatrix look(float saturation, float contrast, float red, float green,
            float blue) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(saturation);
        // The shift keeps mid grey fixed as contrast scales each channel. For contrast 1.1 the
        // shift is 128 * (1 - 1.1) = -12.8, so 128 maps to 128 * 1.1 - 12.8 = 128 and 200 maps to
        // 207.2, before the colour offset is added.
        float shift = 128f * (1f - contrast);
        // postConcat runs this matrix after the saturation step, so the contrast and offsets act
        // on the already saturated colours.
        m.postConcat(new ColorMatrix(new float[] {
                contrast, 0, 0, 0, shift + red,
                0, contrast, 0, 0, shift + green,
                0, 0, contrast, 0, shift + blue,
                0, 0, 0, 1, 0}));
        return m;
    }

    private static ColorMatrix sepia() {
        ColorMatrix m = new ColorMatrix();
        // Saturation 0 turns the image grey first; the offsets then tint it, e.g. grey 100 becomes
        // 140, 120, 80.
        m.setSaturation(0);
        m.postConcat(new ColorMatrix(new float[] {
                1, 0, 0, 0, 40,
                0, 1, 0, 0, 20,
                0, 0, 1, 0, -20,
                0, 0, 0, 1, 0}));
        return m;
    }

    public CategoryAdapter getCategoryLooksAdapter(int looksType) {
        if (mLooksAdapters == null) {
            // Four lists, one per looks style constant, which are used as the array indices below.
            mLooksAdapters = new CategoryAdapter[4];
            CategoryAdapter classic = newAdapter();
            addLook(classic, R.string.filtershow_look_original, new ColorMatrix());
            addLook(classic, R.string.filtershow_look_mono, look(0f, 1f, 0, 0, 0));
            addLook(classic, R.string.filtershow_look_sepia, sepia());
            addLook(classic, R.string.filtershow_look_vivid, look(1.5f, 1.1f, 0, 0, 0));
            CategoryAdapter portrait = newAdapter();
            addLook(portrait, R.string.filtershow_look_soft, look(0.9f, 0.85f, 12, 12, 12));
            addLook(portrait, R.string.filtershow_look_warm, look(1f, 1f, 20, 5, -20));
            addLook(portrait, R.string.filtershow_look_rosy, look(1.1f, 1f, 25, 0, 10));
            CategoryAdapter delicacy = newAdapter();
            addLook(delicacy, R.string.filtershow_look_fresh, look(1.2f, 1f, -5, 10, 15));
            addLook(delicacy, R.string.filtershow_look_pastel, look(0.6f, 0.9f, 20, 20, 20));
            CategoryAdapter movie = newAdapter();
            addLook(movie, R.string.filtershow_look_cool, look(0.9f, 1.05f, -10, 0, 30));
            addLook(movie, R.string.filtershow_look_faded, look(0.8f, 0.8f, 15, 15, 15));
            addLook(movie, R.string.filtershow_look_noir, look(0f, 1.3f, 0, 0, 0));
            mLooksAdapters[CategoryPanel.CLASSIC_LOOKS_STYLE] = classic;
            mLooksAdapters[CategoryPanel.PORTRAIT_LOOKS_STYLE] = portrait;
            mLooksAdapters[CategoryPanel.DELICACY_LOOKS_STYLE] = delicacy;
            mLooksAdapters[CategoryPanel.MOVIE_LOOKS_STYLE] = movie;
        }
        // A style outside 0 to 3 gives null instead of an index error.
        return looksType >= 0 && looksType < mLooksAdapters.length ? mLooksAdapters[looksType] : null;
    }

    public CategoryAdapter getCategoryBordersAdapter() {
        if (mBordersAdapter == null) {
            mBordersAdapter = newAdapter();
            int[] names = {R.string.filtershow_border_none, R.string.filtershow_border_white,
                    R.string.filtershow_border_black};
            // Matched by index with names and widths: none, white and black.
            int[] colors = {0, 0xFFFFFFFF, 0xFF000000};
            float[] widths = {0f, 0.03f, 0.05f};
            for (int i = 0; i < names.length; i++) {
                String name = getString(names[i]);
                mBordersAdapter.add(new Action(name,
                        new FilterBorderRepresentation(name, colors[i], widths[i])));
            }
        }
        return mBordersAdapter;
    }

    public CategoryAdapter getCategoryFiltersAdapter() {
        if (mFiltersAdapter == null) {
            mFiltersAdapter = newAdapter();
            int[] names = {R.string.filtershow_adjust_brightness, R.string.filtershow_adjust_contrast,
                    R.string.filtershow_adjust_saturation, R.string.filtershow_adjust_warmth};
            int[] kinds = {FilterAdjustRepresentation.BRIGHTNESS, FilterAdjustRepresentation.CONTRAST,
                    FilterAdjustRepresentation.SATURATION, FilterAdjustRepresentation.WARMTH};
            for (int i = 0; i < names.length; i++) {
                String name = getString(names[i]);
                mFiltersAdapter.add(new Action(name, new FilterAdjustRepresentation(name, kinds[i])));
            }
        }
        return mFiltersAdapter;
    }

    /**
     * The caption templates CAPTION1 to CAPTION5.
     */
    public CategoryAdapter getCaptionAdapter() {
        if (mCaptionAdapter == null) {
            mCaptionAdapter = newAdapter();
            // Builds templates CAPTION1 to CAPTION5, each named by formatting the template string
            // with its number.
            for (int i = 1; i <= 5; i++) {
                NvAsset asset = new NvAsset();
                asset.uuid = "CAPTION" + i;
                asset.name = getString(R.string.filtershow_caption_template, i);
                mCaptionAdapter.add(new Action(asset.name, new CaptionRepresentation(asset.name,
                        asset.uuid, new AssetItem(asset), asset.name)));
            }
        }
        return mCaptionAdapter;
    }

    /**
     * The edits applied to the image; tapping one edits it again.
     */
    public CategoryAdapter getCategoryVersionsAdapter() {
        if (mVersionsAdapter == null) {
            mVersionsAdapter = newAdapter();
            updateVersions();
        }
        return mVersionsAdapter;
    }

    public void updateVersions() {
        if (mVersionsAdapter == null) {
            return;
        }
        // Rebuilt from scratch from the image's current edits, so a removed edit also leaves the
        // list.
        mVersionsAdapter.clear();
        for (FilterRepresentation rep : MasterImage.getImage().getRepresentations()) {
            mVersionsAdapter.add(new Action(rep.getName(), rep));
        }
    }

    /**
     * The versions list always holds the applied edits, so adding one only refreshes it.
     */
    public void addCurrentVersion() {
        updateVersions();
    }

    /**
     * This editor has no image state panel.
     */
    public boolean isShowingImageStatePanel() {
        return false;
    }

    /**
     * Redraws the tool lists.
     */
    public void updateCategories() {
        // Refreshes looks, borders, filters and captions; the versions list is refreshed only
        // through updateVersions.
        if (mLooksAdapters != null) {
            for (CategoryAdapter adapter : mLooksAdapters) {
                adapter.notifyDataSetChanged();
            }
        }
        for (CategoryAdapter adapter : new CategoryAdapter[] {mBordersAdapter, mFiltersAdapter,
                mCaptionAdapter}) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
