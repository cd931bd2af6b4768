/*
 * Keeps a cached XML list of the signed-in member's favorites from a remote service and tells
 * whether an episode is one of them. Add and delete requests go to the same service. On retCode
 * "1" they swap an optional icon and reload the cache. Each reload then refreshes the calling
 * activity's tabs or its player favorite icon. isFavorite reads only the cache, so it answers
 * false until a reload callback or setter has stored a response. Member ID "0" means nobody is
 * logged in, and add and delete then stop with a toast.
 */
package net.evvotec.util;

import android.app.Activity;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evvotec.app.dopa.HomeActivity;
import net.evvotec.app.dopa.ProgramInfoActivity;
import net.evvotec.app.dopa.R;
import net.evvotec.lib.TCAccount;
import net.evvotec.lib.media.MediaPlayerCommonFragment;
import net.evvotec.lib.media.util.EpisodeHolder;

public class FavUtils {

    public static final String URL_XML_FAVORITE = "http://favorites.example/api/favorite/getfavorite";
    public static final String URL_API_FAVORITE_ADD = "http://favorites.example/api/favorite/addfavorite";
    public static final String URL_API_FAVORITE_DEL = "http://favorites.example/api/favorite/delfavorite";

    /**
     * Shared cache of the last favorites response, written by reload callbacks and by
     * setXmlContentFavorite; null until one of them runs.
     */
    private static XmlDom mXmlContentFavorite;

    public static XmlDom getXmlContentFavorite() {
        return mXmlContentFavorite;
    }

    /**
     * Keeps the current cache when it already holds a DOM with identical text; once a cache
     * exists, xmlDom must be non-null because its text is read.
     */
    public static void setXmlContentFavorite(XmlDom xmlDom) {
        if (mXmlContentFavorite != null && xmlDom.text().equals(mXmlContentFavorite.text())) {
            return;
        } else {
            mXmlContentFavorite = xmlDom;
        }
    }

    public static void reloadXmlFavorite(final Activity act) {
        final AQuery aq = new AQuery(act);
        // For the logged-out ID "0", AQuery's cached entry for this URL is dropped before the
        // request.
        if (TCAccount.getMemberID().equals("0")) {
            aq.invalidate(URL_XML_FAVORITE);
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", "AIS");
        params.put("userId", TCAccount.getMemberID());
        aq.ajax(URL_XML_FAVORITE, params, XmlDom.class, new AjaxCallback<XmlDom>() {
            public void callback(String url, XmlDom xmlDom, AjaxStatus status) {
                // A null DOM or a network error leaves both the old cache and the UI as they were.
                if (xmlDom != null && status.getCode() != AjaxStatus.NETWORK_ERROR) {
                    mXmlContentFavorite = xmlDom;
                    if (act instanceof HomeActivity) {
                        ((HomeActivity) act).doRefreshFavoriteTab();
                        ((HomeActivity) act).doRefreshLiveTab();
                    } else if (act instanceof ProgramInfoActivity) {
                        ProgramInfoActivity activity = ((ProgramInfoActivity) act);
                        // With no player fragment found, no favorite icon is updated.
                        MediaPlayerCommonFragment playerFragment = (MediaPlayerCommonFragment) activity.findMediaPlayerFragment();
                        if (playerFragment != null) {
                            activity.updateFavoriteIcon(playerFragment.getEpisodeHolder());
                        }
                    }
                }
            }
        });
    }

    public static boolean isFavorite(EpisodeHolder holder) {
        if (mXmlContentFavorite == null) {
            return false;
        }

        // The first Favorite whose channel refId, channelId and program id all equal the holder's
        // wins, and its FavId is copied into the holder so requestDelFavorite can send it.
        List<XmlDom> xmlFav = mXmlContentFavorite.tags("Favorite");
        for (XmlDom xmlFavorite : xmlFav) {
            XmlDom xmlChannel = xmlFavorite.tag("Channel");
            XmlDom xmlProgram = xmlFavorite.tag("Program");

            // A non-numeric FavId, FavType or channelId throws NumberFormatException out of this
            // method.
            int favID = Integer.parseInt(xmlFavorite.text("FavId"));
            int favType = Integer.parseInt(xmlFavorite.text("FavType"));
            int idCh = Integer.parseInt(xmlChannel.text("channelId"));
            String chRefId = xmlChannel.text("refId");
            int idPg = 0;
            // FavType 1 is a program favorite; other types only match on the channel
            if (favType == 1)
                try {
                    // A missing or unparsable programId leaves idPg 0. For example, FavType 1 with
                    // programId "42" matches a holder with idPg 42, while FavType 2 keeps 0 and
                    // matches only a holder whose idPg is 0.
                    idPg = Integer.parseInt(xmlProgram.text("programId"));
                } catch (Exception ex) {
                }

            if (holder.chRefId.equals(chRefId)
                    && holder.idCh == idCh && holder.idPg == idPg) {
                holder.favID = favID;
                return true;
            }
        }

        return false;
    }

    public static void requestAddFavorite(final Activity activity, EpisodeHolder holder) {
        requestAddFavorite(activity, holder, null);
    }

    public static void requestAddFavorite(final Activity act, EpisodeHolder holder, final ImageView favIcon) {
        if (TCAccount.getMemberID().equals("0")) {
            Utils.showNotifyToast(act, R.string.title_please_login);
            return;
        }

        int objId = 0;
        int objType = 0;
        // A positive program id sends the program with objectType 1; otherwise the channel id goes
        // with type 0, e.g. idPg 0 and idCh 7 send objectId 7, objectType 0.
        if (holder.idPg > 0) {
            objId = holder.idPg;
            objType = 1;
        } else {
            objId = holder.idCh;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", "AIS");
        params.put("userId", TCAccount.getMemberID());
        params.put("objectId", objId);
        params.put("objectType", objType);

        AQuery aq = new AQuery(act);

        aq.ajax(URL_API_FAVORITE_ADD, params, XmlDom.class, new AjaxCallback<XmlDom>() {
            public void callback(String url, XmlDom node, AjaxStatus status) {
                if (node != null && status.getCode() != AjaxStatus.NETWORK_ERROR) {
                    // Any retCode other than "1" skips the icon change, reload and toast.
                    if (!node.text("retCode").equals("1"))
                        return;

                    if (favIcon != null)
                        favIcon.post(new Runnable() {
                            public void run() {
                                favIcon.setImageResource(R.drawable.icon_favorite_on);
                            }
                        });
                    // Reloading refreshes the cache so later isFavorite calls see the new entry.
                    reloadXmlFavorite(act);
                    Utils.showNotifyToast(act, R.string.msg_favorite_added);
                }
            }
        });
    }

    public static void requestDelFavorite(final Activity activity, EpisodeHolder holder) {
        requestDelFavorite(activity, holder, null);
    }

    public static void requestDelFavorite(final Activity act, EpisodeHolder holder, final ImageView favIcon) {
        if (TCAccount.getMemberID().equals("0")) {
            Utils.showNotifyToast(act, R.string.title_please_login);
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", "AIS");
        params.put("userId", TCAccount.getMemberID());
        // Deletion is keyed by favID, which isFavorite sets on a match; a holder never matched
        // there sends whatever favID it already had.
        params.put("objectId", holder.favID);

        AQuery aq = new AQuery(act);
        aq.ajax(URL_API_FAVORITE_DEL, params, XmlDom.class, new AjaxCallback<XmlDom>() {
            public void callback(String url, XmlDom node, AjaxStatus status) {
                if (node != null && status.getCode() != AjaxStatus.NETWORK_ERROR) {
                    if (!node.text("retCode").equals("1"))
                        return;

                    if (favIcon != null)
                        favIcon.post(new Runnable() {
                            public void run() {
                                favIcon.setImageResource(R.drawable.icon_favorite);
                            }
                        });
                    reloadXmlFavorite(act);
                    Utils.showNotifyToast(act, R.string.msg_favorite_deleted);
                }
            }
        });
    }

    private static void updateMediaPlayerFavoriteIcon(Activity activity) {}
}
