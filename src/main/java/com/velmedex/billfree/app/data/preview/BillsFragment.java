/*
 * Shows the signed-in user's bills from the local content provider and fetches more from the
 * server on demand. Loader 0 queries bills dated from AppUtils.getBillStartDate onwards into a
 * BillCursorAdapter. Loader 1 is an AsyncTaskLoader that POSTs a fetch request: swipe-to-refresh
 * asks for bills after the highest local billId, and the "Load more" footer button asks for bills
 * before the lowest. When the server answers with code 30, the bills are saved through
 * BillSyncManager and loader 0 is restarted to show them. cachedResponse lets loader 1 redeliver
 * its last result on restart; the triggers clear it before starting a new request.
 */
package com.velmedex.billfree.app.data.preview;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.velmedex.billfree.app.AddBillFormat;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.data.BillSliderActivity;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.PreferenceStore;
import com.velmedex.billfree.app.sync.BillSyncManager;
import com.velmedex.billfree.app.sync.SyncScheduler;
import com.velmedex.billfree.app.utilities.AppUtils;
import com.velmedex.billfree.app.utilities.BillSelectionListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillsFragment extends Fragment {

    private ProgressDialog progressDialog;
    Button loadMoreButton;
    SwipeRefreshLayout refreshLayout;
    BillCursorAdapter adapter;
    private ListView billList;
    /**
     * Last response delivered by loader 1; a non-null value makes onStartLoading hand it back
     * instead of contacting the server again.
     */
    private String cachedResponse;
    public static int loadCount = 0;

    /**
     * Callbacks for loader 0, the local bill list.
     */
    private LoaderManager.LoaderCallbacks<Cursor> billsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {

                    // Only bills dated on or after this start date are selected, here and in the
                    // MIN/MAX billId queries.
                    String startDate = AppUtils.getBillStartDate(getContext());
                    String[] selectionArgs;
                    String selectionClause;

                    switch (id) {
                        case 0:
                            // The two LIKE "%" arguments match any non-null year and month, so the
                            // filter is effectively the user's email plus the start date.
                            selectionClause = "userId =? And yearOfBill like ? And monthYearOfBill like ? And billDate >=? ";
                            selectionArgs = new String[]{
                                    PreferenceStore.getInstance(getContext()).getEmail(), "%", "%", startDate
                            };
                            return new CursorLoader(getContext(), DataContract.BillContract.contentUri, DataContract.billFullColumns,
                                    selectionClause, selectionArgs, null);

                    }

                    // Only id 0 is served here; any other id fails at once.
                    throw new IllegalStateException("no loader for " + id);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

                    // Fewer than 20 rows is taken to mean nothing older to load, so the button, if
                    // still there, is swapped for an unselectable card-shaped footer. The fetch
                    // result uses the same limit of 20.
                    if(cursor.getCount()<20 && billList.removeFooterView(loadMoreButton)){
                        billList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.constraint_layout_bill_card, null), null, false);
                    }
                    // The adapter takes over the new cursor, and its header logic recomputes from
                    // it.
                    adapter.swapCursor(cursor);

                }

                @Override
                public void onLoaderReset(Loader<Cursor> cursorLoader) {
                    // Drops the reference to the old cursor before the loader closes it.
                    adapter.swapCursor(null);
                }
            };

    /**
     * Callbacks for loader 1, the server fetch; args must carry fetch_mode and either highestBill
     * or lowestBill.
     */
    private LoaderManager.LoaderCallbacks<String> fetchLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<String>() {

                @Override
                public Loader<String> onCreateLoader(int id, final Bundle args) {
                    return new AsyncTaskLoader<String>(getContext()) {

                        // Every delivery goes through here, so each result, null included, becomes
                        // cachedResponse before it reaches onLoadFinished.
                        public void deliverFetchedResult(String data) {
                            cachedResponse = data;
                            super.deliverResult(data);
                        }


                        @Override
                        public void deliverResult(String data) {
                            deliverFetchedResult(data);
                        }

                        /**
                         * Posts the fetch request to the server and returns its response,
                         * or null if the request fails.
                         */
                        private String fetchBills() {
                            String responseString = null;
                            {
                                HttpURLConnection conn = null;
                                try {

                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("mode", "fetch");
                                    jsonObject.put("auth_token", PreferenceStore.getInstance(getContext()).getAuthToken());

                                    // Mode 2 asks for bills before lowestBill ("Load more"), and
                                    // mode 1 asks for bills after highestBill (refresh).
                                    if(args.getInt("fetch_mode")==2) {
                                        jsonObject.put("BfBills[id]", "0");
                                        jsonObject.put("bill_id", args.getInt("lowestBill"));
                                        jsonObject.put("order", "before");
                                    }
                                    else if(args.getInt("fetch_mode")==1) {
                                        jsonObject.put("BfBills[id]", 0);
                                        jsonObject.put("bill_id", args.getInt("highestBill"));
                                        jsonObject.put("order", "after");
                                    }

                                    URL url = new URL("https://api.example/api/bill");
                                    conn = (HttpURLConnection) url.openConnection();

                                    // Allow Outputs
                                    conn.setDoOutput(true);
                                    conn.setDoInput(true);

                                    // Send POST output.
                                    conn.setRequestMethod("POST");

                                    // Set connection parameters.
                                    conn.setConnectTimeout(1000 * 60);

                                    // The JSON fields are written as the request body through
                                    // AppUtils.getPostDataString.
                                    OutputStreamWriter postDataWriter = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                                    postDataWriter.write(AppUtils.getPostDataString(jsonObject));
                                    postDataWriter.flush();

                                    StringBuilder serverResponse = new StringBuilder();
                                    // Only HTTP 200 reads a body; any other status leaves
                                    // responseString null.
                                    int responseCode = conn.getResponseCode();

                                    if (responseCode == HttpURLConnection.HTTP_OK) {
                                        String line;
                                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                        while ((line = br.readLine()) != null) {
                                            // Each line gets a trailing newline, which the JSON
                                            // parser accepts as whitespace.
                                            serverResponse.append(line).append("\n");
                                        }
                                        br.close();
                                        responseString = serverResponse.toString();
                                    }
                                } catch (Exception e) {
                                    // Any failure leaves the response null
                                } finally {
                                    if (conn != null) {
                                        conn.disconnect();
                                    }
                                }
                            }
                            return responseString;
                        }

                        @Override
                        public String loadInBackground() {
                            return fetchBills();
                        }

                        @Override
                        protected void onStartLoading() {
                            super.onStartLoading();

                            // A cached result is redelivered without network access; otherwise
                            // forceLoad runs loadInBackground on a background thread.
                            if (cachedResponse != null) {
                                deliverFetchedResult(cachedResponse);
                            } else {
                                forceLoad();
                            }
                        }

                        @Override
                        protected void onReset() {
                            super.onReset();
                            // Cancels any fetch still running when the loader is reset.
                            cancelLoad();
                        }
                    };
                }

                @Override
                public void onLoadFinished(Loader<String> loader, String s) {
                    // Ends both progress indicators whatever the outcome, since either trigger may
                    // have started this fetch.
                    refreshLayout.setRefreshing(false);
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if(s!=null){
                        try {
                            JSONObject response = new JSONObject(s);
                            // 30 carries bills in "billInfo", 31 shows a "No new bill" toast, and
                            // any other code is ignored.
                            switch (response.getInt("response")) {
                                case 30:
                                    JSONArray bills = response.getJSONArray("billInfo");
                                    BillSyncManager billSyncManager = new BillSyncManager(getContext());
                                    billSyncManager.saveBillsFromJson(bills);
                                    // Older bills move the start date that loader 0 selects from.
                                    getLoaderManager().restartLoader(0, null, billsLoaderCallbacks);
                                    if (bills.length() < 20 && billList.removeFooterView(loadMoreButton)) {
                                        billList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.constraint_layout_bill_card, null), null, false);
                                    }
                                    break;
                                case 31:
                                    Toast.makeText(getContext(), "No new bill", Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<String> loader) {

                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bills, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on every resume reloads the list, so stars, read status and bills added on
        // other screens appear.
        getLoaderManager().restartLoader(0, null, billsLoaderCallbacks);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getString(R.string.app_name));

        progressDialog = new ProgressDialog(getContext());

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(),AddBillFormat.class);
                startActivity(intent);
            }
        });

        billList = (ListView) view.findViewById(R.id.lvBillHome);
        billList.setEmptyView(view.findViewById(R.id.empty_view));
        // Starts with no cursor; loader 0 supplies one in onLoadFinished.
        adapter = new BillCursorAdapter(getContext(),null);
        billList.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String oldestMonth = AppUtils.getBillStartDate(getContext());
                // MAX(billId) over the bills in the date window gives the newest local id to fetch
                // after.
                Cursor cursor = getContext().getContentResolver().query(DataContract.BillContract.contentUri, new String[]{"MAX(billId)"}, "billDate >=? ", new String[]{oldestMonth}, null);
                if(cursor.moveToFirst()){
                    int highestBillId = cursor.getInt(0);
                    // An id of 0 means there is no local bill to fetch after, so the spinner is
                    // stopped and no fetch starts.
                    if(highestBillId!=0){
                        Bundle b = new Bundle();
                        b.putInt("highestBill", highestBillId);
                        b.putInt("fetch_mode", 1);
                        Loader loader = getLoaderManager().getLoader(1);

                        // Clearing the cache forces onStartLoading to run a fresh request instead
                        // of redelivering the last one.
                        cachedResponse = null;

                        // initLoader is used the first time and restartLoader afterwards, so the
                        // new Bundle replaces the old arguments.
                        if (loader==null){
                            getLoaderManager().initLoader(1,b,fetchLoaderCallbacks);
                        } else {
                            getLoaderManager().restartLoader(1,b,fetchLoaderCallbacks);
                        }
                    } else {
                        refreshLayout.setRefreshing(false);
                    }
                }
                cursor.close();
                // A background sync is requested on every refresh, whether or not a fetch started.
                SyncScheduler.requestSync(getContext());
            }
        });


        billList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // l is the row _id from the cursor, appended to the bills URI to mark only that
                // bill as read.
                Uri update = DataContract.BillContract.contentUri.buildUpon().appendPath(String.valueOf(l)).build();
                ContentValues values = new ContentValues();
                values.put("readStatus", 0);
                getContext().getContentResolver().update(update, values, null, null);
                Intent intent = new Intent(getContext(), BillSliderActivity.class);
                intent.putExtra("displayList", 1);
                // i is the list position, which the slider activity receives under "iddd".
                intent.putExtra("iddd", i);
                startActivity(intent);
            }
        });

        // Long-press selection of several bills is handled by BillSelectionListener.
        billList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        billList.setMultiChoiceModeListener(new BillSelectionListener(getContext(), billList, getActivity()));

        // The footer button stays until a load returns fewer than 20 bills, when it is replaced by
        // an empty card.
        loadMoreButton = new Button(getContext());
        loadMoreButton.setText("Load more bills");
        billList.addFooterView(loadMoreButton);

        // Loader 0 starts here, and onResume restarts it again.
        getLoaderManager().initLoader(0, null, billsLoaderCallbacks);

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog cannot be cancelled; onLoadFinished of loader 1 dismisses it.
                progressDialog.setMessage(getString(R.string.dialog_please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
                String oldestMonth = AppUtils.getBillStartDate(getContext());
                // MIN(billId) over the date window gives the oldest local id to fetch before.
                Cursor cursor = getContext().getContentResolver().query(DataContract.BillContract.contentUri, new String[] {"MIN(billId)"}, "billDate >=? ", new String[]{oldestMonth}, null);
                if(cursor.moveToFirst()){
                    int lowestBillId = cursor.getInt(0);
                    Bundle b = new Bundle();
                    b.putInt("lowestBill", lowestBillId);
                    b.putInt("fetch_mode", 2);
                    Loader loader = getLoaderManager().getLoader(1);

                    // Same cache reset as the refresh path, so "Load more" always hits the server.
                    cachedResponse =null;

                    if (loader==null){
                        getLoaderManager().initLoader(1,b,fetchLoaderCallbacks);
                    } else {
                        getLoaderManager().restartLoader(1,b,fetchLoaderCallbacks);
                    }
                }
                cursor.close();
                SyncScheduler.requestSync(getContext());
            }
        });
    }
}
