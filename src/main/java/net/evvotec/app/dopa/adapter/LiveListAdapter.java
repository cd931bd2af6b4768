/*
 * Shows one row per live channel and routes taps to an OnFragmentInteractionListener. getView
 * turns each channel's XML into an EpisodeHolder through Globals.parseChannel and tags it on the
 * row and its clickable views. onClick reads that tag back to start playback, open the TV guide,
 * or show the recording state in a snackbar. Program and episode names are blanked when the
 * current episode's stop time has passed.
 */
package net.evvotec.app.dopa.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.evvotec.app.dopa.Globals;
import net.evvotec.app.dopa.HomeActivity;
import net.evvotec.app.dopa.OnFragmentInteractionListener;
import net.evvotec.app.dopa.R;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.FavUtils;
import net.evvotec.util.RecordUtils;
import net.evvotec.util.Utils;

public class LiveListAdapter extends BaseAdapter implements View.OnClickListener {

	private SparseBooleanArray state_activated = new SparseBooleanArray();

	private List<XmlDom> mList = null;

	private Activity mAct;
	private OnFragmentInteractionListener mListener;

	public LiveListAdapter(@NonNull Activity ctx, List<XmlDom> list, OnFragmentInteractionListener listener) {
		mAct = ctx;
		mList = list;
		mListener = listener;

		state_activated.clear();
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
		if (convertView == null) {
			LayoutInflater inflater = mAct.getLayoutInflater();
			// The tablet home layout is picked only on a tablet whose HomeActivity has tab 0
			// selected; a recycled view keeps whichever layout it was first inflated with.
			if(Utils.isTablet(mAct) && mAct instanceof HomeActivity && ((HomeActivity)mAct).mCurrentUserSelectedTabIdx==0)
				convertView = inflater.inflate(R.layout.list_view_row_live_tablet_home, parent, false);
			else
				convertView = inflater.inflate(R.layout.list_view_row_live, parent, false);
		}
		
		XmlDom xml = (XmlDom) getItem(position);

		final EpisodeHolder h = Globals.parseChannel(xml);
		h.setThumbUrl(h.pathThumbnail);
		convertView.setTag(h);

		AQuery aq = new AQuery(convertView);
		aq.id(R.id.title).text(h.chName);
		aq.id(R.id.desc).text(h.chDesc);

		aq.id(R.id.program_name).text(h.pgName);
		aq.id(R.id.episode_name).text(h.epDesc);

		// Clear program info when the current episode has already ended
		XmlDom xml_current_ep = xml.tag("current_episode");
		// The check runs only when the channel has a current_episode element with a dtmstop value.
		if(xml_current_ep!=null && xml_current_ep.text("dtmstop") != null)
		{
			Date stopDate = Utils.parseStdDateTime(xml_current_ep.text("dtmstop"));
			Date now = new Date();
			// A stop time earlier than now means the listed program has ended, so the old names
			// are not shown.
			if(stopDate.before(now)){
				Calendar stopCal = Calendar.getInstance();
				int stopDay = stopCal.get(Calendar.DAY_OF_YEAR);

				stopCal.setTime(stopDate);
				int stopDay1 = stopCal.get(Calendar.DAY_OF_YEAR); 

				aq.id(R.id.program_name).text("");
				aq.id(R.id.episode_name).text("");

			}
		}

		String imageUrl = h.pathImage;

		// A relative image path gets the server base prepended, and the default thumbnail name is
		// swapped for the app's own image.
		if (!imageUrl.startsWith("http"))
			imageUrl = Globals.getServerFbbData() + imageUrl;

		if (imageUrl.endsWith("default_thumbnail.png"))
			imageUrl = imageUrl.replace("default_thumbnail.png", "dopa.png");

		aq.id(R.id.photo).progress(R.id.pbar).image(imageUrl, true, true, 200, R.color.transparent, null, AQuery.FADE_IN);
		aq.id(R.id.photo_thumb).image(R.color.transparent);

		Globals.setFontKanda(aq.id(R.id.title).getTextView(), true);
		Globals.setFontKanda(aq.id(R.id.desc).getTextView());
		Globals.setFontKanda(aq.id(R.id.program_name).getTextView(), true);
		Globals.setFontKanda(aq.id(R.id.episode_name).getTextView());

		// The five views tagged here share one click case in onClick, which starts the player with
		// this holder.
		aq.id(R.id.frame).tag(h);
		aq.id(R.id.title).tag(h);
		aq.id(R.id.desc).tag(h);
		aq.id(R.id.photo).tag(h);
		aq.id(R.id.photo_thumb).tag(h);

		aq.id(R.id.frame).clicked(this);
		aq.id(R.id.title).clicked(this);
		aq.id(R.id.desc).clicked(this);
		aq.id(R.id.photo).clicked(this);
		aq.id(R.id.photo_thumb).clicked(this);

		aq.id(R.id.icon_epg).tag(h);
		aq.id(R.id.icon_epg).clicked(this);
		aq.id(R.id.icon_record).tag(h);
		aq.id(R.id.icon_record).clicked(this);
		
		// The favorite icon is hidden on every row, so the favorite case in onClick fires only if
		// that icon is shown some other way.
		aq.id(R.id.icon_favorite).gone();

		// The record icon is set in both branches because a recycled view may still show the
		// previous channel's state.
		if(RecordUtils.isRecorded(h))
			aq.id(R.id.icon_record).getImageView().setImageResource(R.drawable.icon_record_on);
		else
			aq.id(R.id.icon_record).getImageView().setImageResource(R.drawable.icon_record);
		
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Without a listener every tap is ignored.
		if(mListener == null){
			return;
		}

		EpisodeHolder holder = null;
		// holder stays null when the tag is not an EpisodeHolder, and the record and favorite
		// cases pass it on as is.
		if(v.getTag() instanceof EpisodeHolder)
			holder = (EpisodeHolder)v.getTag();
		
		switch (v.getId()) {
			case R.id.icon_epg:
				mListener.showTVGuideEpgByHolder((EpisodeHolder) v.getTag());
				break;
			case R.id.icon_record:
				// The message depends on the recording state, but the snackbar offers a play-live
				// action in both cases.
				int messageResId = RecordUtils.isRecorded(holder)?R.string.msg_content_live_recorded:R.string.msg_content_live_not_recorded;
				final EpisodeHolder holderLive = holder;
				mListener.showSnackbar(messageResId, Snackbar.LENGTH_SHORT, R.string.title_snackbar_play_live, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mListener.startMediaPlayer(holderLive);
					}
				});
				break;
			case R.id.icon_favorite:
				// Toggles the favorite: an existing favorite is removed, otherwise it is added,
				// and the tapped ImageView is passed along.
				if(FavUtils.isFavorite(holder))
					FavUtils.requestDelFavorite(mAct, holder, (ImageView) v);
				else
					FavUtils.requestAddFavorite(mAct, holder, (ImageView) v);
				
				break;
			case R.id.title:
			case R.id.desc:
			case R.id.frame:
			case R.id.photo:
			case R.id.photo_thumb:
				mListener.startMediaPlayer((EpisodeHolder) v.getTag());
				break;

			default:
				break;
		}		
	}
}
