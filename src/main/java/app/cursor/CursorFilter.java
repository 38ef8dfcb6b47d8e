/*
 * Adapts Android's Filter to a cursor-backed client. The background filtering step asks the client
 * for a new cursor, and the publishing step hands that cursor back to the client.
 */
package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter
{
    CursorFilterClient mClient;

    interface CursorFilterClient
    {
        Cursor runQuery(CharSequence constraint);

        CharSequence convertToString(Cursor cursor);

        Cursor getCursor();

        void changeCursor(Cursor cursor);
    }

    CursorFilter(CursorFilterClient client)
    {
        this.mClient = client;
    }

    public CharSequence convertResultToString(Object resultValue)
    {
        return this.mClient.convertToString((Cursor) resultValue);
    }

    protected Filter.FilterResults performFiltering(CharSequence constraint)
    {
        Cursor cursor = this.mClient.runQuery(constraint);
        FilterResults results = new FilterResults();
        // A null cursor from runQuery gives zero results with null values, which publishResults
        // then ignores.
        if (cursor != null)
        {
            results.count = cursor.getCount();
            results.values = cursor;
        }
        else
        {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    protected void publishResults(CharSequence constraint, Filter.FilterResults results)
    {
        Cursor oldCursor = this.mClient.getCursor();
        // Swaps only when a new, different cursor arrived, so publishing the current cursor again
        // does not call changeCursor.
        if ((results.values != null) && (results.values != oldCursor)) {
            this.mClient.changeCursor((Cursor) results.values);
        }
    }
}
