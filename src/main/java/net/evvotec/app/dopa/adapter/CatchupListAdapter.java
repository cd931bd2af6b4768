/*
 * Filters the episode XML down to recent catch-up episodes of one program, then fills one row per
 * episode, newest first. getView builds an EpisodeHolder per row and stores it as a tag on the row
 * and its record icon. The click listeners read that tag back and hand it to the hosting
 * ProgramInfoActivity to play the episode or show a snackbar. The per-episode string fields are
 * scratch values that getView overwrites for every row it binds.
 */
package net.evvotec.app.dopa.adapter;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.evvotec.app.dopa.Globals;
import net.evvotec.app.dopa.ProgramInfoActivity;
import net.evvotec.app.dopa.R;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.Utils;

public class CatchupListAdapter extends BaseAdapter {
	/**
	 * Read each time the list is filtered, so a change here applies from the next constructor or
	 * setList call.
	 */
	public static int MAX_CATCHUP_DAYS = 15;
	private List<XmlDom> mList = null;
	private Activity mAct;
	private int mChannelID = 0, mProgramID = 0;
	private String mChannelRefID = "";

	private String mTitle = "", mDesc = "";
	private String epDmtStart = "";
	private String epDmtStop = "";

	private String mTmbPath = "",
	 mStreamUrl = "",
	  mEpisodeUUID = "0";
	/**
	 * Rows whose episode uuid equals this value show the watching marker; it changes only through
	 * setSelectedUUID.
	 */
	private String mSelectedEpisodeUUID = "0";

	public CatchupListAdapter(Activity ctx, List<XmlDom> list, String refId, int idCh, int idPg) {
		mAct = ctx;
		mChannelRefID = refId;
		mChannelID = idCh;
		mProgramID = idPg;

		// mProgramID is assigned before filtering because getCatchupEpisodeList keeps only
		// episodes that match it.
		mList = getCatchupEpisodeList(list);
	}

	public CatchupListAdapter(Activity ctx, List<XmlDom> list, EpisodeHolder holder) {
		mAct = ctx;
		mChannelRefID = holder.chRefId;
		mChannelID = holder.idCh;
		mProgramID = holder.idPg;

		mList = getCatchupEpisodeList(list);
	}

	public void setList(List<XmlDom> list, int idCh, int idPg) {
		mChannelID = idCh;
		mProgramID = idPg;
		mList = getCatchupEpisodeList(list);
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
		if (mAct == null)return null;

		if (convertView == null) {
			convertView = mAct.getLayoutInflater().inflate(R.layout.list_view_row_episode_catchup, parent, false);
		}

		// Rows are shown in reverse list order
		XmlDom xml = (XmlDom) getItem(getCount() - position - 1);

		mEpisodeUUID = xml.text("episodeid");
		if (mEpisodeUUID == null) {
			mEpisodeUUID = "0";
		}
		mTitle = xml.text("name");
		mDesc = "";
		epDmtStart = xml.text("dtmstart");
		epDmtStop = xml.text("dtmstop");
		mTmbPath = "";
		mStreamUrl = "";

		final EpisodeHolder h = new EpisodeHolder(mChannelRefID, mChannelID, mProgramID, mEpisodeUUID, mTitle, mStreamUrl);
		h.pgName = mTitle;

		h.setCatchUpPeriod(epDmtStart, epDmtStop);
		convertView.setTag(h);

		AQuery aq = new AQuery(convertView);

		aq.id(R.id.icon_record).tag(h);

		aq.id(R.id.title).text(Utils.formatShortThaiDateBE(epDmtStart));
		aq.id(R.id.detail).text(mAct.getString(R.string.title_on_time) + " " + Utils.formatTime(epDmtStart) + " - " + Utils.formatTime(epDmtStop));
		// The cast assumes the host is a ProgramInfoActivity; any other Activity throws
		// ClassCastException here, even though the click handlers check the type first.
		aq.id(R.id.channel_name).text(((ProgramInfoActivity) mAct).getChannelName());
		aq.id(R.id.view_count).text("");
		aq.id(R.id.watching).tag(h.uuidEp);
		// Only the row whose uuid equals mSelectedEpisodeUUID shows the watching marker; a
		// recycled view is reset to GONE for every other row.
		aq.id(R.id.watching).visibility((mSelectedEpisodeUUID.equals(h.uuidEp)) ? View.VISIBLE : View.GONE);

		// mTmbPath is cleared above, so the path always comes from the holder's pathThumbnail; a
		// path without an "http" prefix gets the server base prepended.
		if (mTmbPath == null)
			mTmbPath = "";
		if (mTmbPath.isEmpty())
			mTmbPath = h.pathThumbnail;
		if (!mTmbPath.startsWith("http"))
			mTmbPath = Globals.getServerFbbData() + mTmbPath;
		if (mTmbPath.endsWith("default_thumbnail.png"))
			mTmbPath = mTmbPath.replace("default_thumbnail.png", "dopa.png");

		aq.id(R.id.photo).progress(R.id.pbar).image(mTmbPath, true, true, 200, R.drawable.no_images_home, null, AQuery.FADE_IN);

		Globals.setFontKanda(aq.id(R.id.title).getTextView(), true);
		Globals.setFontKanda(aq.id(R.id.detail).getTextView());
		Globals.setFontKanda(aq.id(R.id.channel_name).getTextView(), true);
		Globals.setFontKanda(aq.id(R.id.view_count).getTextView());
		Globals.setFontKanda(aq.id(R.id.text_onair_on).getTextView());

		Globals.checkSetLogoNoContent(h, convertView, mAct);

		// <<<watching>>>
		aq.id(convertView).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EpisodeHolder holder = (EpisodeHolder) v.getTag();
				if (holder == null) {
					return;
				}

				if (!(mAct instanceof ProgramInfoActivity))return;

				// An episode without recorded content only shows a snackbar; otherwise playback
				// starts straight away.
				boolean canPlay = Globals.isEpisodeHasContent(holder.uuidEp);

				final ProgramInfoActivity listener = (ProgramInfoActivity) mAct;
				if (!canPlay) {
					listener.showSnackbar(R.string.msg_content_episode_not_recorded, Snackbar.LENGTH_SHORT);
				} else {
					listener.startMediaPlayer(holder);
				}
			}
		});

		// <<<record>>>
		aq.id(R.id.icon_record).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EpisodeHolder holder = (EpisodeHolder) v.getTag();
				if (holder == null) {
					return;
				}

				if (!(mAct instanceof ProgramInfoActivity))return;

				boolean canPlay = Globals.isEpisodeHasContent(holder.uuidEp);
				final EpisodeHolder holder_f = holder;
				final ProgramInfoActivity listener = (ProgramInfoActivity) mAct;
				if (!canPlay) {
					listener.showSnackbar(R.string.msg_content_episode_not_recorded, Snackbar.LENGTH_SHORT);
				} else {
					// For a recorded episode the snackbar carries a play action, which shows the
					// working bar before starting the player.
					listener.showSnackbar(R.string.msg_content_episode_recorded, Snackbar.LENGTH_SHORT, R.string.title_snackbar_play, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.showWorkingBar();
							listener.startMediaPlayer(holder_f);
						}
					});
				}
			}
		});

		return convertView;
	}

	// Keeps this program's episodes that started within the last MAX_CATCHUP_DAYS days
	private List<XmlDom> getCatchupEpisodeList(List<XmlDom> list) {
		// Subtracting MAX_CATCHUP_DAYS gives the cutoff: with 15, an episode that started 3 days
		// ago is kept, one that started 20 days ago is dropped, and one starting in the future is
		// dropped.
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		cal.add(Calendar.DATE, -(MAX_CATCHUP_DAYS));

		Date prevcal = cal.getTime();
		List<XmlDom> strlist = new ArrayList<XmlDom>();
		for(XmlDom xml : list){
			// A programid that is not numeric makes parseInt throw NumberFormatException, which
			// stops the whole filter.
			int pgid = Integer.parseInt(xml.text("programid"));
			Date tmpDate = Utils.parseStdDateTime(xml.text("dtmstart"));
			if(pgid == mProgramID && tmpDate.compareTo(now) < 0) {
				if(tmpDate.compareTo(prevcal) >= 0) {
					strlist.add(xml);
				}
			}
		}
		return strlist;
	}


	public void setSelectedUUID(String id) {
		mSelectedEpisodeUUID = id;
	}

	public String getSelectedUUID() {
		return mSelectedEpisodeUUID;
	}
}
