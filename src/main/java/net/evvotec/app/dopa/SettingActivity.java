/*
 * Settings screen that lists menu entries and dispatches taps by each entry's action string.
 * genListViewMenuAdapter builds the entries in onCreate, and selectMenuItem maps actions to
 * TCAccount operations, the admin screen, web pages or the about screen. The account actions first
 * check the network: when offline they show the warning bar and stop, otherwise they hide it and
 * show the working bar before handing off to TCAccount. onActivityResult turns the outcome of a
 * started screen into this activity's own result, and onResume hides the warning bar each time.
 */
package net.evvotec.app.dopa;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;

import net.evvotec.app.dopa.adapter.MenuItemModel;
import net.evvotec.app.dopa.adapter.MenuListViewAdapter;
import net.evvotec.lib.TCAccount;
import net.evvotec.util.Utils;

public class SettingActivity extends AppCompatActivity
{
  /**
   * Bound to this activity; used to find the warning bar, its text and the progress bars by id.
   */
  private AQuery aq;
  private ListView mMenuListView;
  private MenuListViewAdapter mMenuAdapter;

  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);

    Utils.lockDeviceOrientation(this);

    setContentView(R.layout.activity_setting);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // Use custom home button.
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_nav_up);
    // Show the Up button in the action bar.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    aq = new AQuery(this);

    mMenuListView = (ListView) findViewById(R.id.listview_menu_setting);
    // The tapped position is resolved through the list in selectMenuItem, so the menu model is
    // read from the adapter.
    mMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
          {
            selectMenuItem(position);
          }
    });

    // Generate menu list.
    genListViewMenuAdapter();
    mMenuListView.setAdapter(mMenuAdapter);
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Clears any warning left over from before the screen was left.
    hideWarning();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
      {
        // Goes up to the parent activity declared for this screen instead of just finishing.
        NavUtils.navigateUpFromSameTask(this);
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Only the request code decides what is passed on to this activity's caller; resultCode is not
    // checked. Request codes not listed leave the result unchanged.
    switch (requestCode) 
    {
      case 1002:
      {
        setResult(RESULT_OK);
        break;
      }
      // Returned from the admin setting screen.
      case 1009:
      {
        // Sets 904 whenever the admin screen returns, whatever result it gave.
        setResult(904);
        break;
      }
    }
  }

  public void warningNoConnection()
  {
    aq.id(R.id.text_warning).text(R.string.title_device_offline);
    aq.id(R.id.warning_bar).visible();
  }
  public void warningConnectionFailed()
  {
    // The message depends on whether a custom server is configured; the bar is made visible either
    // way.
    if (Globals.useCustomFbbServer())
      aq.id(R.id.text_warning).text(R.string.title_internet_connection_failed);
    else
      aq.id(R.id.text_warning).text(R.string.title_connection_failed);
    aq.id(R.id.warning_bar).visible();
  }
  public void hideWarning()
  {
    // Invisible keeps the bar's layout space, while the progress bars below use gone and free
    // theirs.
    aq.id(R.id.warning_bar).invisible();
  }

  public void showWorkingBar()
  {
    aq.id(R.id.progressbar_indeterminate).visible();
    // SRC_IN paints the spinner drawable orange while keeping its alpha; the filter is applied
    // again on every show.
    aq.id(R.id.progressbar_indeterminate).getProgressBar().getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_orange), android.graphics.PorterDuff.Mode.SRC_IN);
    aq.id(R.id.progressbar_loading).visible();
  }
  public void hideWorkingBar()
  {
    aq.id(R.id.progressbar_indeterminate).gone();
    aq.id(R.id.progressbar_loading).gone();
  }

  public void doUserEditProfile()
  {
    // When offline, the method returns before showWorkingBar, so no progress indicator is left
    // showing.
    if (!Utils.getNetworkOnlineStatus(this)) 
    {
      warningNoConnection();
      return;
    }
    else
      hideWarning();

    showWorkingBar();

    // Edit user profile.
    TCAccount.doUserEditProfile(this);
  }

  public void doUserChangePassword()
  {
    // Same offline guard and working-bar order as doUserEditProfile.
    if (!Utils.getNetworkOnlineStatus(this)) 
    {
      warningNoConnection();
      return;
    }
    else
      hideWarning();

    showWorkingBar();

    // Change user password.
    TCAccount.doUserChangePassword(this);
  }

  private void selectMenuItem(int position)
  {
    // equals is called on item.action, so every menu entry must carry a non-null action. "forgot",
    // "help" and unknown actions do nothing.
    MenuItemModel item = (MenuItemModel) mMenuListView.getItemAtPosition(position);
    String action = item.action;
    if (action.equals("update_profile"))
    {
      doUserEditProfile();
    }
    else if (action.equals(("chpwd")))
    {
      doUserChangePassword();
    }
    else if (action.equals(("forgot")))
    {
      // No action.
    }
    else if (action.equals("admin"))
    {
      startAdminSettingActivity();
    }
    else if (action.equals("systeminfo"))
    {
      Globals.startWebViewActivity(this, this.getString(R.string.title_system_info), Globals.URL_FBB_SERVER_SYSTEM_INFO, false);
    }
    else if (action.equals("agreement"))
    {
      Globals.startWebViewActivity(this, this.getString(R.string.title_service_agreement), "http://service.example/sa.html", false);
    }
    else if (action.equals("help"))
    {
      // No action.
    }
    else if (action.equals("about"))
    {
      startAboutActivity();
    }
  }

  private void genListViewMenuAdapter()
  {
    // The adapter is created only once, with the action bar's themed context. It is cleared on
    // each call so that a rebuild does not duplicate entries.
    if (mMenuAdapter == null)
    {
      mMenuAdapter = new MenuListViewAdapter(getSupportActionBar().getThemedContext());
    }
    mMenuAdapter.clear();

    // Always display menu item.
    mMenuAdapter.addItem("admin", R.string.title_admin, R.drawable.icon_menu_admin);
    // Display these items unless the STB DNS status is OK and the network type is WiFi.
    if (!Globals.stbDnsStatusOK() || !Utils.getCurrentNetworkType(this).equals("wifi"))
    {
      // The "sep" entry is added only when no user is logged in. For example, with DNS status OK
      // on "wifi" the condition is false and the list holds only "admin".
      if (!TCAccount.isUserStillLogin())
        mMenuAdapter.addItem("sep", R.string.title_sep, R.color.transparent);
      mMenuAdapter.addItem("about", R.string.title_about, R.drawable.ic_menu_about);
    }
  }

  public void startAdminSettingActivity()
  {
    // onActivityResult matches request code 1009 to set this activity's result.
    startActivityForResult (new Intent(this, AdminSettingActivity.class), 1009);
  }

  public void startAboutActivity()
  {
    startActivity(new Intent(this, AboutActivity.class));
  }
}
