/*
 * Shows one channel's programme schedule as list rows with a start time, a title and an
 * alarm-clock reminder icon. setList supplies the rows plus channel context, which getView copies
 * into an EpisodeHolder per row for the reminder listener. A row is highlighted as on air when the
 * stored time falls strictly between its start and stop.
 */
package net.evvotec.app.dopa.adapter;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.XmlDom;

import java.util.Date;
import java.util.List;

import net.evvotec.app.dopa.MyApplication;
import net.evvotec.app.dopa.R;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.ReminderUtils;
import net.evvotec.util.Utils;

public class TVGuideEpgAdapter extends BaseAdapter{
    private Activity mAct = null;
    /**
     * Reference time for the on-air test. It is reset only in notifyDataSetChanged, so all rows of
     * one pass compare against the same instant.
     */
    private Date mDate = new Date();
    private List<XmlDom> mList = null;

	/**
	 * Channel context set by setList. The two constructors leave these at 0 or null.
	 */
	private int mChannelid = 0;
    private String mRefid = null;
    private String mChannelName = null;
    private String mThumbnailChannel = null;

    public TVGuideEpgAdapter(Activity act){ mAct = act; }

    public TVGuideEpgAdapter(Activity act, List<XmlDom> list){
    	mAct = act;
    	mList = list;
    }

    public void setList(List<XmlDom> list, String channelName, int channelid, String refid, String thumnailChnl){
    	mList = list;
        mChannelid = channelid;
        mRefid = refid;
        mChannelName = channelName;
        mThumbnailChannel = thumnailChnl;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // setList calls this method, so supplying a new list also moves the on-air highlight to
        // the current time.
        mDate = new Date();
        super.notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(null==view)
        	view = mAct.getLayoutInflater().inflate(R.layout.list_view_row_tvguide_epg_item, parent, false);
        TextView tv1 = (TextView) view.findViewById(R.id.text1);
        TextView tv2 = (TextView) view.findViewById(R.id.text2);
        XmlDom xdom = (XmlDom) getItem(position);

        Date beginDate, endDate;
        beginDate = Utils.parseStdDateTime(xdom.text("dtmstart"));
        endDate = Utils.parseStdDateTime(xdom.text("dtmstop"));

        ImageView ico = (ImageView) view.findViewById(R.id.icon_alarm_clock);
        // Without the alarm icon in the layout, no EpisodeHolder is built and no reminder listener
        // is attached.
        if (null!=ico) {
            
            String title = xdom.text("programname");
            if(null==title){ title = xdom.text("name"); }
            // Integer.parseInt throws if programid is null or not numeric.
            EpisodeHolder eph = new EpisodeHolder(mRefid, mChannelid, Integer.parseInt(xdom.text("programid")), xdom.text("episodeid"), Utils.trim(title), xdom.text("streamingurl"));
            eph.chName = mChannelName;
            eph.dtStart = beginDate;
            eph.dtStop = endDate;

            // A null, empty or default_thumbnail.png path is replaced with the channel thumbnail.
            if (eph.pathThumbnail==null) {
                eph.pathThumbnail = mThumbnailChannel;
            }
            else if(eph.pathThumbnail.isEmpty()){
                eph.pathThumbnail = mThumbnailChannel;
            }
            else if(eph.pathThumbnail.endsWith("default_thumbnail.png")) {
                eph.pathThumbnail = mThumbnailChannel;
            }

            ico.setTag(eph);
            ReminderUtils.setReminderClickListener(mAct, ico, eph);
        }

        // Both tests are strict: a start equal to the stored time is not yet on air, and a stop
        // equal to it is already off.
        boolean isOnAir = mDate.after(beginDate) && mDate.before(endDate);
        String ptitle = xdom.text("programname");
        if(null==ptitle){ ptitle = xdom.text("name"); }
        String sptitle;
        // From API 24 the flags overload is used; both calls strip markup so the title shows as
        // plain text.
        if (Build.VERSION.SDK_INT >= 24)
        	sptitle = Html.fromHtml(ptitle, Html.FROM_HTML_MODE_LEGACY).toString();
        else
        	sptitle = Html.fromHtml(ptitle).toString();
        view.setTag(xdom);
        // Shows five characters from index 11 of the raw start text; a shorter string makes
        // substring throw.
        tv1.setText(xdom.text("dtmstart").substring(11,16));
        tv2.setText(Utils.trim(sptitle));
        tv1.setSelected(isOnAir);
        tv2.setSelected(isOnAir);
        tv1.setTypeface(MyApplication.FONT_KANDA_PRO_BOLD);
        tv2.setTypeface(MyApplication.FONT_KANDA_PRO_BOLD);
        return view;
	}
}
