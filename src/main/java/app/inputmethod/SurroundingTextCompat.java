/*
 * Records the text around an editor's initial selection in an EditorInfo so an input method can
 * read it. On API 30 and above the text goes straight to the platform's
 * setInitialSurroundingSubText. Below that, setSurroundingText moves the selection into the text's
 * own coordinates, and putSurroundingText writes a copy of the text plus selection head and end
 * into the extras. Out-of-range selections and password fields store null text with head and end
 * 0, and text over 2048 characters is first cut down around the selection by trimSurroundingText.
 */
package app.inputmethod;

import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import app.core.Checks;

public abstract class SurroundingTextCompat {
    /**
     * Extras keys used below API 30; the head and end stored under them are offsets into the
     * stored text, not into the full editor content.
     */
    private static final String CONTENT_SELECTION_HEAD_KEY = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD";
    private static final String CONTENT_SELECTION_END_KEY = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END";
    private static final String CONTENT_SURROUNDING_TEXT_KEY = "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT";
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Longer text is trimmed so no more than this many characters are stored.
     */
    private static final int MEMORY_EFFICIENT_TEXT_LENGTH = 2048;

    /**
     * Keeps the API 30 call in its own class; both callers reach it only after checking SDK_INT
     * against R.
     */
    private abstract static class Api30Methods {
        static void setInitialSurroundingSubText(EditorInfo editorInfo, CharSequence subText, int subTextStart) {
            editorInfo.setInitialSurroundingSubText(subText, subTextStart);
        }
    }

    /**
     * Direction 0 tests for a low surrogate and 1 for a high surrogate; any other value gives
     * false. The trim checks the first kept character with 0 and the last with 1, so a surrogate
     * pair split by the cut is dropped rather than half kept.
     */
    private static boolean isSurrogateAt(CharSequence text, int index, int direction) {
        if (direction != 0) {
            if (direction != 1) {
                return false;
            }
            return Character.isHighSurrogate(text.charAt(index));
        }
        return Character.isLowSurrogate(text.charAt(index));
    }

    // Text, web and number password variations
    private static boolean isPasswordInputType(int inputType) {
        // Only the class and variation bits are compared, so extra flags in inputType don't stop a
        // password field from matching.
        int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * offset is where text starts in the full content. With initialSelStart 15, initialSelEnd 10
     * and offset 5, the swapped and shifted selection is selStart 5, selEnd 10.
     */
    public static void setSurroundingText(EditorInfo editorInfo, CharSequence text, int offset) {
        Checks.checkNotNull(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30Methods.setInitialSurroundingSubText(editorInfo, text, offset);
            return;
        }
        int initialSelStart = editorInfo.initialSelStart;
        int initialSelEnd = editorInfo.initialSelEnd;
        int selStart = initialSelStart > initialSelEnd ? initialSelEnd - offset : initialSelStart - offset;
        int selEnd = initialSelStart > initialSelEnd ? initialSelStart - offset : initialSelEnd - offset;
        int length = text.length();
        // A negative offset or a selection reaching outside text stores null rather than a wrong
        // selection.
        if (offset < 0 || selStart < 0 || selEnd > length) {
            putSurroundingText(editorInfo, null, 0, 0);
        } else if (isPasswordInputType(editorInfo.inputType)) {
            putSurroundingText(editorInfo, null, 0, 0);
        } else if (length <= MEMORY_EFFICIENT_TEXT_LENGTH) {
            putSurroundingText(editorInfo, text, selStart, selEnd);
        } else {
            trimSurroundingText(editorInfo, text, selStart, selEnd);
        }
    }

    /**
     * Treats text as starting at content position 0; below API 30 this goes through
     * setSurroundingText, which rejects a null text.
     */
    public static void setSurroundingTextSafe(EditorInfo editorInfo, CharSequence text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30Methods.setInitialSurroundingSubText(editorInfo, text, 0);
        } else {
            setSurroundingText(editorInfo, text, 0);
        }
    }

    /**
     * Creates extras if absent and copies text into a SpannableStringBuilder; null stays null.
     * selectionHead and selectionEnd are the head and end inside the stored text.
     */
    private static void putSurroundingText(EditorInfo editorInfo, CharSequence text, int selectionHead, int selectionEnd) {
        // Existing extras are reused so their other entries stay in place.
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        CharSequence copy = text != null ? new SpannableStringBuilder(text) : null;
        editorInfo.extras.putCharSequence(CONTENT_SURROUNDING_TEXT_KEY, copy);
        editorInfo.extras.putInt(CONTENT_SELECTION_HEAD_KEY, selectionHead);
        editorInfo.extras.putInt(CONTENT_SELECTION_END_KEY, selectionEnd);
    }

    // Keeps at most MEMORY_EFFICIENT_TEXT_LENGTH characters around the selection
    private static void trimSurroundingText(EditorInfo editorInfo, CharSequence text, int selStart, int selEnd) {
        // A selection over half the limit is dropped (keptSelLength = 0), and only the text before
        // and after it is kept.
        int selLength = selEnd - selStart;
        int keptSelLength = selLength > MEMORY_EFFICIENT_TEXT_LENGTH / 2 ? 0 : selLength;
        int textAfterSelLength = text.length() - selEnd;
        int remainingLength = MEMORY_EFFICIENT_TEXT_LENGTH - keptSelLength;
        // Up to 80% of the remaining room goes before the selection, and the rest after it. With
        // length 5000, sel 3000..3010 and remainingLength 2038, 408 chars go after and 1630 before.
        int afterLength = Math.min(textAfterSelLength, remainingLength - Math.min(selStart, (int) (remainingLength * 0.8d)));
        // The before part takes whatever room the after part left, capped by selStart: with 100
        // characters after the selection, up to 1938 can go before it.
        int beforeLength = Math.min(selStart, remainingLength - afterLength);
        int start = selStart - beforeLength;
        if (isSurrogateAt(text, start, 0)) {
            start++;
            beforeLength--;
        }
        if (isSurrogateAt(text, (selEnd + afterLength) - 1, 1)) {
            afterLength--;
        }
        // When the selection was dropped, the parts before and after it are joined; otherwise one
        // contiguous slice holds before, selection and after.
        CharSequence subSequence = keptSelLength != selLength ? TextUtils.concat(text.subSequence(start, start + beforeLength), text.subSequence(selEnd, afterLength + selEnd)) : text.subSequence(start, (beforeLength + keptSelLength + afterLength) + start);
        // In the stored text the selection runs from beforeLength to beforeLength plus
        // keptSelLength, so a dropped selection becomes a caret where the two parts meet.
        putSurroundingText(editorInfo, subSequence, beforeLength, keptSelLength + beforeLength);
    }
}
