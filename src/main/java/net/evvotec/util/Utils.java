/*
 * Static helpers shared by the app's activities: dialogs, toasts and snackbars; network state and
 * Wi-Fi DHCP addresses; screen-size and TV guesses that drive orientation locks; date parsing and
 * formatting in a fixed +07:00 zone with a Thai-locale year rule; device identifiers; and an app
 * version check. Most methods are independent and work directly on the passed Activity or Context.
 * The network helpers form a chain: the active network is classified first, the DHCP record is
 * read only on connected Wi-Fi, and its packed integers are unpacked into byte arrays for the
 * address checks. The only mutable state is the cached installation id, read from or first created
 * in a file in the app's files directory under the class lock.
 */
package net.evvotec.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.service.MarketService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import net.evvotec.app.dopa.R;
import net.evvotec.lib.AlertDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the public constructor keeps no state.
 */
@SuppressWarnings("unused")
public class Utils {
	public static final boolean FORCE_USE_LARGE_TABLET = true;
	/**
	 * Default for lockDeviceOrientation(Activity): false lets tablets lock to landscape while
	 * other devices lock to portrait.
	 */
	public static final boolean FORCE_TABLET_USE_PORTRAIT_LAYOUT = false;
	
	/**
	 * Fixed zone for every parse and format of the XML date strings, so their results do not
	 * depend on the device's own zone.
	 */
	public static final TimeZone XML_TIME_ZONE = TimeZone.getTimeZone("GMT+07:00");
	public static final String FORMATED_XML_DATETIME = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMATED_XML_DATE = "yyyy-MM-dd";
	public static final String FORMAT_TIME = "HH:mm";
	public static final String FORMAT_YEAR_YYYY = "yyyy";
	public static final String FORMAT_YEAR_YY = "yy";
	public static final String FORMAT_SHORT_DATE_YYYY = "EEE d MMM yyyy";
	public static final String FORMAT_SHORT_DATE_YY = "EEE d MMM yy";
	/**
	 * File name, inside the app's files directory, of the file that stores the installation UUID.
	 */
	private static final String INSTALLATION_UUID = "INSTALLATION_UUID";
	/**
	 * Cache for getAppInstallationId; null until the first call reads or creates the file, then
	 * reused for the life of the process.
	 */
	private static String sInstallID = null;
	public Utils() {
		
	}
	/**
	 * Shows through the framework fragment manager (not the support one) under the tag "alert".
	 */
	public static void showAlertDialog(Activity activity, int titleResId, int messageResId) {
		AlertDialogFragment.newInstance(titleResId, messageResId).show(activity.getFragmentManager(), "alert");
	}
	public static void showAlertDialog(Activity activity, int titleResId, String message) {
		AlertDialogFragment.newInstance(titleResId, message).show(activity.getFragmentManager(), "alert");
	}
	/**
	 * The context must be an Activity; otherwise the cast throws and the outer catch only logs, so
	 * no toast appears. Posting to the UI thread lets background threads call this.
	 */
	public static void showNotifyToast(Context _ctx, int _msg) {
		try{
			final Context ctx = _ctx;
			final int msg = _msg;
			((Activity)ctx).runOnUiThread(new Runnable() {
			    @Override
			    public void run() {
			    	try{
			    		Toast toast = Toast.makeText(ctx, ctx.getResources().getText(msg), Toast.LENGTH_SHORT);
			    		toast.show();
			    	}catch (Exception e) {
				    	Log.e("run showNotifyToast", e.getMessage());
					}
			    }
			});			
		}catch (Exception e) {
	    	Log.e("showNotifyToast", e.getMessage());
		}
	}
	/**
	 * Unlike the resource-id overload there is no try here, so a non-Activity context throws
	 * ClassCastException to the caller.
	 */
	public static void showNotifyToast(final Context _ctx, final String _msg) {
		((Activity)_ctx).runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		    	Toast.makeText(_ctx, _msg, Toast.LENGTH_SHORT).show();
		    }
		});
	}
	/**
	 * Builds but does not show the snackbar; the caller calls show(). It is anchored on the
	 * activity's R.id.toolbar view, a long click on it dismisses it, and an action button is added
	 * only for a positive actionResId with a non-null listener.
	 */
	public static Snackbar getSnackbar(@NonNull final Activity activity, int msgResId, int duration, int actionResId, View.OnClickListener listener) {
		// The callback only defers to the superclass, so dismissal triggers nothing extra.
		final Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.toolbar), msgResId, duration).setCallback(new Snackbar.Callback() {
	        @Override
	        public void onDismissed(Snackbar snackbar, int event) {
	            super.onDismissed(snackbar, event);
	        }
	    });
		// Opaque white background, with the action text set to opaque green below.
		snackbar.getView().setBackgroundColor(0xFFFFFFFF);
		snackbar.getView().setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				snackbar.dismiss();
				return true;
			}
		});
		if (actionResId > 0 && listener != null) {
			snackbar.setActionTextColor(0xFF00FF00).setAction(actionResId, listener);
		}
		return snackbar;
	}
	/**
	 * Same as the resource-id overload above, but takes the message as literal text.
	 */
	public static Snackbar getSnackbar(@NonNull final Activity activity, String msg, int duration, int actionResId, View.OnClickListener listener) {
		final Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.toolbar), msg, duration).setCallback(new Snackbar.Callback() {
	        @Override
	        public void onDismissed(Snackbar snackbar, int event) {
	            super.onDismissed(snackbar, event);
	        }
	    });
		snackbar.getView().setBackgroundColor(0xFFFFFFFF);
		snackbar.getView().setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				snackbar.dismiss();
				return true;
			}
		});
		if (actionResId > 0 && listener != null) {
			snackbar.setActionTextColor(0xFF00FF00).setAction(actionResId, listener);
		}
		return snackbar;
	}

		/**
		 * Digests each signing certificate with the "SHA" algorithm and Base64-encodes the result.
		 * With several signatures only the last one's hash survives. "FAILED" is returned when the
		 * package lookup or the digest algorithm fails.
		 */
		public static final String getKeyHash4Facebook(Activity activity) {
			String strHexKeyHash = "FAILED";
			try {
			  PackageInfo info;
			  info = activity.getPackageManager().getPackageInfo(
					  activity.getPackageName(), PackageManager.GET_SIGNATURES);
			  for (Signature signature : info.signatures) {
			    MessageDigest sh = MessageDigest.getInstance("SHA");
			    sh.update(signature.toByteArray());
			    strHexKeyHash =	Base64.encodeToString(sh.digest(),	Base64.DEFAULT);
			  }
			} catch (PackageManager.NameNotFoundException e) {
			} catch (NoSuchAlgorithmException e) {
			}
			return strHexKeyHash;
		}

		@SuppressWarnings("deprecation")
		public static final boolean getNetworkOnlineStatus(Activity activity) {
			ConnectivityManager mConnMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnMgr.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
		
		@SuppressWarnings("deprecation")
		public static final String getCurrentNetworkType(Activity activity) {
			String	result = "none";
			ConnectivityManager mConnMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnMgr.getActiveNetworkInfo();
			// No active network maps to "none".
			if (info == null) {
				return result;
			}
			int type = info.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				return "wifi";
			}else if(type == ConnectivityManager.TYPE_MOBILE) {
				int subtype = info.getSubtype();
		        if (subtype == TelephonyManager.NETWORK_TYPE_GPRS) {
		        	result = "gprs";
					}else if(subtype == TelephonyManager.NETWORK_TYPE_EDGE) {
						result = "edge";
					}else if(subtype == TelephonyManager.NETWORK_TYPE_UMTS) {
						result = "3g";
					}else if(subtype == TelephonyManager.NETWORK_TYPE_HSDPA) {
						result = "3.5g";
					}else if(subtype == TelephonyManager.NETWORK_TYPE_HSUPA) {
						result = "3.5g";
					}else if(subtype == TelephonyManager.NETWORK_TYPE_HSPA) {
						result = "3.5g";
					}else if(subtype == TelephonyManager.NETWORK_TYPE_HSPAP) {
						result = "3.9g";
					}else if(subtype == TelephonyManager.NETWORK_TYPE_LTE) {
						result = "4g";
					}
				}
			return result;
		}
		/**
		 * Returns the DHCP record only while the active network is connected Wi-Fi; any other
		 * state gives null, and every caller below passes that null on.
		 */
		public static final DhcpInfo getWifiDhcpInfo(Activity activity) {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			WifiManager wm;
			if (info != null && info.isConnected()) {
				int type = info.getType();
				if (type == ConnectivityManager.TYPE_WIFI) {
					// The WifiManager is taken from the application context rather than from the
					// activity.
					wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					return wm.getDhcpInfo();
		    	}else {
					return null;
		    	}
			}else {
				return null;
			}
		}
		public static final byte[] getWifiBroadcastIPAddressRaw(Activity activity) {
			DhcpInfo d = getWifiDhcpInfo(activity);
			if (d == null) return null;
			int broadcast = (d.ipAddress & d.netmask) | ~d.netmask;
			byte[] quads = new byte[4];
			// DhcpInfo packs the first octet in the lowest byte, so taking the low byte first puts
			// the octets in dotted order at indexes 0 to 3.
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}
			return quads;
		}
		/**
		 * Unpacks the device's own Wi-Fi address in dotted order; null when not on connected
		 * Wi-Fi.
		 */
		public static final byte[] getWifiDHCPClientAddress(Activity activity) {
			DhcpInfo d = getWifiDhcpInfo(activity);
			if (d == null) return null;
			int ipaddress = d.ipAddress;
			byte[] raw = new byte[4];
			for (int k = 0; k < 4; k++) {
				raw[k] = (byte) ((ipaddress >> k * 8) & 0xFF);
			}
			return raw;
		}
		/**
		 * Unpacks the DHCP server's address the same way; null when not on connected Wi-Fi.
		 */
		public static final byte[] getWifiDHCPServerAddress(Activity activity) {
			DhcpInfo d = getWifiDhcpInfo(activity);
			if (d == null) return null;
			int serverAddress = d.serverAddress;
			byte[] raw = new byte[4];
			for (int k = 0; k < 4; k++) {
				raw[k] = (byte) ((serverAddress >> k * 8) & 0xFF);
			}
			return raw;
		}
		/**
		 * Reads only the first two octets of the Wi-Fi client address. It returns false when there
		 * is no DHCP record or the active network is not Wi-Fi.
		 */
		public static final boolean isPrivateWifiAddress(Activity activity) {
			int offset = 0;
			byte[] rawIP0 = getWifiDHCPClientAddress(activity);
			if (rawIP0 == null)	return false;

			boolean result = false;
			if (activity != null) {
				if (Utils.getCurrentNetworkType(activity).equals("wifi")) {
					// octets are compared unsigned
					if	( // 192.168.0.0 to 192.168.255.255.
							((rawIP0[offset+0] & 0xFF) == 0xC0 &&
							 (rawIP0[offset+1] & 0xFF) == 0xA8) ||
							// 172.16.0.0 to 172.31.255.255
							((rawIP0[offset+0] & 0xFF) == 0xAC &&
							 (rawIP0[offset+1] & 0xFF) >= 0x10 &&
							 (rawIP0[offset+1] & 0xFF) <= 0x1F) ||
							// 10.0.0.0 to 10.255.255.255
							((rawIP0[offset+0] & 0xFF) == 0x0A &&
							 (rawIP0[offset+1] & 0xFF) >= 0x00 &&
							 (rawIP0[offset+1] & 0xFF) <= 255)							
						) {
						result = true;
					}
				}
			}
			return result;
		}
	/**
	 * On API 14 and later, a device without a permanent menu key is taken to have on-screen
	 * buttons; earlier APIs always give false.
	 */
	public static final boolean hasOnScreenButtons(Context context) {
		if (Build.VERSION.SDK_INT >= 14) {
			return !ViewConfiguration.get(context).hasPermanentMenuKey();
		}else {
			return false;
		}
	}
	/**
	 * False only on API 19; every other level reports support.
	 */
	public static boolean webViewSupportFileUpload() {
		if (Build.VERSION.SDK_INT == 19) {
			return false;
		}else {
			return true;
		}
	}
	public static void hideSoftKeyboard(Activity activity) {
		// With no focused view no keyboard is open for this activity.
		if (activity.getCurrentFocus() == null) return;
		((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}
	/**
	 * Takes the window token from the caller, so it works even when no view has focus.
	 */
	public static void hideSoftKeyboard(Activity activity, IBinder windowToken) {
		((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
		.hideSoftInputFromWindow(windowToken, 0);
	}
	/**
	 * Passes true, so only the xlarge-screen test or the TV test can make this true.
	 */
	public static boolean isTablet(Activity  activity) {
		return isTablet(activity, true);		
	}
	/**
	 * The TV check comes first, so a TV counts as a tablet whichever size test is asked for. The
	 * small test is smallest width of at least 600dp.
	 */
	public static boolean isTablet(Activity activity, boolean isLargeTablet) {
		if (activity == null) return false;
		if (isAndroidTV(activity)) return true;
		if (isLargeTablet) {
			return isTabletLarge(activity);
		}
		boolean tabletSize = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
		return tabletSize ;		
	}
	/**
	 * Requires a smallest width from 600dp up to but not including 800dp, and also a density among
	 * 160, 240, DENSITY_MEDIUM, DENSITY_TV or DENSITY_XHIGH. A 600dp screen at 480 dpi therefore
	 * gives false.
	 */
	public static boolean isTabletSmall(Activity  activity) {
		if (activity == null) return false;
		Configuration config = activity.getResources().getConfiguration();
		boolean result = false;
		int dpi;
		result =  config.smallestScreenWidthDp >= 600 &&  config.smallestScreenWidthDp < 800;
		if (result) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			dpi = metrics.densityDpi; 
			result = (dpi == 160 || dpi == 240 || dpi == DisplayMetrics.DENSITY_MEDIUM || 
					 dpi == DisplayMetrics.DENSITY_TV || dpi == DisplayMetrics.DENSITY_XHIGH);
		}
		return result;		
	}
	/**
	 * Requires the xlarge screen-layout bucket and a density of 240, 160, DENSITY_TV or
	 * DENSITY_XHIGH; TVs pass before either test runs.
	 */
	public static boolean isTabletLarge(Activity  activity) {
		if (activity == null) return false;
		if (isAndroidTV(activity)) return true;
		boolean result = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		int dpi;
		if (result) {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			dpi = metrics.densityDpi;
			result = (dpi == 240 || dpi == 160 || dpi == DisplayMetrics.DENSITY_TV ||
					  dpi == DisplayMetrics.DENSITY_XHIGH);
		}
		return result;
	}
	/**
	 * Guesses a TV from the smallest width and density alone. A width of 530 to 549dp needs TV or
	 * xhigh density; a width of exactly 720 or 1080dp needs medium density. So 720dp at medium
	 * density gives true, while 720dp at xhigh gives false.
	 */
	public static boolean isAndroidTV(Activity activity) {
		if (activity == null) return false;
		Configuration config = activity.getResources().getConfiguration();
		boolean result = false;
		boolean resolution_is_530dp = config.smallestScreenWidthDp >= 530 &&  config.smallestScreenWidthDp < 550;
		boolean resolution_is_720dp = config.smallestScreenWidthDp == 720;
		boolean resolution_is_1080dp = config.smallestScreenWidthDp == 1080;
		
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dpi = metrics.densityDpi;
		
		if (resolution_is_530dp) {
			if (dpi == DisplayMetrics.DENSITY_TV || dpi == DisplayMetrics.DENSITY_XHIGH) {
				result = true;
			}
		}else if (resolution_is_720dp || resolution_is_1080dp) {
			if (dpi == DisplayMetrics.DENSITY_MEDIUM) {
				result = true;
			}			
		}
		
		return result;
	}
	/**
	 * Null is returned for a null activity or an id of zero or below.
	 */
	public static Fragment findFragmentByResID(FragmentActivity activity, int id) {
		if (activity == null || id <= 0) {
			return null;
		}
	
		FragmentManager fm = activity.getSupportFragmentManager();
		// Runs queued commits first so fragments added by transactions not yet executed can be
		// found. As with any FragmentManager execution, it must run on the main thread.
		fm.executePendingTransactions();
	
		return fm.findFragmentById(id);
	}	
	/**
	 * A non-positive rootResId also yields null, because findFragmentByResID rejects it before any
	 * lookup.
	 */
	public static Fragment findChlidFragmentByResID(FragmentActivity activity, int rootResId, int chidId) {
		if (activity == null || chidId <= 0) {
			return null;
		}
		Fragment parent = Utils.findFragmentByResID(activity, rootResId);
		if (parent == null) {
			return null;
		}else {
			return parent.getChildFragmentManager().findFragmentById(chidId);
		}
	}
	/**
	 * requestWindowFeature only takes effect before the content view is set, so call this before
	 * setContentView.
	 */
	public static void requestFullscreenNoTitle(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
	}
	public static void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
		if (activity == null) return;
	    if (keepScreenOn) {
	      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    } else {
	      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }		
	}
	/**
	 * Uses FORCE_TABLET_USE_PORTRAIT_LAYOUT, currently false, so tablets go landscape.
	 */
	public static void lockDeviceOrientation(Activity activity) {
		lockDeviceOrientation(activity, FORCE_TABLET_USE_PORTRAIT_LAYOUT);
	}
	
	/**
	 * isTablet(activity) uses the large test, so a 600dp device that is not xlarge is locked to
	 * portrait.
	 */
	public static void lockDeviceOrientation(Activity activity, boolean bForcePortraitForTablet) {
		if (activity == null) return;
		if (isTablet(activity) && !bForcePortraitForTablet) {
			lockDeviceOrientationLandscape(activity);
		}else {
			lockDeviceOrientationPortrait(activity);
		}
    }
	public static void lockDeviceOrientationLandscape(Activity activity) {
		if (activity == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// API18+
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
		}else {
			// Before API 18 the sensor picks either landscape direction, without honouring the
			// user's rotation lock.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
	public static void lockDeviceOrientationPortrait(Activity activity) {
		if (activity == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// API18+
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		}else {
			// Before API 18 the sensor picks either portrait direction.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
    }	
    public static void unlockDeviceOrientation(Activity activity) {
    	if (activity == null) return;
	    // Hands orientation back to the user's preference, undoing either lock.
	    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
	/**
	 * Rotation is measured from the device's natural orientation, so on a device whose natural
	 * orientation is landscape, ROTATION_0 is still reported as "portrait". The default case
	 * covers ROTATION_270.
	 */
	public static final String getScreenOrientation(Context context)
	{
	  switch (((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
	    .getDefaultDisplay().getRotation())
	  {
	  case Surface.ROTATION_0:
	    return "portrait";
	  case Surface.ROTATION_90:
	    return "landscape";
	  case Surface.ROTATION_180:
	    return "reverse_portrait";
	  default:
	    return "reverse_landscape";
	  }
	}
	/**
	 * Divides pixels by density and truncates each side. For example, 1080x1920 at density 3.0
	 * gives "360x640".
	 */
	public static String getScreenResoultionDP(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width=dm.widthPixels;
		int height=dm.heightPixels;
		return (int) (width / dm.density) + "x" + (int) (height / dm.density);
	}
	/**
	 * Always at least 1, long side over short side. For example, 1080x1920 gives 1920/1080, about
	 * 1.78; a null activity gives 1.
	 */
	public static float getScreenAspectRatio(Activity activity) {
		if (activity == null) return 1;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float width = (float) dm.widthPixels;
		float height = (float) dm.heightPixels;
		return (width > height)? width / height: height / width;
	}
	public static float getAspectRatio(float width, float height) {
		// Equal sides, or either side 0, give 1 instead of dividing; otherwise the larger side is
		// divided by the smaller.
		return (width != height) && (width != 0) && (height != 0)? (width > height)? width / height: height / width: 1f;
	}	
	public static String trim(String s) { return s.trim ().replaceAll("\u00A0",""); }	
	public final static boolean isValidEmail(CharSequence target) {
	    // Null and empty input both give false before the pattern is tried.
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	/**
	 * A missing key throws JSONException, which is swallowed, and a JSON null comes back from
	 * getString as the text "null"; both end as "". A real string value "null" is emptied too.
	 */
	public static String jsonGetText(JSONObject json, String key) {
		String result = "";
		try {
			result = json.getString(key);
			if (result.equals("null")) {
				result = "";
			}
		} catch (JSONException e) {
		}	
		return result;
	}
	public static String formatDecimal(int value) {
		// Groups digits in threes with the default locale's separator. For example, 1234567 gives
		// "1,234,567" in an English locale.
		DecimalFormat formatter = new DecimalFormat("###,###");
		return formatter.format(value);
		
	}
    public static Date truncateDate(Date date) {
    	// Uses the device's default zone, so the result is local midnight, not midnight at +07:00.
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	
    	return cal.getTime();
    }
	/**
	 * An unparseable string gives the current time, never null, so callers cannot tell a bad input
	 * from "now".
	 */
	public static Date parseStdDateTime(String date) {
		Date result = null;
        SimpleDateFormat f;
		f = new SimpleDateFormat(FORMATED_XML_DATETIME, Locale.US);
		f.setTimeZone(Utils.XML_TIME_ZONE);  // the time zone needs to match the xml format String +07:00
		try {
			result = f.parse(date);
		}catch(ParseException pe){
			result = new Date();
		}
		return result;
	}
	/**
	 * Parses a date only, giving midnight at +07:00; a parse failure also falls back to the
	 * current time.
	 */
	public static Date parseStdDate(String date) {
		Date result = null;
        SimpleDateFormat f;
		f = new SimpleDateFormat(FORMATED_XML_DATE, Locale.US);
		f.setTimeZone(Utils.XML_TIME_ZONE);  // the time zone needs to match the xml format String +07:00
		try {
			result = f.parse(date);
		}catch(ParseException pe){
			result = new Date();
		}
		return result;
	}	
	/**
	 * Tries the two-digit-year pattern first, then the four-digit one; English day and month names
	 * are expected because of Locale.US. If both fail the result is null, unlike the parsers
	 * above.
	 */
	public static Date parseEnglishDate(String date) {
		Date result = null;
        SimpleDateFormat f;
        try {
        	f = new SimpleDateFormat(FORMAT_SHORT_DATE_YY, Locale.US);
        	result = f.parse(date);
        }catch(ParseException pe){        	
        	try {
	        	f = new SimpleDateFormat(FORMAT_SHORT_DATE_YYYY, Locale.US);
	        	result = f.parse(date);
        	}catch(ParseException pe2){        		
        	    result = null;
        	}
		}
		return result;
	}
	
	/**
	 * Output matches what parseStdDateTime accepts, in the same +07:00 zone.
	 */
	public static String formatXmlDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(FORMATED_XML_DATETIME, Locale.US);
		format.setTimeZone(Utils.XML_TIME_ZONE); // the time zone needs to match the xml format support +07:00		
		return format.format(date);		
	}
	public static String formatTime(String date) {
		// Parsing uses +07:00 but formatting uses the device zone. So "... 12:00:00" shows as
		// 12:00 on a +07:00 device and as 05:00 on a UTC device; bad input shows the current time.
		return Utils.formatTime(Utils.parseStdDateTime(date));
	}
	public static String formatTime(Date date) {
		return new SimpleDateFormat(FORMAT_TIME, Locale.getDefault()).format(date);
	}
	/**
	 * Only a Thai-language locale keeps the requested format and shifts a year below 2500 by 543;
	 * any other language always gets the plain four-digit year.
	 */
	public static String formatYear(Date date, String format) {		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
        int currentyear = cal.get(Calendar.YEAR);
        if (Locale.getDefault().getLanguage().equals("th")) {
	        if (currentyear < 2500) {
	          currentyear +=543;
	        }
        } else {
	        format = FORMAT_YEAR_YYYY;
        }
        // Pads to four characters so the two-digit cut below always has enough. For example, 1999
        // in Thai becomes 2542, and FORMAT_YEAR_YY then gives "42".
        String yearToString = String.format(Locale.getDefault(), "%4d", currentyear);
        return (format.equals(FORMAT_YEAR_YY)? yearToString.substring(yearToString.length() - 2, yearToString.length()): yearToString);
		
	}
	/**
	 * Day and month come from the default locale, and the two-digit year comes from formatYear;
	 * outside Thai the year stays four digits.
	 */
	public static String formatShortThaiDateBE(Date date) {
		return new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(date) + " " + Utils.formatYear(date, FORMAT_YEAR_YY);
	}
	public static String formatShortThaiDateBE(String date) {
		return Utils.formatShortThaiDateBE(Utils.parseStdDateTime(date));
	}
	public static String formatShortThaiDateBEYYYY(Date date) {
		return new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(date) + " " + Utils.formatYear(date, FORMAT_YEAR_YYYY);
	}	
	public static String formatLongThaiDateBE(Date date) {
		// Appends the HH:mm time after two spaces, in the device zone.
		return new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(date) + " " + Utils.formatYear(date, FORMAT_YEAR_YY) + "  " + Utils.formatTime(date);
	}
	public static String formatLongThaiDateBE(String date) {
		return Utils.formatLongThaiDateBE(Utils.parseStdDateTime(date));
	}
	/**
	 * A Thai-language locale switches to a separate weekday pattern, and the year is four digits
	 * from formatYear.
	 */
	public static String formatFullThaiDateBE(Date date) {
		String format = "EEEE d MMMM";
		if (Locale.getDefault().getLanguage().equals("th")) {
			format = "EEEEที่ d MMMM";
		}
		return new SimpleDateFormat(format, Locale.getDefault()).format(date) + " " + Utils.formatYear(date, FORMAT_YEAR_YYYY);
	}
	public static String formatFullThaiDateBE(String date) {
		return Utils.formatFullThaiDateBE(Utils.parseStdDateTime(date));
	}
	public static String formatDateThaiBE(Date date, String format) {
		
        // The year is computed first and then spliced into the pattern as literal digits, so
        // SimpleDateFormat prints them unchanged.
        String formatForNull = Utils.formatYear(date, FORMAT_YEAR_YYYY);
        String formatForUse = format.replace("yyyy", formatForNull); 
        // "yyyy" must be replaced before "yy"; otherwise each half of "yyyy" would become two
        // digits. For example, "d MMM yyyy" in Thai for 1999 becomes "d MMM 2542".
        formatForUse = formatForUse.replace("yy", formatForNull.substring(formatForNull.length() - 2, formatForNull.length()));
		return (new SimpleDateFormat(formatForUse, Locale.getDefault())).format(date);
	}
	public static  String formatTimeSec2Min(int timeInSeconds) {
		// Works on the absolute value and restores the sign in front. For example, -3725 gives
		// "-01:02:05". Hours are not capped at 24.
		int secondsDisplay = Math.abs(timeInSeconds);
		int seconds = secondsDisplay % 60;
		int minutes = (secondsDisplay / 60) % 60;
		int hours = secondsDisplay / 3600;
		return (timeInSeconds < 0)? String.format(Locale.US, "-%02d:%02d:%02d", hours, minutes, seconds) :
								 	String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
	}
	
	public static String stripHtml(String html) {
		// Null gives "" rather than an exception; other input loses its markup through
		// Html.fromHtml.
		if (html == null) {
			return "";
        }		
		return Html.fromHtml(html).toString();
	}
	/**
	 * Largest heap the VM will grant this process, in whole megabytes, truncated.
	 */
	public static int getVmHeapSize() {
		// in mb
		return  (int) (Runtime.getRuntime().maxMemory() / (1024*1024));
	}
	public static int getVmMemorySizeClass(Activity activity) {
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
		// in mb
		return activityManager.getMemoryClass();		
	}
	/**
	 * The Wi-Fi-based id is tried only when the cellular id comes back null.
	 */
	public static String getDeviceID(Activity activity) {
		String deviceID = Utils.getCellularDeviceID(activity);
		if (deviceID == null) {
			deviceID = Utils.getWifiDeviceID(activity);
		}
		return deviceID;
	}
	public static String getWifiDeviceID(Activity activity) {
		String result = null;
		// Null is returned unless the active network is Wi-Fi.
		if (!Utils.getCurrentNetworkType(activity).equals("wifi")) return result;
		String m_szWLANMAC = "" + ((WifiManager) activity.getBaseContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();	
		
		String m_szAndroidID = "" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID's hash fills the high 64 bits and the MAC's hash the low 64; each int hash is
		// sign-extended to long. The "" + prefix turns a null into the text "null" before hashing.
		UUID deviceUuid = new UUID(m_szAndroidID.hashCode(), m_szWLANMAC.hashCode());
		return deviceUuid.toString();
	}

	public static String getCellularDeviceID(Activity activity) {
		final TelephonyManager TelephonyMgr = (TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);		
		String m_szDevID = "" + TelephonyMgr.getDeviceId();
		
		String m_szAndroidID = "" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The device-id hash is shifted into the upper 32 bits of the low half, so the low 32 bits
		// are always zero.
		UUID deviceUuid = new UUID(m_szAndroidID.hashCode(), ((long)m_szDevID.hashCode() << 32));
		return deviceUuid.toString();
	}
	/**
	 * Combines ANDROID_ID with the per-installation UUID, so the value stays the same while the
	 * app's files remain. The first call may create the installation file.
	 */
	public static String getAppDeviceUUID(Activity activity) {
		String m_szDevID = "" + Utils.getAppInstallationId(activity);
		String m_szAndroidID = "" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(m_szAndroidID.hashCode(), m_szDevID.hashCode());
		return deviceUuid.toString();
	}	
	public static String getDeviceName() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		// The manufacturer is prefixed unless the model already starts with it, then the first
		// character is upper-cased. For example, "acme" with "X1" gives "Acme X1".
		if (!model.startsWith(manufacturer)) {
			model = manufacturer + " " + model;
		}
		if (model != null && !model.isEmpty()) {
			return Character.toUpperCase(model.charAt(0)) + model.substring(1);
		} else {
			return model;
		}
	}
	/**
	 * Synchronized so that concurrent first calls create one file and cache one value. Any I/O
	 * failure is rethrown as a RuntimeException, and after the first success the file is not read
	 * again.
	 */
	public synchronized static String getAppInstallationId(Context pContext) {
		if (sInstallID == null) {
			File installation = new File(pContext.getFilesDir(), INSTALLATION_UUID);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sInstallID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sInstallID;
	}
	private static String readInstallationFile(File pInstallation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(pInstallation, "r");
		// Reads the whole file; the bytes are decoded with the platform default charset, matching
		// how writeInstallationFile encoded them.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}
	/**
	 * Creates or overwrites the file with a new random UUID; its only caller uses it solely when
	 * the file does not exist.
	 */
	private static void writeInstallationFile(File pInstallation) throws IOException {
		FileOutputStream out = new FileOutputStream(pInstallation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
	/**
	 * Fetches the store's details page as HTML asynchronously with a 15-second timeout. The
	 * callback cuts out the version text after the marker div and compares it numerically with the
	 * installed versionName. Exceptions while starting the request are only printed.
	 */
	public static void checkAppVersion(final Activity act) {
		try {
			  final String PACKAGE_NAME = act.getPackageName();
			  String url = "https://play.google.com/store/apps/details?id=" + PACKAGE_NAME + "&hl=en";
			new AQuery(act).ajax(url, String.class, 15000L, new AjaxCallback<String>() {
				
				@Override
				public void callback(String url, String html, AjaxStatus status) {
					// No page, or a network error, ends the check silently.
					if (html == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
						return;
					}
		                       	try {
		                            // split out the response and get version number
		                          String newVersionString = html.substring(html.indexOf("<div class=\"content\" itemprop=\"softwareVersion\">")+"<div class=\"content\" itemprop=\"softwareVersion\">".length());
		                          newVersionString = newVersionString.substring(0, newVersionString.indexOf("</div>"));
		            				final String appVersion =  act.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionName;
		            				String latestVersion = newVersionString.trim();
		            				// Numeric comparison through valueVersion, so "1.10" ranks
		            				// above "1.9".
		            				if (valueVersion(appVersion) < valueVersion(latestVersion)) {
		    					        // On a newer store version, control passes to AQuery's
		    					        // MarketService to run its own check.
		    					        new MarketService(act).force(true).level(0).checkVersion();
		            				}
		            			} catch (PackageManager.NameNotFoundException | IndexOutOfBoundsException | NumberFormatException e) {
		            				// A page without the version marker, or with a version that is
		            				// not numeric, gives no prompt.
		            				e.printStackTrace();
		            			}

		                       
		                            }		                       
		      });
		}
		 catch (Exception e) {
		        e.printStackTrace();
		      }
	}
	/**
	 * Same flow as checkAppVersion, but it reads a JSON object from AQuery's market API and takes
	 * its "version" field.
	 */
	public static void checkAppVersion2(final Activity act) {
		try {
			  final String PACKAGE_NAME = act.getPackageName();
			  String url = "http://androidquery.appspot.com/api/market?app=" + PACKAGE_NAME;
			new AQuery(act).ajax(url, JSONObject.class, 15000L, new AjaxCallback<JSONObject>() {
				
				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					if (object == null || status.getCode() == AjaxStatus.NETWORK_ERROR) {
						return;
					}
		                       	try {
		            				final String appVersion =  act.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionName;
		            				// A missing "version" key yields "", which valueVersion cannot
		            				// parse as a number: the catch below then skips the prompt.
		            				String latestVersion = jsonGetText(object, "version").trim();
		            				if (valueVersion(appVersion) < valueVersion(latestVersion)) {
		    					        new MarketService(act).force(true).level(0).checkVersion();
		            				}
		            			} catch (PackageManager.NameNotFoundException | NumberFormatException e) {
		            				e.printStackTrace();
		            			}

		                       
		                            }		                       
		      });
		}
		 catch (Exception e) {
		        e.printStackTrace();
		      }
	}
        /**
         * Splits at the last dot and weights everything before it by 100. For example, "1.2.3"
         * gives 100*(100*1+2)+3 = 10203. A part of 100 or more carries into the next place, so
         * "1.100" gives 200, the same as "2.0". A non-numeric part throws NumberFormatException,
         * which both callers catch.
         */
        private static long valueVersion(String oldVersion) {
        	String version = oldVersion.trim();
        	if (version.contains(".")) {
        		int index = version.lastIndexOf(".");
        		return (100 * valueVersion(version.substring(0, index)) + valueVersion(version.substring(index+1)));	
        	}else {
        		return Long.valueOf(version);
        	}
        }
	    /**
	     * The cancel button has no listener, so it only closes the dialog; the OK listener
	     * receives the click.
	     */
	    public static void showConfirmDialog(Activity act, int idTitle, String message, int idOKTitle, int idCancelTitle,
	    		DialogInterface.OnClickListener onOKListerner) {
	    	new AlertDialog.Builder(act).setTitle(idTitle).setMessage(message).setPositiveButton(idOKTitle, onOKListerner).setNegativeButton(idCancelTitle, null).show();
	    }
}
