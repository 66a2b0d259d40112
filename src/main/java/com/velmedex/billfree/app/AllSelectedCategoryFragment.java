/*
 * Shows the signed-in user's bills of one bill type as a cursor-backed list, supports multi-row
 * selection, and opens a bill pager when a row is tapped. onViewCreated reads the bill type from
 * the arguments, builds the list and adapter, then starts loader 0. onCreateLoader turns the bill
 * type, the stored email and the year and month fields into a query. The load callbacks then hand
 * each cursor to the adapter.
 */
package com.velmedex.billfree.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velmedex.billfree.app.data.BillSliderActivity;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.data.preview.BillCursorAdapter;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.BillSelectionListener;

public class AllSelectedCategoryFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private BillCursorAdapter adapter;
    //Fetch bill list based on argument value

    private int year = 0, month = 0;
    private String selection = null, billType = null;

    /**
     * Called from onLoadFinished, so the adapter must already exist; onViewCreated creates it
     * before initLoader for that reason.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);

    }

    // creates a new loader after the initLoader() call
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // A lone '%' in a LIKE pattern matches any value, so while year stays 0 the query spans
        // every year and month. Month only narrows the query once year is non-zero: a set year
        // with month 0 gives the year string and '%'.
        String yearSelection = "%", monthSelection = "%";
        if (year != 0) {
            yearSelection = String.valueOf(this.year);
            if (month != 0)
                monthSelection = String.valueOf(this.month);
        }


        switch (id) {
            case 0:
                // The argument order must match the four ? placeholders: bill type, user email,
                // year pattern, month pattern.
                String[] selectionArgs = {billType, PreferenceStore.getInstance(getContext()).getEmail(), yearSelection, monthSelection};
                String selection = "billType=? And userId =? And yearOfBill like ? And monthYearOfBill like ?";

                return new CursorLoader(getContext(), DataContract.BillContract.contentUri, DataContract.billFullColumns,
                        selection, selectionArgs, null);

            default:
                // This fragment only starts id 0, so any other id means the loader was started
                // from the wrong place.
                throw new IllegalStateException("no loader for " + id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_all_selected_category, container, false);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor reference when the loader releases its data, so the list stops reading
        // a cursor that is about to be closed.
        adapter.swapCursor(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bill type must be read here, before initLoader at the end of this method, because
        // onCreateLoader puts it straight into the query arguments. Without arguments it stays
        // null.
        Bundle args = getArguments();
        if (args != null) {
            selection = args.getString("selection");
            billType = args.getString("selectionArgs");

        }
        ListView listView = (ListView) view.findViewById(R.id.lvAllCategoryList);
        listView.setEmptyView(view.findViewById(R.id.empty_view_allCategory));
        adapter = new BillCursorAdapter(getContext(), null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getContext(), BillSliderActivity.class);
                // Passes the row's list position rather than its database id, together with the
                // bill type.
                intent.putExtra("iddd", position);
                intent.putExtra("displayList", 3);
                intent.putExtra("cat", billType);
                startActivity(intent);

            }
        });
        // A long press enters a multi-select action mode driven by BillSelectionListener, while a
        // plain tap still reaches the click listener above.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new BillSelectionListener(getContext(), listView, getActivity()));
        getLoaderManager().initLoader(0, null, this);
    }
}
