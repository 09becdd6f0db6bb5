/*
 * Checks FaceConversionUtil's singleton. Bracketed face codes in text must become ImageSpans at
 * their offsets, and unknown codes must not be counted. Loading a face set must replace emojiLists
 * with that set's picker pages.
 */
package com.galtaza.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceConversionUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FaceConversionUtil faces = FaceConversionUtil.getInstace();

    @Test
    public void faceCodesInTextBecomePictures() {
        // Spans are gathered as code@start in a TreeSet, so the string is sorted whatever the span
        // order: [smile] at 2 after hi, again at 10 after x, and [sun] at 17.
        SpannableString text = faces.getExpressionStringAll(context, "hi[smile]x[smile][sun]", null, 0);
        TreeSet<String> covered = new TreeSet<String>();
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            covered.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + "@" + text.getSpanStart(span));
        }
        assertEquals("[[smile]@10, [smile]@2, [sun]@17]", covered.toString());
        // [nope] is not a known code, so four bracketed codes count as 3.
        assertEquals(3, faces.getFaceNumFromContent(context, "hi[smile]x[smile][sun][nope]"));
    }

    @Test
    public void eachSetFillsItsOwnPickerPages() {
        // Set 1 fills two pages, the first holding 18 faces; loading set 3 afterwards leaves a
        // single page, so each call replaces the earlier lists.
        faces.getFileText(context, 1);
        assertEquals(2, faces.emojiLists.size());
        assertEquals(18, faces.emojiLists.get(0).size());
        faces.getFileText(context, 3);
        assertEquals(1, faces.emojiLists.size());
        ChatEmoji first = faces.emojiLists.get(0).get(0);
        assertEquals("[hello]", first.getCharacter());
        assertEquals(3, first.getFaceType());
        assertEquals("f042", first.getFaceName());
        assertEquals(3, faces.getChatEmoji("[hello]").getFaceType());
        // Lookup needs the exact code, so a code followed by other text gives null.
        assertNull(faces.getChatEmoji("[hello] there"));
    }
}
