/*
 * Shows a fixed list of three settings categories and opens the matching preference screen when
 * one is tapped. onCreate builds CategoryItem entries with icons, shows them through
 * IconListAdapter, and sends each tap to PreferenceActivity with the tapped position as the
 * "option" extra. The Up button in the action bar acts like the back key.
 */
package com.velmedex.billfree.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velmedex.billfree.app.data.preview.CategoryItem;
import com.velmedex.billfree.app.data.preview.IconListAdapter;

import java.util.ArrayList;

/**
 * Presents the list of settings categories to the user.
 */
public class SettingsActivity extends AppCompatActivity {

    static {

        // Lets AppCompat load vector drawables from resources, such as the category icons; it runs
        // once, when the class is loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * settingsList and optionIntent are set in onCreate and in each click, and are not read
     * anywhere else in this class.
     */
    ListView settingsList;
    Intent optionIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        settingsList = (ListView) findViewById(R.id.setting_list);

        // The order of the items sets their positions: "User" is 0, "Data Usage" is 1 and "About &
        // Help" is 2, and these are the values passed as "option".
        ArrayList<CategoryItem> items = new ArrayList<CategoryItem>();

        items.add(new CategoryItem("User", R.drawable.ic_user_account));
        items.add(new CategoryItem("Data Usage", R.drawable.ic_data_usage));
        items.add(new CategoryItem("About & Help", R.drawable.ic_help));

        IconListAdapter settingsListAdapter = new IconListAdapter (getBaseContext(), R.layout.item_setting_activity_list, items);
        settingsList.setAdapter(settingsListAdapter);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // All three cases build the same intent and differ only in the position they pass,
                // so a tap at position 2 starts PreferenceActivity with option 2. Any other
                // position starts nothing.
                switch (position) {
                    case 0:
                        optionIntent = new Intent(getBaseContext(), PreferenceActivity.class);
                        optionIntent.putExtra("option", position);
                        startActivity(optionIntent);
                        break;
                    case 1:
                        optionIntent = new Intent(getBaseContext(), PreferenceActivity.class);
                        optionIntent.putExtra("option", position);
                        startActivity(optionIntent);
                        break;
                    case 2:
                        optionIntent = new Intent(getBaseContext(), PreferenceActivity.class);
                        optionIntent.putExtra("option", position);
                        startActivity(optionIntent);
                        break;
                }
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // onBackPressed closes this screen, and then the call still falls through to the
                // superclass.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }



}
