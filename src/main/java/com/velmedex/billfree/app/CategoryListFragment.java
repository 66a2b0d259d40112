/*
 * Lists the signed-in user's bill categories with the number of bills in each, and opens
 * SelectedCategoryActivity for a tapped category. onViewCreated builds the list and
 * CategoryAdapter, then starts loader 1. onCreateLoader queries categoryUri for category names and
 * their counts. The load callbacks then pass each cursor to the adapter.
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
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.utilities.AppUtils;

public class CategoryListFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    static {
        // Enables AppCompat loading of vector drawables referenced through other resources. This
        // runs once when the class loads, before any of its views inflate.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    CategoryAdapter adapter;

    private int year = 0, month = 0;

    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);

    }

    // creates a new loader after the initLoader() call
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // As in AllSelectedCategoryFragment, the year and month patterns stay '%' until year is
        // non-zero.
        String yearSelection = "%", monthSelection = "%";
        if (year != 0) {
            yearSelection = String.valueOf(this.year);
            if (month != 0)
                monthSelection = String.valueOf(this.month);
        }
        // Bills dated before this start date are left out of every count.
        String date = AppUtils.getBillStartDate(getContext());

        switch (id) {
            case 1:
                // The third column, count( billType), is the one CategoryAdapter reads by index 2
                // for its badge.
                String[] projection = {"_id", "billType", "count( billType)"};
                String selection = "userId =? And yearOfBill like ? And monthYearOfBill like ? And billDate >=? ";
                // The arguments follow the placeholder order: email, year pattern, month pattern,
                // start date.
                String[] selectionArgs = {PreferenceStore.getInstance(getContext()).getEmail(), yearSelection, monthSelection, date};
                return new CursorLoader(getContext(), DataContract.BillContract.categoryUri, projection, selection, selectionArgs, null);

            default:
                // This fragment only starts id 1, so any other id means the loader was started
                // from the wrong place.
                throw new IllegalStateException("no loader for " + id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity title is reset each time this view is created.
        getActivity().setTitle("Categories");
        return inflater.inflate(R.layout.fragment_category_list, container, false);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the cursor the loader is about to close, so the list no longer reads from it.
        adapter.swapCursor(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.lvCategoryList);
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        adapter = new CategoryAdapter(getContext(), null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getActivity(), SelectedCategoryActivity.class);
                // The category name is taken from the tapped row's text view rather than the
                // cursor, and appended as the last path segment of categoryUri in the intent data.
                TextView categoryName = (TextView) view.findViewById(R.id.categoryItem_tvCategoryId);
                intent.setData(DataContract.BillContract.categoryUri.buildUpon().appendPath(categoryName.getText().toString()).build());
                startActivity(intent);
            }
        });
        // Started only after the adapter exists, because onLoadFinished swaps the cursor straight
        // into it.
        getLoaderManager().initLoader(1, null, this);
    }
}
