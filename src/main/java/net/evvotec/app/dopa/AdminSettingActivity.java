package net.evvotec.app.dopa;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import net.evvotec.util.Utils;

/**
 * Admin setting: whether to use a custom streaming server, and its name (host[:port]). Both are
 * stored under the preference keys Globals reads. Saving returns RESULT_OK; Back or Up leaves the
 * stored values as they were.
 */
public class AdminSettingActivity extends AppCompatActivity {

    private static final String PREF_USE_CUSTOM_STREAMING_SERVER = "use_custom_streaming_server";
    private static final String PREF_CUSTOM_STREAMING_SERVER_NAME = "custom_streaming_server_name";

    private CompoundButton mSwitchCustomServer;
    private EditText mEditServerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.lockDeviceOrientation(this);

        setContentView(R.layout.activity_admin_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_nav_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSwitchCustomServer = (CompoundButton) findViewById(R.id.switch_custom_streaming_server);
        mEditServerName = (EditText) findViewById(R.id.edit_custom_streaming_server_name);

        // A recreated activity keeps what the user typed.
        if (savedInstanceState == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            mSwitchCustomServer.setChecked(sp.getBoolean(PREF_USE_CUSTOM_STREAMING_SERVER, false));
            mEditServerName.setText(sp.getString(PREF_CUSTOM_STREAMING_SERVER_NAME,
                    getString(R.string.pref_default_custom_streaming_name)));
        }

        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Globals strips a leading "http://" or "https://" and trims the name when reading.
                PreferenceManager.getDefaultSharedPreferences(AdminSettingActivity.this).edit()
                        .putBoolean(PREF_USE_CUSTOM_STREAMING_SERVER, mSwitchCustomServer.isChecked())
                        .putString(PREF_CUSTOM_STREAMING_SERVER_NAME, mEditServerName.getText().toString().trim())
                        .apply();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the screen that opened this one, as Back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
