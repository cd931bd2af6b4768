/*
 * Fills a list view with a mix of header rows, text rows and XML-backed program rows, picking a
 * layout for each item's type and binding it. Callers append XmlListItemModel entries through the
 * add helpers, and getView hands each position to one of five binders according to its type. The
 * VOD binder reads the XML fields itself into instance fields. The recommend and popular binders
 * get their data from Globals.parseProgram. Each of these three builds an EpisodeHolder and sets
 * it as the tag of the row and of its clickable children, and onClick reads that tag back to send
 * the click to the listener or to FavUtils.
 */
package net.evvotec.app.dopa.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.XmlDom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evvotec.app.dopa.Globals;
import net.evvotec.app.dopa.OnFragmentInteractionListener;
import net.evvotec.app.dopa.R;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.FavUtils;
import net.evvotec.util.ReminderUtils;
import net.evvotec.util.Utils;

/**
 * The adapter is the click listener for child views in every XML-backed row, so each view that
 * calls clicked(this) must also carry an EpisodeHolder tag.
 */
public class XmlListAdapter extends ArrayAdapter<XmlListItemModel> implements View.OnClickListener {

    /**
     * Inflates the XML-backed rows and is passed as the context to the Globals, FavUtils and
     * ReminderUtils calls.
     */
    private Activity mAct;
    /**
     * May be null, in which case onClick drops every click.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * For FBB
     */
    int chID = 0, pgID = 0, numVisitor = 0;
    int epStreamType = 0;
    int streamQuality = 90;
    /**
     * These are scratch values written by getViewVod for the row being bound, so they only hold
     * data from the row bound last; one XML value is copied into several of them.
     */
    String chRefID = "", chTitle = "", pgTitle = "", epTitle = "";
    String chDesc = "", pgDesc = "", epUUID = "", epDesc = "";
    String pgTmbPath = "", epTmbPath = "";
    String epStreamUrl = "", epDmtStart = "", epDmtStop = "";

    /**
     * Shared by all three XML binders and recomputed for each row before the image request.
     */
    String coverUrl = "";

    /**
     * Passes 0 as the layout resource because getView inflates its own layouts for each type.
     */
    public XmlListAdapter(@NonNull Activity act, OnFragmentInteractionListener listener) {
        super(act, 0);
        this.mAct = act;
        mListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // The type constants run from 0 to 4, so this returns 5. A new type must either stay below
        // POPULAR or this must change, because ListView requires every view type to be less than
        // the count.
        return XmlListItemModel.VIEW_TYPE_POPULAR + 1;
    }

    public void addItem(XmlListItemModel item) {
        add(item);
    }

    /**
     * Header items are the only ones that isEnabled reports as disabled.
     */
    public void addHeader(String title) {
        add(new XmlListItemModel(title));
    }

    /**
     * Stores no XML; getViewText shows the title, or the title_no_data string when the title is
     * null.
     */
    public void addItemText(String title) {
        add(new XmlListItemModel(XmlListItemModel.VIEW_TYPE_TEXT, title, null));
    }

    public void addItemVod(XmlDom xml) {
        add(new XmlListItemModel(XmlListItemModel.VIEW_TYPE_VOD, xml));
    }

    public void addItemRecommend(XmlDom xml) {
        add(new XmlListItemModel(XmlListItemModel.VIEW_TYPE_RECOMMEND, xml));
    }

    public void addItemPopular(XmlDom xml) {
        add(new XmlListItemModel(XmlListItemModel.VIEW_TYPE_POPULAR, xml));
    }

    @Override
    public int getItemViewType(int position) {
        // The item type is also the recycling view type, so a recycled convertView always comes
        // from the layout the same binder inflated.
        return getItem(position).type;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != XmlListItemModel.VIEW_TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        XmlListItemModel item = getItem(position);
        // A missing item returns the recycled view unchanged, which may be null.
        if (item == null)
            return convertView;

        // A type outside the five cases returns convertView as it was passed in.
        switch (item.type) {
            case XmlListItemModel.VIEW_TYPE_HEADER:
                convertView = getViewHeader(position, convertView, parent);
                break;
            case XmlListItemModel.VIEW_TYPE_TEXT:
                convertView = getViewText(position, convertView, parent);
                break;
            case XmlListItemModel.VIEW_TYPE_VOD:
                convertView = getViewVod(position, convertView, parent);
                break;
            case XmlListItemModel.VIEW_TYPE_RECOMMEND:
                convertView = getViewRecommend(position, convertView, parent);
                break;
            case XmlListItemModel.VIEW_TYPE_POPULAR:
                convertView = getViewPopular(position, convertView, parent);
                break;
        }

        return convertView;
    }

    private View getViewHeader(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_view_row_header, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.head_row_title);
        if (textView != null) {
            textView.setText(getItem(position).title);
        }
        return convertView;
    }

    private View getViewText(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_view_row_blank_box, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.textView1);
        if (textView != null) {
            // A null title shows title_no_data. An empty title shows nothing.
            if (getItem(position).title != null)
                textView.setText(getItem(position).title);
            else
                ((TextView) convertView.findViewById(R.id.textView1)).setText(R.string.title_no_data);
        }
        return convertView;
    }

    private View getViewVod(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mAct.getLayoutInflater().inflate(R.layout.list_view_row_vod, parent, false);
        } else {
            view = convertView;
        }

        XmlDom xml = getItem(position).xmlContent;
        // With no XML the recycled row keeps whatever it displayed before.
        if (xml == null)
            return view;

        // A visitor count that is missing or isn't a number counts as 0.
        try {
            numVisitor = Integer.parseInt(xml.text("visitors"));
        } catch (NumberFormatException e) {
            numVisitor = 0;
        }
        // The fileid value supplies both the numeric channel and program ids and the string
        // reference and UUID.
        chID = pgID = Integer.parseInt(xml.text("fileid"));
        chRefID = epUUID = xml.text("fileid");

        String strTitle = xml.text("name");
        epTitle = pgTitle = chTitle = strTitle;

        String strDesc = Utils.stripHtml(xml.text("description"));
        epDesc = pgDesc = chDesc = strDesc;

        epTmbPath = xml.text("thumbnailpath");
        epDmtStart = xml.text("startshow");
        epDmtStop = xml.text("stopshow");

        epStreamUrl = xml.text("filename");
        // A relative filename is appended to the VOD server base, so "clip.mp4" becomes
        // getServerFbbVod() + "clip.mp4". Values starting with http are kept unchanged.
        if (!epStreamUrl.startsWith("http"))
            epStreamUrl = Globals.getServerFbbVod() + epStreamUrl;

        // The holder carries the stream URL, which onClick checks for a .mp4 ending to choose
        // between the player and the info screen.
        EpisodeHolder episodeHolder = new EpisodeHolder(chRefID, chID, pgID, epUUID, epTitle, epStreamUrl);
        episodeHolder.setViewCount(numVisitor);
        episodeHolder.setCatchUpPeriod(epDmtStart, epDmtStop);
        // False makes a record-icon click judge content with Globals.isVodNoContent on the stream
        // URL instead of the episode UUID lookup.
        episodeHolder.vdoUseApiProtocol = false;

        // setTag for .mp4
        view.setTag(episodeHolder);

        AQuery aq = new AQuery(view);
        aq.id(R.id.title).text(epTitle);
        aq.id(R.id.desc).text(epDesc);
        aq.id(R.id.view_count).text(Utils.formatDecimal(numVisitor) + " views");
        // The formatter is built for each bind with the device locale and shows the day, short
        // month name and 24-hour time of startshow.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        aq.id(R.id.detail).text(sdf.format(Utils.parseStdDateTime(epDmtStart)));

        coverUrl = epTmbPath;
        // A missing thumbnail becomes "", so the request URL is the data server base alone.
        if (coverUrl == null)
            coverUrl = "";
        if (!coverUrl.startsWith("http"))
            coverUrl = Globals.getServerFbbData() + coverUrl;
        // Swaps the default thumbnail name for dopa.png, so ".../default_thumbnail.png" becomes
        // ".../dopa.png".
        if (coverUrl.endsWith("default_thumbnail.png"))
            coverUrl = coverUrl.replace("default_thumbnail.png", "dopa.png");

        // Uses AQuery with memory and file caching and a target width of 200. pbar shows progress
        // while loading, no_images_home is the fallback, and the image fades in.
        aq.id(R.id.photo).progress(R.id.pbar).image(coverUrl, true, true, 200, R.drawable.no_images_home, null, AQuery.FADE_IN);
        Globals.setFontKanda(aq.id(R.id.title).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.desc).getTextView());
        Globals.setFontKanda(aq.id(R.id.view_count).getTextView());

        Globals.setFontKanda(aq.id(R.id.synop).getTextView(), true);

        // setTag, then setClickListener
        aq.id(R.id.icon_record).tag(episodeHolder).clicked(this);
        Globals.checkVodSetLogoNoContent(mAct, epStreamUrl, view, true);

        aq.id(R.id.title).tag(episodeHolder).clicked(this);
        aq.id(R.id.desc).tag(episodeHolder).clicked(this);

        aq.id(R.id.photo).tag(episodeHolder).clicked(this);
        aq.id(R.id.frame).tag(episodeHolder).clicked(this);

        // Hides the favorite icon, so the favorite branch of onClick does not fire from these
        // rows.
        updateAppFeatureIcons(view);
        return view;
    }

    private View getViewRecommend(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mAct.getLayoutInflater().inflate(R.layout.list_view_row_recommend, parent, false);
        } else {
            view = convertView;
        }

        XmlDom xml = getItem(position).xmlContent;
        if (xml == null)
            return view;

        // Unlike VOD rows, this binder takes its program fields from Globals.parseProgram instead
        // of reading the XML here.
        EpisodeHolder episodeHolder = Globals.parseProgram(xml);

        // setTag, then setClickListener
        view.setTag(episodeHolder);
        // hasEpisodeInfo is tested first, so dtStart is only read when episode info exists; the
        // content check runs only for programs that have already started.
        if (episodeHolder.hasEpisodeInfo() && episodeHolder.dtStart.before(new Date()))
            Globals.checkSetLogoNoContent(episodeHolder, view, true, mAct);

        AQuery aq = new AQuery(view);
        aq.id(R.id.title).text(episodeHolder.pgName);
        aq.id(R.id.text_onair_on).text(episodeHolder.pgName);
        aq.id(R.id.text_order_number).gone();
        aq.id(R.id.channel_name).text(episodeHolder.chName);
        // A count of zero or less shows a blank line instead of "0 views".
        if (episodeHolder.vdoViewCount > 0)
            aq.id(R.id.view_count).text(Utils.formatDecimal(episodeHolder.vdoViewCount) + " views");
        else
            aq.id(R.id.view_count).text("");

        // When episode info exists but dtStart is null, desc is not set and keeps any text from a
        // recycled row.
        if (!episodeHolder.hasEpisodeInfo())
            aq.id(R.id.desc).text("");
        else if (episodeHolder.dtStart != null)
            aq.id(R.id.desc).text(Utils.formatShortThaiDateBE(episodeHolder.dtStart));

        if (!episodeHolder.hasEpisodeInfo())
            aq.id(R.id.detail).text("");
        else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
            aq.id(R.id.detail).text(sdf.format(episodeHolder.dtStart));
        }

        coverUrl = episodeHolder.pathThumbnail;
        // Here a null thumbnail stays null and is passed to AQuery as is, whereas the VOD binder
        // turns it into a server URL.
        if (coverUrl != null && !coverUrl.startsWith("http"))
            coverUrl = Globals.getServerFbbData() + coverUrl;
        if (coverUrl != null && coverUrl.endsWith("default_thumbnail.png"))
            coverUrl = coverUrl.replace("default_thumbnail.png", "dopa.png");

        aq.id(R.id.photo).progress(R.id.pbar).image(coverUrl, true, true, 200, R.drawable.no_images_home, null, AQuery.FADE_IN);
        Globals.setFontKanda(aq.id(R.id.title).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.desc).getTextView());
        Globals.setFontKanda(aq.id(R.id.view_count).getTextView());
        Globals.setFontKanda(aq.id(R.id.channel_name).getTextView(), true);

        Globals.setFontKanda(aq.id(R.id.detail).getTextView());
        Globals.setFontKanda(aq.id(R.id.text_onair_on).getTextView());

        if (episodeHolder.hasEpisodeInfo() && episodeHolder.dtStart.before(new Date()))
            Globals.checkSetLogoNoContent(episodeHolder, view, true, mAct);

        aq.id(R.id.title).tag(episodeHolder).clicked(this);
        aq.id(R.id.desc).tag(episodeHolder).clicked(this);

        aq.id(R.id.image_info_menu).tag(episodeHolder).clicked(this);
        aq.id(R.id.photo).tag(episodeHolder).clicked(this);

        // The alarm icon is tagged but gets its click listener from ReminderUtils, not from this
        // adapter.
        aq.id(R.id.icon_favorite).gone();
        aq.id(R.id.icon_alarm_clock).tag(episodeHolder);
        ImageView imageViewReminder = (ImageView) view.findViewById(R.id.icon_alarm_clock);
        if (imageViewReminder != null)
            ReminderUtils.setReminderClickListener(mAct, imageViewReminder, episodeHolder);

        aq.id(R.id.icon_record).tag(episodeHolder).clicked(this);
        aq.id(R.id.frame).tag(episodeHolder).clicked(this);

        updateAppFeatureIcons(view);
        return view;
    }

    private View getViewPopular(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // Popular rows reuse the recommend layout but keep their own view type, so they are
            // recycled separately.
            view = mAct.getLayoutInflater().inflate(R.layout.list_view_row_recommend, parent, false);
        } else {
            view = convertView;
        }

        XmlDom xml = getItem(position).xmlContent;
        if (xml == null)
            return view;

        EpisodeHolder episodeHolder = Globals.parseProgram(xml);

        // setTag, then setClickListener
        view.setTag(episodeHolder);
        if (episodeHolder.hasEpisodeInfo() && episodeHolder.dtStart.before(new Date()))
            Globals.checkSetLogoNoContent(episodeHolder, view, true, mAct);

        AQuery aq = new AQuery(view);

        aq.id(R.id.title).text(episodeHolder.pgName);
        aq.id(R.id.text_onair_on).text(episodeHolder.pgName);
        aq.id(R.id.channel_name).text(episodeHolder.chName);
        aq.id(R.id.view_count).text(Utils.formatDecimal(episodeHolder.vdoViewCount) + " views");

        aq.id(R.id.text_order_number).gone();

        // The count text is filled in and then hidden, so popular rows never show views.
        aq.id(R.id.view_count).gone();

        // The short date appears only when the episode name equals the program name. A different
        // episode name leaves desc blank.
        if (!episodeHolder.hasEpisodeInfo())
            aq.id(R.id.desc).text("");
        else if (episodeHolder.hasEpisodeInfo() && episodeHolder.epName.equals(episodeHolder.pgName))
            aq.id(R.id.desc).text(Utils.formatShortThaiDateBE(episodeHolder.dtStart));
        else
            aq.id(R.id.desc).text("");

        if (episodeHolder.hasEpisodeInfo()) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
            aq.id(R.id.detail).text(sdf.format(episodeHolder.dtStart));
        } else
            aq.id(R.id.detail).text("");

        coverUrl = episodeHolder.pathThumbnail;
        if (coverUrl != null && !coverUrl.startsWith("http"))
            coverUrl = Globals.getServerFbbData() + coverUrl;
        if (coverUrl != null && coverUrl.endsWith("default_thumbnail.png"))
            coverUrl = coverUrl.replace("default_thumbnail.png", "dopa.png");

        aq.id(R.id.photo).progress(R.id.pbar).image(coverUrl, true, true, 200, R.drawable.no_images_home, null, AQuery.FADE_IN);
        Globals.setFontKanda(aq.id(R.id.title).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.desc).getTextView());
        Globals.setFontKanda(aq.id(R.id.view_count).getTextView());
        Globals.setFontKanda(aq.id(R.id.text_order_number).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.channel_name).getTextView(), true);
        Globals.setFontKanda(aq.id(R.id.detail).getTextView());
        Globals.setFontKanda(aq.id(R.id.text_onair_on).getTextView());

        // Runs for every popular row with false as the flag, regardless of start time, after the
        // started-only check above.
        Globals.checkSetLogoNoContent(episodeHolder, view, false, mAct);

        aq.id(R.id.title).tag(episodeHolder).clicked(this);
        aq.id(R.id.desc).tag(episodeHolder).clicked(this);

        aq.id(R.id.image_info_menu).tag(episodeHolder).clicked(this);

        aq.id(R.id.photo).tag(episodeHolder).clicked(this);

        aq.id(R.id.icon_favorite).gone();
        aq.id(R.id.icon_alarm_clock).tag(episodeHolder);

        // Looks up the same alarm icon through AQuery; a null result skips the reminder listener.
        ImageView imageViewReminder = aq.id(R.id.icon_alarm_clock).getImageView();
        if (imageViewReminder != null)
            ReminderUtils.setReminderClickListener(mAct, imageViewReminder, episodeHolder);

        aq.id(R.id.icon_record).tag(episodeHolder).clicked(this);
        aq.id(R.id.frame).tag(episodeHolder).clicked(this);

        updateAppFeatureIcons(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (mListener == null)
            return;
        // Every view wired with clicked(this) in the binders was given an EpisodeHolder tag just
        // before.
        final EpisodeHolder holder = (EpisodeHolder) v.getTag();
        switch (v.getId()) {

            case R.id.title:
            case R.id.desc:
            case R.id.image_info_menu:
                // A stream URL ending in .mp4, as VOD rows built from filename may have, plays
                // directly. Any other URL, or null, opens the program info screen.
                if (holder.vdoStreamingUrl != null && holder.vdoStreamingUrl.endsWith(".mp4")) {
                    mListener.startMediaPlayer(holder);
                } else
                    mListener.startProgramInfoActivity(holder);
                break;

            case R.id.icon_favorite:
                // Toggles the favorite based on its current state and passes the clicked icon to
                // the FavUtils request.
                if (FavUtils.isFavorite(holder))
                    FavUtils.requestDelFavorite(this.mAct, holder, (ImageView) v);
                else
                    FavUtils.requestAddFavorite(this.mAct, holder, (ImageView) v);
                break;

            case R.id.photo:
            case R.id.frame:
                mListener.startMediaPlayer(holder);
                break;

            case R.id.icon_record:
                // VOD holders have vdoUseApiProtocol false and are checked by URL. Holders from
                // parseProgram use the UUID lookup, where no content means not recorded.
                final boolean hasContent = Globals.isEpisodeHasContent(holder.uuidEp);
                boolean isNocontent = !holder.vdoUseApiProtocol
                        ? Globals.isVodNoContent(holder.vdoStreamingUrl)
                        : !hasContent;
                if (isNocontent) {
                    mListener.showSnackbar(R.string.msg_content_episode_not_recorded, Snackbar.LENGTH_SHORT);
                } else {
                    // For a recorded episode the snackbar offers a Play action that shows the
                    // working bar and then starts the player. holder is final so the inner
                    // listener can capture it.
                    mListener.showSnackbar(
                            R.string.msg_content_episode_recorded,
                            Snackbar.LENGTH_SHORT,
                            R.string.title_snackbar_play,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mListener.showWorkingBar();
                                    mListener.startMediaPlayer(holder);
                                }
                            });
                }
                break;
        }
    }

    /**
     * Called at the end of each XML binder. A null view is ignored; otherwise the favorite icon is
     * hidden when the layout has one.
     */
    private void updateAppFeatureIcons(View view) {
        if (view == null) {
            return;
        }

        ImageView imageViewFavorite = (ImageView) view.findViewById(R.id.icon_favorite);
        ImageView imageViewReminder = (ImageView) view.findViewById(R.id.icon_alarm_clock);

        if (imageViewFavorite != null) {
            imageViewFavorite.setVisibility(View.GONE);
        }
    }
}
