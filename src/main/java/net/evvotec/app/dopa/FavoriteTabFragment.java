/*
 * Shows the user's favorites as two lists of rows, one for channels and one for programs, built
 * from a favorites XML response. The XML comes either from the copy kept in mXmlContentFavorite,
 * which is restored from saved state, or from an AQuery request whose reply AQuery passes by name
 * to cbRenderFavoriteItems. doRenderFavoriteItems then clears both lists and inflates one row per
 * entry. Each row's click handlers read their EpisodeHolder from view tags. The host activity must
 * implement OnFragmentInteractionListener, and onResume also casts it to HomeActivity. Deleting a
 * row requests removal and then fetches the whole list again.
 */
package net.evvotec.app.dopa;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evvotec.lib.TCAccount;
import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.FavUtils;
import net.evvotec.util.ReminderUtils;
import net.evvotec.util.Utils;

import org.xml.sax.SAXException;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FavoriteTabFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FavoriteTabFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is null while detached; the private helpers
     * at the end check for that.
     */
    private OnFragmentInteractionListener mListener;

    protected FeedSlideFragment	mFeedSlide;
    /**
     * aq is re-pointed at each row while doRenderFavoriteItems binds it; aqFavorite is bound to
     * the activity and issues the network requests.
     */
    protected AQuery			aq, aqFavorite;

    /**
     * Last favorites response, kept as a string in onSaveInstanceState; when it is non-null,
     * onStart renders it instead of fetching.
     */
    protected XmlDom			mXmlContentFavorite = null;

    /**
     * Overwritten for every row, so click handlers read the holder from the clicked view's tag,
     * which still names that row, rather than from this field, which names the last row by then.
     */
    protected EpisodeHolder		holder = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FavoriteTabFragment.
     */
    public static FavoriteTabFragment newInstance() {
        FavoriteTabFragment fragment = new FavoriteTabFragment();

        return fragment;
    }

    public FavoriteTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here, with a message naming the
            // context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved string is "" when nothing had loaded; if parsing throws SAXException the field
        // stays null and onStart fetches afresh.
        if (savedInstanceState != null) {
            try {
                mXmlContentFavorite = new XmlDom(savedInstanceState.getString("xml_content_favorite"));
            } catch (SAXException e) {}
        }

        // Created here so refreshFavoriteList can be used from onStart onward.
        aqFavorite = new AQuery(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_favorite, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Layout params heights are in pixels, so the top slide frame becomes 20 px tall.
        View layoutTopSlide = getView().findViewById(R.id.frame_top_slide);
        layoutTopSlide.getLayoutParams().height = 20;

        // A restored or earlier response is rendered without a network round trip.
        if (mXmlContentFavorite != null) {
            doRenderFavoriteItems(mXmlContentFavorite);
        }
        else {
            refreshFavoriteList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((HomeActivity)getActivity()).mCurrentUserSelectedTabIdx = 0;

        // For member ID "0" an indefinite snackbar offers a login action.
        if (TCAccount.getMemberID().equals("0")) {
            mListener.showSnackbar(R.string.title_please_login_for_favorite, Snackbar.LENGTH_INDEFINITE, R.string.title_snackbar_login, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((HomeActivity) getActivity()).mCurrentUserSelectedTabIdx = Globals.TAB_PAGE_INDEX_FAVORITE;
                            // The favorite tab index is stored before login starts, and the
                            // working bar is shown while login runs.
                            TCAccount.doUserLogin(getActivity());
                            mListener.showWorkingBar();
                        }
                    });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is always written, so onCreate always finds a string to parse.
        if (mXmlContentFavorite != null) {
            outState.putString("xml_content_favorite", mXmlContentFavorite.toString());
        }
        else {
            outState.putString("xml_content_favorite", "");
        }
    }

    public void refreshFavoriteList() {
        // The callback hides this bar whether the request succeeds or fails.
        showWorkingBar();

        if (TCAccount.getMemberID().equals("0")) {
            // For member ID "0", the AQuery cache entry for this URL is invalidated, so the reply
            // is not taken from a cached earlier response.
            aqFavorite.invalidate("http://media.example/api/favorite/getfavorite");
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", "YOUR_APP_ID");
        params.put("userId", TCAccount.getMemberID());

        // AQuery finds the callback by this method name through reflection, so renaming
        // cbRenderFavoriteItems or changing its (String, XmlDom, AjaxStatus) signature breaks the
        // reply.
        aqFavorite.ajax("http://media.example/api/favorite/getfavorite",
                params, XmlDom.class, this, "cbRenderFavoriteItems");
    }

    public void cbRenderFavoriteItems(String url, XmlDom xml, AjaxStatus status) {
        hideWorkingBar();

        // A null body or a network error keeps the previous lists and warns the host instead.
        if (xml != null && status.getCode() != AjaxStatus.NETWORK_ERROR) {
            mXmlContentFavorite = xml;
            doRenderFavoriteItems(xml);
        }
        else {
            warningConnectionFailed();
        }
    }

    public void doRenderFavoriteItems(XmlDom xml) {
        // If the activity is gone or finishing, it returns before anything, including the FavUtils
        // copy, is touched.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        int     favId;
        int     favType;
        String  refId;

        int     channelId;
        int     streamingType;
        String  streamingUrl;
        String  channelName;
        String  channelDetail;

        int     programId;
        String  programName;
        String  programDetail;
        String  programThumb;

        String  title       = "";
        String  subTitle    = "";
        String  imgUrl      = "";
        String  oldImgUrl   = "";
        String  thumbUrl    = "";

        // FavUtils gets the content before the view check, so it is updated even when there is no
        // view to fill.
        FavUtils.setXmlContentFavorite(xml);

        if (getView() == null)
            return;

        List<XmlDom> list = xml.tags("Favorite");
        LinearLayout layout_list_favorite_channel;
        LinearLayout layout_list_favorite_program;

        layout_list_favorite_channel = (LinearLayout)getView().findViewById(R.id.layout_list_favorite_channel);
        layout_list_favorite_program = (LinearLayout)getView().findViewById(R.id.layout_list_favorite_program);
        AQuery aqChannel = new AQuery(layout_list_favorite_channel);
        AQuery aqProgram = new AQuery(layout_list_favorite_program);
        // Both lists are emptied first, so a refresh replaces rows rather than appending
        // duplicates.
        layout_list_favorite_channel.removeAllViews();
        layout_list_favorite_program.removeAllViews();

        // FavId, FavType and channelId are parsed without a catch, so a non-numeric value throws
        // out of the loop and leaves only the rows built before it.
        for (XmlDom entry : list) {
            XmlDom ch = entry.tag("Channel");
            XmlDom pg = entry.tag("Program");
            favId = Integer.parseInt(entry.text("FavId"));
            favType = Integer.parseInt(entry.text("FavType"));
            try {
                // A missing or bad streamingType is ignored.
                streamingType = Integer.parseInt(ch.text("streamingType"));
            } catch (NumberFormatException ex) {
            }
            channelId = Integer.parseInt(ch.text("channelId"));
            refId = ch.text("refId");
            channelName = ch.text("name");
            channelDetail = Utils.stripHtml(ch.text("detail"));
            imgUrl = ch.text("imagePath");
            streamingUrl = ch.text("streamingUrl");

            // Program favorites take title, subtitle and image from the Program element; an
            // unparsable programId leaves it 0, e.g. "abc" gives 0.
            if (favType == 1) {
                programId = 0;
                try {
                    programId = Integer.parseInt(pg.text("programId"));
                } catch (Exception ex) {}
                programName = pg.text("programName");
                programDetail = Utils.stripHtml(pg.text("detail"));
                programThumb = pg.text("programThumbnailPath");

                title       = programName;
                subTitle    = programDetail;
                imgUrl      = programThumb;
            }
            else {
                // Channel favorites keep the channel's imagePath as the image and show the channel
                // name and detail.
                programId = 0;
                title       = channelName;
                subTitle    = channelDetail;
            }
            holder = new EpisodeHolder(refId, channelId, programId, "0", favId, favType, title, streamingUrl);

            // The channel list is passed only for layout params, with attachToRoot false; the type
            // check below adds the row to the right list.
            View layoutFavPhoto = getActivity().getLayoutInflater().inflate(R.layout.photo_thumb_favorite_tab, layout_list_favorite_channel, false);
            // Each row's view ID is its favorite ID.
            layoutFavPhoto.setId(favId);
            layoutFavPhoto.setTag(holder);

            if (favType == 0) {
                layout_list_favorite_channel.addView(layoutFavPhoto);
                // recycle re-targets the list's AQuery at this row, and the rest of the loop binds
                // through aq.
                aq = aqChannel.recycle(layoutFavPhoto);
                // Channel rows hide the alarm icon and the info menu; program rows keep them.
                aq.id(R.id.icon_alarm_clock).gone();
                aq.id(R.id.title).text(title);
                aq.id(R.id.desc).text(subTitle);
                aq.id(R.id.image_info_menu).invisible();
                thumbUrl = imgUrl;
            }
            else if (favType == 1) {
                layout_list_favorite_program.addView(layoutFavPhoto);
                aq = aqProgram.recycle(layoutFavPhoto);
                aq.id(R.id.title).text(title);
                aq.id(R.id.desc).text(subTitle);
                thumbUrl = imgUrl;
            }
            else {
                // Unknown favorite type: it has no list to show it in, so it is skipped
                imgUrl = oldImgUrl;
                continue;
            }

            Globals.setFontKanda(aq.id(R.id.title).getTextView(), true);
            Globals.setFontKanda(aq.id(R.id.desc).getTextView());

            // Relative paths get the media host prepended; absolute http(s) URLs are left alone.
            if (!thumbUrl.startsWith("http")) {
                thumbUrl = "http://media.example" + thumbUrl;
            }
            if (!imgUrl.startsWith("http")) {
                imgUrl = "http://media.example" + imgUrl;
            }
            // A path ending in default_thumbnail.png is rewritten to end in dopa.png instead.
            if (imgUrl.endsWith("default_thumbnail.png")) {
                imgUrl = imgUrl.replace("default_thumbnail.png", "dopa.png");
            }
            // The image is cached in memory and on file and scaled to 320 px wide, with pbar shown
            // while loading and no_images_home as the fallback.
            aq.id(R.id.photo).progress(R.id.pbar).image(imgUrl, true, true, 320, R.drawable.no_images_home, null, -1);

            if (favType == 1) {
                Globals.checkSetFavoriteNoContent(getActivity(), holder, layoutFavPhoto);
            }

            if (favType == 1) {
                // Tagging the icon lets the listener get this row's holder from v itself.
                aq.id(R.id.icon_alarm_clock).tag(holder);
                aq.id(R.id.icon_alarm_clock).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // v is the icon, and View.findViewById matches the view itself, so img is
                        // v when the IDs agree.
                        ImageView img = (ImageView)v.findViewById(R.id.icon_alarm_clock);
                        if (img != null) {
                            ReminderUtils.setReminderClickListener(getActivity(), img, (EpisodeHolder)v.getTag());
                        }
                    }
                });
            }

            aq.id(R.id.photo).tag(holder);
            aq.id(R.id.photo).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Opening the program info screen is the fallback when the host's media
                        // player does not start and returns false.
                        if (!mListener.startMediaPlayer((EpisodeHolder) v.getTag())) {
                            mListener.startProgramInfoActivity((EpisodeHolder) v.getTag());
                        }
                    }
                }
            });

            aq.id(R.id.icon_trash_bin).tag(holder);
            aq.id(R.id.icon_trash_bin).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EpisodeHolder tag = (EpisodeHolder) v.getTag();
                    // A deletion is requested only for a positive favID; the list is fetched again
                    // 500 ms later in every case.
                    if (tag.favID > 0) {
                        FavUtils.requestDelFavorite(getActivity(), tag);
                    }
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshFavoriteList();
                        }
                    }, 500);
                }
            });

            // Remembers this row's final image URL for the next iteration.
            oldImgUrl = imgUrl;
        }
    }

    /**
     * These wrappers do nothing while the fragment is detached.
     */
    private void showWorkingBar() {
        if (mListener != null) {
            mListener.showWorkingBar();
        }
    }

    private void hideWorkingBar() {
        if (mListener != null) {
            mListener.hideWorkingBar();
        }
    }

    private void warningConnectionFailed() {
        if (mListener != null) {
            mListener.onWarningConnectionFailed();
        }
    }
}
