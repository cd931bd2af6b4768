/*
 * Keeps the signed-in member's profile in static fields, copies those fields to and from the
 * default SharedPreferences, and runs the sign-in flow. A login or register call authorizes
 * through TCAccountHandle with AQuery and fetches the profile JSON, then copies fields into the
 * statics. It then rebuilds the profile as an InputWithMember XML document and posts it to the
 * member-create endpoint. The session is marked logged in and saved only when that reply's retCode
 * is not "0". The statics start at logged-out defaults, so loadAccountPreference should run before
 * the getters are relied on. Logout revokes authorization, resets every field and persists the
 * reset.
 */
package net.evvotec.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.evvotec.app.dopa.MyApplication;
import net.evvotec.app.dopa.R;
import net.evvotec.app.dopa.WebViewActivity;
import net.evvotec.util.Utils;

import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Every member is static, so one account session is shared by the whole process and by every
 * activity that calls in.
 */
public class TCAccount {

	/**
	 * Logged-out defaults; the string "0" marks an absent ID, and isUserStillLogin and
	 * requestTCAccountProfile test for exactly that value.
	 */
	public static String mUserUID = "0";
	public static String mUserMemberID = "0";
	public static String mUserFacebookID = "0";
	public static String mUserEmail = "";
	public static String mUserDisplayName = "OFFLINE";
	public static String mFullName = "";
	public static String mFirstName = "";
	public static String mLastName = "";
	public static String mUserGender = "";
	public static String mUserBirthDate = "";
	public static String mUserPictureUrl = "";
	public static String mUserIDCard = "";
	public static String mUserAddress = "";
	public static String mUserCity = "";
	public static String mUserState = "";
	public static String mUserCountry = "";
	public static String mUserPostCode = "";
	public static String mUserMobile = "";
	public static String mUserPhone = "";
	/**
	 * Becomes true only after member creation succeeds; logout clears it, and so does the start of
	 * each profile response.
	 */
	public static boolean mUserStillLogin = false;
	public static int mUserPoints = 0;

	public static final String TAG = "TCAccount";

    /* consumer credentials for the account service */
    public static final String TCACCOUNT_CONSUMER_KEY = "key";
    public static final String TCACCOUNT_CONSUMER_SECRET = "secret";

    /* authorization url */
    public static final String TCACCOUNT_REQUEST_PROFILE_URL = "https://accounts.example/api/profile/get/me";
	public static final String TCACCOUNT_REQUEST_EDIT_PROFILE_URL = "http://accounts.example/en/OAuth/Edit";
	public static final String TCACCOUNT_REQUEST_CHANGE_PASSWORD_URL = "http://accounts.example/en/OAuth/ChangePassword";
	public static final String MULTISCREEN_REQUEST_CREATE_MEMBER_URL = "https://members.example/api/member/create";

	/**
	 * Preference keys; loadAccountPreference and saveAccountPreference must pair each field with
	 * the same key, or a value will not survive a restart.
	 */
	private static final String USER_STILL_LOGIN = "USER_STILL_LOGIN";
	private static final String USER_MEMBER_POINTS = "USER_MEMBER_POINTS";
	private static final String USER_MEMBER_ID = "USER_MEMBER_ID";
	private static final String USER_USER_UID = "USER_USER_UID";
	private static final String USER_FACEBOOK_ID = "USER_FACEBOOK_ID";
	private static final String USER_EMAIL = "USER_EMAIL";
	private static final String USER_DISPLAY_NAME = "USER_DISPLAY_NAME";
	private static final String USER_FULLNAME = "USER_FULLNAME";
	private static final String USER_FIRSTNAME = "USER_FIRSTNAME";
	private static final String USER_LASTNAME = "USER_LASTNAME";
	private static final String USER_GENDER = "USER_GENDER";
	private static final String USER_BIRTHDATE = "USER_BIRTHDATE";
	private static final String USER_PICTURE_URL = "USER_PICTURE_URL";
	private static final String USER_IDCARD = "USER_IDCARD";
	private static final String USER_ADDRESS = "USER_ADDRESS";
	private static final String USER_CITY = "USER_CITY";
	private static final String USER_STATE = "USER_STATE";
	private static final String USER_COUNTRY = "USER_COUNTRY";
	private static final String USER_POSTCODE = "USER_POSTCODE";
	private static final String USER_MOBILE = "USER_MOBILE";
	private static final String USER_PHONE = "USER_PHONE";

	/**
	 * Activity from the latest profile request; the asynchronous callbacks use it for toasts and
	 * for the second AQuery, because the method's own parameter is not kept.
	 */
	private static Activity appAct;

	/**
	 * Turns off the window's indeterminate progress indicator; it is called when a flow finishes
	 * or fails.
	 */
	private static void hideWorkingBar(Activity act) {
		act.setProgressBarIndeterminate(false);
		act.setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * The bar is hidden on the given activity, but the toast goes through appAct, the activity
	 * saved by the last profile request.
	 */
	private static void notifyProcessFailed(Activity act) {
		hideWorkingBar(act);
		Utils.showNotifyToast(appAct, R.string.msg_process_failed_try_again);
	}
	
	/**
	 * Missing keys fall back to logged-out values. A store that was never written yields the
	 * display name "You Offline", while logout writes "OFFLINE".
	 */
	public static void loadAccountPreference() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		mUserStillLogin = sharedPref.getBoolean(USER_STILL_LOGIN, false);
		mUserPoints = sharedPref.getInt(USER_MEMBER_POINTS, 0);
		
		mUserMemberID = sharedPref.getString(USER_MEMBER_ID, "0");
		mUserUID = sharedPref.getString(USER_USER_UID, "0");
		mUserFacebookID = sharedPref.getString(USER_FACEBOOK_ID, "0");
		mUserEmail = sharedPref.getString(USER_EMAIL, "");
		mUserDisplayName = sharedPref.getString(USER_DISPLAY_NAME, "You Offline");
		mUserPictureUrl = sharedPref.getString(USER_PICTURE_URL, "");
		mFullName = sharedPref.getString(USER_FULLNAME, "");
		mFirstName = sharedPref.getString(USER_FIRSTNAME, "");
		mLastName = sharedPref.getString(USER_LASTNAME, "");
		mUserGender = sharedPref.getString(USER_GENDER, "");
		mUserBirthDate = sharedPref.getString(USER_BIRTHDATE, "");
		mUserIDCard = sharedPref.getString(USER_IDCARD, "");
		mUserAddress = sharedPref.getString(USER_ADDRESS, "");
		mUserCity = sharedPref.getString(USER_CITY, "");
		mUserState = sharedPref.getString(USER_STATE, "");
		mUserCountry = sharedPref.getString(USER_COUNTRY, "");
		mUserPostCode = sharedPref.getString(USER_POSTCODE, "");
		mUserMobile = sharedPref.getString(USER_MOBILE, "");
		mUserPhone = sharedPref.getString(USER_PHONE, "");
	}

	/**
	 * commit() writes synchronously on the calling thread, so the stored values match the statics
	 * when this returns.
	 */
	public static void saveAccountPreference() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(USER_STILL_LOGIN, mUserStillLogin);
		editor.putInt(USER_MEMBER_POINTS, mUserPoints);
		
		editor.putString(USER_MEMBER_ID, mUserMemberID);
		editor.putString(USER_USER_UID, mUserUID);
		editor.putString(USER_FACEBOOK_ID, mUserFacebookID);
		editor.putString(USER_EMAIL, mUserEmail);
		editor.putString(USER_DISPLAY_NAME, mUserDisplayName);
		editor.putString(USER_PICTURE_URL, mUserPictureUrl);
		editor.putString(USER_FULLNAME, mFullName);
		editor.putString(USER_FIRSTNAME, mFirstName);
		editor.putString(USER_LASTNAME, mLastName);
		editor.putString(USER_GENDER, mUserGender);
		editor.putString(USER_BIRTHDATE, mUserBirthDate);
		editor.putString(USER_IDCARD, mUserIDCard);
		editor.putString(USER_ADDRESS, mUserAddress);
		editor.putString(USER_CITY, mUserCity);
		editor.putString(USER_STATE, mUserState);
		editor.putString(USER_COUNTRY, mUserCountry);
		editor.putString(USER_POSTCODE, mUserPostCode);
		editor.putString(USER_MOBILE, mUserMobile);
		editor.putString(USER_PHONE, mUserPhone);
		
		editor.commit();
	}

	/**
	 * Authorization is revoked before the fields are cleared. Saving afterwards means the next
	 * loadAccountPreference also sees a logged-out user.
	 */
	public static void setAccountLogout(Activity act) {
		// clear account authorization if still present
        final TCAccountHandle handle = new TCAccountHandle(act, TCACCOUNT_CONSUMER_KEY, TCACCOUNT_CONSUMER_SECRET);
        if(handle.authenticated()){
        	handle.unauth();
        }
        
		// finally
		mUserStillLogin = false;
		mUserPoints = 0;
		mUserMemberID = "0";
		mUserUID = "0";
		mUserFacebookID = "0";
		mUserEmail = "";
		mUserDisplayName = "OFFLINE";
		mUserPictureUrl = "";
		mFullName = "";
		mFirstName = "";
		mLastName = "";
		mUserGender = "";
		mUserBirthDate = "";
		mUserIDCard = "";
		mUserAddress = "";
		mUserCity = "";
		mUserState = "";
		mUserCountry = "";
		mUserPostCode = "";
		mUserMobile = "";
		mUserPhone = "";
		saveAccountPreference();
	}

	public static boolean isUserStillLogin() {
		// Both conditions are needed. For example, after a failed create-member reply the flag
		// stays false even though mUserMemberID may already hold a server value, so this returns
		// false; a true flag with ID "0" is also rejected.
		return mUserStillLogin && !mUserMemberID.equals("0");
	}

	public static String getMemberID() {
		return mUserMemberID;
	}

	public static int getUserPoints() {
		return mUserPoints;
	}

	/**
	 * The new total is persisted at once, so it survives a restart without a separate save call.
	 */
	public static void setUserPoints(Activity act, int points) {
		mUserPoints = points;
		saveAccountPreference();
	}

	public static String getMemberUID() {
		return mUserUID;
	}

	public static String getUserFacebookId() {
		return mUserFacebookID;
	}

	public static String getUserEmail() {
		return mUserEmail;
	}

	public static String getUserDisplayName() {
		return mUserDisplayName;
	}

	public static String getUserFirstName() {
		return mFirstName;
	}

	public static String getUserLastName() {
		return mLastName;
	}

	public static String getUserGender() {
		return mUserGender;
	}

	public static String getUserBirthDate() {
		return mUserBirthDate;
	}

	public static String getUserPictureUrl() {
		return mUserPictureUrl;
	}

	public static String getUserAddress() {
		return mUserAddress;
	}

	public static String getUserPostcode() {
		return mUserPostCode;
	}

	public static String getUserMobile() {
		return mUserMobile;
	}

	/**
	 * Login and register run the same request; the account service decides which screen the user
	 * sees.
	 */
	public static void doUserLogin(Activity act) {
		requestTCAccountProfile(act);
	}

	public static void doUserRegister(Activity act) {
		requestTCAccountProfile(act);
	}

	public static void doUserEditProfile(Activity act) {
		requestTCAccountEditProfile(act);
	}

	public static void doUserChangePassword(Activity act) {
		requestTCAccountChangePassword(act);
	}

	// JSON value escaped for use as XML element text
	private static String xmlText(JSONObject json, String key)
	{
		// htmlEncode escapes markup characters so profile text cannot break the XML, e.g. "A&B"
		// becomes "A&amp;B".
		String value = Utils.jsonGetText(json, key);
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Builds the member-create payload from profile JSON fields and parses it with XmlDom. It
	 * returns null when the text is not well-formed XML, and the caller treats that as a failed
	 * login.
	 */
	public static XmlDom convertMemberProfile (JSONObject json)
	{
		XmlDom dom = null;
		
		String text = "";
		
		text += "<InputWithMember>" + "\n" +
			          "<tcaccount_id>"      + xmlText(json, "Id") + "</tcaccount_id>" + "\n" +
			          "<username>"          + xmlText(json, "Username") + "</username>" + "\n" +
			          "<first_name>"        + xmlText(json, "FirstName") + "</first_name>" + "\n" +
			          "<last_name>"         + xmlText(json, "LastName") + "</last_name>" + "\n" +
			          "<birth_date>"        + xmlText(json, "BirthDate") + "</birth_date>" + "\n" +
			          "<gender>"            + xmlText(json, "Gender") + "</gender>" + "\n" +
			          "<email>"             + xmlText(json, "EmailAddress") + "</email>" + "\n";
		// An empty mobile number is sent as the literal 0 rather than as an empty element.
		if (!Utils.jsonGetText(json, "MobileNo").equals(""))
			text +=     "<mobile_no>"         + xmlText(json, "MobileNo") + "</mobile_no>" + "\n";
		else
			text +=     "<mobile_no>0</mobile_no>" + "\n";
		// The country element is fixed text and does not come from the JSON.
		text +=   "<contact_address>"   + xmlText(json, "StreetAddress") + "</contact_address>" + "\n" +
			          "<city>"              + xmlText(json, "City") + "</city>" + "\n" + 
			          "<state>"             + xmlText(json, "Province") + "</state>" + "\n" +
			          "<country>Thailand</country>" + "\n" +
		              "<zip>"               + xmlText(json, "PostCode") + "</zip>" + "\n" +
		              "<url_image>"         + xmlText(json, "AvatarUrl") + "</url_image>" + "\n" + 
			      "</InputWithMember>" + "\n";
		
		// A SAXException is logged and turned into a null result instead of being thrown.
		try {
			dom = new XmlDom(text);
		} catch (SAXException e) {
			e.printStackTrace();
			dom = null;
		}
	
		return dom;
	}
	
    /**
     * Stores act in appAct first, so the callbacks below can reach an activity after this method
     * has returned.
     */
    private static void requestTCAccountProfile(final Activity act) {
    	appAct = act;
    	
    	// The loading bar is shown only for a fresh login, when no member ID is stored yet.
    	if (getMemberID().equals("0")) // new login
    	{
    		final ProgressBar progressbar = (ProgressBar)act.findViewById(R.id.progressbar_loading);
    		if (progressbar != null)
    		{
	    		progressbar.setVisibility(View.VISIBLE);
	    		Animation fadePanel = AnimationUtils.loadAnimation(act, android.R.anim.fade_out);
	    		fadePanel.setDuration(500);
	    		final Animation fadePanelFinal = fadePanel; 
	    		// The bar fades and hides after 3000 ms whatever the request's outcome, so it
	    		// never waits on the network callbacks.
	    		progressbar.postDelayed(new Runnable() {
					public void run() 
					{
						progressbar.setAnimation(fadePanelFinal);
						progressbar.setVisibility(View.GONE);
					}
				}, 3000);
    		}
    	}
    	
        // authorize
        final TCAccountHandle handle = new TCAccountHandle(act, TCACCOUNT_CONSUMER_KEY, TCACCOUNT_CONSUMER_SECRET);
        final AQuery aq = new AQuery(act);
        // auth(handle) makes AQuery run the account authorization before fetching the profile, and
        // the JSON result arrives in the callback below.
        aq.auth(handle).ajax(TCACCOUNT_REQUEST_PROFILE_URL, JSONObject.class, new AjaxCallback<JSONObject>(){
 
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
            	// A null body and status code -101 are both handled as failure: authorization is
            	// dropped so the next attempt starts fresh.
            	if (json == null || status.getCode() == -101)
            	{
            		handle.unauth();
            		notifyProcessFailed(appAct);
            		return;
            	}

    		    // authorize certainly
        		if (handle.getToken() == null)
        		{
        			handle.unauth();
        			notifyProcessFailed(appAct);
        			return;
        		}
        		
            	// app's act has been released
            	if (appAct == null){
            		notifyProcessFailed(appAct);
            		return;
            	}

        		// process result data
    			mUserStillLogin = false;
    			mUserPoints = 0;
    			mUserMemberID = "0";
    			mUserUID = "0";
    			mUserFacebookID = "0";
    			
            	try {
                	mUserDisplayName = Utils.jsonGetText(json, "Username");
                	mFullName = Utils.jsonGetText(json, "Fullname");
                	mFirstName = Utils.jsonGetText(json, "FirstName");
                	mLastName = Utils.jsonGetText(json, "LastName");
                	mUserEmail = Utils.jsonGetText(json, "EmailAddress");
                	mUserPictureUrl = Utils.jsonGetText(json, "AvatarUrl");
                	// The avatar URL arrives percent-encoded and is decoded as UTF-8. An exception
                	// here or in the lookups above aborts the login.
                	mUserPictureUrl = URLDecoder.decode(mUserPictureUrl, "UTF-8");
                	mUserGender = Utils.jsonGetText(json, "Gender");
           		} catch(Exception e) {
           			handle.unauth();
           			notifyProcessFailed(appAct);
           			return;
           		}
            	
            	// get user points
            	try {
            		// Points are optional: a missing or non-numeric value leaves mUserPoints at
            		// the 0 set above without failing the login.
            		mUserPoints = Integer.parseInt(Utils.jsonGetText(json, "Points"));
        		} catch(Exception e) {}
            	
            	// convert TCAccount data to TC Multiscreen XmlDom data
            	XmlDom dom = convertMemberProfile(json);
            	if (dom == null){
            		handle.unauth();
            		notifyProcessFailed(appAct);
            		return;
            	}
            	
        		// create member
        		AQuery aqCreateMember = new AQuery(appAct);
        		String createMemberUrl = MULTISCREEN_REQUEST_CREATE_MEMBER_URL;
        		String xml = dom.toString();
        		Map<String, String> params = new HashMap<String, String>();
        		// AQuery sends the request as a POST because a params map is given; the serialized
        		// XML travels under the key %entity.
        		params.put("%entity", xml);
        		aqCreateMember.ajax(createMemberUrl, params, XmlDom.class, new AjaxCallback<XmlDom>() {

            		@Override
            		public void callback(String url, XmlDom xml, AjaxStatus status) {

            			// The same null and -101 checks as the profile request apply, and failure
            			// here also drops authorization.
            			if (xml == null || status.getCode() == -101)
            			{
                    		handle.unauth();
            				notifyProcessFailed(appAct);
            				return;
            			}
            			
            			// memberid and uid are assigned before retCode is checked. When retCode is
            			// "0" they keep the server's values, but nothing is saved and the login
            			// flag stays false.
            			String retCode = xml.text("retCode");
            			mUserMemberID = xml.text("memberid");
            			mUserUID = xml.text("uid");
            			
            			if (retCode.equals("0"))
            			{
                    		handle.unauth();
            				notifyProcessFailed(appAct);
            				return;
            			}
            			
            			// Success path: the flag is set before saving, so the persisted state and
            			// isUserStillLogin agree that the user is logged in.
            			mUserStillLogin = true;
            	    	saveAccountPreference();
            			hideWorkingBar(appAct);
            			Utils.showNotifyToast(appAct, R.string.msg_logged_in);
            		}
        		});
            }
        });
    }
    
    /**
     * Opens the account's edit page in WebViewActivity with OAuth enabled and the navigator
     * hidden. The working bar is cleared right after launch because no result comes back here.
     */
    private static void requestTCAccountEditProfile (Activity act) 
    {
		// call activity for oauth
		Intent i = new Intent(act, WebViewActivity.class);
		i.putExtra("title", act.getString(R.string.title_profile));
		i.putExtra("linkUrl", TCACCOUNT_REQUEST_EDIT_PROFILE_URL);
		i.putExtra("showNavigator", false);
		i.putExtra("useOAuth", true);
		act.startActivity(i);
		hideWorkingBar(act);
    }

    /**
     * Same launch as the edit-profile request, pointed at the change-password page with its own
     * title; the stored profile is not refreshed afterwards.
     */
    private static void requestTCAccountChangePassword (Activity act)
    {
		// call activity for oauth
		Intent i = new Intent(act, WebViewActivity.class);
		i.putExtra("title", act.getString(R.string.title_change_password));
		i.putExtra("linkUrl", TCACCOUNT_REQUEST_CHANGE_PASSWORD_URL);
		i.putExtra("showNavigator", false);
		i.putExtra("useOAuth", true);
		act.startActivity(i);
		hideWorkingBar(act);
    }

}
