/*
 * Fetches coupon offers from a web service on a background loader and shows them in a sectioned
 * RecyclerView. The fetched JSON is cached in response, and the loader redelivers that cache
 * instead of fetching again. onDestroyView parks the cache in savedState, and onCreateView and
 * onSaveInstanceState carry it across view and instance recreation. A progress dialog covers each
 * network fetch and is dismissed on delivery, separate layouts show when there is no network or no
 * offers, and pull-to-refresh clears the cache and restarts the loader.
 */
package com.velmedex.billfree.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velmedex.billfree.app.firebase.MyFirebaseInstanceIDService;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.offers.OfferListItem;
import com.velmedex.billfree.app.offers.OfferListParser;
import com.velmedex.billfree.app.offers.adapter.OfferSectionAdapter;
import com.velmedex.billfree.app.utilities.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    RecyclerView recyclerView;
    RelativeLayout noInternetLayout;
    RelativeLayout emptyLayout;
    Context context;
    Activity activity;

    private SwipeRefreshLayout refreshLayout;
    private ProgressDialog progressDialog;
    /**
     * Holds the cached response between onDestroyView and the next onCreateView, while the
     * retained instance lives on without a view.
     */
    private Bundle savedState = null;

    /**
     * Raw JSON body of the last successful fetch, or null when nothing is cached; a non-null value
     * makes onStartLoading skip the network.
     */
    String response = null;

    private Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("response", response);
        return bundle;
    }

    /**
     * Does nothing without network. Otherwise it shows the list, hides the other layouts and
     * starts loader 100. An existing loader is restarted so that onStartLoading runs again and
     * picks either the cache or a new fetch.
     */
    private void loadOffers() {
        if (AppUtils.isNetworkAvailable(context)) {
            noInternetLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.INVISIBLE);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            LoaderManager loaderManager = getLoaderManager();
            Loader offersLoader = loaderManager.getLoader(100);
            if (offersLoader == null) {
                loaderManager.initLoader(100, null, this);
            } else {
                loaderManager.restartLoader(100, null, this);
            }

        }
    }

    /**
     * A null result means the fetch failed or returned a status other than 200, and it leaves the
     * current view unchanged. A parsed list with no items shows the empty layout, otherwise a new
     * adapter replaces the old one. JSON that fails to parse is only logged.
     */
    public void onOffersLoaded(Loader<String> loader, String data) {
        if (data != null) {
            JSONObject offersObject = null;
            try {
                offersObject = new JSONObject(data);
                OfferListParser offersParser = new OfferListParser();
                List<OfferListItem> offersList = offersParser.parse(offersObject);
                if (offersList.isEmpty())
                    emptyLayout.setVisibility(View.VISIBLE);
                else {
                    OfferSectionAdapter offersSectionAdapter = new OfferSectionAdapter(context, offersList);
                    recyclerView.setAdapter(offersSectionAdapter);
                    offersSectionAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Kept for the progress dialog's cancel listener, which casts it to NavMainActivity.
            this.activity=(Activity) context;
        }
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<String>(context) {
            @Override
            public String loadInBackground() {
                return fetchOffers();
            }

            private String fetchOffers() {
                HttpURLConnection httpURLConnection = null;
                StringBuilder jsonResults = null;
                String finalConvertedString = null;
                MyFirebaseInstanceIDService myFirebaseInstanceIDService = new MyFirebaseInstanceIDService(context);
                // Runs on the loader's background thread before every fetch, ahead of reading the
                // auth token from PreferenceStore.
                myFirebaseInstanceIDService.onTokenRefresh();
                try {
                    JSONObject obj = new JSONObject();
                    // The request carries the stored auth token, type "card" with an empty
                    // type_id, and a limit of 8. AppUtils.getPostDataString turns these into the
                    // body written below.
                    obj.put("auth_token", PreferenceStore.getInstance(context).getAuthToken());
                    obj.put("type", "card");
                    obj.put("type_id", "");
                    obj.put("limit", 8);

                    URL httpURL = new URL("https://service.example/api/offer");
                    httpURLConnection = (HttpURLConnection) httpURL.openConnection();
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setConnectTimeout(60000);

                    OutputStreamWriter os = new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8");
                    String jsonString = AppUtils.getPostDataString(obj);
                    os.write(jsonString);
                    os.flush();

                    jsonResults = new StringBuilder();
                    int responseCode = httpURLConnection.getResponseCode();
                    // Only HTTP 200 produces a result. Any other code, or any exception, leaves
                    // finalConvertedString null, which onOffersLoaded treats as no data. Each line
                    // read gets "\n" appended, so the result ends with a newline.
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(httpURLConnection.getInputStream()));
                            String inputLine;
                            while ((inputLine = in.readLine()) != null) {
                                jsonResults.append(inputLine + "\n");
                            }
                            in.close();
                            finalConvertedString = jsonResults.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                return finalConvertedString;
            }

            @Override
            public void deliverResult(String data) {
                handleResult(data);
            }

            public void handleResult(String data) {
                // A null result leaves an existing cache in place.
                if (data != null) {
                    response = data;
                }
                super.deliverResult(data);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            protected void onReset() {
                super.onReset();
                cancelLoad();
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // A cached response is redelivered at once with no network call. Otherwise the
                // fetch is forced, the swipe spinner is stopped, and the progress dialog is shown
                // until handleResult dismisses it.
                if (response != null) {
                    handleResult(response);
                } else {
                    forceLoad();
                    refreshLayout.setRefreshing(false);
                    progressDialog.setMessage(getString(R.string.dialog_please_wait));
                    progressDialog.show();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(false);
        // Back can cancel the dialog but a touch outside it cannot; cancelling hands control to
        // NavMainActivity.onLoadingCancelled.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((NavMainActivity) activity).onLoadingCancelled();
            }
        });
        context = getContext();
        // After recreation the saved bundle is used only if no retained savedState exists. Either
        // source restores response, and savedState is then cleared so it is read once.
        if (savedInstanceState != null && savedState == null) {
            savedState = savedInstanceState.getBundle("bundle");
        }
        if (savedState != null) {
            response = (String) savedState.getCharSequence("response");
        }
        savedState = null;
        // Retaining the instance keeps response and savedState in memory across configuration
        // changes.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_offers, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is parked in savedState and response cleared; onCreateView moves it back when
        // the view returns.
        savedState = saveState();
        response = null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onOffersLoaded((Loader<String>) loader, (String) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the parked bundle when the view is gone, otherwise snapshots the current response.
        outState.putBundle("bundle", (savedState != null) ? savedState : saveState());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        noInternetLayout = (RelativeLayout) view.findViewById(R.id.offer_rlNoInternet);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.empty_Coupon_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Offline, the no-internet layout is shown instead. Its refresh button retries through
        // loadOffers, which repeats the network check.
        if (AppUtils.isNetworkAvailable(context)) {
            loadOffers();
        } else {

            emptyLayout.setVisibility(View.INVISIBLE);
            noInternetLayout.setVisibility(View.VISIBLE);
            Button button = (Button) noInternetLayout.findViewById(R.id.refresh_offerFragment);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadOffers();
                }
            });
        }
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the cache makes onStartLoading fetch instead of redelivering the old
                // response. Without network nothing loads: the cache stays and the spinner stops.
                if (!AppUtils.isNetworkAvailable(context)) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                response = null;
                loadOffers();
            }
        });
    }

}
