/*
 * Builds Question objects from small JSON strings and checks which fields take the JSON values and
 * which fall back to defaults. The image layout keys count only as a complete set. The tag and
 * choice-text arrays each have their own rule for a missing, empty or oversized array.
 */
package org.zenvovel.iqtests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Question(String) fills what the JSON lacks with its documented defaults. */
@RunWith(RobolectricTestRunner.class)
public class QuestionRulesTest {
    /**
     * Keys shared by every case: correct_answer 2 lets the partial case show that non-image fields
     * survive when the image keys are rejected, and mc_number 4 sets the length of choices.texts.
     */
    private static final String BASE = "\"id\":5,\"mc_number\":4,\"correct_answer\":2";
    private static final String IMAGE = ",\"image_path\":\"q.png\",\"subplot_x\":3,\"subplot_y\":2,"
            + "\"q_subplot\":4,\"q_subplot_remwhite\":1,\"q_subplot_remedge\":2,\"mc_subplot\":5,"
            + "\"mc_subplot_x\":2,\"mc_subplot_y\":3,\"mc_subplot_remwhite\":1,\"mc_subplot_remedge\":3";

    /**
     * Ten layout values in a fixed order, so one array assertion covers both the question grid and
     * the choice grid.
     */
    private static int[] grid(Question q) {
        return new int[]{q.subplotX, q.subplotY, q.subplotIndex, q.subplotRemWhite, q.subplotRemEdge,
                q.choices.subplot, q.choices.subplotX, q.choices.subplotY,
                q.choices.subplotRemWhite, q.choices.subplotRemEdge};
    }

    @Test
    public void imageKeysAreAllOrNothing() {
        Question full = new Question("{" + BASE + IMAGE + "}");
        assertEquals("q.png", full.imagePath);
        assertArrayEquals(new int[]{3, 2, 4, 1, 2, 5, 2, 3, 1, 3}, grid(full));
        // the last key missing: every image field, even those already read, falls back to 1x1
        Question partial = new Question("{" + BASE + IMAGE.replace(",\"mc_subplot_remedge\":3", "") + "}");
        assertEquals("", partial.imagePath);
        assertArrayEquals(new int[]{1, 1, 1, 0, 0, 1, 1, 1, 0, 0}, grid(partial));
        assertEquals(1, partial.choicesPerColumn);
        assertEquals(2, partial.correctAnswer);
    }

    @Test
    public void tagAndChoiceTextDefaults() {
        Question q = new Question("{" + BASE + ",\"mc_text\":[\"a\",\"b\"]}");
        assertNull(q.tags);                                           // no "tag" key
        // mc_number 4 gives four slots; the two given texts fill the first two and the rest stay
        // null.
        assertArrayEquals(new String[]{"a", "b", null, null}, q.choices.texts);
        q = new Question("{" + BASE + ",\"tag\":[],\"mc_text\":[\"a\",\"b\",\"c\",\"d\",\"e\"]}");
        assertArrayEquals(new String[0], q.tags);                    // empty array keeps default
        // Five texts are cut to the four that mc_number allows.
        assertArrayEquals(new String[]{"a", "b", "c", "d"}, q.choices.texts);
        q = new Question("{" + BASE + ",\"tag\":[\"x\"]}");
        assertArrayEquals(new String[]{"x"}, q.tags);
        assertArrayEquals(new String[0], q.choices.texts);           // no "mc_text" key
    }
}
