/*
 * An abstract slot renderer that builds its textures once from app resources and gives subclasses
 * helpers for drawing grid slots: content that is scaled, cropped and rotated, video and GIF
 * badges, selection covers and icons, nine-patch frames, empty-screen art, a divider line and a
 * header cover. The content draw methods share a map of GLAnimation objects keyed by an integer
 * code and the GLView last passed to startGLAnimation. Each draw steps the matching animation with
 * AnimationTime and invalidates that view while the animation reports progress, so
 * startGLAnimation must come before the draws it should affect. The constructor casts the context
 * to AbstractGalleryActivity and reads the state on top of its state manager. drawEmptyIcon
 * records where the open-camera text goes so callers can read that position back through the
 * getters.
 */
package com.syteza.gallery.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;

import com.syteza.gallery.R;
import com.syteza.gallery.anim.GLAnimation;
import com.syteza.gallery.app.AbstractGalleryActivity;
import com.syteza.gallery.app.AlbumSetAddPage;
import com.syteza.gallery.app.AlbumSetPage;
import com.syteza.gallery.app.localtime.LocalTimeAlbumPage;
import com.syteza.gallery.glrenderer.ColorTexture;
import com.syteza.gallery.glrenderer.FadeOutTexture;
import com.syteza.gallery.glrenderer.GLCanvas;
import com.syteza.gallery.glrenderer.NinePatchTexture;
import com.syteza.gallery.glrenderer.ResourceTexture;
import com.syteza.gallery.glrenderer.StringTexture;
import com.syteza.gallery.glrenderer.Texture;
import com.syteza.gallery.util.DeviceTypeUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSlotRenderer implements SlotView.SlotRenderer {
    private Context mContext;
    /**
     * Created on the first startGLAnimation call and keyed by the code that the draw methods
     * receive. It is null whenever no animation is registered, and removeGLAnimation clears it and
     * sets it back to null.
     */
    private Map<Integer, GLAnimation> mGLAnimations = null;
    /**
     * One view shared by every code: each startGLAnimation call overwrites it, and each animated
     * draw invalidates it while its animation still has frames to play.
     */
    private GLView mPanel = null;
    /**
     * Read once in the constructor; when true, drawEmptyIcon skips the open-camera text.
     */
    private boolean isThridAppCall = false;
    /**
     * Fixed at construction from the top state; it controls the landscape margin lookup and
     * whether the open-camera text may be drawn.
     */
    private boolean isLocalTimeAlbumPage = false;
    /**
     * Both coordinates stay -1 until drawEmptyIcon first runs. After that they hold the
     * open-camera text's top-left, even when the text itself was not drawn.
     */
    private int recoderOCSTP_X = -1;
    private int recoderOCSTP_Y = -1;

    private final ResourceTexture mVideoOverlay;
    private final ResourceTexture mVideoPlayIcon;
    private final ResourceTexture mPanoramaIcon;
    private final NinePatchTexture mFramePressed;
    /**
     * drawPressedUpFrame creates this lazily and isPressedUpFrameFinished drops it, so each
     * press-up fade starts from a new FadeOutTexture.
     */
    private FadeOutTexture mFramePressedUp;

    private final NinePatchTexture mFrameSelected_border;
    private final ResourceTexture mCheckedIcon;
    private final ResourceTexture mCheckedIconHi;
    private final ResourceTexture mUnCheckIcon;

    private final ResourceTexture mSelectionPartIcon;
    private final ResourceTexture mUnSelectionPartIcon;
    private final ResourceTexture mCan_not_selection_part;
    /**
     * Starts at (0,0), so its right and bottom equal the part-selection icon's width and height,
     * and the part-icon draw methods use them as the drawn size.
     */
    private Rect mSelectionIconRect;
    private Rect mCanNotSelectionIconRect;
    /**
     * A solid color cover for selected slots. It is sized 1x1 in the constructor and then
     * stretched to whatever rectangle each draw call passes.
     */
    private final ColorTexture mSelectionFrame;

    private final ResourceTexture mNormalVideoIcon;
    private final ResourceTexture mNormalVideoHDRIcon;
    private final ResourceTexture mFastVideoIcon;
    private final ResourceTexture mSlowVideoIcon;
    private final ResourceTexture mShotVideoIcon;
    private final ResourceTexture mVideo_gb;
    private ResourceTexture mEmptyTexture;
    private StringTexture mEmptyStringTexture;
    private StringTexture mOpenCameraStringTexture;
    private ResourceTexture mAlbumEmptyTexture;
    /**
     * The album-set text is chosen at construction. The image and video texts replace the default
     * when an empty-icon method gets mediaType 2 or 4.
     */
    private StringTexture mAlbumEmptyStringTexture,mALbumImageEmptyStringTexture,mAlbumVideoEmptyStringTexture ;
    private int SCREEN_HEIGHT;
    private final int mAlbumsetDefaultMarkColor;
    private ResourceTexture mContinueMarkTexture;
    private ResourceTexture mGifTexture;
    /**
     * The dimension plus the checked icon's width, both in pixels, computed once in the
     * constructor for subclasses to use.
     */
    protected int mInselectedModeImageMarginLeft;
    private final ResourceTexture mPanoIcon;
    private ResourceTexture mLandScapeCover;

    private final ColorTexture mLineTexture;


    private final ColorTexture mDebugBlueColor;
    private final ColorTexture mDebugRedColor;

    protected static final float DEF_REMOVE_ICON_POSITION = 0.77f;
    public static final float TEXTURE_OFFSET = 0.6f;
    public static final int OFFSET = 15;
    public static final int VIDEO_ICON_OFFSET = 12;
    /**
     * Static and not final: every constructor call overwrites it from R.dimen.select_icon_offset,
     * so all instances and all readers share the latest value.
     */
    public static int SELECT_ICON_OFFSET = 11;
    public static final int SELECT_PART_ICON_OFFSET_LEFT = 26;
    public static final int SELECT_PART_ICON_OFFSET_RIGHT = 47;
    public static final int DURATION_OFFSET_RIGHT = 10;
    public static final int DURATION_OFFSET_BOTTOM = 8;
    public static final int TIME_LABLE_CONTENT_OFFSET = 21;

    /**
     * Raw pixel tops used by drawAlbumEmptyIcon for the album empty icon, in landscape and
     * portrait, with no density scaling.
     */
    private static final int EMPTY_ICON_OFFSET_TOP_LAND = 237;
    private static final int EMPTY_ICON_OFFSET_TOP = 537;
    private static final int OPEN_CAMERA_STRING_OFFSET_TOP = 27;
    private static final int EMPTY_ICON_OFFSET_BOTTOM = 45;
    /**
     * Cached so the draw methods can read the current Configuration, which makes orientation
     * checks reflect the state at draw time rather than at construction.
     */
    private Resources res;

    /**
     * Context must be an AbstractGalleryActivity, or the cast below throws ClassCastException. The
     * top state is sampled only here, so the page flags and the album-set text match whatever
     * state was on top when the renderer was built.
     */
    protected AbstractSlotRenderer(Context context) {
        mContext = context;
        // Writes the shared static before any icon is drawn, so renderers built earlier also pick
        // up this value.
        SELECT_ICON_OFFSET = (int) mContext.getResources().getDimension(R.dimen.select_icon_offset);
        AbstractGalleryActivity mActivity = ((AbstractGalleryActivity)mContext);
        isThridAppCall =  mActivity.isThirdAppCall();
        isLocalTimeAlbumPage = mActivity.getStateManager().getTopState() instanceof LocalTimeAlbumPage;

        res = mContext.getResources();
        mVideoOverlay = new ResourceTexture(context, R.drawable.ic_video_thumb);
        mVideoPlayIcon = new ResourceTexture(context, R.drawable.ic_gallery_play);
        mPanoramaIcon = new ResourceTexture(context, R.drawable.ic_360pano_holo_light);
        mFramePressed = new NinePatchTexture(context, R.drawable.grid_pressed);
        mFrameSelected_border = new NinePatchTexture(context, R.drawable.grid_selected);
        mCheckedIcon = new ResourceTexture(context, R.drawable.selected);
        mCheckedIconHi = new ResourceTexture(context, R.drawable.ic_checked_hi);
        mUnCheckIcon = new ResourceTexture(context, R.drawable.un_selection_part);
        mSelectionPartIcon = new ResourceTexture(context, R.drawable.selected);
        mUnSelectionPartIcon = new ResourceTexture(context, R.drawable.un_selection_part);
        mCan_not_selection_part = new ResourceTexture(context, R.drawable.can_not_selection_part);
        // Both rects are taken once from the icon sizes, so a later change in texture size is not
        // reflected here.
        mSelectionIconRect = new Rect(0, 0,
                mSelectionPartIcon.getWidth(), mSelectionPartIcon.getHeight());
        mCanNotSelectionIconRect = new Rect(0, 0,
                mCan_not_selection_part.getWidth(), mCan_not_selection_part.getHeight());
        mSelectionFrame = new ColorTexture(mContext.getResources().getColor(R.color.selected_cover_bg));
        mSelectionFrame.setSize(1,1);

        mNormalVideoIcon = new ResourceTexture(context, R.drawable.normal_video);
        mNormalVideoHDRIcon = new ResourceTexture(context, R.drawable.normal_video_hdr);
        mFastVideoIcon = new ResourceTexture(context, R.drawable.fast_video);
        mSlowVideoIcon = new ResourceTexture(context, R.drawable.slow_video);
        mShotVideoIcon = new ResourceTexture(context, R.drawable.shot_video);
        mVideo_gb = new ResourceTexture(context, R.drawable.video_bg);
        mEmptyTexture = new ResourceTexture(context, R.drawable.empty_icon);

        mEmptyStringTexture = StringTexture.newInstance(mContext.getString(R.string.no_photos),
                mContext.getResources().getDimensionPixelSize(R.dimen.no_photos_text_size),
                mContext.getResources().getColor(R.color.no_photos_text_color));
        mOpenCameraStringTexture = StringTexture.newInstance(mContext.getString(R.string.tab_photos),
                mContext.getResources().getDimensionPixelSize(R.dimen.no_photos_text_size),
                mContext.getResources().getColor(R.color.photo_text_color_hi));

        mAlbumEmptyTexture = new ResourceTexture(context, R.drawable.empty_icon_album);

        // With AlbumSetPage on top the album-set text is the loading message; any other page gets
        // the no-albums message.
        if(mActivity.getStateManager().getTopState() instanceof AlbumSetPage) {
            mAlbumEmptyStringTexture = StringTexture.newInstance(mContext.getString(R.string.loading_albums),
                    mContext.getResources().getDimensionPixelSize(R.dimen.no_photos_text_size),
                    mContext.getResources().getColor(R.color.no_photos_text_color));
        }else{
            mAlbumEmptyStringTexture = StringTexture.newInstance(mContext.getString(R.string.no_albums),
                    mContext.getResources().getDimensionPixelSize(R.dimen.no_photos_text_size),
                    mContext.getResources().getColor(R.color.no_photos_text_color));
        }
        // Read once; a later rotation does not update it.
        SCREEN_HEIGHT = mContext.getResources().getDisplayMetrics().heightPixels;
        mAlbumsetDefaultMarkColor = mContext.getResources().getColor(R.color.albumset_mark_color);

        mALbumImageEmptyStringTexture = StringTexture.newInstance(mContext.getString(R.string.empty_photo),
                mContext.getResources().getDimensionPixelSize(R.dimen.no_photos_text_size),
                mContext.getResources().getColor(R.color.no_photos_text_color));
        mAlbumVideoEmptyStringTexture = StringTexture.newInstance(mContext.getString(R.string.empty_video),
                mContext.getResources().getDimensionPixelSize(R.dimen.no_photos_text_size),
                mContext.getResources().getColor(R.color.no_photos_text_color));

        mContinueMarkTexture = new ResourceTexture(context, R.drawable.continue_mark);
        mGifTexture= new ResourceTexture(context, R.drawable.icon_gif);
        mInselectedModeImageMarginLeft = mContext.getResources().getDimensionPixelSize(R.dimen.inselected_mode_images_margin_left)+mCheckedIcon.getWidth();

        mPanoIcon =new ResourceTexture(context, R.drawable.pano_icon);
        mLineTexture = new ColorTexture(mContext.getResources().getColor(R.color.trash_top_line_color));



        mDebugBlueColor = new ColorTexture(mContext.getResources().getColor(R.color.blue));
        mDebugRedColor = new ColorTexture(mContext.getResources().getColor(R.color.red));

        mLandScapeCover =  new ResourceTexture(context, R.drawable.header_land_cover_bg);
    }

    /**
     * A null panel or null animation is ignored. Registering a code that already exists replaces
     * its animation. The animation is started first and the panel invalidated afterwards, so the
     * next frame's draw already steps it.
     */
    public void startGLAnimation(GLView panel, int code, GLAnimation glAnimation) {
        if (panel == null || glAnimation == null) return;
        if (mGLAnimations == null) {
            mGLAnimations = new HashMap<>();
        }
        mPanel = panel;
        mGLAnimations.put(code, glAnimation);

        glAnimation.start();
        mPanel.invalidate();
    }

    /**
     * Drops every animation and the panel in one call; when nothing is registered it returns
     * without touching mPanel. Later draws then take the plain path with no animation.
     */
    public void removeGLAnimation() {
        if (mGLAnimations == null) return;
        if (mGLAnimations.size() == 0) return;
        mGLAnimations.clear();
        mPanel = null;
        mGLAnimations = null;

    }
    /**
     * Runs the same animation step as drawContent, but stretches the texture to fill width x
     * height instead of scaling it uniformly.
     */
    protected void drawPanoContent(GLCanvas canvas, int code, Texture content,
                              int width, int height, int rotation) {
        GLAnimation glAnimation = null;
        boolean isResult = false;
        // Saving the matrix lets restore undo the animation's transforms and the rotation below,
        // so later draws on the canvas are unaffected.
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        // A code of -1 or lower skips the lookup, so the content is drawn without animation.
        if (code > -1 && mGLAnimations != null) {
            glAnimation = mGLAnimations.get(code);
            if (glAnimation != null) {
                // calculate reports whether frames remain, and an inactive animation is forced to
                // false. The animation stays in the map, so onComplete runs on each draw where the
                // step is false until removeGLAnimation clears it.
                isResult = glAnimation.calculate(AnimationTime.get());
                isResult = glAnimation.isActive() ? isResult : false;
                if (!isResult) {
                    glAnimation.onComplete();
                }
                // The animation gets the canvas under the saved matrix before the rotation and the
                // content draw below.
                glAnimation.draw(canvas, content, width, height, rotation);

            }
        }

        // The rotation pivots on the centre of a minSize square. For width 200 and height 150 the
        // pivot is (75,75).
        int minSize = Math.min(width, height);
        if (rotation != 0) {
            canvas.translate(minSize / 2, minSize / 2);
            canvas.rotate(rotation, 0, 0, 1);
            canvas.translate(-minSize / 2, -minSize / 2);
        }

        content.draw(canvas, 0, 0, width, height);
        canvas.restore();
        // Invalidating only while the animation still has frames keeps redraws coming until it
        // ends.
        if (isResult) mPanel.invalidate();
    }
    /**
     * Draws the texture at its own origin, scaled uniformly so it fits a minSize square, and uses
     * the same animation step as the other content draws.
     */
    protected void drawContent(GLCanvas canvas, int code, Texture content,
            int width, int height, int rotation) {
        GLAnimation glAnimation = null;
        boolean isResult = false;
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        if (code > -1 && mGLAnimations != null) {
            glAnimation = mGLAnimations.get(code);
            if (glAnimation != null) {
                isResult = glAnimation.calculate(AnimationTime.get());
                isResult = glAnimation.isActive() ? isResult : false;
                if (!isResult) {
                    glAnimation.onComplete();
                }
                glAnimation.draw(canvas, content, width, height, rotation);

            }
        }

        int minSize = Math.min(width, height);
        if (rotation != 0) {
            canvas.translate(minSize / 2, minSize / 2);
            canvas.rotate(rotation, 0, 0, 1);
            canvas.translate(-minSize / 2, -minSize / 2);
        }

        // Example: a 400x300 texture in a 200x200 slot gives min(0.5, 0.667) = 0.5, so it is drawn
        // at 200x150 from the top-left.
        float scale = Math.min((float) minSize / content.getWidth(), (float) minSize / content.getHeight());
        canvas.scale(scale, scale, 1);
        content.draw(canvas, 0, 0);
        canvas.restore();
        if (isResult) mPanel.invalidate();
    }

    /**
     * Animation handling matches the other overloads; drawCommonContent does the rotation and the
     * crop inside the saved matrix.
     */
    protected void drawContent(GLCanvas canvas, int code, Texture content,
                              int width, int height, int rotation, float texture_offset) {
        GLAnimation glAnimation = null;
        boolean isResult = false;
        canvas.save(GLCanvas.SAVE_FLAG_MATRIX);
        if (code > -1 && mGLAnimations != null) {
            glAnimation = mGLAnimations.get(code);
            if (glAnimation != null) {
                isResult = glAnimation.calculate(AnimationTime.get());
                isResult = glAnimation.isActive() ? isResult : false;
                if (!isResult) {
                    glAnimation.onComplete();
                }
                glAnimation.draw(canvas, content, width, height, rotation);

            }
        }

        drawCommonContent(canvas, code, content, width, height, rotation, texture_offset);

        canvas.restore();
        if (isResult) mPanel.invalidate();
    }

    // Draws the texture cropped to the slot, positioning the crop window by texture_offset.
    public void drawCommonContent(GLCanvas canvas, int code, Texture content,
                                     int width, int height, int rotation, float texture_offset) {
        // For a square slot a square window of side min(texture width, height) is cut from the
        // texture and stretched over the slot, and texture_offset slides that window along the
        // longer axis.
        if (width == height) { // drawFillContent
            if (rotation != 0) {
                canvas.translate(width / 2f, height / 2f);
                canvas.rotate(rotation, 0, 0, 1);
                canvas.translate(-width / 2f, -height / 2f);

                if ((rotation % 90 & 1) != 0) {
                    int swap = height;
                    height = width;
                    width = swap;
                }
            }

            // Example: a 400x300 texture with offset 0.6 gives the source left (400-300)*0.6 = 60
            // and right 360, top 0 and bottom 300. An offset of 0 takes the left or top end, and 1
            // takes the right or bottom end.
            content.draw(canvas, content.getWidth() > content.getHeight() ?
                    new RectF((content.getWidth() - content.getHeight()) * texture_offset, 0,
                            (content.getWidth() - content.getHeight()) * texture_offset + content.getHeight(), content.getHeight())
                    : new RectF(0, (content.getHeight() - content.getWidth()) * texture_offset,
                    content.getWidth(), (content.getHeight() - content.getWidth()) * texture_offset + content.getWidth()),
                    new RectF(0, 0, width, height));
        } else { // drawCenterContent
            // A rotation that is a multiple of 180 turns about the slot centre and keeps the size.
            // When (rotation % 90) & 1 is 0, for example at 90 or 270, the width and height swap
            // after the turn. Any other angle leaves the canvas unrotated.
            if (rotation != 0) {
                if (rotation % 180 == 0) {
                    canvas.translate(width / 2f, height / 2f);
                    canvas.rotate(rotation, 0, 0, 1);
                    canvas.translate(-width / 2f, -height / 2f);
                } else if ((rotation % 90 & 1) == 0) {
                    canvas.translate(width / 2f, height / 2f);
                    canvas.rotate(rotation, 0, 0, 1);
                    // Translating back by half of the swapped sides lines the rotated frame up
                    // with the slot. For 300x200 at 90 degrees it goes translate(150,100), rotate,
                    // translate(-100,-150), and the destination then becomes 200x300.
                    canvas.translate(-height / 2f, -width / 2f);

                    int swap = height;
                    height = width;
                    width = swap;
                }
            }

            // The source starts as the centred square of the texture, and scaleX and scaleY map
            // that square onto the destination's two sides.
            float minSize = Math.min(content.getWidth(), content.getHeight());
            float scaleX = width / minSize, scaleY = height / minSize;

            // Example: a 400x300 texture gives the centred square left 50, right 350, top 0,
            // bottom 300.
            RectF source = content.getWidth() > content.getHeight() ? new RectF((content.getWidth() - content.getHeight()) * 0.5f, 0,
                    (content.getWidth() - content.getHeight()) * 0.5f + content.getHeight(), content.getHeight()) :
                    new RectF(0, (content.getHeight() - content.getWidth()) * 0.5f, content.getWidth(),
                            (content.getHeight() - content.getWidth()) * 0.5f + content.getWidth());
            RectF reverseSource = new RectF(source);
            // When the destination is wider than it is tall relative to the square, the crop keeps
            // the square's full width and its height shrinks to height/scaleX. Example: square 300
            // and destination 300x200 give newHeight 200 and top 0 + (300-200)*0.6 = 60.
            if (scaleX > scaleY) { // shrinkY
                float newHeight = height / scaleX;
                source.top += (minSize - newHeight) * texture_offset;
                source.bottom = source.top + newHeight;
            } else { // shrinkX
                float newWidth = width / scaleY;
                source.left += (minSize - newWidth) * texture_offset;
                source.right = source.left + newWidth;
            }
            // Moves the crop so its top-left corner is back on the centred square's corner while
            // it keeps its shrunk size. In the example above, top 60 and bottom 260 become top 0
            // and bottom 200.
            source.offset(reverseSource.left - source.left, reverseSource.top - source.top);
            content.draw(canvas, source, new RectF(0, 0, width, height));
        }
    }

    protected void drawVideoOverlay(GLCanvas canvas, int width, int height) {
        // Scale the overlay to the slot height, keeping its aspect ratio.
        float scale = (float) height / mVideoOverlay.getHeight();
        mVideoOverlay.draw(canvas, 0, 0, Math.round(mVideoOverlay.getWidth() * scale),
                Math.round(scale * mVideoOverlay.getHeight()));

        // The play icon's side is one sixth of the shorter slot side, centred. For a 180x120 slot
        // that is 20 pixels at (80,50).
        int side = Math.min(width, height) / 6;
        mVideoPlayIcon.draw(canvas, (width - side) / 2, (height - side) / 2, side, side);
    }

    protected void drawPanoramaIcon(GLCanvas canvas, int width, int height) {
        // Same centring as the video play icon, one sixth of the shorter side.
        int side = Math.min(width, height) / 6;
        mPanoramaIcon.draw(canvas, (width - side) / 2, (height - side) / 2, side, side);
    }
    /**
     * Always returns true and releases the fade texture, so the next drawPressedUpFrame starts a
     * new fade.
     */
    protected boolean isPressedUpFrameFinished() {
        if (mFramePressedUp != null) mFramePressedUp = null;
        return true;
    }
    protected void drawPressedUpFrame(GLCanvas canvas, int width, int height) {
        // Reused across frames until isPressedUpFrameFinished, so the fade continues from frame to
        // frame instead of restarting.
        if (mFramePressedUp == null) {
            mFramePressedUp = new FadeOutTexture(mFramePressed);
        }
        drawFrame(canvas, mFramePressed.getPaddings(), mFramePressedUp, 0, 0, width, height);
    }
    protected void drawPressedFrame(GLCanvas canvas, float left, float top, float width, float height) {
        drawFrame(canvas, mFramePressed.getPaddings(), mFramePressed,
                (int)left, (int)top, (int)width, (int)height);
    }
    protected void drawPressedFrame(GLCanvas canvas, int width, int height) {
        drawFrame(canvas, mFramePressed.getPaddings(), mFramePressed, 0, 0, width, height);
    }

    protected void drawSelectedFrame(GLCanvas canvas, int width, int height) {
        drawFrame(canvas, mFrameSelected_border.getPaddings(), mFrameSelected_border, 0, 0, width, height);
    }
    /**
     * Grows the rectangle by the nine-patch paddings so the border lies outside the content.
     * Example: paddings of 4 on each side around 100x100 at (0,0) draw at (-4,-4) with size
     * 108x108.
     */
    protected static void drawFrame(GLCanvas canvas, Rect p, Texture frame,
            int x, int y, int width, int height) {
        int fw = width + p.left + p.right;
        int fh = height + p.top + p.bottom;
        frame.draw(canvas, x - p.left, y - p.top, fw, fh);
    }
    /**
     * The icon sits in the bottom-right corner, inset SELECT_ICON_OFFSET from both edges and drawn
     * at its own size.
     */
    protected void drawUnSelectedIconFrame(GLCanvas canvas, int width, int height) {
        int unStatuHeight = mUnCheckIcon.getHeight();
        int unStatuWidth = mUnCheckIcon.getWidth();
        mUnCheckIcon.draw(canvas, width - unStatuWidth - SELECT_ICON_OFFSET, height - unStatuHeight - SELECT_ICON_OFFSET,
                unStatuWidth, unStatuHeight);
    }
    protected void drawSelectedFolderBannerFrame(GLCanvas canvas, float left, float top, float width, float height) {
        mSelectionFrame.draw(canvas,(int)left, (int)top, (int)width, (int)height);
    }
    protected void drawSelectedIconFrame(GLCanvas canvas, int width, int height, boolean isAddChooseMode) {

        int statuHeight = mCheckedIcon.getHeight();
        int statuWidth = mCheckedIcon.getWidth();

        // The cover starts one pixel above and to the left of the slot and reaches to width and
        // height, and the check icon is drawn over it in the bottom-right corner.
        mSelectionFrame.draw(canvas, -1, -1, width + 1, height + 1);
        mCheckedIcon.draw(canvas, width - statuWidth - SELECT_ICON_OFFSET, height - statuHeight - SELECT_ICON_OFFSET,
                statuWidth, statuHeight);
    }

    protected void drawSelectedFrameBorder(GLCanvas canvas, int width, int height, boolean isAddChooseMode) {
        drawFrame(canvas, mFrameSelected_border.getPaddings(), mFrameSelected_border, 0, 0,
                width, height);

    }
    /**
     * Add-choose mode covers the slot with the continue mark texture; otherwise the solid
     * selection color covers it.
     */
    protected void drawSelectedFrame(GLCanvas canvas, int width, int height, boolean isAddChooseMode) {
        int statuHeight = mCheckedIcon.getHeight();
        int statuWidth = mCheckedIcon.getWidth();

        if (isAddChooseMode) {
            mContinueMarkTexture.draw(canvas, 0, 0, width, height);
        } else {
            mSelectionFrame.draw(canvas, 0, 0, width, height);
        }
    }
    /**
     * Same bottom-right placement as the plain check icon, using the highlighted texture.
     */
    protected void drawSelectedIconHiFrame(GLCanvas canvas, int width, int height) {
        int statuHeight = mCheckedIconHi.getHeight();
        int statuWidth = mCheckedIconHi.getWidth();
        mCheckedIconHi.draw(canvas, width - statuWidth - SELECT_ICON_OFFSET, height - statuHeight - SELECT_ICON_OFFSET,
                statuWidth, statuHeight);
    }
    /**
     * Anchored bottom-right: SELECT_PART_ICON_OFFSET_RIGHT in from the right edge and
     * SELECT_PART_ICON_OFFSET_LEFT up from the bottom, sized by mSelectionIconRect.
     */
    protected void drawUnSelectionPartIcon(GLCanvas canvas, int width, int height) {
        mUnSelectionPartIcon.draw(canvas, width - mSelectionIconRect.right - SELECT_PART_ICON_OFFSET_RIGHT,
                height - mSelectionIconRect.bottom - SELECT_PART_ICON_OFFSET_LEFT,
                mSelectionIconRect.right, mSelectionIconRect.bottom);
    }

    /**
     * Both x and y here are measured from the slot width, and y subtracts the check icon's height
     * and SELECT_PART_ICON_OFFSET_RIGHT.
     */
    protected void drawAlbumSetPageSelectedIcon(GLCanvas canvas, int width, int height, boolean isAddChooseMode) {

        int statuHeight = mCheckedIcon.getHeight();
        int statuWidth = mCheckedIcon.getWidth();

        mSelectionPartIcon.draw(canvas, width - mSelectionIconRect.right - SELECT_PART_ICON_OFFSET_RIGHT,
                width - statuHeight - SELECT_PART_ICON_OFFSET_RIGHT,
                mSelectionIconRect.right, mSelectionIconRect.bottom);
    }

    /**
     * Uses the same width-based placement as drawAlbumSetPageSelectedIcon, with the y offset taken
     * from the unselected icon's height.
     */
    protected void drawAlbumSetPageUnSelectionPartIcon(GLCanvas canvas, int width, int height) {
        int statuHeight = mUnSelectionPartIcon.getHeight();

        mUnSelectionPartIcon.draw(canvas, width - mSelectionIconRect.right - SELECT_PART_ICON_OFFSET_RIGHT,
                width - statuHeight - SELECT_PART_ICON_OFFSET_RIGHT,
                mSelectionIconRect.right, mSelectionIconRect.bottom);
    }

    /**
     * Placed like drawUnSelectionPartIcon but with the selected texture, so switching between the
     * two keeps the icon in the same spot.
     */
    protected void drawSelectionPartIcon(GLCanvas canvas, int width, int height) {
        mSelectionPartIcon.draw(canvas,
                width - mSelectionIconRect.right - SELECT_PART_ICON_OFFSET_RIGHT,
                height - mSelectionIconRect.bottom - SELECT_PART_ICON_OFFSET_LEFT,
                mSelectionIconRect.right, mSelectionIconRect.bottom);
    }
    /**
     * Left-aligned and centred vertically: for a height of 200 and an icon 40 high, y is 80.
     */
    protected void drawCanNotSelectionPartIcon(GLCanvas canvas, int height) {
        int statuHeight = mCan_not_selection_part.getHeight();
        mCan_not_selection_part.draw(canvas, 0, (height - statuHeight) / 2,
                mCanNotSelectionIconRect.right, mCanNotSelectionIconRect.bottom);
    }
    /**
     * Returns the field itself, not a copy, so changing it changes the size of every
     * part-selection icon drawn later.
     */
    protected Rect getSelectionIconRect() {
        return mSelectionIconRect;
    }
    /**
     * Anchored bottom-right, DURATION_OFFSET_RIGHT from the right and DURATION_OFFSET_BOTTOM from
     * the bottom, at the texture's own size.
     */
    protected void drawVideoDuration(GLCanvas canvas, int width, int height, Texture duration) {
        final int durationHeight = duration.getHeight();
        final int durationWidth = duration.getWidth();
        duration.draw(canvas, width - durationWidth-DURATION_OFFSET_RIGHT, height - durationHeight - DURATION_OFFSET_BOTTOM, durationWidth, durationHeight);
    }

    /**
     * When the icon is under 30% of the slot width it is drawn full size over the bottom
     * background strip. Otherwise it is drawn at half size, inset 6 pixels, with no strip.
     * Example: a 60-wide icon in a 150 slot gives 0.4, so it is drawn at 30 wide.
     */
    protected void drawNormalVideoIcon(GLCanvas canvas, int width, int height) {
        final int iconHeight = mNormalVideoIcon.getHeight();
        final int iconWidth = mNormalVideoIcon.getWidth();
        boolean canzoom = ((float) iconWidth / width) < 0.3f;
        if (!canzoom) {
            // The icon is large relative to the slot: draw it at half size.
            float scale = 0.5f;
            int roundIconWidth = Math.round(mNormalVideoIcon.getWidth() * scale);
            int roundIconHeight = Math.round(mNormalVideoIcon.getHeight() * scale);
            mNormalVideoIcon.draw(canvas, 6, height - roundIconHeight - 6, roundIconWidth, roundIconHeight);
        } else {
            drawVideoGB(canvas,width,height);
            mNormalVideoIcon.draw(canvas, 6, height - iconHeight - VIDEO_ICON_OFFSET, iconWidth, iconHeight);
        }
    }

    /**
     * Unlike the other badges, both branches draw the background strip and keep full size; only
     * the x (6 or 0) and the bottom inset differ.
     */
    protected void drawNormalVideoHDRIcon(GLCanvas canvas, int width, int height) {
        final int iconHeight = mNormalVideoHDRIcon.getHeight();
        final int iconWidth = mNormalVideoHDRIcon.getWidth();
        boolean canzoom = ((float) iconWidth / width) < 0.3f;
        if (!canzoom) {
            drawVideoGB(canvas,width,height);
            mNormalVideoHDRIcon.draw(canvas, 6, height - iconHeight - 6, iconWidth, iconHeight);
        } else {
            drawVideoGB(canvas,width,height);
            mNormalVideoHDRIcon.draw(canvas, 0, height - iconHeight - VIDEO_ICON_OFFSET, iconWidth, iconHeight);
        }
    }

    /**
     * The same 30% rule as the normal video icon, but the full-size branch draws at x 0 instead of
     * 6.
     */
    protected void drawSlowVideoIcon(GLCanvas canvas, int width, int height) {
        final int iconHeight = mSlowVideoIcon.getHeight();
        final int iconWidth = mSlowVideoIcon.getWidth();
        boolean canzoom = ((float) iconWidth / width) < 0.3f;
        if (!canzoom) {
            float scale = 0.5f;
            int roundIconWidth = Math.round(mSlowVideoIcon.getWidth() * scale);
            int roundIconHeight = Math.round(mSlowVideoIcon.getHeight() * scale);
            mSlowVideoIcon.draw(canvas, 6, height - roundIconHeight - 6, roundIconWidth, roundIconHeight);
        } else {
            drawVideoGB(canvas,width,height);
            mSlowVideoIcon.draw(canvas, 0, height - iconHeight - VIDEO_ICON_OFFSET,iconWidth, iconHeight);
        }
    }

    /**
     * Follows the slow-video layout: half size at a 6-pixel inset, or full size at x 0 over the
     * strip.
     */
    protected void drawFastVideoIcon(GLCanvas canvas, int width, int height) {
        final int iconHeight = mFastVideoIcon.getHeight();
        final int iconWidth = mFastVideoIcon.getWidth();
        boolean canzoom = ((float) iconWidth / width) < 0.3f;
        if (!canzoom) {
            float scale = 0.5f;
            int roundIconWidth = Math.round(mFastVideoIcon.getWidth() * scale);
            int roundIconHeight = Math.round(mFastVideoIcon.getHeight() * scale);
            mFastVideoIcon.draw(canvas, 6, height - roundIconHeight - 6, roundIconWidth,
                    roundIconHeight);
        } else {
            drawVideoGB(canvas,width,height);
            mFastVideoIcon.draw(canvas, 0, height - iconHeight - VIDEO_ICON_OFFSET, iconWidth, iconHeight);
        }
    }

    /**
     * Same two-branch layout as the fast-video badge, using the shot-video texture.
     */
    protected void drawShotVideoIcon(GLCanvas canvas, int width, int height) {
        final int iconHeight = mShotVideoIcon.getHeight();
        final int iconWidth = mShotVideoIcon.getWidth();
        boolean canzoom = ((float) iconWidth / width) < 0.3f;
        if (!canzoom) {
            float scale = 0.5f;
            int roundIconWidth = Math.round(mShotVideoIcon.getWidth() * scale);
            int roundIconHeight = Math.round(mShotVideoIcon.getHeight() * scale);
            mShotVideoIcon.draw(canvas, 6, height - roundIconHeight - 6, roundIconWidth,roundIconHeight);
        } else {
            drawVideoGB(canvas,width,height);
            mShotVideoIcon.draw(canvas, 0, height - iconHeight - VIDEO_ICON_OFFSET, iconWidth,iconHeight);
        }
    }
    /**
     * The full-size branch places the icon at VIDEO_ICON_OFFSET-2 from the left, over the
     * background strip.
     */
    protected void drawPanoIcon(GLCanvas canvas, int width, int height) {
        final int iconHeight = mPanoIcon.getHeight();
        final int iconWidth = mPanoIcon.getWidth();
        boolean canzoom = ((float) iconWidth / width) < 0.3f;
        if (!canzoom) {
            float scale = 0.5f;
            int roundIconWidth = Math.round(mPanoIcon.getWidth() * scale);
            int roundIconHeight = Math.round(mPanoIcon.getHeight() * scale);
            mPanoIcon.draw(canvas, 6, height - roundIconHeight - 6, roundIconWidth,roundIconHeight);
        } else {
            drawVideoGB(canvas,width,height);
            mPanoIcon.draw(canvas, VIDEO_ICON_OFFSET-2, height - iconHeight - VIDEO_ICON_OFFSET, iconWidth,iconHeight);
        }
    }

    /**
     * Spans the full slot width along the bottom at the texture's own height, under the full-size
     * badges.
     */
    protected void drawVideoGB(GLCanvas canvas, int width, int height) {
        final int iconHeight = mVideo_gb.getHeight();
        mVideo_gb.draw(canvas,0, height-iconHeight,width,iconHeight);
    }
    /**
     * Uses the same 30% rule as the video badges, drawing the strip only in the full-size branch.
     */
    protected void drawGifIcon(GLCanvas canvas, int width, int height) {
        final int iconHeight = mGifTexture.getHeight();
        final int iconWidth = mGifTexture.getWidth();
        boolean canzoom = ((float) iconWidth / width) < 0.3f;
        if (!canzoom) {
            float scale = 0.5f;
            int roundIconWidth = Math.round(mGifTexture.getWidth() * scale);
            int roundIconHeight = Math.round(mGifTexture.getHeight() * scale);
            mGifTexture.draw(canvas, 6, height - roundIconHeight - 6, roundIconWidth,roundIconHeight);
        } else {
            drawVideoGB(canvas,width,height);
            mGifTexture.draw(canvas, 0, height - iconHeight - VIDEO_ICON_OFFSET, iconWidth,iconHeight);
        }
    }
    /**
     * mediaType 2 or 4 picks the image or video text; any other value keeps the default no-photos
     * text. The icon and the text are centred on the rect's width, with the icon's top at the
     * emptyAlbumY dimension.
     */
    public void drawEmptyIcon(GLCanvas canvas, Rect rect, int mediaType) {
        StringTexture stringTexture = mEmptyStringTexture;
        if (mediaType == 2) {
            stringTexture = mALbumImageEmptyStringTexture;
        }else if (mediaType == 4) {
            stringTexture = mAlbumVideoEmptyStringTexture;
        }
        final int stringHeight = stringTexture.getHeight();
        final int stringWidth = stringTexture.getWidth();

        Configuration config = res.getConfiguration();
        int marginLeft = 0;
        if (isLocalTimeAlbumPage && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            marginLeft = res.getDimensionPixelOffset(R.dimen.local_time_album_margin_left_land);
        }

        int emptyAlbumY = (int)((AbstractGalleryActivity) mContext).getResources().getDimension(R.dimen.emptyAlbumY);
        ((AbstractGalleryActivity) mContext).getRootView();

        mEmptyTexture.draw(canvas,(rect.width()-mEmptyTexture.getWidth())/2,emptyAlbumY);

        stringTexture.draw(canvas,(rect.width()-stringWidth)/2,emptyAlbumY+mEmptyTexture.getHeight());

        PackageManager pkm = mContext.getPackageManager();
        // The open-camera text needs all of these: not a third-party call, a LocalTimeAlbumPage at
        // construction, and both the camera and front-camera features reported by the
        // PackageManager.
        if (!isThridAppCall && isLocalTimeAlbumPage
                && pkm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && pkm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            // The text sits 27 pixels below the empty-state message.
            mOpenCameraStringTexture.draw(canvas,(rect.width()-mOpenCameraStringTexture.getWidth())/2,emptyAlbumY+mEmptyTexture.getHeight() + stringHeight + 27);
        }
        // Remember where the open-camera text sits so touches on it can be detected.
        recoderOCSTP_X = (rect.width()-mOpenCameraStringTexture.getWidth())/2;
        recoderOCSTP_Y = emptyAlbumY+mEmptyTexture.getHeight() + stringHeight + 27;
    }
    public int getRecoderOCSTP_X(){
        return  recoderOCSTP_X;
    }
    /**
     * Both size getters add 27 pixels to the text texture's size; together with the recorded
     * top-left they give the area that callers test.
     */
    public int getOCSTP_Height(){
        return mOpenCameraStringTexture.getHeight()+27;
    }
    public int getOCSTP_Width(){
        return mOpenCameraStringTexture.getWidth()+27;
    }
    public int getRecoderOCSTP_Y(){
        return recoderOCSTP_Y;
    }

    /**
     * The album icon's top is a fixed 537 pixels in portrait or 237 in landscape. The text's y
     * adds mEmptyTexture's height to that top, and mediaType 2 or 4 selects the text in the same
     * way as drawEmptyIcon.
     */
    public void drawAlbumEmptyIcon(GLCanvas canvas, Rect rect, int mediaType) {
        StringTexture mAET = mAlbumEmptyStringTexture;
        if (mediaType == 2) {
            mAET = mALbumImageEmptyStringTexture;
        }else if (mediaType == 4) {
            mAET = mAlbumVideoEmptyStringTexture;
        }
        final int stringHeight = mAET.getHeight();
        final int stringWidth = mAET.getWidth();

        Configuration config = res.getConfiguration();

        int emptyAlbumY = (config.orientation == Configuration.ORIENTATION_LANDSCAPE ? EMPTY_ICON_OFFSET_TOP_LAND : EMPTY_ICON_OFFSET_TOP)+mEmptyTexture.getHeight();
        mAET.draw(canvas,(rect.width()-stringWidth)/2,emptyAlbumY);
        mAlbumEmptyTexture.draw(canvas,(rect.width()-mAlbumEmptyTexture.getWidth())/2,(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? EMPTY_ICON_OFFSET_TOP_LAND : EMPTY_ICON_OFFSET_TOP));
    }
    /**
     * Fills with the mark color read at construction and passes the four values to fillRect
     * unchanged.
     */
    protected void drawMark(GLCanvas canvas, float x, float y, float r, float b) {
        canvas.fillRect(x, y, r, b, mAlbumsetDefaultMarkColor);
    }

    public void renderDividerLine(GLCanvas canvas,int x,int y,int width,int height) {

        // The album-set add page gets no divider; the layout below is read fresh on each call.
        if (((AbstractGalleryActivity) mContext).getStateManager().getTopState() instanceof AlbumSetAddPage) {
            return ;
        }
        Resources res = this.res;
        int displayWidth = res.getDisplayMetrics().widthPixels;
        Configuration config = res.getConfiguration();
        boolean ISLAND = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        int slotMarginLeft = res.getDimensionPixelOffset(R.dimen.albumset_slot_margin_left);
        int slotWidth = res.getDimensionPixelOffset(R.dimen.albumset_slot_width);
        int slotWidthGap = res.getDimensionPixelOffset(R.dimen.albumset_slot_width_gap);

        if (ISLAND) {
            slotMarginLeft = res.getDimensionPixelOffset(R.dimen.albumset_slot_margin_left_land);
            slotWidth = res.getDimensionPixelOffset(R.dimen.albumset_slot_width_land);
            slotWidthGap = res.getDimensionPixelOffset(R.dimen.albumset_slot_width_gap_land);
        }
        // Integer division floors the column count, and adding one gap covers the last column
        // having no gap after it. Example: display 1080, margin 40, slot 320, gap 20 gives
        // (1080-80+20)/340 = 3.
        int column = (displayWidth-slotMarginLeft*2+slotWidthGap)/(slotWidth+slotWidthGap);

        // Three columns of 320 with two 20-pixel gaps give 1000, so the 2-pixel line spans exactly
        // the slot grid starting at slotMarginLeft.
        int w = slotWidth*column+slotWidthGap*column-slotWidthGap;
        mLineTexture.draw(canvas, slotMarginLeft, y, w, 2);
    }

    // Draws the header cover in landscape on phones in light mode only.
    public void renderLandScapeCover(GLCanvas canvas,int x,int y,int width,int height){
        // Pad and dark-mode checks run on every call, so a theme change takes effect on the next
        // frame without rebuilding the renderer.
        boolean ISDARKMODE = DeviceTypeUtils.isDarkMode(mContext);
        if (!DeviceTypeUtils.isPad(mContext) && !ISDARKMODE) {
            mLandScapeCover.draw(canvas, x, y, width, height);
        }
    }

}
