/*
 * Shows a bottom navigation bar and a text view whose text follows the selected tab. Only the
 * offers item is handled: it sets the title and returns true, so the bar marks that item as
 * selected. Any other item returns false and is not marked.
 */
package com.velmedex.billfree.app.charts;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.velmedex.billfree.app.R;

public class BottomNavigationActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the listener is attached, so the listener never runs while this
     * field is unset.
     */
    private TextView titleView;

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_offers:
                    titleView.setText(R.string.title_offers);
                    return true;

            }
            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_navigation);

        titleView = (TextView) findViewById(R.id.message);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
    }

}
