/*
 * Tests SurroundingTextCompat.setSurroundingText on the platform path. It also forces SDK_INT to
 * 29 to test the path that stores the text and selection bounds in EditorInfo extras under the
 * compat keys. Reversed selections come out ordered. Password fields, and selections that fall
 * outside the text, store nothing.
 */
package app.inputmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import jp.co.soltavex.legend.android.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class SurroundingTextCompatTest {
    /**
     * Prefix for the extras keys; SURROUNDING_TEXT, SELECTION_HEAD and SELECTION_END are appended
     * to it.
     */
    private static final String KEY = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_";

    private static EditorInfo editor(int selStart, int selEnd, int inputType) {
        EditorInfo info = new EditorInfo();
        info.initialSelStart = selStart;
        info.initialSelEnd = selEnd;
        info.inputType = inputType;
        return info;
    }

    @Test
    public void platformStoresTextAroundTheSelection() {
        // Offset 2 moves the reversed absolute selection 6..4 to 2..4 within the text. That leaves
        // "he" before the cursor and "ll" selected.
        EditorInfo info = editor(6, 4, InputType.TYPE_CLASS_TEXT);
        SurroundingTextCompat.setSurroundingText(info, "hello world", 2);
        assertEquals("he", info.getInitialTextBeforeCursor(10, 0).toString());
        assertEquals("ll", info.getInitialSelectedText(0).toString());
        EditorInfo password = editor(1, 1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        SurroundingTextCompat.setSurroundingText(password, "secret", 0);
        // For a password input nothing before the cursor is returned.
        assertNull(password.getInitialTextBeforeCursor(10, 0));
    }

    @Test(expected = NullPointerException.class)
    public void nullTextIsRefused() {
        SurroundingTextCompat.setSurroundingText(editor(0, 0, 0), null, 0);
    }

    @Test
    public void beforeApi30TextGoesToExtrasTrimmedAroundTheSelection() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces the pre-30 branch; the finally block restores the real value so later tests are
        // unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            // A reversed selection 3..1 on short text keeps the whole text and stores the bounds
            // as 1 and 3.
            EditorInfo small = editor(3, 1, InputType.TYPE_CLASS_TEXT);
            SurroundingTextCompat.setSurroundingText(small, "abcdef", 0);
            assertStored(small, "abcdef", 1, 3);

            // 5000 chars, selection 3000..3010; a pair split at the cut start is left out
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 5000; i++) {
                text.append((char) ('a' + i % 26));
            }
            // The low half of this pair, at 1370, is where the kept text would start, so the text
            // starts at 1371 instead. Head 1629 is 3000 - 1371 and end 1639 is 3010 - 1371, and
            // the kept 1371..3418 is 2047 characters.
            text.setCharAt(1369, '\uD83D');
            text.setCharAt(1370, '\uDE00');
            EditorInfo large = editor(3000, 3010, InputType.TYPE_CLASS_TEXT);
            SurroundingTextCompat.setSurroundingText(large, text, 0);
            assertStored(large, text.substring(1371, 3418), 1629, 1639);

            // Number passwords count as passwords too: no text is stored and both bounds are 0.
            EditorInfo password = editor(0, 0, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            SurroundingTextCompat.setSurroundingText(password, "1234", 0);
            assertStored(password, null, 0, 0);
            // Selection end 9 lies past the 3-character text, so nothing is stored.
            EditorInfo outside = editor(2, 9, InputType.TYPE_CLASS_TEXT);
            SurroundingTextCompat.setSurroundingText(outside, "abc", 0);
            assertStored(outside, null, 0, 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static void assertStored(EditorInfo info, String text, int head, int end) {
        Bundle extras = info.extras;
        CharSequence stored = extras.getCharSequence(KEY + "SURROUNDING_TEXT");
        assertEquals(text, stored == null ? null : stored.toString());
        // getInt returns 0 for a missing key, so bounds of 0 and 0 also match when nothing was
        // stored.
        assertEquals(head, extras.getInt(KEY + "SELECTION_HEAD"));
        assertEquals(end, extras.getInt(KEY + "SELECTION_END"));
    }
}
