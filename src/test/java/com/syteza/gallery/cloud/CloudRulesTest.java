/*
 * Checks how results from the cloud service come back to the app and how the sync banner reacts to
 * sync states. Results cross a Parcel in one of two ways: a typed result writes itself with
 * writeToParcel, or the test writes the raw wire fields by hand. LPCSResult.CREATOR then rebuilds
 * them, and getResult turns each into the typed result its type field picks. The banner test
 * drives CloudTipLayoutController.refresh with sync states and optional Bundles against one
 * inflated layout, so each check reads the views the previous refresh left behind.
 */
package com.syteza.gallery.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syteza.cloudservice.lpcs.LPCSPhotoDetail;
import com.syteza.cloudservice.lpcs.LPCSResult;
import com.syteza.cloudservice.lpcs.LPCSTrashBin;
import com.syteza.cloudservice.lpcs.LPCSUsage;
import com.syteza.gallery.R;
import com.syteza.gallery.app.GalleryApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    /** What the app receives from the service: the result written to a parcel and read back. */
    private static LPCSResult received(Parcel parcel) {
        // Writing leaves the position at the end of the data, so it is rewound before reading;
        // without this the creator would read past the written fields.
        parcel.setDataPosition(0);
        LPCSResult result = LPCSResult.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool here, so callers must not touch it after this call.
        parcel.recycle();
        return result;
    }

    /**
     * Round trip of a typed result through its own writeToParcel, as the service would send it.
     */
    private static LPCSResult received(LPCSResult sent) {
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        return received(parcel);
    }

    /** A result as raw wire fields: type, success, errCode, errMsg, isCache, extra. */
    private static LPCSResult wire(int type, String extra) {
        Parcel parcel = Parcel.obtain();
        // The field order must match what LPCSResult.CREATOR reads; the type picks the typed
        // result getResult returns, and success is written as byte 1.
        parcel.writeInt(type);
        parcel.writeByte((byte) 1);
        parcel.writeString("0");
        parcel.writeString("ok");
        // isCache is written as 0, and extra carries the payload each typed result parses, such as
        // the usage pair below.
        parcel.writeByte((byte) 0);
        parcel.writeString(extra);
        return received(parcel);
    }

    @Test
    public void receivedResultsTurnIntoTheirTypeWithTheirPayload() {
        LPCSTrashBin bin = new LPCSTrashBin();
        bin.setSuccess(true);
        bin.setCount(3);
        bin.setSize(1234);
        bin.setOutdate(30);
        bin.setContentProviderAddress("content://cloud/recycle/media");
        // A trash bin keeps all five fields across the round trip, including the content provider
        // address string.
        LPCSTrashBin gotBin = (LPCSTrashBin) received(bin).getResult();
        assertTrue(gotBin.isSuccess());
        assertEquals(3, gotBin.getCount());
        assertEquals(1234, gotBin.getSize());
        assertEquals(30, gotBin.getOutdate());
        assertEquals("content://cloud/recycle/media", gotBin.getContentProviderAddress());

        LPCSPhotoDetail detail = new LPCSPhotoDetail();
        detail.setErrCode("7");
        detail.setPhotoTime(1000L);
        detail.setMake("Maker");
        detail.setWidth(640);
        // The detail was never marked successful, so it comes back with success false, while its
        // error code and photo fields survive.
        LPCSPhotoDetail gotDetail = (LPCSPhotoDetail) received(detail).getResult();
        assertFalse(gotDetail.isSuccess());
        assertEquals("7", gotDetail.getErrCode());
        assertEquals(1000L, gotDetail.getPhotoTime());
        assertEquals("Maker", gotDetail.getMake());
        assertEquals(640, gotDetail.getWidth());

        // Type 1 yields an LPCSUsage whose extra is split at the ampersand: 1024 becomes the used
        // size and 4096 the total size.
        LPCSUsage usage = (LPCSUsage) wire(1, "1024&4096").getResult();
        assertEquals(1024, usage.getUsedSize());
        assertEquals(4096, usage.getTotalSize());

        // Type -1 with a null extra matches no typed result, so getResult hands back the same
        // instance.
        LPCSResult plain = wire(-1, null);
        assertSame(plain, plain.getResult());
    }

    @Test
    public void malformedPayloadsKeepTheStatusAndLeaveTheFieldsEmpty() {
        // The size pair lacks its second number, so neither size is set, yet success and the
        // message from the wire fields are kept.
        LPCSUsage usage = (LPCSUsage) wire(1, "1024&").getResult();
        assertTrue(usage.isSuccess());
        assertEquals("ok", usage.getErrMsg());
        assertEquals(0, usage.getUsedSize());
        assertEquals(0, usage.getTotalSize());

        // Type 4 builds a trash bin; a payload that is not JSON leaves the count at 0 but keeps
        // success.
        LPCSTrashBin bin = (LPCSTrashBin) wire(4, "not json").getResult();
        assertTrue(bin.isSuccess());
        assertEquals(0, bin.getCount());

        LPCSTrashBin noUri = new LPCSTrashBin();
        noUri.setCount(2);
        // A trash bin sent without an address comes back with an empty string, not null.
        assertEquals("", ((LPCSTrashBin) received(noUri).getResult()).getContentProviderAddress());
    }

    @Test
    public void bannerShowsTheTurnOnTipOnceTheNoSpaceTipUntilClosedAndLoadingProgress() {
        GalleryApp app = (GalleryApp) RuntimeEnvironment.getApplication();
        View banner = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.cloud_tip_layout, null);
        CloudTipLayoutController controller = new CloudTipLayoutController(banner, app);
        // Each controller gets a main-looper handler before its first refresh.
        controller.setHandler(new Handler(Looper.getMainLooper()));

        // INIT with no bundle shows the turn-on tip.
        controller.refresh(CloudManager.SYNC_STATE_INIT, null);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.sync_main_layout).getVisibility());
        // The turn-on tip shows at most once, also for a later start.
        CloudTipLayoutController later = new CloudTipLayoutController(banner, app);
        later.setHandler(new Handler(Looper.getMainLooper()));
        later.refresh(CloudManager.SYNC_STATE_LOGINED_BUT_AUTO_SYNC_OFF, null);
        assertEquals(View.GONE, banner.findViewById(R.id.sync_main_layout).getVisibility());

        later.refresh(CloudManager.SYNC_STATE_LOGINED_BUT_NO_SPACE, null);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.no_space_layout).getVisibility());
        // Closing the no-space tip hides it, and the next no-space refresh on this controller
        // keeps it hidden.
        banner.findViewById(R.id.no_space_close_icon).performClick();
        assertEquals(View.GONE, banner.findViewById(R.id.no_space_layout).getVisibility());
        later.refresh(CloudManager.SYNC_STATE_LOGINED_BUT_NO_SPACE, null);
        assertEquals(View.GONE, banner.findViewById(R.id.no_space_layout).getVisibility());

        Bundle progress = new Bundle();
        // PROGRESS sets the progress bar to 40, while TOTAL fills the count into the text, giving
        // Loading 12 cloud items….
        progress.putInt(CloudManager.BUNDLE_KEY_PROGRESS, 40);
        progress.putInt(CloudManager.BUNDLE_KEY_TOTAL, 12);
        later.refresh(CloudManager.SYNC_STATE_DOWNLOADING_THUMBNAIL, progress);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.progress_layout).getVisibility());
        assertEquals("Loading 12 cloud items…",
                ((TextView) banner.findViewById(R.id.progress_text)).getText().toString());
        assertEquals(40, ((ProgressBar) banner.findViewById(R.id.progress_bar)).getProgress());

        Bundle suspended = new Bundle();
        suspended.putBoolean(CloudManager.BUNDLE_KEY_IS_SUSPENDED, true);
        // A finish marked as suspended hides the progress row and shows no result row.
        later.refresh(CloudManager.SYNC_STATE_DOWNLOAD_THUMBNAIL_FINISH, suspended);
        assertEquals(View.GONE, banner.findViewById(R.id.progress_layout).getVisibility());
        assertEquals(View.GONE, banner.findViewById(R.id.sync_result_layout).getVisibility());
        // An empty bundle counts as not suspended, so the same finish state now shows the loaded
        // result.
        later.refresh(CloudManager.SYNC_STATE_DOWNLOAD_THUMBNAIL_FINISH, new Bundle());
        assertEquals(View.VISIBLE, banner.findViewById(R.id.sync_result_layout).getVisibility());
        assertEquals("Cloud items loaded",
                ((TextView) banner.findViewById(R.id.sync_result_text)).getText().toString());
    }
}
