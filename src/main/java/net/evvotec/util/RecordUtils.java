/*
 * Keeps a shared, XML-shaped list of which channels have recording enabled, and sends list, enable
 * and disable requests to the recording API. Each JSON response goes through
 * convertRecordResultJsonToXml into a RecordedChannels document, is stored in the static
 * mXmlContentRecord, and is then handed to postXmlRecord. When a list response does not parse as a
 * JSON object, reloadXmlRecord falls back to reloadXmlRecordAsString. The counting, quota and
 * deprecated lookup methods read that shared document, so their answers reflect the last converted
 * response, and a null document counts as nothing recorded. Quota is checked against
 * mMaxRecordCount before an enable request is sent.
 */
package net.evvotec.util;

import android.app.Activity;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.evvotec.app.dopa.Globals;
import net.evvotec.app.dopa.R;
import net.evvotec.lib.AlertDialogFragment;
import net.evvotec.lib.TCAccount;
import net.evvotec.lib.media.util.EpisodeHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Used to manage the recording info with API
 */
public class RecordUtils {
    public static final String TAG = "RecordUtils";
    /**
     * Shared by every caller and replaced as a whole on each converted response. It is null until
     * the first load, after the logged-out guard, or whenever conversion fails.
     */
    public static XmlDom mXmlContentRecord;
    public static final int DEFAULT_MAX_RECORD_COUNT = 10;
    /**
     * setMaxRecordQuota keeps this positive: 0 or -3 become the default 10, while 15 is stored as
     * 15.
     */
    public static int mMaxRecordCount = DEFAULT_MAX_RECORD_COUNT;
    public static final int MAX_RECORD_DAYS = 8;

    public static XmlDom getXmlContentRecord() {
        return mXmlContentRecord;
    }
    public static void setXmlContentRecord(XmlDom xmlContentRecord) {
        mXmlContentRecord = xmlContentRecord;
    }

    public static void setMaxRecordQuota(int count) {
        mMaxRecordCount = count <= 0 ? DEFAULT_MAX_RECORD_COUNT : count;
    }

    public static int getMaxRecordQuota() {
        return mMaxRecordCount;
    }

    // it will convert the API output JSON to the format of Record Info
    public static XmlDom convertRecordResultJsonToXml(JSONObject json) {
        // Builds one RecordedChannel element per list_record entry. For example,
        // {"channel":"x","record":"enabled"} yields channel_ref x and is_recorded true, and any
        // record value other than "enabled" yields false.
        String strXml = "";
        try {
            // A missing or non-array list_record throws JSONException, so the method returns null.
            // Callers assign that null straight to the shared list.
            JSONArray jsonArray = json.getJSONArray("list_record");

            strXml += "<RecordedChannels>\n";
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String channelRef = Utils.jsonGetText(obj, "channel").trim();
                String strIsRecord = Utils.jsonGetText(obj, "record").trim();
                String isRecord = strIsRecord.equals("enabled") ? "true" : "false";
                strXml += "<RecordedChannel>\n";
                // Every entry carries the current set-top box address from Globals, not a value
                // from the response.
                strXml += "<ip_client>" + Globals.getStbIpAddress() + "</ip_client>\n";
                strXml += "<channel_ref>" + channelRef + "</channel_ref>\n";
                strXml += "<is_recorded>" + isRecord + "</is_recorded>\n";
                strXml += "</RecordedChannel>\n";
            }
            strXml += "</RecordedChannels>\n";

            return new XmlDom(strXml);
        } catch (JSONException e) {
        } catch (SAXException e) {
        }
        // Reached after either parse failure. Once stored, a null document makes
        // countChannelRecorded return 0 and the deprecated isRecorded return false.
        return null;
    }

    public static void reloadXmlRecord(final Activity act) {
        AQuery aq = new AQuery(act);
        // Appending the current Date text makes each request URL distinct, so AQuery's URL-keyed
        // cache cannot hand back an earlier list.
        String recordUrl = Globals.getRecordApiUrl() +
                "?action=list_record&" + (new Date()).toString();
        // A member id of "0" is handled as logged out: no request is sent, the cache entry for
        // this URL is dropped and the shared list is cleared.
        if (TCAccount.getMemberID().equals("0")) {
            aq.invalidate(recordUrl); // remove old XmlDom from cache
            mXmlContentRecord = null;
            return;
        }

        // 60000 is the AQuery cache expiry in milliseconds.
        aq.ajax(recordUrl, JSONObject.class, 60000, new AjaxCallback<JSONObject>() {

            public void callback(String url, JSONObject json, AjaxStatus status) {
                // On a network error the previous list is kept as it was.
                if (status.getCode() == AjaxStatus.NETWORK_ERROR)
                    return;
                if (json == null) {
                    // A null body without a network error means the reply could not be read as a
                    // JSON object, for example a bare array, so it is fetched again as text.
                    reloadXmlRecordAsString(act); // fall back to reading the response as text
                    return;
                }

                // Conversion may yield null, which is stored and posted all the same.
                mXmlContentRecord = convertRecordResultJsonToXml(json);
                postXmlRecord(act, mXmlContentRecord);
            }
        });
    }

    // reads the record list as plain text and wraps it into a JSON object
    // with a "list_record" entry before converting it
    public static void reloadXmlRecordAsString(final Activity act) {
        // Uses the same logged-out guard and time-stamped URL as reloadXmlRecord.
        AQuery aq = new AQuery(act);
        String recordUrl = Globals.getRecordApiUrl() +
                "?action=list_record&" + (new Date()).toString();
        if (TCAccount.getMemberID().equals("0")) {
            aq.invalidate(recordUrl); // remove old XmlDom from cache
            mXmlContentRecord = null;
            return;
        }

        aq.ajax(recordUrl, String.class, 60000, new AjaxCallback<String>() {

            public void callback(String url, String resultText, AjaxStatus status) {
                if (status.getCode() == AjaxStatus.NETWORK_ERROR || resultText == null)
                    return;

                // Null was already returned on, so only blank text is replaced here. " null "
                // makes list_record JSON null, conversion then returns null and the shared list is
                // cleared. A body such as [{"channel":"a","record":"enabled"}] becomes {
                // "result":"OK", "list_record": [...] }.
                resultText = !((resultText == null) || (resultText.trim().isEmpty())) ?
                        resultText : " null ";
                String strResultRecord =
                        "{ \"result\":\"OK\", \"list_record\": " + resultText + " }";
                JSONObject jsonResult = null;
                try {
                    jsonResult = new JSONObject(strResultRecord);
                    mXmlContentRecord = convertRecordResultJsonToXml(jsonResult);
                    postXmlRecord(act, mXmlContentRecord);
                } catch (JSONException e) {}
            }
        });
    }

    /**
     * Sends appId and the current member id as request parameters and reads the reply as XML. The
     * callback returns early on a network error or an empty reply.
     */
    public static void postXmlRecord(Activity activity, XmlDom xmlDom) {
        String postPath = "http://multiscreen.example/api/BroadcastClient/Post";


        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", "YOUR_APP_ID");
        params.put("userId", TCAccount.getMemberID());
        AjaxCallback cb = new AjaxCallback<XmlDom>() {
            public void callback(String url, XmlDom xmlDom, AjaxStatus status) {
                if (status.getCode() == AjaxStatus.NETWORK_ERROR || xmlDom == null)
                    return;
                if (xmlDom.text("retCode") != null)
                    if (xmlDom.text("retCode").equals("1")); // success
            }};

        AQuery aq = new AQuery(activity);
        aq.ajax(postPath, params, XmlDom.class, cb);
    }

    /**
     * Reads the recordEnable flag of the channel holder Globals keeps for idCh, not the XML list.
     * An unknown channel gives false.
     */
    public static boolean isRecorded(EpisodeHolder eHolder) {
        if (Globals.getChannelHolder(eHolder.idCh) == null)
            return false;
        return Globals.getChannelHolder(eHolder.idCh).recordEnable;
    }

    @Deprecated
    public static boolean isRecorded(String channelRef) {
        // A match needs both is_recorded equal to "true" and an exact channel_ref match.
        if (mXmlContentRecord == null)
            return false;

        for (XmlDom channel : mXmlContentRecord.tags("RecordedChannel")) {
            String itemChannelRef = channel.text("channel_ref");
            if (channel.text("is_recorded").equals("true") && itemChannelRef.equals(channelRef))
                return true;
        }

        return false;
    }

    /**
     * Counts only entries marked "true": entries true, false, true give 2. A null list gives 0.
     */
    public static int countChannelRecorded() {
        int result = 0;
        if (mXmlContentRecord == null)
            return 0;

        for (XmlDom channel : mXmlContentRecord.tags("RecordedChannel")) {
            if (channel.text("is_recorded").equals("true"))
                result++;
        }

        return result;
    }

    public static boolean isRecordQuotaFull() {
        // The quota is full once the count reaches the quota. With the default 10, ten enabled
        // channels are full and nine are not.
        return (countChannelRecorded() >= mMaxRecordCount);
    }

    public static void requestAddRecord(final Activity act, final EpisodeHolder eHolder) {
        // Same as the three-argument form, with no icon to update.
        requestAddRecord(act, eHolder, null);
    }

    public static void requestAddRecord(final Activity act,
                                        final EpisodeHolder eHolder,
                                        final ImageView imgViewIcon) {
        // The login check runs before the quota check, so a logged-out user sees the login toast
        // rather than the quota dialog.
        if (TCAccount.getMemberID().equals("0")) {
            Utils.showNotifyToast(act, R.string.title_please_login);
            return;
        }

        // check quota full before requesting
        if (isRecordQuotaFull()) {
            // The quota test uses the cached list, which may be stale or null; null counts as 0.
            doAlertRecordQuotaFull(act);
            return;
        }

        AQuery aq = new AQuery(act);
        // The channel id comes from Globals.getApiChRefId, and the Date suffix keeps the URL
        // uncached.
        final String recordUrlAdd = Globals.getRecordApiUrl() +
                "?action=enable_record&channel=" +
                Globals.getApiChRefId(eHolder) + "&" +
                (new Date()).toString();
        aq.ajax(recordUrlAdd, JSONObject.class, 60000, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (status.getCode() == AjaxStatus.NETWORK_ERROR)
                    return;

                if (json == null)
                    return; // no result, do nothing
                // The response replaces the shared list. A response without a list_record array
                // converts to null and clears it.
                mXmlContentRecord = convertRecordResultJsonToXml(json);
                postXmlRecord(act, mXmlContentRecord);

                // A result of "!OK" gets the quota-full dialog, even when the local count was
                // below quota.
                if (Utils.jsonGetText(json, "result").equals("!OK")) {
                    doAlertRecordQuotaFull(act);
                } else if (Utils.jsonGetText(json, "result").equals("OK") &&
                        imgViewIcon != null) {
                    // The icon and toast change only if Globals' channel holder now reports
                    // recording on. isRecorded(EpisodeHolder) does not read the list just
                    // converted.
                    imgViewIcon.post(new Runnable() {
                        @Override
                        public void run() {
                            if (RecordUtils.isRecorded(eHolder)) {
                                imgViewIcon.setImageResource(R.drawable.icon_record_on);
                                Utils.showNotifyToast(act, R.string.msg_record_added);
                            }
                        }
                    });
                }
            }
        });
    }

    public static void requestDelRecord(final Activity act, final EpisodeHolder eHolder) {
        requestDelRecord(act, eHolder, null);
    }

    public static void requestDelRecord(final Activity act,
                                        final EpisodeHolder eHolder,
                                        final ImageView imgViewIcon) {
        if (TCAccount.getMemberID().equals("0")) {
            Utils.showNotifyToast(act, R.string.title_please_login);
            return;
        }

        AQuery aq = new AQuery(act);
        final String recordUrlDel = Globals.getRecordApiUrl() +
                "?action=disable_record&channel=" +
                Globals.getApiChRefId(eHolder) + "&" +
                (new Date()).toString();
        // Same flow as the enable request, with the disable action and no quota check.
        aq.ajax(recordUrlDel, JSONObject.class, 60000, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (status.getCode() == AjaxStatus.NETWORK_ERROR)
                    return;

                if (json == null)
                    return; // no result, do nothing
                mXmlContentRecord = convertRecordResultJsonToXml(json);
                postXmlRecord(act, mXmlContentRecord);
                // There is no "!OK" branch here; only an "OK" result with an icon leads to a UI
                // update.
                if (Utils.jsonGetText(json, "result").equals("OK") && imgViewIcon != null) {
                    imgViewIcon.post(new Runnable() {
                        @Override
                        public void run() {
                            // Mirrors the enable case: the icon is reset only once the channel
                            // holder reports recording off.
                            if (!RecordUtils.isRecorded(eHolder)) {
                                imgViewIcon.setImageResource(R.drawable.icon_record);
                                Utils.showNotifyToast(act, R.string.msg_record_deleted);
                            }
                        }
                    });
                }
            }
        });
    }

    public static void doAlertRecordQuotaFull(Activity activity) {
        AlertDialogFragment alertDf = AlertDialogFragment.newInstance(
                R.string.title_record_quota_full,
                R.string.msg_record_quota_full
        );
        // The tag names the dialog fragment in the activity's FragmentManager.
        alertDf.show(activity.getFragmentManager(), "record_quota_full");
    }
}
