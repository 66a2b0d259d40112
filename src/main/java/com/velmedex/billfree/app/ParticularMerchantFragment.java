/*
 * Lists one merchant's bills within a bill type and lets the user open bills or multi-select them.
 * onViewCreated reads the type and merchant name from the arguments and titles the activity with
 * the merchant. It wires a BillCursorAdapter and a BillSelectionListener, then starts loader 0.
 * onCreateLoader queries full bill rows for that type, merchant, the stored user email, year and
 * month, and the callbacks swap the cursor into the adapter.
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

public class ParticularMerchantFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private BillCursorAdapter billAdapter;
    private String category=null;
    private String merchantName=null;
    private int year=0;
    /**
     * A year or month of zero means no date filter for that field.
     */
    private int month=0;
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        billAdapter.swapCursor(data);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // "%" matches every year or month under LIKE, and the month is narrowed only when a year
        // is set; a set year with month 0 gives (year, "%").
        String yearSelection="%";
        String monthSelection="%";

        if(this.year!=0) {
            yearSelection = String.valueOf(this.year);
            if (this.month != 0)
                monthSelection = String.valueOf(this.month);
        }
        switch (id) {

            case 0:
                String[] selectionArgs={category, merchantName, PreferenceStore.getInstance(getContext()).getEmail(),yearSelection,monthSelection};
                // billType is matched with LIKE, so a wildcard in the category widens the match,
                // while merchantName must match exactly.
                return new CursorLoader(getContext(),
                        DataContract.BillContract.contentUri,
                        DataContract.billFullColumns, "billType LIKE ? AND merchantName=?  And userId =? And yearOfBill like ? And monthYearOfBill like ?", selectionArgs, null);

            default:
                throw new IllegalStateException("no loader for " + id);
        }
    }

    public ParticularMerchantFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_particular_merchant, container, false);

    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        onCursorLoaded(loader,(Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        billAdapter.swapCursor(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments must be present here; the keys match the extras MerchantCategoryFragment
        // puts on its intent.
        category = bundle.getString("selectionArg1");
        merchantName = bundle.getString("selectionArg2");
        getActivity().setTitle(merchantName);
        ListView listView = (ListView)view.findViewById(R.id.lvParticularMerchantBill);
        // Modal multiple choice lets a long press start a selection action mode, which
        // BillSelectionListener handles.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new BillSelectionListener(getContext(),listView,getActivity()));
        billAdapter = new BillCursorAdapter(getContext(), null);
        listView.setAdapter(billAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent j = new Intent(getContext(), BillSliderActivity.class);
                // The list position, not the row id, is passed under "iddd", together with
                // displayList 4 and the category and merchant that filter this list.
                j.putExtra("iddd", position);
                j.putExtra("displayList", 4);
                j.putExtra("cat",category);
                j.putExtra("mer", merchantName);

                startActivity(j);
            }
        });
        getLoaderManager().initLoader(0, null, this);

    }




}
