/*
 * Cursor-backed adapter base that builds every list row and drop-down row by inflating one fixed
 * layout resource, leaving data binding to subclasses.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class InflatingCursorAdapter extends CursorAdapterBase {
    private int layoutId;
    private int dropDownLayoutId;
    private LayoutInflater inflater;

    /**
     * Creates an adapter that inflates the given layout for both list and drop-down views.
     */
    @Deprecated
    public InflatingCursorAdapter(Context context, int layout, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);
        layoutId = layout;
        // The drop-down layout starts out equal to the row layout, and nothing here changes it
        // later.
        dropDownLayoutId = layout;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false for attachToRoot lets the parent supply layout parameters while the caller
        // attaches the view.
        return inflater.inflate(layoutId, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(dropDownLayoutId, parent, false);
    }
}
