/*
 * Shows reminders in a grid on tablets or a list otherwise, both fed by one ReminderListAdapter,
 * and keeps the scroll position across pauses and recreation. onPause records the first visible
 * position and its top offset, onSaveInstanceState writes them to the bundle, onCreate reads them
 * back, and onCreateView reapplies them once the view is attached. The host activity must
 * implement OnFragmentInteractionListener; onAttach stores it before onCreate passes it to the
 * adapter. A no-data label is shown or hidden one second after the view is created, or after
 * refreshReminderList reloads the adapter.
 */
package net.evvotec.app.dopa;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import net.evvotec.app.dopa.adapter.ReminderListAdapter;
import net.evvotec.util.Utils;

public class ReminderTabFragment extends Fragment
{
  /**
   * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached;
   * onStart checks it for that reason.
   */
  private OnFragmentInteractionListener mListener;

  /**
   * Bundle keys under which the scroll position survives activity recreation.
   */
  private final static String LIST_VIEW_INDEX = "list_view_index";
  private final static String LIST_VIEW_TOP = "list_view_top";
	private ListView mListViewReminder;
	private GridView mGridViewReminder;
	private ReminderListAdapter mReminderListAdapter;

	/**
	 * First visible adapter position and its pixel offset from the top; 0 and 0 mean the top of
	 * the list. The grid restore uses only the index.
	 */
	private int mListIndex = 0;
	private int mListTop = 0;

	public static ReminderTabFragment newInstance()
	{
		return new ReminderTabFragment();
	}

	public ReminderTabFragment()
	{ // Required empty public constructor
	}

  @Override
  public void onAttach(Context context) 
  {
    super.onAttach(context);

    try 
    {
      // If the host does not implement the interface, the cast fails and is rethrown with a
      // message naming the context.
      mListener = (OnFragmentInteractionListener) context;
    } 
    catch (ClassCastException e) 
    {
      throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

    // Only set on recreation; a fresh fragment starts at position 0 with offset 0.
    if (savedInstanceState != null)
    {
      mListIndex = savedInstanceState.getInt(LIST_VIEW_INDEX, 0);
      mListTop = savedInstanceState.getInt(LIST_VIEW_TOP, 0);
    }

    // The adapter lives in the fragment rather than the view, so a recreated view in onCreateView
    // reuses the same adapter and its data.
    if (getActivity() != null)
      mReminderListAdapter = new ReminderListAdapter(getActivity(), mListener);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_tab_reminder, container, false);

    // Only one of the two view fields is ever assigned, and the other stays null; onPause relies
    // on these null checks.
    if (Utils.isTablet(getActivity()))
      mGridViewReminder = (GridView) rootView.findViewById(R.id.grid_view_reminder);
    else
      mListViewReminder = (ListView) rootView.findViewById(R.id.list_view_reminder);

    if (Utils.isTablet(getActivity()))
    {
      mGridViewReminder.setAdapter(mReminderListAdapter);
      // Posted so the selection runs after the current layout pass, once the adapter's rows can be
      // positioned.
      mGridViewReminder.post(new Runnable()
      {
        @Override
        public void run() 
        {
          mGridViewReminder.setSelection(mListIndex);
        }
      });
    }
    else
    {
      mListViewReminder.setAdapter(mReminderListAdapter);
      mListViewReminder.post(new Runnable()
      {
        @Override
        public void run() 
        {
          // Restores the row and its offset. For example, index 12 with top -40 puts row 12 partly
          // scrolled, 40 pixels above the list's top edge.
          mListViewReminder.setSelectionFromTop(mListIndex, mListTop);
        }
      });
    }

    // Delay message notice.
    final Handler handler = new Handler();
    // The view may be destroyed before the second passes, so getView() is checked again when the
    // runnable runs.
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run() 
      {
        if (getView() != null)
          getView().findViewById(R.id.lblNoData).setVisibility(mReminderListAdapter.isEmpty() ? View.VISIBLE : View.GONE);
      }
    }, 1000L);

		return rootView;
	}

  @Override
  public void onStart()
  {
    super.onStart();

    if (mListener != null)
      mListener.hideWorkingBar();
  }
  @Override
  public void onResume()
  {
    super.onResume();
  }
  @Override
  public void onPause()
  {
    super.onPause();

    // getChildAt(0) is null when no rows are shown, so the offset falls back to 0. A row partly
    // scrolled off the top gives a negative offset.
    if (Utils.isTablet(getActivity()) && mGridViewReminder != null)
    {
      mListIndex = mGridViewReminder.getFirstVisiblePosition();
      mListTop = (mGridViewReminder.getChildAt(0) == null) ? 0 : mGridViewReminder.getChildAt(0).getTop();
    }
    else if (mListViewReminder != null)
    {
      mListIndex = mListViewReminder.getFirstVisiblePosition();
      mListTop = (mListViewReminder.getChildAt(0) == null) ? 0 : mListViewReminder.getChildAt(0).getTop();
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) 
  {
    super.onSaveInstanceState(outState);

    // Writes the values captured in the last onPause, not the live scroll position.
    outState.putInt(LIST_VIEW_INDEX, mListIndex);
    outState.putInt(LIST_VIEW_TOP, mListTop);
  }

  public void refreshReminderList()
  {
    // Needs onCreate to have created the adapter. The label update is skipped if the fragment has
    // no view; otherwise it goes through the root view's queue.
    mReminderListAdapter.reloadData();

    // Delay message notice.
    if (getView() != null)
    {
      getView().postDelayed(new Runnable()
      {
        @Override
        public void run() 
        {
          if (getView() != null)
            getView().findViewById(R.id.lblNoData).setVisibility(mReminderListAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
      }, 1000L);
    }
  }
}
