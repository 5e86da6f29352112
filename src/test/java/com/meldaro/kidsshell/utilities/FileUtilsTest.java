/*
 * Plain JUnit checks of the file-type suffix tests, run without Robolectric.
 */
package com.meldaro.kidsshell.utilities;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileUtilsTest {

    @Test
    public void mediaTypesMatchByCaseInsensitiveSuffix() {
        assertTrue(FileUtils.isVideo("Clip.MP4") && FileUtils.isVideo("a.mkv"));
        // "photojpg" must count as an image, so matching looks at the name's end and needs no dot;
        // case is ignored.
        assertTrue(FileUtils.isImage("photojpg") && FileUtils.isImage("P.JPEG") && FileUtils.isImage("a.bmp"));
        assertTrue(FileUtils.isSound("song.Ogg") && FileUtils.isMediaFileSupported("a.mp3"));
        assertFalse(FileUtils.isImage("a.mp3") || FileUtils.isSound("a.mp4") || FileUtils.isVideo("a.png"));
        // Only the final suffix counts, and a null name must not be supported.
        assertFalse(FileUtils.isMediaFileSupported("a.png.txt") || FileUtils.isMediaFileSupported("mp4.pdf"));
        assertFalse(FileUtils.isMediaFileSupported(null));
    }
}
