/*
 * Pages through a list of XML items, building one fragment per item and taking each page title
 * from the item's "title" text. In infinite mode getCount adds a wrap page at each end, and
 * getRealPosition turns every pager position back into a list index before any list read.
 */
package net.evvotec.app.dopa.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.androidquery.util.XmlDom;

import java.util.List;

import net.evvotec.app.dopa.BaseFragmentViewPage;

public class BaseXmlFragmentPagerAdapter extends FragmentPagerAdapter {

    protected int mCount = 0, mFakeCount = 0;
    public boolean bInfinite = false;

    protected List<XmlDom> mItems = null;

    public BaseXmlFragmentPagerAdapter(FragmentManager fm, List<XmlDom> list) {
        super(fm);

        mItems = list;
        mCount = mItems.size();
        // The two extra pages are the wrap pages; both counts are fixed here, so items added to
        // the list later are not counted.
        mFakeCount = mItems.size() + 2;
    }

    public void setInfiniteLoop(boolean c) {
        bInfinite = c;
    }

    // In infinite mode one extra page sits at each end and wraps to the opposite real item
    protected int getRealPosition(int position) {
        if (bInfinite) {
            if (position >= mFakeCount - 1) {
                position = 1;
            } else if (position <= 0) {
                position = mFakeCount - 2;
            }
            // With three items mFakeCount is 5: position 0 becomes 3 then 2, position 4 becomes 1
            // then 0, and position 2 becomes 1.
            position--;
        }
        return position;
    }

    @Override
    public int getCount() {
        return (bInfinite) ? mFakeCount : mCount;
    }

    @Override
    public Fragment getItem(int position) {
        position = getRealPosition(position);
        return BaseFragmentViewPage.newInstance(mItems.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        position = getRealPosition(position);
        return mItems.get(position).text("title");
    }
}
