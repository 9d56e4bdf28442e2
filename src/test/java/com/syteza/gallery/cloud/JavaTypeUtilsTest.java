/*
 * Checks that JavaTypeUtils trims number strings, falls back to the given default when a value is
 * null or does not parse, and pads hex strings.
 */
package com.syteza.gallery.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaTypeUtilsTest {

    @Test
    public void cloudValuesFallBackToTheirDefaults() {
        assertEquals(12, JavaTypeUtils.convertInteger(" 12 "));
        // 1.5 is not an integer, so the default 7 is returned.
        assertEquals(7, JavaTypeUtils.convertInteger("1.5", 7));
        assertEquals(-1L, JavaTypeUtils.convertLong(null, -1L));
        assertEquals(1.5f, JavaTypeUtils.convertFloat(" 1.5 "), 0f);
        assertTrue(JavaTypeUtils.convertBoolean(null, true));
        // A present value is parsed rather than defaulted, so yes reads as false.
        assertFalse(JavaTypeUtils.convertBoolean("yes", true));
        // The text NULL counts as empty.
        assertTrue(JavaTypeUtils.isEmptyOrNull("NULL"));
        assertEquals("00ff", JavaTypeUtils.intToHexString(255, 4));
        // The width is a minimum: 255 is padded to 00ff, while a five-digit value is not cut.
        assertEquals("12345", JavaTypeUtils.intToHexString(0x12345, 4));
    }
}
