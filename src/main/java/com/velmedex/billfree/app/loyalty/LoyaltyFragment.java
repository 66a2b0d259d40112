/*
 * Shows a fixed list of two loyalty merchants, built in code, in a vertical RecyclerView with row
 * dividers once the view is created. Pull-to-refresh only stops the spinner and does not rebuild
 * the list.
 */
package com.velmedex.billfree.app.loyalty;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmedex.billfree.app.R;

import java.util.ArrayList;

public class LoyaltyFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView loyaltyList;

    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Each call adds another divider decoration to the same RecyclerView, so calling it twice on
     * one view stacks dividers; onViewCreated calls it once per view.
     */
    public void loadMerchants() {
        ArrayList<LoyaltyMerchant> merchants = new ArrayList<>();

        // The balance is passed as text, which the adapter and the preview activity hand to
        // setText and intent extras unchanged.
        merchants.add(
                new LoyaltyMerchant("Payback", "300", null, "Big Bazar, Pantaloons, MakeMyTrip, Amazon")
        );

        merchants.add(
                new LoyaltyMerchant("Tata Cards", "1200", null, "Titan Eye, Fastrack, Tanishq")
        );
        final DividerItemDecoration rowDivider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);

        loyaltyList.addItemDecoration(rowDivider);

        layoutManager = new LinearLayoutManager(getContext());
        loyaltyList.setLayoutManager(layoutManager);
        adapter = new LoyaltyCardAdapter(getContext(), merchants);
        loyaltyList.setAdapter(adapter);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loyalty,
                container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loyaltyList must be found before loadMerchants, which sets its layout manager and
        // adapter.
        loyaltyList = (RecyclerView)view.findViewById(R.id.loyalty_list);

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the spinner only; the merchants are not reloaded.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        loadMerchants();
    }
}
