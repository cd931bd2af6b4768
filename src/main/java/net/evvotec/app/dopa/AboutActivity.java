/*
 * Locks the screen orientation, then shows a single text view, filled from Globals.getAboutApp,
 * under a toolbar. The toolbar's Up arrow closes the screen.
 */
package net.evvotec.app.dopa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import net.evvotec.util.Utils;

/**
 * About screen: the application name, version and copyright from Globals.getAboutApp.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.lockDeviceOrientation(this);

        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar returns this toolbar only after setSupportActionBar, so the two
        // calls below must come after it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_nav_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.text_about)).setText(Globals.getAboutApp(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the screen that opened this one, as Back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Other menu items get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
