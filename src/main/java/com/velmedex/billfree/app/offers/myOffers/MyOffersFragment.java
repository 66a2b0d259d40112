/*
 * Lists the signed-in user's offers that the date bounds Column12 and Column13 allow at query
 * time. Loader 101 queries the offer table, and its cursor is swapped into MyOffersAdapter.
 * Tapping a row opens MyOfferDetailActivity with that row's id. A swipe asks InstantSyncService to
 * fetch new offers.
 */
package com.velmedex.billfree.app.offers.myOffers;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.sync.InstantSyncService;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.util.Calendar;

import static com.velmedex.billfree.app.utilities.AppConstants.dateTimeFormat;

public class MyOffersFragment extends Fragment implements LoaderManager.LoaderCallbacks{
    /**
     * The only id that onCreateLoader accepts.
     */
    private final int loaderId = 101;
    private MyOffersAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with no cursor, so the empty view shows until the loader delivers.
        adapter = new MyOffersAdapter(getContext(), null);


        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshMerchantOfferList);
        ListView merchantsList = (ListView) view.findViewById(R.id.myoffers_lv);
        merchantsList.setAdapter(adapter);
        getLoaderManager().initLoader(loaderId, null, this);
        // The ListView shows this view instead of rows while the adapter has none.
        merchantsList.setEmptyView(view.findViewById(R.id.empty_view));
        // A blank card added as a non-selectable footer, so it leaves space below the last offer
        // and ignores taps.
        merchantsList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.blank_bottom_card,null),null,false);
        merchantsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Intent intent = new Intent(getContext(), MyOfferDetailActivity.class);
                // For a CursorAdapter, l is the row's _id value, which MyOfferDetailActivity reads
                // back as "iddd".
                intent.putExtra("iddd",l);
                startActivity(intent);

            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Without a network, no sync is started and only a toast is shown.
                if(AppUtils.isNetworkAvailable(getContext())){
                    Intent intent = new Intent(getContext(), InstantSyncService.class);
                    intent.setAction("fetch-for-new-merchant-offer");
                    getActivity().startService(intent);

                }else{

                    Toast.makeText(getContext(),"No internet connectivity!",Toast.LENGTH_SHORT).show();

                }
                // The spinner is dropped at once; the list updates only when new data reaches the
                // loader.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_offers_for_me, container,false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The current time in dateTimeFormat is bound twice: Column13 must be at or after it and
        // Column12 at or before it.
        String date = dateTimeFormat.format(Calendar.getInstance().getTime());

        switch (id){


            case loaderId:

                // Offers of the current user that are valid today
                String[] selectionArgs ={ (PreferenceStore.getInstance(getContext()).getEmail()), date, date };

                return new CursorLoader(getContext(), DataContract.OfferContract.contentUri,
                        DataContract.offerColumns,
                        "offerUserId=? And Column13>=? and Column12<=?",
                        selectionArgs,
                        null);

            default:
                // Any id other than loaderId throws.
                throw new IllegalStateException("no loader for " + id);
        }

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursor(loader,(Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference when the loader resets, so the list stops reading a cursor
        // that is about to be closed.
        adapter.swapCursor(null);

    }

    public void showCursor(Loader<Cursor> loader, Cursor data) {

        // swapCursor does not close the old cursor; the loader owns and closes it.
        adapter.swapCursor(data);
    }
}
