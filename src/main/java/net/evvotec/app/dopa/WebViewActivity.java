/*
 * Hosts a WebView that opens the linkUrl passed in the intent extras, with a title, back and
 * forward menu items and a load-progress bar. When useOAuth is set, it signs a connection to that
 * URL through TCAccountHandle and appends the resulting OAuth Authorization fields as query
 * parameters before loading. A custom WebChromeClient shows JavaScript alerts as dialogs and
 * answers a page's file input by launching a gallery-or-camera chooser. onActivityResult then
 * returns the chosen or captured image to whichever WebView callback is pending. Back presses walk
 * the WebView history before closing the activity.
 */
package net.evvotec.app.dopa;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import net.evvotec.lib.TCAccountHandle;
import net.evvotec.util.LinkHolder;
import net.evvotec.util.Utils;

public class WebViewActivity extends AppCompatActivity {

	/**
	 * The "displayType" extra selects one of these; useOAuth forces EXTRA_DISPLAY_TYPE_AUTHEN.
	 */
	public static final String EXTRA_DISPLAY_TYPE_NORMAL = "EXTRA_DISPLAY_TYPE_NORMAL";
	public static final String EXTRA_DISPLAY_TYPE_SHOPPING = "EXTRA_DISPLAY_TYPE_SHOPPING";
	public static final String EXTRA_DISPLAY_TYPE_ADS_BANNER = "EXTRA_DISPLAY_TYPE_ADS_BANNER";
	public static final String EXTRA_DISPLAY_TYPE_AUTHEN = "EXTRA_DISPLAY_TYPE_AUTHEN";

	public final static int REQUEST_CODE_SELECT_OR_TAKE_PICTURE = 1000;

	private LinkHolder holder;
	private WebView webView;
	private boolean mUseOAuth = false;
	private boolean mShowNavigator = true;
	private String mDisplayType = EXTRA_DISPLAY_TYPE_NORMAL;

	/**
	 * Pending answer to a page's file input: the single-Uri form comes from the legacy
	 * openFileChooser calls, the array form from onShowFileChooser. Each is answered in
	 * onActivityResult and then cleared.
	 */
	private ValueCallback<Uri> mFileUploadCallback;
	private ValueCallback<Uri[]> mFilePathCallback;
	/** Where the camera option of the chooser writes its photo; the camera returns no data URI. */
	private Uri mCameraPhotoUri;

	/**
	 * Reference to this activity for use inside the anonymous classes and the AQuery and
	 * token-handle constructors.
	 */
	private final AppCompatActivity act = this;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.lockDeviceOrientation(this);
		setContentView(R.layout.activity_web_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_nav_up);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		holder = new LinkHolder();
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When Utils.webViewSupportFileUpload() holds, every URL stays in this WebView.
				// Otherwise the pages below open via ACTION_VIEW under request code 1002, which
				// onActivityResult ignores because it is not REQUEST_CODE_SELECT_OR_TAKE_PICTURE.
				if (Utils.webViewSupportFileUpload()) {
					return false;
				}

				// Account register/edit pages open in the external browser
				if (url.toLowerCase(Locale.US).contains("http://accounts.example/en/oauth/register")
						|| url.toLowerCase(Locale.US).contains("http://accounts.example/en/oauth/edit")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivityForResult(intent, 1002);
					return true;
				}

				return false;
			}
		});
		webView.setWebChromeClient(new TCWebChromeClient());

		// Without extras nothing is loaded and the title stays as the layout sets it.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			holder.title = bundle.getString("title", "Untitled");
			holder.linkUrl = bundle.getString("linkUrl", "");
			mShowNavigator = bundle.getBoolean("showNavigator", true);
			mDisplayType = bundle.getString("displayType", EXTRA_DISPLAY_TYPE_NORMAL);
			mUseOAuth = bundle.getBoolean("useOAuth", false);
			if (mUseOAuth) {
				mDisplayType = EXTRA_DISPLAY_TYPE_AUTHEN;
			}

			TextView textAppBarTitle = (TextView) findViewById(R.id.text_app_bar_title);
			textAppBarTitle.setText(holder.title);

			if (!mUseOAuth) {
				webView.loadUrl(holder.linkUrl);
			} else {
				try {
					AQuery aq = new AQuery(act);
					// openConnection only creates the connection object, and nothing is sent.
					// applyToken must run before getOAuthParams, which reads this connection's
					// Authorization request property.
					HttpURLConnection urlConn = (HttpURLConnection) new URL(holder.linkUrl).openConnection();
					TCAccountHandle handle = new TCAccountHandle(act, "key", "secret");
					aq.auth(handle);
					handle.applyToken(null, urlConn);

					String authenParams = getOAuthParams(urlConn);

					// This follows the same external-browser rule as shouldOverrideUrlLoading, but
					// here the signed parameters are appended and this activity finishes at once
					// instead of showing the page.
					if (!Utils.webViewSupportFileUpload()
							&& (holder.linkUrl.toLowerCase(Locale.US).contains("http://accounts.example/en/oauth/register")
							|| holder.linkUrl.toLowerCase(Locale.US).contains("http://accounts.example/en/oauth/edit"))) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(holder.linkUrl + "?" + authenParams));
						startActivityForResult(intent, 1002);
						finish();
						return;
					}

					// A URL that already has a query string loads unchanged, without the OAuth
					// parameters. Otherwise "…/page" becomes "…/page?a=1&b=2".
					if (holder.linkUrl.toLowerCase(Locale.US).contains("?")) {
						webView.loadUrl(holder.linkUrl);
					} else {
						webView.loadUrl(holder.linkUrl + "?" + authenParams);
					}
				} catch (Exception e) {
					Utils.showNotifyToast(act, R.string.msg_process_failed_try_again);
					finish();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != REQUEST_CODE_SELECT_OR_TAKE_PICTURE) {
			return;
		}

		// When both callbacks are null, no page is waiting for a file.
		if (mFilePathCallback == null && mFileUploadCallback == null) {
			return;
		}

		// A cancelled chooser answers the page with null, so its file input works again.
		if (resultCode == RESULT_CANCELED) {
			if (mFileUploadCallback != null) {
				mFileUploadCallback.onReceiveValue(null);
				mFileUploadCallback = null;
			}
			if (mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(null);
				mFilePathCallback = null;
			}
		} else if (resultCode == RESULT_OK) {
			if (mFileUploadCallback != null) {
				// A gallery pick returns a data URI. Camera capture returns none, so the URI
				// prepared in doSelectOrTakePicture is used instead.
				Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
				if (result == null) {
					result = mCameraPhotoUri;
				}
				mFileUploadCallback.onReceiveValue(result);
				mFileUploadCallback = null;
			} else if (mFilePathCallback != null) {
				Uri[] results = null;
				// The chosen item's data string becomes a one-element array. With no data, the
				// camera took a photo into mCameraPhotoUri.
				String dataString = (data == null) ? null : data.getDataString();
				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				} else if (mCameraPhotoUri != null) {
					results = new Uri[]{mCameraPhotoUri};
				}

				mFilePathCallback.onReceiveValue(results);
				mFilePathCallback = null;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mShowNavigator) {
			getMenuInflater().inflate(R.menu.web_view, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_back:
				// Back and forward do nothing at the ends of the history but still consume the
				// menu event.
				if (webView.canGoBack()) {
					webView.goBack();
				}
				return true;
			case R.id.action_forward:
				if (webView.canGoForward()) {
					webView.goForward();
				}
				return true;
			case android.R.id.home:
				// Up calls the base back handling directly, closing the activity without walking
				// the WebView history the way onBackPressed does.
				super.onBackPressed();
				return true;
		}

		// Otherwise, do nothing and use the core event handling
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Turns the Authorization header into query parameters. For example, OAuth a="1", b="2" loses
	 * its "OAuth " prefix, each ", " becomes "&" and the quotes are dropped, giving a=1&b=2.
	 */
	private String getOAuthParams(HttpURLConnection urlConn) {
		String param = urlConn.getRequestProperty("Authorization");
		param = param.replace("OAuth ", "").replaceAll(", ", "&").replaceAll("\"", "");
		return param;
	}

	private class TCWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			setProgressDeterminate(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// The dialog cannot be cancelled, so the page's JsResult is confirmed through the OK
			// button; returning true tells WebView the alert was handled here.
			new AlertDialog.Builder(view.getContext())
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setCancelable(false)
					.create()
					.show();

			return true;
		}

		// Legacy file chooser callbacks
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			// Older WebView versions call these overloads by name; they override nothing in the
			// public API, hence no @Override. Both keep the callback and ignore acceptType and
			// capture.
			mFileUploadCallback = uploadMsg;
			doSelectOrTakePicture();
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			mFileUploadCallback = uploadMsg;
			doSelectOrTakePicture();
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			// An earlier callback still pending is answered with null first, closing that request
			// before the new one replaces it. Returning true tells WebView the chooser is handled
			// here.
			if (mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(null);
			}
			mFilePathCallback = filePathCallback;
			doSelectOrTakePicture();
			return true;
		}
	}

	public void doSelectOrTakePicture() {
		// Gallery pick is the main chooser target, with camera capture added as an extra option that
		// writes its photo to a cache file. The result comes back under
		// REQUEST_CODE_SELECT_OR_TAKE_PICTURE.
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		File photo = new File(new File(getCacheDir(), "camera"), "photo.jpg");
		photo.getParentFile().mkdirs();
		// The authority is the package name plus ".fileprovider" and must match a FileProvider
		// configured for this app, or getUriForFile throws. Every chooser launch reuses the same
		// photo file.
		mCameraPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoUri);
		Intent chooserIntent = Intent.createChooser(galleryIntent, "Select or Take Picture");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
		startActivityForResult(chooserIntent, REQUEST_CODE_SELECT_OR_TAKE_PICTURE);
	}

	/**
	 * Shows the page load progress and hides the bar shortly after it completes.
	 *
	 * @param percent
	 */
	public void setProgressDeterminate(int percent) {
		final ProgressBar progressBarDeterminate = (ProgressBar) findViewById(R.id.progressbar_determinate);
		if (progressBarDeterminate != null) {
			// A maximum of 100 matches WebView's progress values of 0 to 100, and the colour
			// filter is reapplied on each call.
			progressBarDeterminate.setMax(100);
			progressBarDeterminate.setVisibility(View.VISIBLE);
			progressBarDeterminate.setProgress(percent);

			progressBarDeterminate.getProgressDrawable()
					.setColorFilter(getResources().getColor(R.color.color_orange), PorterDuff.Mode.SRC_IN);
			// Reaching 100 hides the bar after 1000 ms; the next load makes it visible again
			// through this method.
			if (percent == 100) {
				progressBarDeterminate.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressBarDeterminate.setVisibility(View.GONE);
					}
				}, 1000);
			}
		}
	}

}
