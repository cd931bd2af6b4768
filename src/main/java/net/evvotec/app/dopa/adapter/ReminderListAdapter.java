/*
 * Shows the user's reminder programs as a list of EpisodeHolder entries read from ReminderUtils.
 * getView inflates a new row for each call, and renderReminderView fills its texts, thumbnail and
 * fonts, tags each clickable child with the episode, and wires the clicks. The adapter is its own
 * click listener: onClick reads the episode back from the clicked view's tag and passes it to the
 * OnFragmentInteractionListener, either to open program info or, for the record icon, to say
 * whether recorded content exists and offer playback. Call reloadData after reminders change.
 */
package net.evvotec.app.dopa.adapter;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.evvotec.app.dopa.ConfirmRemoveReminderDialog;
import net.evvotec.app.dopa.Globals;
import net.evvotec.app.dopa.OnFragmentInteractionListener;
import net.evvotec.app.dopa.R;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.ReminderUtils;
import net.evvotec.util.Utils;

public class ReminderListAdapter extends BaseAdapter implements View.OnClickListener {
	private static final String TAG = "ReminderAdaptor";

	/**
	 * Null is treated as an empty list by getCount.
	 */
	private List<EpisodeHolder> mList = null;
	private Activity mAct;
	private OnFragmentInteractionListener mListener;

	public static final boolean REMINDER_SHOW_LATEST_EPISODE_INFO = false;

	public ReminderListAdapter(@NonNull Activity Act, OnFragmentInteractionListener listener) {
		mAct = Act;
		// Read once here; later changes to reminders show only after reloadData.
		mList = ReminderUtils.getListReminderPrograms();
		mListener = listener;
	}

	public void reloadData() {
		mList = ReminderUtils.getListReminderPrograms();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		EpisodeHolder eh = null;

		// Out-of-range positions give null instead of throwing; with 3 entries, position 3 returns
		// null.
		if( position < 0 || position > mList.size() - 1 ) {
			return eh;
		}

		return mList != null ? mList.get(position) : eh;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// The passed-in row is not reused, so every call inflates a new view.
		row = mAct.getLayoutInflater().inflate(R.layout.list_view_row_reminder, parent, false);

		// The row is bound to clone() of the entry, and that object is what the tags and click
		// handlers carry.
		renderReminderView(row, ((EpisodeHolder) getItem(position)).clone(), true);

		// The record icon is hidden after rendering, though it keeps the image and click handler
		// set there.
		row.findViewById(R.id.icon_record).setVisibility(View.INVISIBLE);

		return row;
	}

	private void renderReminderView(@NonNull View view, @NonNull EpisodeHolder data, boolean bDoFull) {
		view.setTag(data);
		// Final so the anonymous remove listener can use it.
		final EpisodeHolder holder = data;
		AQuery aq = new AQuery(view);

		aq.id(R.id.title).text(data.pgName);

		aq.id(R.id.text_onair_on).text(data.pgName);

		aq.id(R.id.channel_name).text(data.chName);

		// With episode info but no start time, desc keeps the layout's own text.
		if (!data.hasEpisodeInfo()) {
			aq.id(R.id.desc).text("");
		} else {
			if (data.dtStart != null) {
				aq.id(R.id.desc).text(Utils.formatShortThaiDateBE(data.dtStart));
			}
		}

		if (!data.hasEpisodeInfo()) {
			aq.id(R.id.detail).text("");
		} else {
			// Start time in 24-hour form: half past seven in the evening becomes "19:30".
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
			Date dt = data.dtStart;

			String dateStr = formatter.format(dt);
			aq.id(R.id.detail).text(dateStr);
		}


		aq.id(R.id.view_count).text("");
		// A count of zero or less hides the field; 1500 shows the formatted number followed by "
		// views".
		if (data.vdoViewCount <= 0)
			aq.id(R.id.view_count).gone();
		else {
			aq.id(R.id.view_count).text(
							Utils.formatDecimal(data.vdoViewCount) + " views"
			).visible();
		}


		data.setThumbUrl(data.pathThumbnail);

		String url = data.pathThumbnail;
		// relative thumbnail paths are resolved against the data server
		if(!url.startsWith("http")) {
			// A relative path like "/img/a.jpg" gets the data server prefix; an "http..." URL is
			// used as is.
			url =  Globals.getServerFbbData() + url;
		}
		// The image view's drawing cache is passed to AQuery as the preset bitmap shown while
		// loading.
		Bitmap bitmap = aq.id(R.id.photo).getImageView().getDrawingCache(true);
		// A URL ending in "default_thumbnail.png" is rewritten to end in "dopa.png" instead.
		String PathThumbnail_ExceptDefault = url.endsWith("default_thumbnail.png")
							? url.replace("default_thumbnail.png", "dopa.png") : url;

		// Loads with memory and file caching, target width 200, no_images_home as fallback, and a
		// fade-in on network loads.
		aq.id(R.id.photo).progress(R.id.pbar)
						.image(PathThumbnail_ExceptDefault, true, true, 200, R.drawable.no_images_home, bitmap, AQuery.FADE_IN_NETWORK);

		// Each clickable child carries the episode so onClick can recover it from whichever view
		// was tapped.
		aq.id(R.id.frame).tag(data);
		aq.id(R.id.title).tag(data);
		aq.id(R.id.desc).tag(data);
		aq.id(R.id.photo).tag(data);
		aq.id(R.id.photo_thumb).tag(data);
		aq.id(R.id.icon_record).tag(data);

		aq.id(R.id.icon_favorite).tag(data);
		aq.id(R.id.icon_alarm_clock).tag(data);


		// getView is the only caller and always passes true, so the checkSetLogoNoContent branch
		// below is not reached from this adapter.
		if (bDoFull) {
			Globals.setFontKanda(aq.id(R.id.title).getTextView(), true);
			Globals.setFontKanda(aq.id(R.id.desc).getTextView());
			Globals.setFontKanda(aq.id(R.id.view_count).getTextView());
			Globals.setFontKanda(aq.id(R.id.channel_name).getTextView(), true);
			Globals.setFontKanda(aq.id(R.id.detail).getTextView());

			Globals.setFontKanda(aq.id(R.id.text_onair_on).getTextView());
		}


		// setting handler
		if (bDoFull) {
			aq.id(R.id.frame).clicked(this);
			aq.id(R.id.title).clicked(this);
			aq.id(R.id.desc).clicked(this);
			aq.id(R.id.photo).clicked(this);
			aq.id(R.id.photo_thumb).clicked(this);
			aq.id(R.id.icon_record).clicked(this);


			aq.id(R.id.icon_favorite).gone();

			// Colored delete icon while the reminder still exists, gray otherwise.
			if (ReminderUtils.isReminderProgramExist(data.idPg))
				aq.id(R.id.icon_alarm_clock).image(R.drawable.icon_delete);
			else
				aq.id(R.id.icon_alarm_clock).image(R.drawable.icon_delete_gray);

			aq.id(R.id.icon_alarm_clock).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentTransaction ft = mAct.getFragmentManager().beginTransaction();
					// Tapping only opens the confirm dialog for this episode; the removal itself
					// is left to the dialog.
					ConfirmRemoveReminderDialog.newInstance(holder).show(ft, "remove_reminder_dialog");
				}
			});
		}

		if (bDoFull) {
			aq.id(R.id.icon_record).image(R.drawable.icon_record);
		}
		else {
			Globals.checkSetLogoNoContent(data, view, mAct);
		}
	}


	@Override
	public void onClick(View v) {
		// With no listener, all clicks are ignored.
		if(mListener == null) {
			return;
		}

		final EpisodeHolder holder = (EpisodeHolder) v.getTag();

		switch (v.getId()) {
			case R.id.frame:
			case R.id.photo:
			case R.id.title:
			case R.id.desc:
			case R.id.image_info_menu:
				mListener.startProgramInfoActivity(holder);
				break;

			case R.id.icon_record:
				boolean bHasContent = Globals.isEpisodeHasContent(holder.uuidEp);
				// Episodes not using the API protocol are judged by their streaming URL; the
				// others by the content lookup on uuidEp.
				boolean bNoContent = !holder.vdoUseApiProtocol ? Globals.isVodNoContent(holder.vdoStreamingUrl): !bHasContent;

                if(bNoContent) {
					mListener.showSnackbar(R.string.msg_content_episode_not_recorded, Snackbar.LENGTH_SHORT);
				}
                else {
					// The snackbar's play action shows the working bar first, then starts the
					// player for this episode.
					mListener.showSnackbar(R.string.msg_content_episode_recorded, Snackbar.LENGTH_SHORT, R.string.title_snackbar_play,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mListener.showWorkingBar();
								mListener.startMediaPlayer(holder);
							}
						});
				}
				break;

			default:
				break;

		}
	}

}
