/*
 * Drives the photo editor, FilterShowActivity, under Robolectric with native graphics. Each test
 * writes JPEGs into a temporary DCIM/Camera folder, indexes them into the media store, and opens
 * the editor with the same intent the time line's Edit uses. The tests tap tool buttons and list
 * entries by view id and send touch events. They check the filtered preview held by MasterImage,
 * the save button's state, toasts, result codes and the files saved beside the original. The
 * "jobs" tests follow user tasks from start to end, and the "rules" tests pin limits and toggles.
 * Every click and touch drains the main looper so posted work runs before an assert, and waitUntil
 * polls while saves and loads run in the background.
 */
package com.syteza.gallery.filtershow;

import static com.syteza.gallery.GalleryScreen.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryActivity;
import com.syteza.gallery.filtershow.category.CategoryPanel;
import com.syteza.gallery.filtershow.category.CategoryTrack;
import com.syteza.gallery.filtershow.category.MainPanel;
import com.syteza.gallery.filtershow.imageshow.MasterImage;
import com.syteza.gallery.ui.mosaic.MosaicActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The photo editor opened on a camera JPEG, as the time line's and the photo page's Edit open it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaFiles.Scanner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    /**
     * 128 in each channel, the base for the brightness arithmetic: 128 + 100 = 0xE4, 128 - 100 =
     * 0x1C.
     */
    private static final int GREY = 0xFF808080;

    /**
     * A fresh root per test, so camera.list() sees only the files the current test wrote.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File camera;

    @Before
    public void folder() {
        camera = new File(tmp.getRoot(), "DCIM/Camera");
    }

    // ---- jobs

    @Test
    public void aLookFromAnotherStyleTabColoursThePreview() throws Exception {
        FilterShowActivity editor = open(MediaFiles.image(camera, "IMG_1.jpg", 320, 240, 0xFFC04020, 0));
        // Saving stays disabled until an edit is made.
        assertFalse(editor.findViewById(R.id.filtershow_save).isEnabled());

        click(editor, R.id.looks_image);
        click(editor, R.id.portrait_style);
        click(editor, R.id.movie_style);
        CategoryTrack looks = editor.findViewById(R.id.listItems);
        // The movie tab shows three looks.
        assertEquals(3, looks.getChildCount());
        looks.getChildAt(2).performClick(); // noir: black and white
        idle();

        int pixel = preview().getPixel(160, 120);
        // A black-and-white result has equal channels, within 3 of each other.
        assertEquals(Color.red(pixel), Color.green(pixel), 3);
        assertEquals(Color.green(pixel), Color.blue(pixel), 3);
        assertTrue(editor.findViewById(R.id.filtershow_save).isEnabled());
    }

    @Test
    public void aBorderFramesThePreview() throws Exception {
        FilterShowActivity editor = open(MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0));

        click(editor, R.id.borderButton);
        ((CategoryTrack) editor.findViewById(R.id.listItems)).getChildAt(2).performClick(); // black
        idle();

        // Two pixels in from the left edge lies inside the frame, while the centre keeps the
        // image's grey.
        assertColour(Color.BLACK, preview().getPixel(2, 120));
        assertColour(GREY, preview().getPixel(160, 120));
    }

    @Test
    public void aCropRatioCropsThePreviewAndTheSavedFile() throws Exception {
        // Left half red and right half blue, as the pixel asserts below show, with make and model
        // EXIF tags added so their copy can be checked.
        File original = MediaFiles.exif(MediaFiles.halves(camera, "IMG_1.jpg", 320, 240, RED, BLUE, 0),
                ExifInterface.TAG_MAKE, "Syteza", ExifInterface.TAG_MODEL, "S1");
        FilterShowActivity editor = open(original);

        click(editor, R.id.crop_image);
        click(editor, R.id.aspect_1to1_horizontal_id);
        // A 1:1 crop of 320x240 keeps the full height, giving 240x240.
        assertEquals(240, preview().getWidth());
        assertEquals(240, preview().getHeight());

        click(editor, R.id.filtershow_save);
        waitUntilFinishing(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result is a media store URI; dataOf turns it into the saved file's path.
        File saved = new File(dataOf(shadowOf(editor).getResultIntent().getData()));
        assertEquals(camera, saved.getParentFile());
        // The saved name is the original base name, an underscore, eight digits, an underscore and
        // six digits.
        assertTrue(saved.getName().matches("IMG_1_\\d{8}_\\d{6}\\.jpg"));
        Bitmap pixels = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(240, pixels.getWidth());
        assertEquals(240, pixels.getHeight());
        // The crop is centred, so 40 columns go from each side: x = 40 here was x = 80 (red half)
        // and x = 200 was x = 240 (blue half).
        assertColour(RED, pixels.getPixel(40, 120));
        assertColour(BLUE, pixels.getPixel(200, 120));
        ExifInterface exif = new ExifInterface(saved.getPath());
        // The EXIF tags of the original are carried into the saved copy.
        assertEquals("Syteza", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("S1", exif.getAttribute(ExifInterface.TAG_MODEL));
        // The original file is left at its full 320 width.
        assertEquals(320, BitmapFactory.decodeFile(original.getPath()).getWidth());
    }

    @Test
    public void adjustingBrightnessLightensThePreview() throws Exception {
        FilterShowActivity editor = open(MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0));

        click(editor, R.id.highEditButton);
        ((CategoryTrack) editor.findViewById(R.id.listItems_effect)).getChildAt(0).performClick();
        idle();
        View slider = editor.findViewById(R.id.adjust_seekbar);
        assertTrue(slider.isShown());
        // x = 10000 lies far past the slider's end, which pushes it to its maximum.
        touch(slider, MotionEvent.ACTION_DOWN, 10000, slider.getHeight() / 2f, 0);

        assertColour(0xFFE4E4E4, preview().getPixel(160, 120)); // 128 + 100
    }

    @Test
    public void rotatingTurnsThePreview() throws Exception {
        FilterShowActivity editor = open(MediaFiles.halves(camera, "IMG_1.jpg", 320, 240, RED, BLUE, 0));

        click(editor, R.id.rotation_Image);
        // A clockwise turn makes 320x240 into 240x320 and moves the red left half to the top, so
        // (120, 40) is red and (120, 280) is blue.
        click(editor, R.id.rotation_cw_id);

        assertEquals(240, preview().getWidth());
        assertEquals(320, preview().getHeight());
        assertColour(RED, preview().getPixel(120, 40));
        assertColour(BLUE, preview().getPixel(120, 280));
    }

    @Test
    public void theDoodleBrushPaintsInTheChosenColourAndSize() throws Exception {
        FilterShowActivity editor = open(MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0));

        click(editor, R.id.adddraw_Image);
        View hue = editor.findViewById(R.id.ColorHueView);
        // A tap two thirds across the hue strip picks hue 240, which is blue.
        touch(hue, MotionEvent.ACTION_DOWN, hue.getWidth() * 2 / 3f, hue.getHeight() / 2f, 0);
        touch(hue, MotionEvent.ACTION_UP, hue.getWidth() * 2 / 3f, hue.getHeight() / 2f, 50);
        View size = editor.findViewById(R.id.size_seekbar);
        // The size slider is pushed to its maximum before painting.
        touch(size, MotionEvent.ACTION_DOWN, 10000, size.getHeight() / 2f, 0);
        // A horizontal stroke across the middle of the image view, from 10% to 90% of its width.
        stroke(editor.findViewById(R.id.imageShow), 0.1f, 0.5f, 0.9f, 0.5f);

        Bitmap preview = preview();
        assertColour(BLUE, preview.getPixel(160, 120)); // hue 240
        // A third of the brush width above the centre line is still painted, so the stroke has the
        // chosen size.
        assertColour(BLUE, preview.getPixel(160, 120 - widthOfStroke(editor) / 3));
        // Row 20 lies well above the stroke and keeps the grey.
        assertColour(GREY, preview.getPixel(160, 20));
    }

    @Test
    public void aCaptionTemplateWritesItsTextOnThePreview() throws Exception {
        // A black image, so the caption's pixels are the only ones with red above 200.
        FilterShowActivity editor = open(MediaFiles.image(camera, "IMG_1.jpg", 320, 240, 0xFF000000, 0));

        click(editor, R.id.caption_Image);
        ((CategoryTrack) editor.findViewById(R.id.listItems_effect)).getChildAt(0).performClick();
        idle();

        assertEquals(View.VISIBLE, editor.findViewById(R.id.drawRect).getVisibility());
        // More than 50 bright pixels means the template's text was drawn.
        assertTrue(brightPixels(preview()) > 50);
        assertTrue(editor.findViewById(R.id.filtershow_save).isEnabled());
    }

    @Test
    public void theVersionsButtonListsTheEditsAppliedAndATapOpensTheToolThatMadeOne()
            throws Exception {
        FilterShowActivity editor = open(MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0));
        // Four edits in turn: brightness at its maximum, the noir look, the white border and a
        // clockwise turn.
        click(editor, R.id.highEditButton);
        ((CategoryTrack) editor.findViewById(R.id.listItems_effect)).getChildAt(0).performClick();
        idle();
        View slider = editor.findViewById(R.id.adjust_seekbar);
        touch(slider, MotionEvent.ACTION_DOWN, 10000, slider.getHeight() / 2f, 0);
        click(editor, R.id.highEditButton);
        click(editor, R.id.looks_image);
        click(editor, R.id.movie_style);
        ((CategoryTrack) editor.findViewById(R.id.listItems)).getChildAt(2).performClick(); // noir
        // Switching back to the classic tab before the border leaves noir applied.
        click(editor, R.id.classic_style);
        click(editor, R.id.borderButton);
        ((CategoryTrack) editor.findViewById(R.id.listItems)).getChildAt(1).performClick(); // white
        click(editor, R.id.rotation_Image);
        click(editor, R.id.rotation_cw_id);
        // Once other tools have been chosen, the brightness slider is hidden.
        assertFalse(slider.isShown());

        click(editor, R.id.filtershow_versions);
        CategoryTrack versions = editor.findViewById(R.id.listItems);
        // One entry per edit, in the order they were made.
        assertEquals(4, versions.getChildCount());
        versions.getChildAt(0).performClick(); // brightness: its slider, over the list
        idle();
        assertTrue(slider.isShown());
        // The slider reopened from the versions list is then moved to its minimum.
        touch(slider, MotionEvent.ACTION_DOWN, -500, slider.getHeight() / 2f, 0);
        assertColour(Color.BLACK, preview().getPixel(120, 160)); // 128 - 100, then noir's contrast
        // The rotation stays in place: the preview is still 240 wide.
        assertEquals(240, preview().getWidth());

        versions.getChildAt(1).performClick(); // noir: the movie looks, with noir chosen
        idle();
        CategoryTrack list = editor.findViewById(R.id.listItems);
        assertEquals(3, list.getChildCount());
        // The looks adapter marks noir, at index 2, as the selected entry.
        assertTrue(editor.getCategoryLooksAdapter(CategoryPanel.MOVIE_LOOKS_STYLE)
                .isSelected(list.getChildAt(2)));
        tapVersion(editor, 2); // the white border
        list = editor.findViewById(R.id.listItems);
        assertTrue(editor.getCategoryBordersAdapter().isSelected(list.getChildAt(1)));
        tapVersion(editor, 3); // the rotation
        assertNotNull(editor.findViewById(R.id.rotation_cw_id));

        // After this crop, entry 3 opens the crop ratios instead of the rotation buttons, as the
        // asserts below expect.
        click(editor, R.id.crop_image);
        click(editor, R.id.aspect_1to1_vertical_id);
        tapVersion(editor, 3); // the crop: the ratios, of the now square image
        assertNull(editor.findViewById(R.id.rotation_cw_id));
        assertNotNull(editor.findViewById(R.id.aspect_1to1_horizontal_id));
    }

    @Test
    public void cancelReturnsNothingAndLeavesTheOriginal() throws Exception {
        File original = MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0);
        long length = original.length();
        FilterShowActivity editor = open(original);
        click(editor, R.id.rotation_Image);
        click(editor, R.id.rotation_cw_id);

        // Cancel after an unsaved turn.
        click(editor, R.id.filtershow_cancel);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // No copy is written, and the original keeps its size in bytes.
        assertEquals(1, camera.list().length);
        assertEquals(length, original.length());
    }

    @Test
    public void theMosaicEditorPixelatesUnderTheBrushAndSavesBesideTheOriginal() throws Exception {
        File original = MediaFiles.exif(MediaFiles.halves(camera, "IMG_1.jpg", 320, 240, RED, BLUE, 0),
                ExifInterface.TAG_MAKE, "Syteza");
        FilterShowActivity editor = open(original);

        click(editor, R.id.mosac_Image);
        // The mosaic tool starts MosaicActivity for a result with request code 1000.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        assertEquals(MosaicActivity.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric does not launch the started activity, so it is built from the recorded
        // intent.
        MosaicActivity mosaic = Robolectric.buildActivity(MosaicActivity.class, started.intent)
                .setup().get();
        View view = mosaic.findViewById(R.id.mosaic_image);
        // The mosaic view and its button are enabled only once the image has loaded in the
        // background.
        waitUntil(() -> view.isEnabled() && mosaic.findViewById(R.id.mosaic_btn).isEnabled());
        // Read by reflection, this is the rectangle the image occupies in the view; the stroke is
        // placed relative to its left edge and centre row.
        Rect image = (Rect) field(view, "mValidRect");
        // A stroke along the middle row, across the line between the two colours.
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, image.left + 100, image.centerY(), t);
        touch(view, MotionEvent.ACTION_MOVE, image.left + 220, image.centerY(), t + 50);
        touch(view, MotionEvent.ACTION_UP, image.left + 220, image.centerY(), t + 100);
        assertTrue(mosaic.findViewById(R.id.save_btn).isEnabled());
        mosaic.findViewById(R.id.save_btn).performClick();
        waitUntilFinishing(mosaic);

        assertEquals(Activity.RESULT_OK, shadowOf(mosaic).getResultCode());
        Uri result = shadowOf(mosaic).getResultIntent().getData();
        File saved = new File(dataOf(result));
        assertEquals(camera, saved.getParentFile());
        Bitmap pixels = BitmapFactory.decodeFile(saved.getPath());
        // Blocks of 18 pixels from the left: 144..161 holds 16 red and 2 blue columns.
        int mixed = pixels.getPixel(150, 120);
        // The block holds 16 red and 2 blue columns, so the averaged pixel is mostly red with some
        // blue.
        assertTrue(Color.blue(mixed) > 15 && Color.red(mixed) > 200);
        // (158, 118) lies in the same 18x18 block as (150, 120): columns 144..161 and rows
        // 108..125.
        assertColour(mixed, pixels.getPixel(158, 118));
        // Row 20 lies outside the brush and stays pure red.
        assertColour(RED, pixels.getPixel(150, 20));
        assertEquals("Syteza", new ExifInterface(saved.getPath()).getAttribute(ExifInterface.TAG_MAKE));

        // Back in the editor, which goes on with the new image and returns it even when left.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(result));
        idle();
        assertEquals(result, MasterImage.getImage().getUri());
        click(editor, R.id.filtershow_cancel);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Even on cancel, the editor returns RESULT_OK with the mosaic's URI, because a new file
        // now exists.
        assertEquals(result, shadowOf(editor).getResultIntent().getData());
    }

    @Test
    public void theMosaicAlsoCoversARowLeftOverFromTheBlocks() throws Exception {
        // 37 rows: two blocks of 18 and one row left over.
        FilterShowActivity editor = open(MediaFiles.halves(camera, "IMG_1.jpg", 320, 37, RED, BLUE, 0));
        click(editor, R.id.mosac_Image);
        Intent started = shadowOf(editor).getNextStartedActivityForResult().intent;
        MosaicActivity mosaic = Robolectric.buildActivity(MosaicActivity.class, started).setup().get();
        View view = mosaic.findViewById(R.id.mosaic_image);
        waitUntil(() -> view.isEnabled() && mosaic.findViewById(R.id.mosaic_btn).isEnabled());
        Rect image = (Rect) field(view, "mValidRect");
        long t = SystemClock.uptimeMillis();
        // A stroke along the last row.
        touch(view, MotionEvent.ACTION_DOWN, image.left + 100, image.bottom - 1, t);
        touch(view, MotionEvent.ACTION_MOVE, image.left + 220, image.bottom - 1, t + 50);
        touch(view, MotionEvent.ACTION_UP, image.left + 220, image.bottom - 1, t + 100);
        mosaic.findViewById(R.id.save_btn).performClick();
        waitUntilFinishing(mosaic);

        Bitmap pixels = BitmapFactory.decodeFile(dataOf(shadowOf(mosaic).getResultIntent().getData()));
        // Row 36 must match row 35 in the block above, so the left-over row is pixelated too.
        assertColour(pixels.getPixel(150, 35), pixels.getPixel(150, 36));
    }

    @Test
    public void turningTheScreenAfterTheMosaicKeepsItsImage() throws Exception {
        File original = MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0);
        // A red file stands in for the mosaic's output, so the URI fed back can be told apart from
        // the grey original.
        File edited = MediaFiles.image(camera, "IMG_1_EDIT.jpg", 320, 240, RED, 0);
        MediaFiles.index(tmp.getRoot());
        Uri mosaicked = uriOf(edited);
        ActivityController<FilterShowActivity> controller = Robolectric.buildActivity(
                FilterShowActivity.class, editIntent(uriOf(original))).setup();
        idle();
        click(controller.get(), R.id.mosac_Image);
        Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The mosaic result is delivered directly, without running MosaicActivity.
        shadowOf(controller.get()).receiveResult(started, Activity.RESULT_OK,
                new Intent().setData(mosaicked));
        idle();

        // Recreating the activity, as a screen turn does, must keep the mosaic's image and still
        // return it on cancel.
        controller.recreate();
        idle();
        assertEquals(mosaicked, MasterImage.getImage().getUri());
        click(controller.get(), R.id.filtershow_cancel);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(mosaicked, shadowOf(controller.get()).getResultIntent().getData());
    }

    // ---- rules

    @Test
    public void cropRatiosFollowTheImageShape() throws Exception {
        FilterShowActivity wide = open(MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0));
        click(wide, R.id.crop_image);
        assertNotNull(wide.findViewById(R.id.aspect_16to9_horizontal_id));
        // A wide image offers only horizontal ratios.
        assertNull(wide.findViewById(R.id.aspect_9to16_vertical_id));
        click(wide, R.id.aspect_16to9_horizontal_id);
        // 16:9 across 320 columns gives 320 * 9 / 16 = 180 rows.
        assertSize(320, 180);
        click(wide, R.id.aspect_4to3_horizontal_id);
        assertSize(320, 240);
        click(wide, R.id.aspect_1to1_horizontal_id);
        assertSize(240, 240);
        click(wide, R.id.aspect_freedom_horizontal_imageview_id);
        // The free ratio returns the preview to the whole image.
        assertSize(320, 240);
        // A fixed ratio keeps its crop through a turn of the image; a free crop is whole again.
        click(wide, R.id.aspect_1to1_horizontal_id);
        click(wide, R.id.aspect_rotation_horizontal_imageview_id);
        // A 1:1 crop stays 240x240 after the crop turn button.
        assertSize(240, 240);
        wide.finish();

        FilterShowActivity tall = open(MediaFiles.image(camera, "IMG_2.jpg", 240, 320, GREY, 0));
        click(tall, R.id.crop_image);
        // A tall image offers only vertical ratios.
        assertNull(tall.findViewById(R.id.aspect_16to9_horizontal_id));
        click(tall, R.id.aspect_9to16_vertical_id);
        // 9:16 on 240x320 keeps the height, so 320 * 9 / 16 = 180 columns.
        assertSize(180, 320);
        click(tall, R.id.aspect_3to4_vertical_id);
        assertSize(240, 320);
        click(tall, R.id.aspect_original_vertical_imageview_id);
        // The original ratio of 240x320 is the whole image.
        assertSize(240, 320);
    }

    @Test
    public void adjustmentsRunFromMinus100To100InSteps() throws Exception {
        FilterShowActivity editor = open(MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0));
        click(editor, R.id.highEditButton);
        ((CategoryTrack) editor.findViewById(R.id.listItems_effect)).getChildAt(0).performClick();
        idle();
        View slider = editor.findViewById(R.id.adjust_seekbar);

        // Left of the slider's start means -100, so grey 128 becomes 28, which is 0x1C.
        touch(slider, MotionEvent.ACTION_DOWN, -500, slider.getHeight() / 2f, 0);
        assertColour(0xFF1C1C1C, preview().getPixel(160, 120)); // 128 - 100
        // The middle of the slider is 0, which leaves the grey unchanged.
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, slider.getHeight() / 2f, 20);
        assertColour(GREY, preview().getPixel(160, 120));
        touch(slider, MotionEvent.ACTION_MOVE, 10000, slider.getHeight() / 2f, 40);
        assertColour(0xFFE4E4E4, preview().getPixel(160, 120)); // 128 + 100
    }

    @Test
    public void looksAndAdjustButtonsToggleTheirPanels() throws Exception {
        FilterShowActivity editor = open(MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0));
        View container = editor.findViewById(R.id.category_panel_container);

        click(editor, R.id.looks_image);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(MainPanel.LOOKS, editor.getCurrentPanel());
        // A second tap on the same button closes the panel, and getCurrentPanel reports -1.
        click(editor, R.id.looks_image);
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(-1, editor.getCurrentPanel());

        click(editor, R.id.highEditButton);
        ((CategoryTrack) editor.findViewById(R.id.listItems_effect)).getChildAt(0).performClick();
        idle();
        assertTrue(editor.findViewById(R.id.adjust_seekbar).isShown());
        // Tapping adjust again hides both the slider and the panel container.
        click(editor, R.id.highEditButton);
        assertFalse(editor.findViewById(R.id.adjust_seekbar).isShown());
        assertEquals(View.INVISIBLE, container.getVisibility());
    }

    @Test
    public void theCaptionButtonIsIgnoredOnlyWhileItsPanelShows() throws Exception {
        File image = MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0);
        FilterShowActivity first = open(image);
        click(first, R.id.caption_Image);
        View templates = first.findViewById(R.id.listItems_effect);
        click(first, R.id.caption_Image);
        // Compared by identity: the second tap while the panel shows leaves the same list view in
        // place.
        assertTrue(templates == first.findViewById(R.id.listItems_effect));
        first.finish();

        FilterShowActivity next = open(image);
        // In a new editor on the same image, the first tap opens the caption panel.
        click(next, R.id.caption_Image);
        assertEquals(MainPanel.CAPTION, next.getCurrentPanel());
        assertNotNull(next.findViewById(R.id.listItems_effect));
    }

    @Test
    public void theMosaicBrushOfTheEditorPaintsBlocks() throws Exception {
        FilterShowActivity editor = open(MediaFiles.halves(camera, "IMG_1.jpg", 320, 240, RED, BLUE, 0));

        click(editor, R.id.draw_Image);
        // The mosaic brush has no colour picker.
        assertNull(editor.findViewById(R.id.ColorHueView));
        View size = editor.findViewById(R.id.size_seekbar);
        touch(size, MotionEvent.ACTION_DOWN, 10000, size.getHeight() / 2f, 0);
        stroke(editor.findViewById(R.id.imageShow), 0.1f, 0.5f, 0.9f, 0.5f);

        // Blocks of 6 pixels (a 50th of the width): 156..161 holds 4 red and 2 blue columns.
        int mixed = preview().getPixel(158, 120);
        // The block holds 4 red and 2 blue columns, so red dominates but blue still shows.
        assertTrue(Color.red(mixed) > 100 && Color.blue(mixed) > 40);
        assertColour(RED, preview().getPixel(158, 20));
    }

    @Test
    public void aSaveThatFailsSaysSoAndLetsTheUserGoOn() throws Exception {
        File original = MediaFiles.image(camera, "IMG_1.jpg", 320, 240, GREY, 0);
        FilterShowActivity editor = open(original);
        click(editor, R.id.rotation_Image);
        click(editor, R.id.rotation_cw_id);
        // The source file is deleted before saving, so the save cannot read it.
        assertTrue(original.delete());

        click(editor, R.id.filtershow_save);
        String failed = editor.getString(R.string.filtershow_save_failed);
        // The failure is reported by a toast, posted once the background save gives up.
        waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(editor.isFinishing());
        assertTrue(editor.findViewById(R.id.filtershow_save).isEnabled());
        // The editor stays open with save enabled, and the folder is empty: the original is gone
        // and no copy was written.
        assertEquals(0, camera.list().length);
    }

    @Test
    public void anImageThatCannotBeReadIsNotOpened() throws Exception {
        File broken = new File(camera, "IMG_1.jpg");
        camera.mkdirs();
        // Three bytes that do not decode as an image.
        java.nio.file.Files.write(broken.toPath(), new byte[] {1, 2, 3});
        MediaFiles.index(tmp.getRoot());

        FilterShowActivity editor = Robolectric.buildActivity(FilterShowActivity.class,
                editIntent(uriOf(broken))).setup().get();

        // The editor finishes during setup and shows the cannot-load toast.
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.filtershow_cannot_load_image),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooLongAnImageTurnsLooksAndCaptionsOffWithOneNotice() throws Exception {
        // A 40x8200 image, which counts as too long for looks and captions.
        File longShot = MediaFiles.image(camera, "IMG_1.jpg", 40, 8200, GREY, 0);
        FilterShowActivity editor = open(longShot);

        assertFalse(editor.findViewById(R.id.looks_image).isEnabled());
        assertFalse(editor.findViewById(R.id.caption_Image).isEnabled());
        assertEquals(editor.getString(R.string.promptBeyondLength), ShadowToast.getTextOfLatestToast());
        // After a reset, a second editor on the same image shows no toast, so the notice appears
        // only once.
        ShadowToast.reset();
        Robolectric.buildActivity(FilterShowActivity.class, editIntent(uriOf(longShot))).setup();
        assertNull(ShadowToast.getLatestToast());
    }

    // ---- helpers

    /** Opens the image in the editor with the intent the time line's Edit sends. */
    private FilterShowActivity open(File image) {
        // Indexes the whole temporary root so uriOf can find the file by its path.
        MediaFiles.index(tmp.getRoot());
        ActivityController<FilterShowActivity> controller = Robolectric.buildActivity(
                FilterShowActivity.class, editIntent(uriOf(image))).setup();
        // Lets the image load posted during setup finish before the test reads any views.
        idle();
        return controller.get();
    }

    private static Intent editIntent(Uri uri) {
        Intent intent = new Intent("action_nextgen_edit");
        intent.setClass(RuntimeEnvironment.getApplication(), FilterShowActivity.class);
        intent.putExtra(GalleryActivity.SECURE_CAMERA_EXTRA, false);
        intent.putExtra(GalleryActivity.NEED_SCREEN_BRIGHT, false);
        intent.putExtra(FilterShowActivity.IS_PANO, false);
        // Extras as the time line sets them: not secure camera, no forced brightness, not a
        // panorama, and group -1.
        intent.putExtra(FilterShowActivity.GROUP_ID, -1);
        // setFlags replaces any flags already set with the read-grant flag alone.
        intent.setDataAndType(uri, "image/jpeg").setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("launch-fullscreen", false);
        return intent;
    }

    /**
     * Looks up the file's _ID by its DATA path and appends it to the external images URI; the
     * assert fails when the file was not indexed.
     */
    private static Uri uriOf(File file) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[] {file.getPath()}, null)) {
            assertTrue(cursor.moveToFirst());
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        }
    }

    /**
     * The reverse of uriOf: reads the DATA path of a media store item, asserting that the row
     * exists.
     */
    private static String dataOf(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /**
     * The filtered bitmap from MasterImage's static image, which the editor keeps up to date after
     * each change.
     */
    private static Bitmap preview() {
        return MasterImage.getImage().getFilteredImage();
    }

    private static void assertSize(int width, int height) {
        assertEquals(width, preview().getWidth());
        assertEquals(height, preview().getHeight());
    }

    /**
     * Alpha is ignored, and each colour channel may differ by up to 12 to allow for JPEG loss and
     * filtering.
     */
    private static void assertColour(int expected, int actual) {
        String message = String.format("expected #%08X, was #%08X", expected, actual);
        assertEquals(message, Color.red(expected), Color.red(actual), 12);
        assertEquals(message, Color.green(expected), Color.green(actual), 12);
        assertEquals(message, Color.blue(expected), Color.blue(actual), 12);
    }

    /**
     * Counts pixels with red above 200 across the whole bitmap; on the black caption image these
     * can only be drawn text.
     */
    private static int brightPixels(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.red(bitmap.getPixel(x, y)) > 200) count++;
            }
        }
        return count;
    }

    private static int widthOfStroke(FilterShowActivity editor) {
        View show = editor.findViewById(R.id.imageShow);
        // The scale at which the 320x240 image fits the view: the smaller of the two axis ratios.
        float viewScale = Math.min(show.getWidth() / 320f, show.getHeight() / 240f);
        // Treats the largest brush as 50 dp, turned into pixels and then into image pixels; at
        // density 1 in a 640x480 view the scale is 2, giving 25.
        return Math.round(50 * editor.getResources().getDisplayMetrics().density / viewScale);
    }

    /** Opens the versions list and taps its entry at index. */
    private static void tapVersion(FilterShowActivity editor, int index) {
        click(editor, R.id.filtershow_versions);
        ((CategoryTrack) editor.findViewById(R.id.listItems)).getChildAt(index).performClick();
        idle();
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails with the view's resource name when the id is absent from the current layout.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here.
        assertTrue(view.performClick());
        idle();
    }

    /** A finger stroke across the image view, between points given as fractions of its size. */
    private static void stroke(View view, float fromX, float fromY, float toX, float toY) {
        float w = view.getWidth();
        float h = view.getHeight();
        touch(view, MotionEvent.ACTION_DOWN, fromX * w, fromY * h, 0);
        // Ten moves along the straight line, 20 ms apart, then an up at 220 ms.
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, (fromX + (toX - fromX) * i / 10) * w,
                    (fromY + (toY - fromY) * i / 10) * h, i * 20);
        }
        touch(view, MotionEvent.ACTION_UP, toX * w, toY * h, 220);
    }

    private static void touch(View view, int action, float x, float y, long time) {
        // Down time 0 with the given event time; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Drains the main looper after each event so the redraw it posts has run before the next
        // step.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits up to five seconds of wall-clock time; each round moves the main looper's clock on
        // by 50 ms, so delayed posts run, and the short sleep lets background threads progress.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void waitUntilFinishing(Activity activity) throws InterruptedException {
        waitUntil(activity::isFinishing);
    }

}
