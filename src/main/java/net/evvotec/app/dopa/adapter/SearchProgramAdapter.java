/*
 * Lists search results by their video title, using the platform's single-line text row. setList
 * swaps in new results and refreshes the list. getView inflates through mAct, so the adapter must
 * be built with the Activity constructor.
 */
package net.evvotec.app.dopa.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.evvotec.app.dopa.Globals;
import net.evvotec.lib.media.util.EpisodeHolder;

public class SearchProgramAdapter extends BaseAdapter {

	Activity mAct = null;
	List<EpisodeHolder> mList = null;
	
    public SearchProgramAdapter() {
		super();
	}

	public SearchProgramAdapter(Activity act) {
		super();
		mAct = act;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // There is no range check; the position must be below getCount.
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Recycled rows are reused, with only the tag, text and font set again.
        if (row == null) {
            row = mAct.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);

        }

        EpisodeHolder episode = (EpisodeHolder) getItem(position);
        TextView text = (TextView) row.findViewById(android.R.id.text1);

        // With a null episode, a recycled row keeps its previous text and tag.
        if(episode != null) {
	        row.setTag(episode);
            text.setText(episode.vdoTitle);
        }

		Globals.setFontKanda(text, true);
        
        return row;
    }

    public void setList(List<EpisodeHolder> mList) {
        this.mList = mList;
        notifyDataSetChanged();
    }
}
