/*
 * Tests CursorFilter through a fake client. Its runQuery returns null for a null constraint, the
 * current cursor for an empty one, and otherwise a new cursor of names that start with the
 * constraint. changeCursor stores the new cursor and counts calls. The filter helper starts
 * asynchronous filtering and pumps the main looper until the listener reports a count.
 */
package app.cursor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.widget.Filter;

import jp.co.soltavex.legend.android.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CursorFilterTest {
    /**
     * Starts empty and then holds the cursor the filter last delivered.
     */
    private Cursor current = new MatrixCursor(new String[]{"name"});
    private int changes;

    private final CursorFilter.CursorFilterClient client = new CursorFilter.CursorFilterClient() {
        @Override
        public Cursor runQuery(CharSequence constraint) {
            if (constraint == null) {
                return null;
            }
            if (constraint.length() == 0) {
                return current;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
            for (String name : new String[]{"apple", "avocado", "banana"}) {
                if (name.startsWith(constraint.toString())) {
                    cursor.addRow(new Object[]{name});
                }
            }
            return cursor;
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(0);
        }

        @Override
        public Cursor getCursor() {
            return current;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            current = cursor;
            changes++;
        }
    };

    private int filter(CursorFilter filter, String constraint) throws InterruptedException {
        // -1 means no result yet. The loop waits up to about 5 s (500 × 10 ms), idling the main
        // looper so the result published there reaches the listener.
        final int[] count = {-1};
        filter.filter(constraint, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int n) {
                count[0] = n;
            }
        });
        for (int i = 0; i < 500 && count[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count[0];
    }

    @Test
    public void filtersThroughItsClient() throws InterruptedException {
        CursorFilter filter = new CursorFilter(client);
        // "a" matches apple and avocado, and the new cursor is handed to changeCursor once.
        assertEquals(2, filter(filter, "a"));
        assertEquals(1, changes);
        current.moveToFirst();
        // convertResultToString goes through the client and gives the first row's name.
        assertEquals("apple", filter.convertResultToString(current));

        // An empty constraint returns the current cursor itself, with 2 rows, and null yields a
        // count of 0. changes stays at 1, so neither result reached changeCursor.
        assertEquals(2, filter(filter, ""));
        assertEquals(0, filter(filter, null));
        assertEquals(1, changes);
    }
}
