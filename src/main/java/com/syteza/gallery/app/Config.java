/*
 * Builds, for three page kinds, a holder of the slot-view spec, label spec and placeholder color
 * that the page's views are laid out and drawn with. Each get call runs a constructor that reads
 * the context's resources and fills the specs, some fields copied from others rather than read.
 * Nothing is cached or shared between calls, so a holder keeps the values of the configuration it
 * was built in.
 */
package com.syteza.gallery.app;

import android.content.Context;
import android.content.res.Resources;

import com.syteza.gallery.R;
import com.syteza.gallery.ui.AlbumAddSlotRenderer;
import com.syteza.gallery.ui.AlbumSetSlotRenderer;
import com.syteza.gallery.ui.AlbumSetSlotView;
import com.syteza.gallery.ui.SlotView;
import com.syteza.gallery.ui.localtime.LocalTimeAlbumSlotRenderer;
import com.syteza.gallery.ui.localtime.LocalTimeSlotView;

/**
 * The layout and label settings of each page, read from the resources of the current
 * configuration every time a page asks, so that they follow orientation changes.
 */
public final class Config {
    /**
     * Only holds the nested page types; it has no instances.
     */
    private Config() {
    }

    /**
     * Settings of the time-grouped grid: column counts and gaps for three grids (the plain one,
     * the month one and the year one), each with a portrait and a landscape count, plus the label
     * drawing spec.
     */
    public static class LocalTimeAlbumPage {
        public LocalTimeSlotView.Spec slotViewSpec;
        public LocalTimeAlbumSlotRenderer.LabelSpec labelSpec;
        public int placeholderColor;

        /**
         * Returns a new instance on every call; a caller holding an older one keeps the values
         * read when it was built.
         */
        public static LocalTimeAlbumPage get(Context context) {
            return new LocalTimeAlbumPage(context);
        }

        private LocalTimeAlbumPage(Context context) {
            Resources r = context.getResources();
            placeholderColor = r.getColor(R.color.bitmap_screennail_placeholder);

            slotViewSpec = new LocalTimeSlotView.Spec();
            slotViewSpec.columnPort = r.getInteger(R.integer.localtime_columns_port);
            slotViewSpec.columnLand = r.getInteger(R.integer.localtime_columns_land);
            slotViewSpec.monthColumnPort = r.getInteger(R.integer.localtime_month_columns_port);
            slotViewSpec.monthColumnLand = r.getInteger(R.integer.localtime_month_columns_land);
            slotViewSpec.yearColumnPort = r.getInteger(R.integer.localtime_year_columns_port);
            slotViewSpec.yearColumnLand = r.getInteger(R.integer.localtime_year_columns_land);
            // getDimensionPixelSize gives whole pixels, so every gap and height here is an int in
            // device pixels.
            slotViewSpec.slotGap = r.getDimensionPixelSize(R.dimen.localtime_slot_gap);
            slotViewSpec.monthSlotGap = r.getDimensionPixelSize(R.dimen.localtime_month_slot_gap);
            slotViewSpec.yearSlotGap = r.getDimensionPixelSize(R.dimen.localtime_year_slot_gap);
            slotViewSpec.lableHeight = r.getDimensionPixelSize(R.dimen.localtime_label_height);
            slotViewSpec.timeChangeLableHeight =
                    r.getDimensionPixelSize(R.dimen.localtime_time_change_label_height);
            // Reads the same tab_height dimension that AlbumSetPage uses for its bottom padding.
            slotViewSpec.bottomLabHeight = r.getDimensionPixelSize(R.dimen.tab_height);

            labelSpec = new LocalTimeAlbumSlotRenderer.LabelSpec();
            // The label background is exactly as tall as the slot view's label row, so both follow
            // localtime_label_height together.
            labelSpec.labelBackgroundHeight = slotViewSpec.lableHeight;
            labelSpec.backgroundColor = r.getColor(R.color.default_background);
            labelSpec.titleColor = r.getColor(R.color.localtime_label_title_color);
            labelSpec.durationFontColor = r.getColor(R.color.localtime_continuous_title_color);
            labelSpec.titleFontSize =
                    r.getDimensionPixelSize(R.dimen.localtime_label_title_font_size);
            labelSpec.durationFontSizeDay =
                    r.getDimensionPixelSize(R.dimen.localtime_duration_font_size_day);
            labelSpec.durationFontSizeMonth =
                    r.getDimensionPixelSize(R.dimen.localtime_duration_font_size_month);
            labelSpec.countColor = r.getColor(R.color.localtime_label_count_color);
            labelSpec.countFontSize =
                    r.getDimensionPixelSize(R.dimen.localtime_label_count_font_size);
            // The label spans the display width in pixels at construction time; after a rotation
            // it holds the old width until get is called again.
            labelSpec.lableWidth = r.getDisplayMetrics().widthPixels;
            labelSpec.leftMargin = r.getDimensionPixelSize(R.dimen.localtime_label_margin);
            // Several values are copied rather than read: the title right margin, both line
            // offsets' X and the line right margin equal leftMargin, while titleOffset,
            // continuousLeftMargin and lineOffsetY equal countOffset, so changing one of the two
            // resources moves all of them.
            labelSpec.titleRightMargin = labelSpec.leftMargin;
            labelSpec.countOffset = r.getDimensionPixelSize(R.dimen.localtime_label_offset);
            labelSpec.titleOffset = labelSpec.countOffset;
            labelSpec.needLoadCount = false;
            labelSpec.borderSize = r.getDimensionPixelSize(R.dimen.localtime_border_size);
            labelSpec.iconSize = r.getDimensionPixelSize(R.dimen.localtime_icon_size);
            labelSpec.continuousLeftMargin = labelSpec.countOffset;
            labelSpec.continuousBackgroundColor =
                    r.getColor(R.color.localtime_continuous_background);
            labelSpec.contiunousBackgroundHeight =
                    r.getDimensionPixelSize(R.dimen.localtime_continuous_background_height);
            labelSpec.continuousTitleFontSizeDay =
                    r.getDimensionPixelSize(R.dimen.localtime_continuous_title_font_size_day);
            labelSpec.continuousTitleFontSizeMonth =
                    r.getDimensionPixelSize(R.dimen.localtime_continuous_title_font_size_month);
            labelSpec.continuousTitleColor = r.getColor(R.color.localtime_continuous_title_color);
            labelSpec.locationFontSize =
                    r.getDimensionPixelSize(R.dimen.localtime_location_font_size);
            labelSpec.lineMarginRight = labelSpec.leftMargin;
            labelSpec.lineOffsetX = labelSpec.leftMargin;
            labelSpec.lineOffsetY = labelSpec.countOffset;
            // A selected line keeps twice the margin: with leftMargin 16 px, lineMarginRightSelect
            // is 32 px.
            labelSpec.lineMarginRightSelect = labelSpec.leftMargin * 2;
        }
    }

    /**
     * Settings of the album-set grid, its category labels and divider lines.
     */
    public static class AlbumSetPage {
        public AlbumSetSlotView.Spec slotViewSpec;
        public AlbumSetSlotRenderer.LabelSpec labelSpec;
        public int placeholderColor;
        public int paddingBottom;

        public static AlbumSetPage get(Context context) {
            return new AlbumSetPage(context);
        }

        private AlbumSetPage(Context context) {
            Resources r = context.getResources();
            placeholderColor = r.getColor(R.color.bitmap_screennail_placeholder);
            // The bottom padding equals the tab bar height resource.
            paddingBottom = r.getDimensionPixelSize(R.dimen.tab_height);

            slotViewSpec = new AlbumSetSlotView.Spec();
            slotViewSpec.columnPort = r.getInteger(R.integer.albumset_columns_port);
            slotViewSpec.columnLand = r.getInteger(R.integer.albumset_columns_land);
            slotViewSpec.widthSlotGap = r.getDimensionPixelSize(R.dimen.albumset_slot_gap);
            // Gaps are square: the vertical gap copies the horizontal one read from
            // albumset_slot_gap.
            slotViewSpec.heightSlotGap = slotViewSpec.widthSlotGap;
            slotViewSpec.marginLeft = r.getDimensionPixelSize(R.dimen.albumset_slot_margin_left);
            slotViewSpec.firstCategoryLabelHeight =
                    r.getDimensionPixelSize(R.dimen.albumset_first_category_label_height);
            slotViewSpec.categoryLabelHeight =
                    r.getDimensionPixelSize(R.dimen.albumset_category_label_height);
            // Category divider lines start at the grid's left margin.
            slotViewSpec.categoryLineOffsetX = slotViewSpec.marginLeft;
            slotViewSpec.categoryLineOffsetY =
                    r.getDimensionPixelSize(R.dimen.albumset_category_devider_line_margin_image);

            labelSpec = new AlbumSetSlotRenderer.LabelSpec();
            // Title and count colors reuse the local-time label colors, so labels on both pages
            // match.
            labelSpec.titleColor = r.getColor(R.color.localtime_label_title_color);
            labelSpec.countColor = r.getColor(R.color.localtime_label_count_color);
            labelSpec.recentlyDeletedColor = r.getColor(R.color.photo_text_color);
        }
    }

    /**
     * Settings of a single album's grid: only the column counts and gap come from resources.
     */
    public static class AlbumPage {
        public SlotView.Spec slotViewSpec;
        public AlbumAddSlotRenderer.LabelSpec labelSpec;
        public int placeholderColor;

        public static AlbumPage get(Context context) {
            return new AlbumPage(context);
        }

        private AlbumPage(Context context) {
            Resources r = context.getResources();
            placeholderColor = r.getColor(R.color.bitmap_screennail_placeholder);

            slotViewSpec = new SlotView.Spec();
            slotViewSpec.columnPort = r.getInteger(R.integer.album_columns_port);
            slotViewSpec.columnLand = r.getInteger(R.integer.album_columns_land);
            slotViewSpec.slotGap = r.getDimensionPixelSize(R.dimen.album_slot_gap);

            // The label spec keeps its defaults; none of its fields is set here.
            labelSpec = new AlbumAddSlotRenderer.LabelSpec();
        }
    }
}
