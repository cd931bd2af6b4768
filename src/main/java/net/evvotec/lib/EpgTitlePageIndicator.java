package net.evvotec.lib;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.TitlePageIndicator;

/**
 * The title strip over the TV guide's date pages: a TitlePageIndicator showing each page's
 * date, as the date pager's adapter titles them. With no dates yet it draws nothing.
 */
public class EpgTitlePageIndicator extends TitlePageIndicator {

	public EpgTitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
