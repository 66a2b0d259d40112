/*
 * Drives a list's contextual action bar in multi-choice mode. As rows are checked, it tracks their
 * ids and swaps between a single-selection menu and a multiple-selection menu. The delete items
 * open a confirmation dialog that runs BillDeleter for each id. The share item looks up each
 * bill's server id and starts ShareActivity with them. The id list is cleared after deletion and
 * whenever the action mode ends.
 */
package com.velmedex.billfree.app.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.ShareActivity;
import com.velmedex.billfree.app.data.DataContract;

import java.util.ArrayList;
import java.util.List;

public class BillSelectionListener implements AbsListView.MultiChoiceModeListener {

    /**
     * Ids that AbsListView passes to onItemCheckedStateChanged from its adapter.
     * deleteSelectedBills treats them as local row ids.
     */
    List<Long> selectedBillIds;
    /**
     * Last count read from the ListView. The delete dialog takes its count from
     * selectedBillIds.size() instead.
     */
    int checkedCount;


    Context context;
    ListView listView;

    Activity activity;

    public BillSelectionListener(Context context, ListView listView, Activity activity) {
        selectedBillIds = new ArrayList<Long>();
        checkedCount = 0;

        this.listView = listView;
        this.context = context;

        this.activity = activity;
    }

    /**
     * Each id goes to a new BillDeleter, which also queues a server delete for bills that have a
     * server id. The list is emptied afterwards.
     */
    public void deleteSelectedBills() {

        // Commit deletion of bills to database
        for (Long billId : selectedBillIds) {

            BillDeleter deleter = new BillDeleter(context);
            deleter.deleteBill(billId);
        }

        selectedBillIds.clear();
    }

    /**
     * Opens ShareActivity with the server ids of the selected bills.
     */
    public void shareSelectedBills() {
        // Server ids are collected as strings. A bill with no matching row adds nothing, so this
        // list can be shorter than the selection.
        ArrayList<String> serverIds = new ArrayList<String>();
        for (Long billId : selectedBillIds) {
            Cursor cursor = context.getContentResolver().query(new DataContract().billUri(billId),
                    new String[]{"billId"}, null, null, null);
            if (cursor.moveToFirst()) {
                // Column 0 is billId, the only column in the projection.
                serverIds.add(cursor.getString(0));
            }
            cursor.close();
        }
        activity.startActivity(new Intent(activity, ShareActivity.class).putStringArrayListExtra("id", serverIds));
    }

    public void confirmDelete(int checkedCount, final ActionMode mode) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        String message;
        // Only the noun changes: a count of 1 gives "Delete 1 bill?" and a count of 3 gives
        // "Delete 3 bills?".
        if (checkedCount > 1) {
            message = "Delete " + checkedCount + " bills?";
        } else {
            message = "Delete " + checkedCount + " bill?";
        }

        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Delete before finishing the mode. Finishing runs onDestroyActionMode, which
                // clears selectedBillIds, and the ids are needed first.
                deleteSelectedBills();
                mode.finish();
            }
        });
        // Cancel only dismisses the dialog; the action mode and the selection stay.
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        AlertDialog confirmDialog = alertDialogBuilder.create();
        confirmDialog.show();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_delete_CAB:
                confirmDelete(selectedBillIds.size(), mode);
                break;

            // The single-selection and multiple-selection delete items take the same path.
            case R.id.action_delete_CAB_multiple:
                confirmDelete(selectedBillIds.size(), mode);
                break;

            case R.id.action_share_CAB:
                shareSelectedBills();
                // Finishing right away clears the selection, which is fine because the started
                // activity already holds the ids.
                mode.finish();
                break;
        }

        // Returning true reports every click as handled, including item ids not listed here.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing here keeps ids from a finished mode out of the next one.
        selectedBillIds.clear();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                          boolean checked) {
        // Update the CAB title and menu to the number of checked items

        checkedCount = listView.getCheckedItemCount();
        // The menu is rebuilt on each change: 1 checked row inflates R.menu.context, and 2 or more
        // inflate R.menu.context_multiple_select. 0 only clears the title and leaves the last menu
        // in place.
        switch (checkedCount) {
            case 0:
                mode.setTitle(null);
                break;
            case 1:
                mode.setTitle("" + checkedCount);
                mode.getMenu().clear();
                MenuInflater singleSelectMenuInflater = mode.getMenuInflater();
                singleSelectMenuInflater.inflate(R.menu.context, mode.getMenu());
                break;
            default:
                mode.setTitle("" + checkedCount);
                mode.getMenu().clear();
                MenuInflater multipleSelectMenuInflater = mode.getMenuInflater();
                multipleSelectMenuInflater.inflate(R.menu.context_multiple_select, mode.getMenu());
                break;
        }

        //Check if item is added or removed from selected list
        if (checked) {
            selectedBillIds.add(id);
        } else {
            // id is a primitive long, so it cannot match remove(int). It is boxed and goes to
            // remove(Object), which drops the first equal Long by value, not by position.
            selectedBillIds.remove(id);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

}
