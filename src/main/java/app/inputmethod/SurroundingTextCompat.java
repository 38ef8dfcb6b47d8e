package app.inputmethod;

import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import app.core.Checks;

/**
 * Stores the initial surrounding text on an EditorInfo. API 30+ uses the platform method; older
 * versions write the extras keys below.
 */
public abstract class SurroundingTextCompat {
    private static final String CONTENT_SELECTION_HEAD_KEY = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD";
    private static final String CONTENT_SELECTION_END_KEY = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END";
    private static final String CONTENT_SURROUNDING_TEXT_KEY = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT";
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Text up to this length is stored whole. Longer text is cut to at most this many chars around
     * the selection.
     */
    private static final int MEMORY_EFFICIENT_TEXT_LENGTH = 2048;

    private abstract static class Api30Methods {
        static void setInitialSurroundingSubText(EditorInfo editorInfo, CharSequence charSequence, int i) {
            editorInfo.setInitialSurroundingSubText(charSequence, i);
        }
    }

    /**
     * Direction 0 checks for a low surrogate and 1 for a high surrogate. Any other value returns
     * false.
     */
    private static boolean isSurrogateAt(CharSequence charSequence, int i, int direction) {
        if (direction != 0) {
            if (direction != 1) {
                return false;
            }
            return Character.isHighSurrogate(charSequence.charAt(i));
        }
        return Character.isLowSurrogate(charSequence.charAt(i));
    }

    // Text, web and number password variations
    private static boolean isPasswordInputType(int inputType) {
        // 4095 keeps the class and variation bits (0xF | 0xFF0). 129, 225 and 18 are text, web and
        // number passwords.
        int variation = inputType & 4095;
        return variation == 129 || variation == 225 || variation == 18;
    }

    public static void setSurroundingText(EditorInfo editorInfo, CharSequence text, int offset) {
        Checks.checkNotNull(text);
        // The platform method takes over and the extras path below is skipped.
        if (Build.VERSION.SDK_INT >= 30) {
            Api30Methods.setInitialSurroundingSubText(editorInfo, text, offset);
            return;
        }
        int i2 = editorInfo.initialSelStart;
        int i3 = editorInfo.initialSelEnd;
        // Orders the selection so selStart <= selEnd and makes it relative to text. With sel
        // 15..10 and offset 5, this gives 5..10.
        int selStart = i2 > i3 ? i3 - offset : i2 - offset;
        int selEnd = i2 > i3 ? i2 - offset : i3 - offset;
        int length = text.length();
        // A selection outside text stores null text with 0,0, which overwrites any earlier values.
        if (offset < 0 || selStart < 0 || selEnd > length) {
            putSurroundingText(editorInfo, null, 0, 0);
        } else if (isPasswordInputType(editorInfo.inputType)) {
            // Password fields never expose their text.
            putSurroundingText(editorInfo, null, 0, 0);
        } else if (length <= MEMORY_EFFICIENT_TEXT_LENGTH) {
            putSurroundingText(editorInfo, text, selStart, selEnd);
        } else {
            trimSurroundingText(editorInfo, text, selStart, selEnd);
        }
    }

    /**
     * Uses offset 0. On API 30+ it skips the null check that setSurroundingText makes.
     */
    public static void setSurroundingTextSafe(EditorInfo editorInfo, CharSequence text) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 30) {
            Api30Methods.setInitialSurroundingSubText(editorInfo, text, 0);
        } else {
            setSurroundingText(editorInfo, text, 0);
        }
    }

    /**
     * Creates extras if absent and copies text into a SpannableStringBuilder; null stays null. i
     * and i2 are the head and end inside the stored text.
     */
    private static void putSurroundingText(EditorInfo editorInfo, CharSequence text, int i, int i2) {
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        CharSequence spannableStringBuilder = text != null ? new SpannableStringBuilder(text) : null;
        editorInfo.extras.putCharSequence(CONTENT_SURROUNDING_TEXT_KEY, spannableStringBuilder);
        editorInfo.extras.putInt(CONTENT_SELECTION_HEAD_KEY, i);
        editorInfo.extras.putInt(CONTENT_SELECTION_END_KEY, i2);
    }

    // Keeps at most MEMORY_EFFICIENT_TEXT_LENGTH characters around the selection
    private static void trimSurroundingText(EditorInfo editorInfo, CharSequence text, int offset, int end) {
        // A selection over half the limit is dropped (i4 = 0), and only the text before and after
        // it is kept.
        int i3 = end - offset;
        int i4 = i3 > MEMORY_EFFICIENT_TEXT_LENGTH / 2 ? 0 : i3;
        int length = text.length() - end;
        int i5 = MEMORY_EFFICIENT_TEXT_LENGTH - i4;
        // Up to 80% of the remaining room goes before the selection, and the rest after it. With
        // length 5000, sel 3000..3010 and i5 2038, 408 chars go after and 1630 before.
        int min = Math.min(length, i5 - Math.min(offset, (int) (i5 * 0.8d)));
        int min2 = Math.min(offset, i5 - min);
        int i6 = offset - min2;
        // Skips a leading low surrogate so no pair is split at the start.
        if (isSurrogateAt(text, i6, 0)) {
            i6++;
            min2--;
        }
        // Drops a trailing high surrogate so no pair is split at the end.
        if (isSurrogateAt(text, (end + min) - 1, 1)) {
            min--;
        }
        // A dropped selection joins the before and after parts; otherwise one contiguous range is
        // taken.
        CharSequence subSequence = i4 != i3 ? TextUtils.concat(text.subSequence(i6, i6 + min2), text.subSequence(end, min + end)) : text.subSequence(i6, (min2 + i4 + min) + i6);
        int subOffset = min2 + 0;
        // In the example above, the head is 1630 and the end is 1640.
        putSurroundingText(editorInfo, subSequence, subOffset, i4 + subOffset);
    }
}
