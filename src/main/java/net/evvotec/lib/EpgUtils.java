package net.evvotec.lib;

import android.app.Activity;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.Date;

import net.evvotec.app.dopa.MyApplication;
import net.evvotec.app.dopa.R;
import net.evvotec.util.Utils;

/**
 * Pixel geometry of the TV guide. The grid, the time ruler and the now-line share one time axis
 * that starts at 00:00 (+07:00) of the shown day; the channel rows share one row height. Both
 * come from the guide layouts' dimens (an hour is epg_hour_width wide, a row epg_row_height
 * high), and the now-marker in the ruler is as wide as the now-line, so it takes its position.
 */
public class EpgUtils {

	// "now" is scrolled in this far from the left edge, so the programme on air shows its start
	private static final int EPG_LEAD_IN_MINUTES	= 30;

	private static final long MSECS_PER_MINUTE	= 60 * 1000L;
	private static final long MSECS_PER_DAY		= 24 * 60 * MSECS_PER_MINUTE;

	private static float mMinuteWidth	= 0;	// px
	private static int mRowHeight		= 0;	// px

	/**
	 * Reads the guide sizes for this device. The guide layouts are the same on Android TV, so the
	 * sizes are too.
	 */
	public static void Initialize(Activity act, boolean isAndroidTV) {
		setSizes(act.getResources());
	}

	private static void setSizes(Resources res) {
		mMinuteWidth	= res.getDimension(R.dimen.epg_hour_width) / 60;
		mRowHeight		= res.getDimensionPixelSize(R.dimen.epg_row_height);
	}

	// A guide restored after the process was killed runs before MainActivity's Initialize
	private static void checkSizes() {
		if (mMinuteWidth == 0)
			setSizes(MyApplication.getAppContext().getResources());
	}

	private static int toPixels(long msecs) {
		checkSizes();
		return Math.round(msecs * mMinuteWidth / MSECS_PER_MINUTE);
	}

	/** Width of a programme cell from start to stop. */
	public static int getEpgWidth(Date start, Date stop) {
		return toPixels(stop.getTime() - start.getTime());
	}

	/** Left margin of a programme cell in the row of the given day (negative if it began the day before). */
	public static int getEpgPosition(Date start, Date day) {
		return toPixels(start.getTime() - day.getTime());
	}

	/** Horizontal scroll that brings the given time of day into view. */
	public static int getTimePosition(Date now) {
		Date day = removeTime(now, Calendar.HOUR_OF_DAY);
		return Math.max(0, toPixels(now.getTime() - day.getTime() - EPG_LEAD_IN_MINUTES * MSECS_PER_MINUTE));
	}

	/** Vertical scroll of the channel row at the given index. */
	public static int getChannelPosition(int index) {
		checkSizes();
		return Math.max(0, index) * mRowHeight;
	}

	/** Width of the elapsed part of the given day on the ruler: all of it for a past day, none for a future day. */
	public static int getTimelineWidth(Date now, Date day) {
		long elapsed = now.getTime() - day.getTime();
		return toPixels(Math.min(Math.max(elapsed, 0), MSECS_PER_DAY));
	}

	/** Left margin of the now-line in the grid, or -1 when now is not on the given day. */
	public static int getTimelineLinePosition(Date now, Date day) {
		long elapsed = now.getTime() - day.getTime();
		if (elapsed < 0 || elapsed >= MSECS_PER_DAY)
			return -1;
		return toPixels(elapsed);
	}

	/** Left margin of the now-marker in the ruler, over the now-line (-1 when now is not on the given day). */
	public static int getTimelineIndexPosition(Date now, Date day) {
		return getTimelineLinePosition(now, day);
	}

	/**
	 * Clears the given field and every smaller one (in the +07:00 zone of the guide data):
	 * removeTime(d, Calendar.HOUR_OF_DAY) gives 00:00 of that day.
	 */
	public static Date removeTime(Date date, int field) {
		Calendar cal = Calendar.getInstance(Utils.XML_TIME_ZONE);
		cal.setTime(date);
		switch (field) {
			case Calendar.HOUR_OF_DAY:
				cal.set(Calendar.HOUR_OF_DAY, 0);
				// fall through
			case Calendar.MINUTE:
				cal.set(Calendar.MINUTE, 0);
				// fall through
			case Calendar.SECOND:
				cal.set(Calendar.SECOND, 0);
				// fall through
			case Calendar.MILLISECOND:
				cal.set(Calendar.MILLISECOND, 0);
		}
		return cal.getTime();
	}
}
