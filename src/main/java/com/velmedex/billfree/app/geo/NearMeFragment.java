/*
 * Shows stores near the device's last known location in a list and lets the user register or
 * remove geofences around those stores. Once the view exists, a permission check either fetches
 * the last location or requests ACCESS_FINE_LOCATION; a non-null location feeds
 * NearbyStores.findNear and the result fills the RecyclerView, and pull-to-refresh repeats that
 * path. The Add and Remove buttons go through runGeofenceAction, which needs the permission and
 * the merchants list, and whose task ends in onComplete. Whether geofences are registered is kept
 * as a boolean in default shared preferences, so the button states outlive the fragment.
 */
package com.velmedex.billfree.app.geo;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.offers2.StoreListAdapter;
import com.velmedex.billfree.app.offers2.Store;

import java.util.ArrayList;

/**
 * Implementing OnCompleteListener lets both the add task and the remove task report to the same
 * onComplete callback.
 */
public class NearMeFragment extends Fragment implements
        OnCompleteListener<Void> {
    private static final String TAG = "GeofenceActivity";
    /**
     * Holds the action the user asked for while the permission dialog is open;
     * onRequestPermissionsResult replays it after a grant, and a denial or onComplete resets it to
     * NONE.
     */
    private GeofenceAction pendingAction = GeofenceAction.NONE;
    private enum GeofenceAction {
        ADD,
        REMOVE,
        NONE
    }

    /**
     * Rebuilt from merchants on each ADD; it is created in onViewCreated, so runGeofenceAction
     * must not run before the view exists.
     */
    private ArrayList<Geofence> geofenceList;
    /**
     * Built on the first geofence action and reused, so removeGeofences targets the same intent
     * that addGeofences registered; onViewCreated resets it to null for each new view.
     */
    private PendingIntent geofencePendingIntent;

    private long updateInterval = 10000;
    private long fastestUpdateInterval = 2000;

    private SwipeRefreshLayout swipeRefreshLayout;

    private Button addGeofencesButton;
    private Button removeGeofencesButton;

    /**
     * Last location from the fused client; it may be null, and showNearbyMerchants is only called
     * when it is not.
     */
    private Location currentLocation;

    // RecyclerView
    private RecyclerView nearMeRecyclerView;
    // RelativeLayout
    private RelativeLayout noInternetLayout;

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Starts empty, so an ADD before any location arrives returns early instead of sending a
     * request; each successful lookup replaces it.
     */
    private ArrayList<Store> merchants = new ArrayList<>();

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences hold the new value at
     * once, so an isGeofencesAdded call right afterwards already returns it.
     */
    private void setGeofencesAdded(boolean geofencesAdded) {
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putBoolean("com.google.android.gms.location.Geofence.GEOFENCES_ADDED_KEY", geofencesAdded)
                .apply();
    }

    /**
     * Add is enabled only while no geofences are added, Remove only while they are.
     */
    private void onGeofencesChanged() {
        addGeofencesButton.setEnabled(!isGeofencesAdded());
        removeGeofencesButton.setEnabled(isGeofencesAdded());
    }

    private boolean isGeofencesAdded() {
        // Defaults to false when the key has never been written, so a fresh install starts with
        // Add enabled and Remove disabled.
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getBoolean("com.google.android.gms.location.Geofence.GEOFENCES_ADDED_KEY", false);
    }

    /**
     * The location is read asynchronously: the list or the empty-state layout is updated later in
     * the success listener, not when this method returns. With no client, or a null location such
     * as when no fix is cached, the empty-state layout is shown instead.
     */
    public void fetchLastLocation() {
        if(fusedLocationClient != null) {
            try {
                Task<Location> locationTask = fusedLocationClient.getLastLocation()
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A failed task only shows a toast, leaving the list and the
                                // empty-state layout as they were.
                                Toast.makeText(getContext(), "task failed", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                currentLocation = location;
                                if(location != null) {
                                    showNearbyMerchants();
                                } else {
                                    noInternetLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
            } catch (SecurityException e) {
                // getLastLocation throws SecurityException without the location permission; here
                // it is only printed, so callers check the permission first, as
                // checkLocationPermission does.
                e.printStackTrace();
            }
        } else {
            noInternetLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a non-null currentLocation. Each call builds a new layout manager and adapter over the
     * looked-up stores, and the empty-state layout becomes visible exactly when the lookup returns
     * no stores.
     */
    private void showNearbyMerchants() {
        merchants = NearbyStores.findNear(currentLocation.getLatitude(), currentLocation.getLongitude());

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        nearMeRecyclerView.setLayoutManager(layoutManager);
        StoreListAdapter adapter = new StoreListAdapter(merchants, getContext());
        nearMeRecyclerView.setAdapter(adapter);

        if(merchants.isEmpty()) {
            noInternetLayout.setVisibility(View.VISIBLE);
        } else {
            noInternetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used for both the first load and pull-to-refresh: with the permission the fetch starts at
     * once, otherwise it waits for onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if(PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            fetchLastLocation();
        }
    }

    private void requestLocationPermission() {
        // Both branches request the same permission with request code 34, the code
        // onRequestPermissionsResult matches; only the log message differs.
        boolean shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    34);
        } else {
            Log.i(TAG, "Requesting permission");
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                    34);
        }
    }

    /**
     * Add puts a geofence around each listed store, Remove removes them; onComplete gets the
     * task. Without the location permission the action waits in pendingAction until it is granted.
     */
    private void runGeofenceAction(GeofenceAction action) {
        // Stored before the permission check so a grant can replay the action.
        pendingAction = action;
        if(PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return;
        }
        if (geofencePendingIntent == null) {
            // With request code 0 and FLAG_UPDATE_CURRENT, each call from this context resolves to
            // the same broadcast; setPackage limits delivery to this app's own receivers.
            geofencePendingIntent = PendingIntent.getBroadcast(getContext(), 0,
                    new Intent("com.velmedex.billfree.app.GEOFENCE_TRANSITION").setPackage(getContext().getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        if (action == GeofenceAction.ADD) {
            // Play services refuse an empty request, so with no store listed nothing is sent.
            if (merchants.isEmpty()) {
                pendingAction = GeofenceAction.NONE;
                return;
            }
            // Cleared first so a repeated add does not carry over stores no longer listed. Each
            // store gets a circle of radius 100 metres, keyed by its name, that never expires and
            // fires on both enter and exit; stores with equal names share one request ID.
            geofenceList.clear();
            for (Store store : merchants) {
                geofenceList.add(new Geofence.Builder().setRequestId(store.getName())
                        .setCircularRegion(store.getLatitude(), store.getLongitude(), 100)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
            }
            LocationServices.getGeofencingClient(getContext())
                    .addGeofences(new GeofencingRequest.Builder().addGeofences(geofenceList).build(), geofencePendingIntent)
                    .addOnCompleteListener(this);
        } else {
            // Removal goes by the pending intent, so every geofence registered with it is removed,
            // not only those of the stores listed now.
            LocationServices.getGeofencingClient(getContext()).removeGeofences(geofencePendingIntent).addOnCompleteListener(this);
        }
    }

    private void checkPlayServices() {
        // Each non-SUCCESS case has an empty body and falls through to the end, so for every
        // result the method returns and onCreate goes on.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        switch (result) {

            case ConnectionResult.SUCCESS: {
                return;
            }

            case ConnectionResult.SERVICE_DISABLED: {

            }

            case ConnectionResult.SERVICE_INVALID: {

            }

            case ConnectionResult.SERVICE_MISSING: {

            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPlayServices();

        // Created in onCreate, before onViewCreated starts the first fetch, so fetchLastLocation
        // finds it set on that path.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_near_me, container, false);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 34, the one requestLocationPermission uses, is handled; results for
        // other codes are ignored here.
        if (requestCode == 34) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Permission granted.");
                // A grant loads the store list and replays any waiting geofence action. Because
                // fetchLastLocation is asynchronous, a replayed ADD sees merchants as it is at
                // this moment, and if that is still empty it returns without sending.
                fetchLastLocation();
                if (pendingAction != GeofenceAction.NONE) {
                    runGeofenceAction(pendingAction);
                }
            } else {
                Toast.makeText(getContext(), "permissions denied", Toast.LENGTH_SHORT).show();
                // Dropping the waiting action keeps a later grant from running it.
                pendingAction = GeofenceAction.NONE;
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both buttons must be found before onGeofencesChanged, which sets their enabled states.
        addGeofencesButton = (Button) view.findViewById(R.id.add_geofences_button);
        removeGeofencesButton = (Button) view.findViewById(R.id.remove_geofences_button);
        addGeofencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runGeofenceAction(GeofenceAction.ADD);
            }
        });
        removeGeofencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runGeofenceAction(GeofenceAction.REMOVE);
            }
        });
        onGeofencesChanged();

        // geofenceList must exist before any ADD runs, and the pending intent is cleared so this
        // view builds its own.
        geofenceList = new ArrayList<>();
        geofencePendingIntent = null;

        nearMeRecyclerView = (RecyclerView)view.findViewById(R.id.near_me_recycler_view);
        nearMeRecyclerView.setAdapter(null);

        noInternetLayout = (RelativeLayout)view.findViewById(R.id.offer_rlNoInternet);
        // Hidden until a lookup decides; INVISIBLE keeps its space in the layout, unlike the GONE
        // set in showNearbyMerchants.
        noInternetLayout.setVisibility(View.INVISIBLE);

        // Runs after the list and empty-state views are found, since the location callbacks write
        // to them.
        checkLocationPermission();

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // make the request
                checkLocationPermission();
                // The spinner stops at once; the new list arrives later from the asynchronous
                // location task.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        // Reset on success and on failure, so a finished task is never replayed.
        pendingAction = GeofenceAction.NONE;
        if (task.isSuccessful()) {
            // Update state and save in shared preferences.
            setGeofencesAdded(!isGeofencesAdded());

            onGeofencesChanged();

            // Read after the toggle, so a successful add shows the added message and a successful
            // remove the removed one.
            int messageId = isGeofencesAdded() ? R.string.geofences_added :
                    R.string.geofences_removed;
            Toast.makeText(getContext(), getString(messageId), Toast.LENGTH_SHORT).show();
        } else {
            // Get the status code for the error and log it using a user-friendly message.
            String errorMessage = GeofenceErrors.getErrorMessage(getContext(),
                    task.getException());
            // On failure the flag and button states stay as they were; only a warning is logged.
            Log.w(TAG, errorMessage);
        }
    }
}
