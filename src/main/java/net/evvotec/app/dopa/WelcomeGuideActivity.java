/*
 * Shows a swipeable welcome guide of images, choosing the phone or tablet image set, and closes
 * itself when the user reaches the final page. The adapter's constructor stores the chosen set and
 * the tablet flag in static fields. The static page fragments read those fields when they build
 * their views, so the adapter must be created before any page is shown. The pager holds one page
 * per image plus a trailing blank page, and selecting that page finishes the activity.
 */
package net.evvotec.app.dopa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Timer;
import java.util.TimerTask;

import net.evvotec.util.ImageUtils;
import net.evvotec.util.Utils;

public class WelcomeGuideActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Drawable resource ids for each device class; they are empty as declared, in which case the
	 * pager has only the blank last page.
	 */
	public int[] guide_phone = {};
	public int[] guide_tablet = {};

	private ViewPager pager = null;
	private CirclePageIndicator indicator = null;
	private WelcomeGuideFragmentAdapter adapter = null;

	/**
	 * Shared with WelcomeGuidePageFragment, which has no reference to the activity or adapter.
	 */
	public static int[] guide = null;
	public static boolean isTablet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.lockDeviceOrientation(this);
		setContentView(R.layout.activity_welcome_guide);

		adapter = new WelcomeGuideFragmentAdapter(this);

		pager = (ViewPager) findViewById(R.id.pager_welcome);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator_welcome);

		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		// The listener is set on the indicator, which forwards the pager's page changes once it is
		// bound with setViewPager.
		indicator.setOnPageChangeListener(this);
	}

	@Override
	public void onLowMemory() {
		// Frees AQuery's bitmap memory cache when the system runs low.
		BitmapAjaxCallback.clearCache();
	}

	public class WelcomeGuideFragmentAdapter extends FragmentPagerAdapter {

		Activity mAct = null;

		public WelcomeGuideFragmentAdapter(FragmentActivity activity) {
			super(activity.getSupportFragmentManager());

			this.mAct = activity;
			isTablet = Utils.isTablet(mAct);
			guide = isTablet ? guide_tablet : guide_phone;
		}

		@Override
		public int getCount() {
			// There is one extra page after the images. For example, 3 images give 4 pages:
			// positions 0 to 2 show guide[0] to guide[2], and position 3 is blank.
			return guide.length + 1;
		}

		@Override
		public Fragment getItem(int position) {
			return WelcomeGuidePageFragment.newInstance(guide.length + 1, position);
		}
	}

	public static class WelcomeGuidePageFragment extends Fragment {

		private int count = 0;
		private int position = 0;

		/**
		 * Count and position travel in the arguments bundle so they survive the system recreating
		 * the fragment.
		 */
		public static WelcomeGuidePageFragment newInstance(int count, int position) {
			WelcomeGuidePageFragment fragment = new WelcomeGuidePageFragment();

			Bundle args = new Bundle();
			args.putInt("COUNT", count);
			args.putInt("POSITION", position);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle args = getArguments();
			if (args != null) {
				count = args.getInt("COUNT", 0);
				position = args.getInt("POSITION", 0);
			}
		}

		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.view_pager_item_welcome, container, false);
			ImageView imageViewWelcome = (ImageView) view.findViewById(R.id.imgWelcomeGuide);
			if (getActivity() == null) return view;

			// Load Images
			if (position == count - 1) {
				imageViewWelcome.setVisibility(View.INVISIBLE);
			} else {
				Bitmap bm = ImageUtils.decodeScaleBitmapResource(getActivity(), guide[position], isTablet ? 500 : 300);
				imageViewWelcome.setImageBitmap(bm);
			}

			return view;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Reaching the last page closes the guide after 100 ms. The Timer runs the task on its own
		// thread, which the task ends.
		if (position == adapter.getCount() - 1) {
			final Timer myTimer = new Timer();
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					WelcomeGuideActivity.this.finish();
					myTimer.cancel();
				}
			}, 100);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
