/*
 * Lists the merchants for one bill type with a per-merchant bill count, and opens a merchant's
 * bills on tap. onViewCreated reads the bill type from the arguments, attaches a
 * CategoryCursorAdapter and starts loader 0. onCreateLoader queries the merchant URI filtered by
 * type, the stored user email, year and month. The loader callbacks then swap the resulting cursor
 * into the adapter.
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
import android.widget.TextView;

import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;

public class MerchantCategoryFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private ListView listView;
    private CategoryCursorAdapter adapter;
    private String billType=null;
    private String merchantName=null;
    /**
     * A year or month of zero means no date filter for that field.
     */
    private int year=0;
    private int month=0;
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // "%" matches any value under LIKE, so an unset year or month filters nothing. The month
        // is applied only when a year is set: a set year with month 0 gives (year, "%").
        String yearSelection="%";
        String monthSelection="%";

        if(this.year!=0) {
            yearSelection = String.valueOf(this.year);
            if (this.month != 0)
                monthSelection = String.valueOf(this.month);
        }
        switch (id) {
            case 0:
                // CategoryCursorAdapter reads the count by index 2, so it must stay the third
                // column here.
                String[] COLUMNS = {"_id", "merchantName", "count(merchantName)"};
                String[] selectionArgs={billType, PreferenceStore.getInstance(getContext()).getEmail(),yearSelection,monthSelection};
                return new CursorLoader(getContext(),
                        DataContract.BillContract.merchantUri,
                        COLUMNS, "billType LIKE ? And userId =? And yearOfBill like ? And monthYearOfBill like ?", selectionArgs, null);

            default:
                throw new IllegalStateException("no loader for " + id);
        }
    }

    public MerchantCategoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_merchant_selected_category, container, false);

    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // LoaderCallbacks is used raw, so the result arrives as Object and is cast to the Cursor
        // that loader 0 produces.
        onCursorLoaded(loader,(Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor keeps the adapter from holding one the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle!=null) {
            billType = bundle.getString("selectionArgs");
        }
        listView = (ListView)view.findViewById(R.id.lvMerchantList);
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        adapter = new CategoryCursorAdapter(getContext(), null);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView merchantNameView=(TextView)view.findViewById(R.id.categoryItem_tvCategoryId);
                // The name is read back from the tapped row's text view. It is then sent with the
                // bill type under selectionArg1 and selectionArg2, the same keys
                // ParticularMerchantFragment reads.
                merchantName=merchantNameView.getText().toString();
                Intent intent = new Intent(getActivity(),ParticularMerchantActivity.class);
                intent.putExtra("selectionArg1",billType);
                intent.putExtra("selectionArg2",merchantName);
                startActivity(intent);
            }
        });
        // The loader is started after the adapter is set, so onLoadFinished has an adapter to
        // fill.
        getLoaderManager().initLoader(0, null, this);
    }




}
