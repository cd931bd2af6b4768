/*
 * Uses the base adapter's position mapping and count logic, but builds feed pages instead of
 * generic pages.
 */
package net.evvotec.app.dopa.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.androidquery.util.XmlDom;

import java.util.List;

import net.evvotec.app.dopa.FeedFragmentViewPage;

public class FeedFragmentPagerAdapter extends BaseXmlFragmentPagerAdapter {

    public FeedFragmentPagerAdapter(FragmentManager fm, List<XmlDom> list) {
        super(fm, list);
    }

    @Override
    public Fragment getItem(int position) {
        position = getRealPosition(position);
        // getRealPosition runs first so that wrap pages resolve to real list indexes.
        return FeedFragmentViewPage.newInstance(mItems.get(position));
    }
}
