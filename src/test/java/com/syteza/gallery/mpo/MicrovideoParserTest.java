/*
 * Builds small JPEG files with an optional XMP packet and trailing bytes, then checks
 * MicrovideoParser against them. The first test states the video's length in two XMP forms, a
 * MicroVideoOffset attribute and a container item list, and expects parser to accept both; it then
 * fakes the metadata retriever so getMicroVideoInfo can report the offset, size and rotation. The
 * second test feeds files whose XMP or trailing bytes do not describe a usable video and expects
 * parser to return false and getMicroVideoInfo null. The second parser argument decides whether
 * the trailing bytes' header is checked.
 */
package com.syteza.gallery.mpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.syteza.gallery.MediaFiles;
import com.syteza.gallery.data.MicroVideoInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Micro video photos: a JPEG with an MP4 appended, its length told by the XMP packet. (The photo
 * page plays them through GalleryUtils.queryMotoralMediaType, the parser's one caller: see
 * PhotoPageTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class MicrovideoParserTest {
    /**
     * The appended video; every XMP packet here that states a fitting length uses MP4.length, so
     * the video starts exactly that many bytes before the file's end.
     */
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2',
            0, 0, 0, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the image, adds the XMP packet when one is given, then reopens the file in append
     * mode so the video bytes come after everything else; the order matters because the stated
     * length is counted back from the end.
     */
    private File photo(String name, String xmp, byte[] video) throws IOException {
        File file = MediaFiles.image(tmp.getRoot(), name, 40, 30, 0xff0000, 0);
        if (xmp != null) {
            MediaFiles.xmp(file, xmp);
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(video);
        }
        return file;
    }

    @Test
    public void theVideoStartsItsToldLengthBeforeTheEndInEitherForm() throws Exception {
        File offset = photo("a.jpg", "<rdf:Description MicroVideo=\"1\" MicroVideoOffset=\""
                + MP4.length + "\"/>", MP4);
        File item = photo("b.jpg", "<Container:Directory><rdf:Seq>"
                + "<rdf:li><Container:Item Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\""
                + " Item:Length=\"0\"/></rdf:li>"
                + "<rdf:li><Container:Item Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\""
                + " Item:Length=\"" + MP4.length + "\"/></rdf:li></rdf:Seq></Container:Directory>",
                MP4);
        assertTrue(MicrovideoParser.parser(offset.getPath(), true));
        assertTrue(MicrovideoParser.parser(item.getPath(), true));

        // The retriever answers only for the part of the file where the video starts.
        long start = offset.length() - MP4.length;
        // Keys each file descriptor source by the offset it is opened at, so the metadata
        // registered below answers only a retriever opened at start.
        DataSource.setFileDescriptorTransform((fd, at) -> "micro@" + at);
        try {
            DataSource source = DataSource.toDataSource("micro@" + start);
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
            ShadowMediaMetadataRetriever.addMetadata(source,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
            MicroVideoInfo info = MicrovideoParser.getMicroVideoInfo(offset.getPath());
            assertNotNull(info);
            // The offset is counted from the file's start: a 1000-byte file ending in the 24-byte
            // video would give 976.
            assertEquals(start, info.microVideoOffset);
            assertEquals(320, info.videoWidth);
            assertEquals(240, info.videoHeight);
            assertEquals(90, info.rotation);
        } finally {
            // Resetting in finally keeps the transform from leaking into other tests even when an
            // assertion fails.
            DataSource.reset();
        }
    }

    @Test
    public void aPhotoWithoutAWellPlacedVideoIsNoMicroVideo() throws Exception {
        File noMp4 = photo("a.jpg", "<rdf:Description MicroVideoOffset=\"" + MP4.length + "\"/>",
                new byte[MP4.length]);
        // With the check off, a stated length that fits the file is enough; with it on, the zero
        // bytes are rejected.
        assertTrue("the header isn't checked", MicrovideoParser.parser(noMp4.getPath(), false));
        assertFalse(MicrovideoParser.parser(noMp4.getPath(), true));
        assertNull("the retriever can't read it", MicrovideoParser.getMicroVideoInfo(
                noMp4.getPath()));

        // A length larger than the file, no XMP at all, and a MicroVideo flag of 0 each fail even
        // without the header check.
        File tooLong = photo("b.jpg", "<rdf:Description MicroVideoOffset=\"999999\"/>", MP4);
        File noXmp = photo("c.jpg", null, MP4);
        File still = photo("d.jpg", "<rdf:Description MicroVideo=\"0\"/>", MP4);
        for (File file : new File[] {tooLong, noXmp, still}) {
            assertFalse(file.getName(), MicrovideoParser.parser(file.getPath(), false));
            assertNull(file.getName(), MicrovideoParser.getMicroVideoInfo(file.getPath()));
        }
        // A path with no file behind it returns false rather than throwing.
        assertFalse(MicrovideoParser.parser(new File(tmp.getRoot(), "gone.jpg").getPath(), false));
    }
}
