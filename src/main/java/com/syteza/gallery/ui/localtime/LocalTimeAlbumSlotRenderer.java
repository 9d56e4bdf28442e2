/*
 * Draws the slots and time labels of a date-grouped photo grid onto a GL canvas. setModel builds a
 * LocalTimeAlbumSlidingWindow over the data loader. That window supplies the slot and label
 * entries, and its listener forwards size changes to the LocalTimeSlotView and invalidates it on
 * content changes. renderSlot draws the thumbnail (a placeholder first, then a fade-in), media
 * badges and the press or selection overlay, and returns flags that ask for another frame.
 * renderLabel draws the label band plus date and location textures, and on landscape tablets also
 * posts the title text to the activity's title bar. removeAnim starts delete animations for the
 * selected items that are visible, and mnUpdateCnt drops those animations on the next content
 * update.
 */
package com.syteza.gallery.ui.localtime;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.syteza.gallery.R;
import com.syteza.gallery.anim.DeleteSpec;
import com.syteza.gallery.anim.GLAnimation;
import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.app.localtime.LocalTimeAlbumDataLoader;
import com.syteza.gallery.app.localtime.LocalTimeAlbumPage;
import com.syteza.gallery.data.CloudImage;
import com.syteza.gallery.data.LocalTimeDateUtil;
import com.syteza.gallery.data.Path;
import com.syteza.gallery.glrenderer.ColorTexture;
import com.syteza.gallery.glrenderer.FadeInTexture;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.Texture;
import com.syteza.gallery.glrenderer.TiledTexture;
import com.syteza.gallery.glrenderer.UploadedTexture;
import com.syteza.gallery.selfwidget.VerticalCenterSpan;
import com.syteza.gallery.ui.AbstractSlotRenderer;
import com.syteza.gallery.ui.GLView;
import com.syteza.gallery.ui.SelectionManager;
import com.syteza.gallery.ui.videoslow.DisplayUtil;
import com.syteza.gallery.util.DeviceTypeUtils;
import com.syteza.gallery.util.GalleryUtils;
import com.syteza.gallery.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocalTimeAlbumSlotRenderer extends AbstractSlotRenderer {

	private static final String TAG = "AlbumView";
	/**
	 * Both cache sizes are passed to the sliding window in setModel, day size first, then month
	 * size.
	 */
	private static final int CACHE_SIZE_DAY = 64;
	private static final int CACHE_SIZE_MONTH = 256;
	private final AbstractGalleryActivity mActivity;
	private final LocalTimeSlotView mSlotView;
	private final SelectionManager mSelectionManager;

	/**
	 * Sized 1x1 in the constructor and drawn in any slot whose content texture isn't ready yet.
	 */
	private final ColorTexture mWaitLoadingTexture;
	private LocalTimeAlbumSlidingWindow mDataWindow;
	private final int mPlaceholderColor;

	protected LabelSpec mLabelSpec;
	private ColorTexture mLabelWaitLoadingTexture;// 日期的背景颜色
	/**
	 * -1 means no slot is pressed; set through setPressedIndex and reset to -1 by renderOverlay
	 * once the pressed-up frame has finished.
	 */
	private int mPressedIndex = -1;
	/**
	 * Set only while a slot is pressed; renderOverlay keeps requesting frames while this is true,
	 * then clears it together with mPressedIndex.
	 */
	private boolean mAnimatePressedUp;
	/**
	 * Cached by prepareDrawing so every label and overlay in one frame sees the same selection
	 * state.
	 */
	private boolean mInSelectionMode;
	/**
	 * Compared by reference both here and in renderOverlay, so an equal but distinct Path instance
	 * doesn't count as highlighted.
	 */
	private Path mHighlightItemPath = null;
	private LocalTimeSlotFilter mSlotFilter;
	/**
	 * While true, selected items in selection mode get the unselected frame, and the
	 * alpha-animation icon is suppressed as well.
	 */
	private boolean mbAnimating = false;
	/**
	 * Set only by onSizeChanged; until the first size callback it is null, so none of the DAY-only
	 * badges or durations are drawn.
	 */
	private LocalTimeAlbumViewModel mViewModel;

	private boolean mIsCloud;
	/**
	 * -1 means no delete animation is pending; removeAnim sets it to 0, so the next
	 * onContentChanged takes it to -1, removes the GL animation and returns without invalidating.
	 */
	private int mnUpdateCnt = -1;

	/**
	 * renderSlot draws nothing for an index this filter rejects and returns 0 for it.
	 */
	public interface LocalTimeSlotFilter {
		public boolean acceptSlot(int index);
	}

	/**
	 * Mutable holder of label sizes and colours; this class reads only backgroundColor,
	 * labelBackgroundHeight, leftMargin, lineOffsetX and lineMarginRightSelect, and passes the
	 * whole spec to the sliding window.
	 */
	public static class LabelSpec {
		public int labelBackgroundHeight;
		public int backgroundColor;
		public int titleColor;
		public int durationFontColor;
		public int titleFontSize;
		public int durationFontSizeDay;
		public int durationFontSizeMonth;
		public int countColor;
		public int countFontSize;
		public int lableWidth;
		public int leftMargin;
		public int titleRightMargin;
		public int countOffset;
		public int titleOffset;
		public boolean needLoadCount;
		public int borderSize;
		public int iconSize;
		public int continuousLeftMargin;
		public int continuousBackgroundColor;
		public int contiunousBackgroundHeight;
		public int continuousTitleFontSizeDay;
		public int continuousTitleFontSizeMonth;
		public int continuousTitleColor;

		public int locationFontSize;
		public int lineMarginRight;
		public int lineOffsetX;
		public int lineOffsetY;
		public int lineMarginRightSelect;
	}

	/**
	 * The selection icon rectangle comes from the inherited getSelectionIconRect and is handed to
	 * the slot view, so hit testing and drawing use the same area.
	 */
	public LocalTimeAlbumSlotRenderer(AbstractGalleryActivity activity, LocalTimeSlotView slotView, SelectionManager selectionManager, int placeholderColor,
			LabelSpec labelspec) {
		super(activity);
		mActivity = activity;
		mSlotView = slotView;
		mSelectionManager = selectionManager;
		mPlaceholderColor = placeholderColor;
		mLabelSpec = labelspec;

		mWaitLoadingTexture = new ColorTexture(mPlaceholderColor);
		mWaitLoadingTexture.setSize(1, 1);
		mLabelWaitLoadingTexture = new ColorTexture(mLabelSpec.backgroundColor);
		mLabelWaitLoadingTexture.setSize(1, 1);
		mSlotView.setSelectionIconRect(getSelectionIconRect());
	}

	/**
	 * Rebuilds the label background texture from the new backgroundColor and forwards the spec to
	 * the current window if there is one; it doesn't invalidate the view.
	 */
	public void setLabelSpec(LabelSpec spec) {
		mLabelSpec = spec;
		mLabelWaitLoadingTexture = new ColorTexture(mLabelSpec.backgroundColor);
		if (mDataWindow != null) {
			mDataWindow.setLabelSpec(spec);
		}
	}

	public void setPressedIndex(int index) {
		// Skipping an unchanged index avoids a needless redraw.
		if (mPressedIndex == index)
			return;
		mPressedIndex = index;
		mSlotView.invalidate();
	}

	public void setPressedUp() {
		// Ignored when nothing is pressed; the actual reset of the pressed state happens in
		// renderOverlay.
		if (mPressedIndex == -1)
			return;
		mAnimatePressedUp = true;
		mSlotView.invalidate();
	}

	public void setHighlightItemPath(Path path) {
		if (mHighlightItemPath == path)
			return;
		mHighlightItemPath = path;
		mSlotView.invalidate();
	}

	/**
	 * The old window's listener is detached before it is dropped so its callbacks no longer reach
	 * the slot view. A null model leaves the renderer with no window and a slot count of 0.
	 */
	public void setModel(LocalTimeAlbumDataLoader model) {
		if (mDataWindow != null) {
			mDataWindow.setListener(null);
			mSlotView.setSlotCount(0, null, null);
			mDataWindow = null;
		}
		if (model != null) {
			// resume, pause, destory and renderSlot use mDataWindow without a null check, so this
			// method must have run with a non-null model before any of them are called.
			mDataWindow = new LocalTimeAlbumSlidingWindow (mActivity, model, mLabelSpec, CACHE_SIZE_DAY, CACHE_SIZE_MONTH);
			mDataWindow.setListener(new MyDataModelListener());
			mSlotView.setSlotCount(model.size(), null, model.getViewModel());
		}
	}

	private class MyDataModelListener implements LocalTimeAlbumSlidingWindow.Listener {
		@Override
		public void onContentChanged() {
			// While a delete animation is pending, content changes step the counter down instead
			// of redrawing; a value above 2 drops three more, and at or below 0 the GL animation
			// is removed.
			if (mnUpdateCnt > -1) {
				mnUpdateCnt--;
				if (mnUpdateCnt > 2) {
					mnUpdateCnt = mnUpdateCnt - 3;
				}
				if (mnUpdateCnt < 1) {
					removeGLAnimation();
				}
				return;
			}
			mSlotView.invalidate();
		}

		@Override
		public void onSizeChanged(int size, List<LocalTimeDateUtil.TimeEntry> tList, LocalTimeAlbumViewModel viewModel) {
			// mViewModel decides which badges renderSlot draws, so it is updated before the slot
			// count is set.
			mViewModel = viewModel;
			mSlotView.setSlotCount(size, tList, viewModel);

			mSlotView.invalidate();
		}
	}

	/**
	 * A TiledTexture that isn't fully ready counts as missing, so the caller falls back to the
	 * placeholder rather than drawing partial tiles.
	 */
	private static Texture checkTexture(Texture texture) {
		if (texture == null)
			return null;
		if (texture instanceof TiledTexture
				&& !((TiledTexture) texture).isReady()) {
			return null;
		}
		return texture;
	}

	@Override
	public int renderSlot(GLCanvas canvas, int index, int pass, int x, int y) {
		if (mSlotFilter != null && !mSlotFilter.acceptSlot(index))
			return 0;

		LocalTimeAlbumSlidingWindow.AlbumEntry entry = mDataWindow.get(index);
		if (entry == null)
			return 0;
		int renderRequestFlags = 0;
		// If no content texture is ready, the placeholder is shown and the entry is marked. On the
		// first frame with real content after that, bitmapTexture is wrapped in a FadeInTexture
		// and stored back in entry.content, so later frames continue the same fade. Content that
		// was ready on its first draw appears without a fade.
		Texture content = checkTexture(entry.content);
		if (content == null) {
			content = mWaitLoadingTexture;
			entry.isWaitDisplayed = true;
		} else if (entry.isWaitDisplayed) {
			entry.isWaitDisplayed = false;
			content = new FadeInTexture(mPlaceholderColor, entry.bitmapTexture);
			entry.content = content;
		}
		drawContent(canvas, index, content, x, y, entry.rotation);
		if (content instanceof FadeInTexture) {
			if (((FadeInTexture) content).isAnimating()) {
				// request another frame while fading in
				renderRequestFlags |= 2;
			}
		}

		// The listed mediaType values and cloud videos share one branch. Type 13 gets the HDR
		// video icon instead of the normal one, and the icon and duration are drawn only in the
		// DAY view model.
		if (entry.mediaType == 4 
				|| entry.mediaType == 6 
				|| entry.mediaType == 19 
				|| entry.mediaType == 13 
				|| (entry.item instanceof CloudImage && ((CloudImage) entry.item).isCloudVideo())) {
			if (mViewModel == LocalTimeAlbumViewModel.DAY && entry.mediaType != 13) {
				drawNormalVideoIcon(canvas, x, y);
			}
			if (mViewModel == LocalTimeAlbumViewModel.DAY && entry.mediaType == 13) {
				drawNormalVideoHDRIcon(canvas, x, y);
			}
			Texture durationTexture = checkTexture(entry.durationTexture);
			if (durationTexture != null && mViewModel == LocalTimeAlbumViewModel.DAY) {
				drawVideoDuration(canvas, x, y, durationTexture);
			}
		} else if (entry.mediaType == 8) {
			if (mViewModel == LocalTimeAlbumViewModel.DAY) {
				drawFastVideoIcon(canvas, x, y);
			}
			Texture durationTexture = checkTexture(entry.durationTexture);
			if (durationTexture != null && mViewModel == LocalTimeAlbumViewModel.DAY) {
				drawVideoDuration(canvas, x, y, durationTexture);
			}
		} else if (entry.mediaType == 10) { // 慢动作视频
			if (mViewModel == LocalTimeAlbumViewModel.DAY) {
				drawSlowVideoIcon(canvas, x, y);
			}
			Texture durationTexture = checkTexture(entry.durationTexture);
			if (durationTexture != null && mViewModel == LocalTimeAlbumViewModel.DAY) {
				drawVideoDuration(canvas, x, y, durationTexture);
			}
		} else if (entry.mediaType == 11) {
			if (mViewModel == LocalTimeAlbumViewModel.DAY) { // 小视频
				drawShotVideoIcon(canvas, x, y);
			}
			Texture durationTexture = checkTexture(entry.durationTexture);
			if (durationTexture != null && mViewModel == LocalTimeAlbumViewModel.DAY) {
				drawVideoDuration(canvas, x, y, durationTexture);
			}
		} else if (entry.mediaType == 18) {
			if (mViewModel == LocalTimeAlbumViewModel.DAY) {
				drawNormalVideoIcon(canvas, x, y);
				Texture durationTexture = checkTexture(entry.durationTexture);
				if (durationTexture != null) {
					drawVideoDuration(canvas, x, y, durationTexture);
				}
			}
		} else if (entry.isGif) {
			drawGifIcon(canvas, x, y);
		} else if (entry.mediaType == 2 && mViewModel == LocalTimeAlbumViewModel.DAY
				&& GalleryUtils.isPanoImage(entry.item)) {
			drawPanoIcon(canvas, x, y);
		}
		if (entry.isContinuousCover) {
			renderContinuousLable(canvas, index, pass, x, y, entry);
		}
		// isPanorama is tested outside the media-type chain above, so this badge can be drawn on
		// top of any other badge.
		if (entry.isPanorama) {
			drawPanoramaIcon(canvas, x, y);
		}

		// In selection mode, when the slot view's alpha animation targets this entry's path and is
		// active, it is applied to the canvas before the overlay is drawn.
		if (inSelectModel()) {
			GLView.BaseAnimation an = mSlotView.getAlphaAnimation();
			if (an != null) {
				if (entry.path != null && entry.path.equals(an.getSelectPath())) {
					if(an.isActive()){
						an.apply(canvas);
					}
				}
			}

		}

		renderRequestFlags |= renderOverlay(canvas, index, entry, x, y);
		return renderRequestFlags;
	}

	/**
	 * Draws the label texture with its bottom 21 pixels above y and its width widened by two
	 * border sizes; it always returns 0.
	 */
	protected int renderTime(GLCanvas canvas, int index, int x, int y) {

		LocalTimeAlbumSlidingWindow.TimeLabelEntry entry = mDataWindow.getTimeLabel(index);
		if (entry == null)
			return 0;
		Texture labelTexture = checkLabelTexture(entry.labelTexture);
		if (labelTexture != null) {
			int borderSize = LocalTimeLabelMaker.getBorderSize();
			int lableHeight = mLabelSpec.labelBackgroundHeight;
			int w = labelTexture.getWidth();
			int h = labelTexture.getHeight();
			labelTexture.draw(canvas, x, y-h-21, w + borderSize + borderSize, h);
		}
		return 0;
	}

	/**
	 * Draws the label band, the date texture and, outside selection mode, the location texture for
	 * one time group; the result is always 0.
	 */
	protected int renderLabel(GLCanvas canvas, int index, int x, int y, boolean needLoadCount) {

		LocalTimeAlbumSlidingWindow.TimeLabelEntry entry = mDataWindow.getTimeLabel(index);
		if (entry == null)
			return 0;

		Texture texture = checkLabelTexture(entry.labelTexture);

		Texture locationTexture = checkLabelTexture(entry.locationTexture);

		// Views may only be changed on the UI thread, so the title-bar update is posted there. It
		// runs only when the top state is LocalTimeAlbumPage, the activity orientation is
		// landscape (2) and the device is a tablet.
		mActivity.runOnUiThread(() -> {
            if ((mActivity.getStateManager().getTopState() instanceof LocalTimeAlbumPage)) {
            	if (mActivity.getActivityOrientation() == 2 && DeviceTypeUtils.isPad(mActivity)) {
            		TextView title_bar_center_main_text = mActivity.getTitleBar().findViewById(R.id.title_bar_center_main_text);
            		title_bar_center_main_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
            				mActivity.getResources().getDimensionPixelSize(R.dimen.title_main_text_bigger_size));
                   	title_bar_center_main_text.setVisibility(View.VISIBLE);
                   	
            		String str1 = entry.timeEntry.timeName;
            		String str = entry.timeEntry.timeName;
            		
            		// The location is appended after a space unless it is null or one of the three
            		// listed strings.
            		if(entry.locationInfo != null 
            				&& !entry.locationInfo.equals("confirm")
            				&& !entry.locationInfo.equals("execute")
            				&& !entry.locationInfo.equals("waiting")){
            			str = entry.timeEntry.timeName + " " + entry.locationInfo;
            		}
            		SpannableString sptext = new SpannableString(str);
            		VerticalCenterSpan verticalCenterSpan = new VerticalCenterSpan(DisplayUtil.sp2px(mActivity, 13));
            		// The span covers only the appended part. For a 10-character time name and a
            		// 5-character location, str has 16 characters and the span is [10, 16). With
            		// no location appended, start equals end and the span is empty.
            		sptext.setSpan(verticalCenterSpan, str1.length(), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            		title_bar_center_main_text.setText(sptext);
            	}
            }
        });

		// Without a ready date texture, only the background band is drawn.
		boolean hasContent = true;
		if (texture == null) {
			hasContent = false;
			texture = mLabelWaitLoadingTexture;
		}
		int borderSize = LocalTimeLabelMaker.getBorderSize();
		int borderSize2 = LocalTimeLabelMaker.getBorderSize2();
		int lableHeight = mLabelSpec.labelBackgroundHeight;

		int adjust = 0;
		int left = 0;
		// In landscape the location is placed at leftMargin and the band is raised 6 pixels.
		if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			left = mLabelSpec.leftMargin;
			adjust = 6;
		}

		// For a clipped label, a full-width cover is drawn from y = -1 with a height of 52 dp
		// converted to pixels plus 1.
		if (mSlotView.isClipLabel(index))
		{
			super.renderLandScapeCover(canvas, 0, -1, mActivity.getResources().getDisplayMetrics().widthPixels,
				(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20 + 31 + 1,mActivity.getResources().getDisplayMetrics())) + 1);
		}
		mActivity.getConfiguration();
		// In landscape during selection mode, nothing beyond the cover is drawn.
		if (Configuration.ORIENTATION_LANDSCAPE == mActivity.getActivityOrientation() && inSelectModel()) {
			return 0;
		}
		// Example: with y = 300, labelBackgroundHeight 40, border 2 and landscape adjust 6, the
		// band's top is 300 - 40 + 2 - 6 = 256, and its width is x plus two borders.
		mLabelWaitLoadingTexture.draw(canvas, 0, y - lableHeight + borderSize - adjust,
				x + borderSize + borderSize,
				lableHeight);


		if (hasContent) {
			int w = texture.getWidth();
			int h = texture.getHeight();
			// x1 is a vertical position: the date's top edge sits h above y, then 52 pixels higher
			// in landscape or 21 in portrait; with y = 300 and h = 30 in portrait, x1 = 249.
			int x1 = y-h;
			if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				x1 = x1 - 52;
			else
				x1 -= 21;
			//不能是平板
			if(mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || !DeviceTypeUtils.isPad(mActivity))
				texture.draw(canvas, 0, x1, w + borderSize + borderSize, h);

			// x2 is where the location starts: just after the date texture's width plus
			// lineOffsetX.
			int x2 = w + mLabelSpec.lineOffsetX;

			if(mInSelectionMode) {
				int ww = mLabelSpec.lineMarginRightSelect;
			} else {
				if (locationTexture != null) {
					GalleryUtils.refresh(mActivity);
					int screenWidth = GalleryUtils.getScreenWidth();
					int ww = screenWidth - x2;
					if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if(!DeviceTypeUtils.isPad(mActivity)) {
							// On landscape phones the location goes under the date, at leftMargin
							// and x1 plus the date's height.
							locationTexture.draw(canvas, left, x1 + texture.getHeight(), locationTexture.getWidth(), locationTexture.getHeight());
						}
					} else {
						// In portrait the location is right-aligned when there is room. Example:
						// screen 1080, x2 200, texture 300, borderSize2 16 gives ww = 880 and x2 =
						// 764, so the texture ends at 1064.
						if (ww > locationTexture.getWidth()) {
							x2 += ww - locationTexture.getWidth() - borderSize2;
						}
						locationTexture.draw(canvas, x2, x1, locationTexture.getWidth(),
								h);
					}
				}
			}
		}

		if(mInSelectionMode) {
			texture.draw(canvas, 0, 0, 0, 0);
		
		}
		return 0;
	}

	/**
	 * Unlike checkTexture, this treats an UploadedTexture that is still uploading as missing, so
	 * the label background is drawn in its place.
	 */
	private static Texture checkLabelTexture(Texture texture) {
		if (texture == null)
			return null;
		if (texture instanceof UploadedTexture
				&& ((UploadedTexture) texture).isUploading()) {
			return null;
		}
		return texture;
	}

	/**
	 * renderSlot passes its x and y as width and height. Priority runs: pressed slot, then the
	 * highlighted path, then the selection-mode icons, otherwise the long-tap frame. The result
	 * carries bit 2 only while the pressed-up animation runs.
	 */
	private int renderOverlay(GLCanvas canvas, int index, LocalTimeAlbumSlidingWindow.AlbumEntry entry, int width, int height) {
		int renderRequestFlags = 0;
		// The continuous-cover style of the selection frames is used only for an unrotated entry.
		boolean isContinuousCover = entry != null && entry.isContinuousCover
				&& entry.rotation == 0;
		if (mPressedIndex == index) {
			if (mAnimatePressedUp) {
				drawPressedUpFrame(canvas, width, height);
				if (isPressedUpFrameFinished()) {
					mAnimatePressedUp = false;
					mPressedIndex = -1;
				}
				renderRequestFlags |= 2;
			} else {
				drawPressedFrame(canvas, width, height);
				if (mSelectionManager.isItemSelected(entry.path)) {
						drawSelectedIconFrame(canvas, width, height,
                                isContinuousCover);
				}
			}
		} else if (entry.path != null && mHighlightItemPath == entry.path) {
			drawSelectedFrame(canvas, width, height);
			if (mSelectionManager.isItemSelected(entry.path)) {
			}
		} else {
			if (mInSelectionMode) {
				if (!mbAnimating
						&& mSelectionManager.isItemSelected(entry.path)) {
					drawSelectedIconFrame(canvas, width, height,
							isContinuousCover);
				} else {
					GLView.BaseAnimation ba = mSlotView.getAlphaAnimation();
					drawUnSelectedIconFrame(canvas, width, height);


					// An item the alpha animation is turning selected still shows the selected
					// icon while the animation is active, even though it isn't in the selection
					// yet.
					if ( (!mbAnimating) && ba != null) {
						if (entry.path != null && entry.path.equals(ba.getSelectPath())) {
							if(ba.isActive()){
								drawSelectedIconFrame(canvas, width, height,
										isContinuousCover);
							}
						}
					}
				}
			} else {
				if(entry!=null){

					if(entry.path!=null){
					// Outside selection mode, the long-tapped item gets a selected frame plus a
					// border.
					Path p = mSlotView.getLongTapItemPath();
						if(p!=null){
							if(p.equals(entry.path))
							{
								drawSelectedFrame(canvas, width, height, isContinuousCover);
								drawSelectedFrameBorder(canvas, width, height,
										isContinuousCover);
							}
						}
					}
				}

			}
		}
		return renderRequestFlags;
	}

	@Override
	public void renderEmptyPic(GLCanvas canvas, Rect r) {
		canvas.save(2);
		drawEmptyIcon(canvas, r, 6);
		canvas.restore();
	}

	public void resume() {
		mDataWindow.resume();
	}

	public void pause() {
		mDataWindow.pause();
		mSlotView.stopScrolling();
	}

	public void destory() {
		mDataWindow.destory();
	}

	@Override
	public void prepareDrawing() {
		mInSelectionMode = mSelectionManager.inSelectionMode();
	}

	public void setIsCloud(boolean b) {
		mIsCloud = b;
	}

	@Override
	public boolean isInCameraAlbum() {
		return true;
	}

	@Override
	public void onVisibleRangeChanged(int visibleStart, int visibleEnd) {
		if (mDataWindow != null) {
			mDataWindow.setActiveWindow(visibleStart, visibleEnd);
		}
	}
	public void onVisibleLabelRangeChaged(int visibleStart, int visibleEnd) {
		if (mDataWindow != null) {
			mDataWindow.setActiveLabel(visibleStart, visibleEnd);
		}
	}

	@Override
	public void onSlotSizeChanged(int width, int height) {
		if (mDataWindow != null) {
			mDataWindow.onSlotSizeChanged(width, height);
		}
	}

	public void setSlotFilter(LocalTimeSlotFilter slotFilter) {
		mSlotFilter = slotFilter;
	}

	@Override
	public boolean inSelectModel() {
		if (mSelectionManager != null) {
			return mSelectionManager.inSelectionMode();
		}
		return false;
	}
	
	public boolean inSelectAllMode() {
		if (mSelectionManager != null) {
			return mSelectionManager.inSelectAllMode();
		}
		return false;
	}
	
	public boolean isSelectAll() {
		if (mSelectionManager != null) {
			return mSelectionManager.isSelectAll();
		}
		return false;
	}
	
	@Override
	public boolean isItemSelect(Path itemPath) {
		return mSelectionManager.isItemSelected(itemPath);
	}

	@Override
	public Path getItemPath(int index) {
		LocalTimeAlbumSlidingWindow.AlbumEntry entry = mDataWindow.get(index);
		if (entry == null) {
			return null;
		}
		return entry.path;
	}
	
	public void setAnimating(boolean b) {
		mbAnimating = b;
	}

	private void getNewPosition(int firstCount, int startY, Rect r, int sw,
			int slotHeight, ArrayMap<Integer, ArrayList<Integer>> alistMap) {

		if (alistMap.size() < 1)
			return;
		ArrayList<Integer> alist = alistMap.get(alistMap.keyAt(0));

		r.left = 0;
		r.top = startY;

		for (int i = 0; i < alistMap.size(); i++) {
			alist = alistMap.get(alistMap.keyAt(i));
			int cols = alist.size();
			if (alist.contains(firstCount)) {
				r.left = ((cols - 1) % 4) * sw;
				r.top += ((cols - 1) / 4) * slotHeight;
				break;
			}
			r.top += ((cols - 1) / 4 + 1) * slotHeight;
			r.top += mSlotView.getLableHeight();
		}

	}

	/**
	 * Walks the label groups from 0 to the last visible one and counts the selected entries in
	 * showCnt. Only those inside the visible range get a delete animation, with showCnt as their
	 * order, and the listener goes to the first of them.
	 */
	public void removeAnim(GLAnimation.AnimationListener listener) {

		int start = mSlotView.getVisibleStart();
		int end = mSlotView.getVisibleEnd();
		List<GridLayout> timeLayouts = mSlotView.getTimeLayout();
		int endLabel = mSlotView.getVisibleLabelEnd();

		// Arms the counter so the next content change removes the started animations instead of
		// just redrawing.
		mnUpdateCnt = 0;
		// The screen size is set on DeleteSpec before any spec is built from it.
		DeleteSpec.setScreenSize(mSlotView.getWidth(), mSlotView.getHeight());
		int showCnt = 0;
		for (int j = 0; j < endLabel + 1; j++) {
			GridLayout gridLayout = timeLayouts.get(j);
			int s1 = gridLayout.getStartIndex();
			int e1 = gridLayout.getEndIndex();
			for (int i = s1; i < e1 + 1; i++) {
				// The scan of a group stops once i exceeds end + 8 + min(showCnt, 28); with end 40
				// and showCnt 5 that is past 53. Only the inner loop ends, so later groups are
				// still entered.
				if (i > end + 8 + (showCnt <= 28 ? showCnt : 28))
					break;
				LocalTimeAlbumSlidingWindow.AlbumEntry entry = mDataWindow.get(i);
				if (entry != null
						&& mSelectionManager != null
						&& mSelectionManager.isItemSelected(entry.path)) {

					Log.i("DeleteAnimDebug", "---LocalTimeAlbumSlotRenderer---" + "i:"
							+ i + " visibleStart:" + start + " visibleEnd:"
							+ end);

					if (i >= start && i <= end) {
						removeItemAnim(showCnt, i, true, listener);
						listener = null;// 最多一个动画
					}
					showCnt++;
				}

			}

		}
		Log.i("DeleteAnimDebug", "---LocalTimeAlbumSlotRenderer---" + "lister:"
				+ listener);
		 // When no visible selected item took the listener, it is completed right away so the
		 // caller isn't left waiting.
		 if (listener != null) {
		 listener.onComplete();
		 }
	}
	
	/**
	 * Each animation runs from the slot's bottom-centre towards a point at 77% of the view width,
	 * on the bottom edge of the visible area in scrolled coordinates (scrollY + height - 1).
	 */
	private void removeItemAnim(int index, int id, boolean visiable,
			GLAnimation.AnimationListener lis) {

		Rect r = mSlotView.getSlotRect(id);
		DeleteSpec spec = new DeleteSpec();
		spec.setPoint(visiable,index, r.centerX(), r.bottom,
				(int) (mSlotView.getWidth() * 0.77f), mSlotView.getScrollY()
						+ mSlotView.getHeight() - 1);
		GLAnimation animation = new GLAnimation(spec);
		Log.i("DeleteAnimDebug",
				"---LocalTimeAlbumSlotRenderer---" + "removeItemAnim---"
						+ "listener:" + lis);
		if (lis != null) {
			// Only the first animation started by removeAnim receives a listener, so one
			// completion callback covers the whole batch.
			animation.setAnimationListener(lis, 70);
		}
		startGLAnimation(mSlotView, id, animation);
	}
	
	private void renderContinuousLable(GLCanvas canvas, int index, int pass,
			int width, int height, LocalTimeAlbumSlidingWindow.AlbumEntry entry) {
	}
}
