package app.cursor;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
    /**
     * Callbacks this filter uses to query and swap cursors.
     */
    interface FilterCallback {
        /**
         * Converts a cursor to a string for the filter.
         *
         * @param resultCookie the cursor to convert
         * @return the converted string
         */
        public CharSequence convertToString(Cursor resultCookie);

        /**
         * Runs a filtering query and returns the resulting cursor.
         */
        public Cursor runQuery(CharSequence constraint);

        /**
         * Returns the current cursor.
         */
        public Cursor getCursor();

        /**
         * Replaces the current cursor with the given one.
         */
        public void changeCursor(Cursor cursor);
    }

    CursorFilter.FilterCallback filterHandler;

    /**
     * Creates a filter that uses the given callback.
     */
    CursorFilter(FilterCallback callback) {
        filterHandler = callback;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        // Every result passed here must be a Cursor. Any other object throws ClassCastException.
        return filterHandler.convertToString((Cursor) resultValue);
    }

    /**
     * Filter method to initiate query and create a new cursor
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Android runs this on a worker thread, so runQuery may block without stalling the UI.
        Cursor cursor = filterHandler.runQuery(constraint);
        FilterResults results = new FilterResults();

        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            // A null cursor yields zero results, and publishResults then keeps the current cursor.
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    /**
     * Swaps in the new cursor if it differs from the current one
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        Cursor oldCursor = filterHandler.getCursor();

        // This runs on the UI thread. A null result leaves the list as it was, and the current
        // cursor is never swapped in for itself.
        if (results.values != null && results.values != oldCursor) {
            filterHandler.changeCursor((Cursor) results.values);
        }
    }
}
