/*
 * Shows search results for a query delivered by an ACTION_SEARCH intent, whether the activity is
 * new or reused through onNewIntent. handleIntent passes the query to doSearch, which fetches
 * episodes from MyApplication.GetSearchResult, hands them to the adapter and toggles the no-data
 * label. Tapping a row reads the EpisodeHolder from the row view's tag and opens
 * ProgramInfoActivity with it.
 */
package net.evvotec.app.dopa;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.evvotec.app.dopa.adapter.SearchProgramAdapter;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.Utils;

public class SearchResultActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener
{
	private SearchProgramAdapter adapterProgram = null;
	private ListView	listProgram;
	private TextView  lblNoData;
	private Snackbar mSnackbar;

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    // The orientation is locked before the layout is set.
    Utils.lockDeviceOrientation(this);

		setContentView(R.layout.activity_search_result);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The adapter is attached before handleIntent runs, so the first search has a list to
		// fill.
		adapterProgram = new SearchProgramAdapter(this);
		listProgram = (ListView) findViewById(R.id.listProgram);
		lblNoData = (TextView) findViewById(R.id.lblNoData);
		Globals.setFontKanda(lblNoData, true);

		listProgram.setAdapter(adapterProgram);
		listProgram.setOnItemClickListener(this);

		handleIntent(getIntent());
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Stores the new intent so that later getIntent calls return the latest search, not the
		// one the activity started with.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	  getMenuInflater().inflate(R.menu.main, menu);

    // Get the memory of device
    Utils.getVmMemorySizeClass(this);

    // Search is not offered on the result screen.
    menu.findItem(R.id.action_search).setVisible(false);

	  return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	{
		int viewId = adapterView.getId();
		// Only taps on listProgram open details. The tag cast assumes the adapter tags each row
		// view with its EpisodeHolder.
		if (viewId == R.id.listProgram) 
		{
			EpisodeHolder episode = (EpisodeHolder) view.getTag();
			ShowRelatedProgramInformation(episode);
		}
	}

	private void handleIntent(Intent intent)
	{
		// Intents with any other action leave the current results on screen.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			doSearch(query);
		}
	}

	private void doSearch(String query)
	{
    // size() is called on the result directly, so GetSearchResult must return a list, not null.
    ArrayList<EpisodeHolder> episodeList = MyApplication.GetSearchResult(query);
    // The results replace the adapter's list; non-empty results hide the no-data label.
    adapterProgram.setList(episodeList);
    if (episodeList.size() > 0)
    {
      lblNoData.setVisibility(View.GONE);
    }
    else
    {
      lblNoData.setVisibility(View.VISIBLE);
    }
	}

	private void ShowRelatedProgramInformation(EpisodeHolder episode)
	{
		Intent intent = new Intent(this, ProgramInfoActivity.class);
		// putExtra accepts the holder only because EpisodeHolder is Parcelable or Serializable;
		// the receiver reads it back under this key.
		intent.putExtra("episode_holder", episode);
		startActivity(intent);
	}

  public void showSnackbar(int strId, int duration, int actionStringResId, View.OnClickListener listener)
  {
    // Each call replaces the stored Snackbar with a new one.
    mSnackbar = Utils.getSnackbar(this, strId, duration, actionStringResId, listener);
    mSnackbar.show();
  }
}
