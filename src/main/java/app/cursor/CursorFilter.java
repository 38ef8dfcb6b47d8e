package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter
{
    CursorFilterClient mClient;

    interface CursorFilterClient
    {
        Cursor runQuery(CharSequence charSequence);

        CharSequence convertToString(Cursor paramCursor);

        Cursor getCursor();

        void changeCursor(Cursor paramCursor);
    }

    CursorFilter(CursorFilterClient paramCursorFilterClient)
    {
        this.mClient = paramCursorFilterClient;
    }

    public CharSequence convertResultToString(Object paramObject)
    {
        return this.mClient.convertToString((Cursor) paramObject);
    }

    protected Filter.FilterResults performFiltering(CharSequence paramCharSequence)
    {
        Cursor localCursor = this.mClient.runQuery(paramCharSequence);
        FilterResults localFilterResults = new FilterResults();
        if (localCursor != null)
        {
            localFilterResults.count = localCursor.getCount();
            localFilterResults.values = localCursor;
        }
        else
        {
            localFilterResults.count = 0;
            localFilterResults.values = null;
        }
        return localFilterResults;
    }

    protected void publishResults(CharSequence paramCharSequence, Filter.FilterResults paramFilterResults)
    {
        Cursor localCursor1 = this.mClient.getCursor();
        Object localCursor2 = paramFilterResults.values;
        if ((localCursor2 != null) && (localCursor2 != localCursor1)) {
            this.mClient.changeCursor((Cursor) paramFilterResults.values);
        }
    }
}
