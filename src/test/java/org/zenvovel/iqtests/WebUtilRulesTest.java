/*
 * Pins WebUtil's small helpers: the JSON readers turn bad JSON, empty input, missing keys and
 * unconvertible values into -1 or "". The joiners and hex encoder are checked against exact output
 * strings.
 */
package org.zenvovel.iqtests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** WebUtil's JSON readers fall back to -1 / "" and its joiners keep their formats. */
@RunWith(RobolectricTestRunner.class)
public class WebUtilRulesTest {
    @Test
    public void jsonReadersFallBackOnBadJsonAndMissingKeys() {
        String json = "{\"n\":\"12\",\"d\":2.5,\"s\":7}";
        // A numeric string such as "12" is converted, and a number such as 7 is read back as the
        // text "7".
        assertEquals(12, WebUtil.getJsonInt(json, "n"));           // numeric strings coerce
        assertEquals(2.5, WebUtil.getJsonDouble(json, "d"), 0);
        assertEquals("7", WebUtil.getJsonString(json, "s"));       // non-strings as text
        // Unparsable text, empty input and valid JSON lacking the key must all give the same
        // fallbacks.
        for (String raw : new String[]{"not json", "", json}) {
            assertEquals(raw, -1, WebUtil.getJsonInt(raw, "missing"));
            assertEquals(raw, -1, WebUtil.getJsonDouble(raw, "missing"), 0);
            assertEquals(raw, "", WebUtil.getJsonString(raw, "missing"));
        }
        assertEquals(-1, WebUtil.getJsonInt("{\"n\":\"abc\"}", "n")); // not convertible
    }

    @Test
    public void joinIntsAndToHex() {
        assertEquals("1,2,3", WebUtil.joinInts(new int[]{1, 2, 3}));
        assertEquals("-4", WebUtil.joinInts(new int[]{-4}));
        // An empty array is expected to throw rather than give an empty string.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> WebUtil.joinInts(new int[0]));
        // The output uses upper case and two digits per byte, keeping leading zeros.
        assertEquals("0AFF", WebUtil.toHex(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("0000", WebUtil.toHex(new byte[]{0, 0}));
        // A SHA-256 digest is 32 bytes, which is 64 hex digits.
        assertEquals(64, WebUtil.toHex(WebUtil.sha256("x")).length());
    }
}
