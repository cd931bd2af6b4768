/*
 * Lists the upcoming broadcasts of one programme inside ProgramInfoActivity. Both constructors and
 * setList keep only the items whose programid matches the stored program id and whose start is at
 * or after the current time. getView builds an EpisodeHolder per row from the stored channel and
 * program ids and tags the row with it. It then fills in the date, the time range and the channel
 * name, and loads a thumbnail through AQuery.
 */
package net.evvotec.app.dopa.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.evvotec.app.dopa.Globals;
import net.evvotec.app.dopa.ProgramInfoActivity;
import net.evvotec.app.dopa.R;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.Utils;

public class UpcomingListAdapter extends BaseAdapter {
	
	private Activity mAct;
	private List<XmlDom> mList = null;
	private int mChannelID = 0;
	private int mProgramID = 0;
    /**
     * These are scratch fields that getView overwrites for each row, so they hold only the values
     * of the row bound last.
     */
    private String mChannelRefID = "";
    private String mTitle = "";
    private String mDesc = "";
    private String mEpisodeUUID = "0";
    private String epDmtStart = "";
    private String epDmtStop = "";
    private String mTmbPath = "";
    private String mStreamUrl = "";

    public UpcomingListAdapter(Activity act, List<XmlDom> list, String refid, int idCh, int idPg){
    	mAct = act;
    	mChannelRefID = refid;
    	mChannelID = idCh;
    	mProgramID = idPg;
    	// mProgramID must be assigned before this call, because the filter compares each item
    	// against it.
    	mList = getUpcomingEpisodeList(list);
    }

    public UpcomingListAdapter(Activity act, List<XmlDom> list, EpisodeHolder epHolder){
    	mAct = act;
    	mChannelRefID = epHolder.chRefId;
    	mChannelID = epHolder.idCh;
    	mProgramID = epHolder.idPg;
    	mList = getUpcomingEpisodeList(list);
    }

    public void setList(List<XmlDom> list, int channelid, int programid){
    	mChannelID = channelid;
    	mProgramID = programid;
    	mList = getUpcomingEpisodeList(list);
    }

	@Override
	public int getCount() { return mList != null ? mList.size() : 0; }

	@Override
	public Object getItem(int position) { return mList!=null ? mList.get(position) : null; }

	@Override
	public long getItemId(int position) { return position; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Returns no view when there is no activity to inflate from.
        if(mAct==null) return null;
        
        View view = convertView;
        if(null==view)
            view = mAct.getLayoutInflater().inflate(R.layout.list_view_row_episode_upcoming, parent, false);

        XmlDom xdom = (XmlDom) getItem(position);

        mEpisodeUUID = xdom.text("episodeid");
        // Items without an episodeid get "0", the same as the field's initial value.
        if(mEpisodeUUID==null) mEpisodeUUID = "0";
        
        mTitle = xdom.text("name");
        mDesc = "";
        epDmtStart = xdom.text("dtmstart");
        epDmtStop = xdom.text("dtmstop");
        
        mTmbPath = "";
        mStreamUrl = "";

        EpisodeHolder eph = new EpisodeHolder(mChannelRefID, mChannelID, mProgramID, mEpisodeUUID, mTitle, mStreamUrl);
        eph.setCatchUpPeriod(epDmtStart, epDmtStop);
        view.setTag(eph);

        AQuery aq = new AQuery(view);
        aq.id(R.id.title).text(Utils.formatShortThaiDateBE(epDmtStart));
        aq.id(R.id.detail).text(mAct.getString(R.string.title_on_time) + " " + Utils.formatTime(epDmtStart) + " - " + Utils.formatTime(epDmtStop));
        // The activity must be a ProgramInfoActivity; any other activity throws ClassCastException
        // here.
        aq.id(R.id.channel_name).text(((ProgramInfoActivity) mAct).getChannelName());
        aq.id(R.id.view_count).text("");
        // mTmbPath was just cleared to "", so the path always comes from the EpisodeHolder's
        // pathThumbnail. A path not starting with http gets the server base from Globals prefixed,
        // and default_thumbnail.png is swapped for dopa.png.
        if(mTmbPath==null) mTmbPath = "";
        if(mTmbPath.isEmpty()) mTmbPath = eph.pathThumbnail;
        if (!mTmbPath.startsWith("http")) mTmbPath = Globals.getServerFbbData()+mTmbPath;
        if (mTmbPath.endsWith("default_thumbnail.png")) mTmbPath = mTmbPath.replace("default_thumbnail.png","dopa.png");
        // Loads the image with memory and file caching and a 200-pixel target width. It falls back
        // to no_images_home on failure, fades in, and shows the pbar view while loading.
        aq.id(R.id.photo).progress(R.id.pbar).image(mTmbPath, true, true, 200, R.drawable.no_images_home, null, AQuery.FADE_IN);
        
        Globals.setFontKanda(aq.id(R.id.title).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.detail).getTextView());
        Globals.setFontKanda(aq.id(R.id.channel_name).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.view_count).getTextView());
        Globals.setFontKanda(aq.id(R.id.text_onair_on).getTextView());
        
        aq.id(R.id.logo_no_content).visible();

		return view;
	}

	private List<XmlDom> getUpcomingEpisodeList(List<XmlDom> list){
		Date curDate = new Date();
		int tempPIDI;
		Date tempStart;
		List<XmlDom> tempList = new ArrayList<XmlDom>();
    	for (XmlDom xdom : list){
    		// Every item's programid must parse as an integer, or the whole filter throws
    		// NumberFormatException.
    		tempPIDI = Integer.parseInt(xdom.text("programid"));
    		tempStart = Utils.parseStdDateTime(xdom.text("dtmstart"));
            if(tempPIDI==mProgramID){
        		// Keeps a broadcast whose start equals the current instant; earlier starts are
        		// dropped even if still running.
        		if (tempStart.compareTo(curDate)>=0){
        			tempList.add(xdom);
        		}
        	}
        }
		return tempList;
	}
}
