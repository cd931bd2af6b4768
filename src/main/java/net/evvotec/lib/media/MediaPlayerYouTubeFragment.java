/*
 * Wraps the YouTube player fragment so a host can play a single video, an ad video placed ahead of
 * it, a list of ids or a named playlist. onCreate reads the ids from saved state or arguments and
 * starts initialization, and onInitializationSuccess then applies the chosen style, loads or cues
 * the content and registers this fragment for every player callback. Setters called before that
 * point only store values, which initialization later reads. Player callbacks are relayed to
 * optional wrapped listeners, and fullscreen changes lock the device orientation, while on phones
 * rotation toggles fullscreen.
 */
package net.evvotec.lib.media;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.evvotec.lib.CommonDebugInterface;
import net.evvotec.lib.media.util.DeviceUtils;

public class MediaPlayerYouTubeFragment extends YouTubePlayerSupportFragment
	implements 
	YouTubePlayer.OnInitializedListener,
	YouTubePlayer.OnFullscreenListener,
	YouTubePlayer.PlayerStateChangeListener,
	YouTubePlayer.PlaybackEventListener,
	YouTubePlayer.PlaylistEventListener
{

	private static final String TAG = "YouTubePlayer";
	
	/**
	 * These are matched literally, scheme and host included, by stripYoutubePrefixForVideoId; any
	 * other URL form is left as it is before the query is cut off.
	 */
	public static final String YOUTUBE_URL_PREFIX_WATCH = "https://www.youtube.com/watch?v=";
	public static final String YOUTUBE_URL_PREFIX_EMBED = "https://www.youtube.com/embed/";
	public static final String YOUTUBE_URL_PREFIX_SHARE = "https://youtu.be/";

	/**
	 * Set on success and on failure, so it means the attempt has finished, not that a player
	 * exists.
	 */
	private boolean isInitializationComplete = false;
	
	private PlayerControlListener.FullscreenListener mFullscreenListener;
	/**
	 * Mirrors the last state reported to onFullscreen so onConfigurationChanged only requests a
	 * change when the state differs; it is not updated in ads mode.
	 */
	private boolean bPlayerFullScreen = false;
	
	private PlayerControlListener.PlayerStateListener mPlayerStateListener;
	
	private PlayerControlListener.PlaylistEventListener mPlaylistEventListener;
	
	// Parameter
	private static final String KEY_VIDEO_ID = "KEY_VIDEO_ID";
	private static final String KEY_VIDEO_ADS_ID = "KEY_VIDEO_ADS_ID";
	/**
	 * When set, fullscreen requests from setFullscreen, rotation and player callbacks are ignored,
	 * and the minimal style is applied.
	 */
	private boolean bUseAdsMode = false;
	private boolean bUseChromelessMode = false;
	private boolean bUseMinimalMode = false;
	private String mVideoId = "";
	/**
	 * An empty or null value means no ad video is inserted.
	 */
	private String mVideoAdsId = "";
	
	// Create new Instance
	public static MediaPlayerYouTubeFragment newInstance(String videoId){
		MediaPlayerYouTubeFragment fragment = new MediaPlayerYouTubeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_VIDEO_ID, videoId);
        // Stored as empty so onCreate always finds the key and the single-argument form means no
        // ad.
        bundle.putString(KEY_VIDEO_ADS_ID, "");
        fragment.setArguments(bundle);
        return fragment;
	}
	
	public static MediaPlayerYouTubeFragment newInstance(String videoId, String videoAdsId){
		MediaPlayerYouTubeFragment fragment = new MediaPlayerYouTubeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_VIDEO_ID, videoId);
        bundle.putString(KEY_VIDEO_ADS_ID, videoAdsId);
        fragment.setArguments(bundle);
        return fragment;
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state wins over the arguments, and initialize runs on every creation, recreation
		// included, with this fragment as the init listener.
		super.onCreate(savedInstanceState);
		
		Bundle arg = getArguments();
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey(KEY_VIDEO_ID)){
				mVideoId = savedInstanceState.getString(KEY_VIDEO_ID);
			}
			if(savedInstanceState.containsKey(KEY_VIDEO_ADS_ID)){
				mVideoAdsId = savedInstanceState.getString(KEY_VIDEO_ADS_ID);
			}
		} else if(arg != null) {
			if(arg.containsKey(KEY_VIDEO_ID)){
				mVideoId = arg.getString(KEY_VIDEO_ID);
			}
			if(arg.containsKey(KEY_VIDEO_ADS_ID)){
				mVideoAdsId = arg.getString(KEY_VIDEO_ADS_ID);
			}
		}

		// Preparing
		showDebugInfo("PREPARING");
		
		// Initialize Player
		initialize(getString(R.string.TC_YOUTUBE_API_DEVELOPER_KEY), this);		
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the reference makes setFullscreen, the playlist setters and rotation handling
        // skip the released player.
        if(mPlayer!=null){
        	mPlayer.release();
        	mPlayer = null;
        }
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the two ids survive recreation; modes, playlist id, list, loop flag, start index
		// and seek time return to their defaults unless set again.
		outState.putString(KEY_VIDEO_ID, mVideoId);
		outState.putString(KEY_VIDEO_ADS_ID, mVideoAdsId);
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Ads mode ignores orientation changes.
		if(bUseAdsMode){
			return;
		}
		
		// On tablets the rotation does not toggle fullscreen.
		if(DeviceUtils.isTablet(getActivity())){
			return;
		}
		
		if(mPlayer!=null){
			// Phone portrait leaves fullscreen and landscape enters it; the resulting onFullscreen
			// call then updates bPlayerFullScreen and the orientation lock.
			if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && bPlayerFullScreen){
				mPlayer.setFullscreen(false);
			} else
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !bPlayerFullScreen){
				mPlayer.setFullscreen(true);
			}
		}
	}
    
    public final YouTubePlayer getPlayer() {
    	return mPlayer;
    }
    
    // Accepts a YouTube URL and reduces it to the bare video id.
    public static String stripYoutubePrefixForVideoId(String _url){
    	if(_url==null){
    		return _url;
    	}
    	String url = _url.trim()
				    	 .replace(YOUTUBE_URL_PREFIX_WATCH	, "")
				    	 .replace(YOUTUBE_URL_PREFIX_EMBED	, "")
				    	 .replace(YOUTUBE_URL_PREFIX_SHARE	, "")
				    	 ;
    
		return url.split("[&?]")[0];
    }
    
    /**
     * Request code handed to the recoverable-error dialog in onInitializationFailure.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;
	// Youtube Player Core
	private YouTubePlayer mPlayer = null;
    /**
     * Filled only by setPlaylistVideos, and used when no playlist id is set.
     */
    private List<String> mListVideoIds = new ArrayList<String>();	// Youtube Playlists
    private boolean bUsePlaylistLoop = false;
    private int mPlaylistStartIndex = 0;
    /**
     * Start index and seek time in milliseconds are passed to every load and cue call, for lists
     * and playlists alike.
     */
    private int mPlaylistSeekTimeMs  = 0;
    /**
     * A non-empty value takes precedence over both the id list and the single video id.
     */
    private String mPlaylistVideoId = ""; 	// Youtube Playlists ID
    
	// Setting External Parameter
	public void setVideoId(String videoId){
		// Playlist fields are left untouched, so a playlist id or id list set earlier still wins
		// over this id when initialization succeeds.
		mVideoId = videoId;
		showDebugInfo("PREPARING");
		initialize(getString(R.string.TC_YOUTUBE_API_DEVELOPER_KEY), this);		
	}
    
	public void setPlaylistVideoID(String videoId, boolean bUseLoop){
		setPlaylistVideoID(videoId, bUseLoop, 0, 0);
	}
	
	public void setPlaylistVideoID(String videoId, boolean bUseLoop, int startIndex, int seekTime){
		mListVideoIds.clear();
		bUsePlaylistLoop 	= bUseLoop;
		mPlaylistStartIndex = startIndex;
		mPlaylistSeekTimeMs = seekTime;
		// The value is kept as given, URL or not, unless the list parameter below replaces it; the
		// id list is cleared so the playlist is the content.
		mPlaylistVideoId 	= videoId;
		
		// Support playlist URLs -- https://www.youtube.com/watch?v=XXX&list=YYY
		if(mPlaylistVideoId!=null && 
				mPlaylistVideoId.contains("?v=") && 
				mPlaylistVideoId.contains("&list=")){
			
			String temp = mPlaylistVideoId.substring(mPlaylistVideoId.indexOf("?v=")+1);
			try {
				StringTokenizer st = new StringTokenizer(temp, "&=");
				while(st.hasMoreTokens()){
					String key = st.nextToken();
					// A key without a value leaves an odd token count, so this nextToken throws
					// and the catch below ends parsing.
					String val = st.nextToken();
					if(key.equals("list")){
						mPlaylistVideoId = val;
					}
				}
				Log.d(TAG, "playYoutubePlaylist: Found Playlist ID = " + mPlaylistVideoId);
			} catch (Exception e) {
				// Malformed query string; keep what was parsed so far.
			}
		}
		
		// Before initialization the values are only stored and onInitializationSuccess loads them.
		if(mPlayer!=null){
			mPlayer.loadPlaylist(mPlaylistVideoId, mPlaylistStartIndex, mPlaylistSeekTimeMs);
		}
	}

	public void setPlaylistVideos(List<String> videoIDs){
		setPlaylistVideos(videoIDs, 0, 0);
	}
	
	public void setPlaylistVideos(List<String> videoIDs, int startIndex, int seekTime){
		// Clearing the playlist id makes the list the content; looping is turned off and null
		// entries are skipped.
		mPlaylistVideoId 	= "";
		bUsePlaylistLoop 	= false;
		mPlaylistStartIndex = startIndex;
		mPlaylistSeekTimeMs = seekTime;
		mListVideoIds.clear();
		for(String id : videoIDs){
			if(id != null)
				mListVideoIds.add(stripYoutubePrefixForVideoId(id));
		}
		if(mPlayer!=null){
			mPlayer.loadVideos(mListVideoIds, mPlaylistStartIndex, mPlaylistSeekTimeMs);
		}
	}

    public void setModeDefaultPlayerMode() {
    	// Mode flags only affect the style chosen in onInitializationSuccess, so they must be set
    	// before initialization succeeds.
    	bUseAdsMode = false;
    	bUseChromelessMode = false;
    	bUseMinimalMode = false;
    }
    
    public void setUseChromelessMode() {
    	bUseChromelessMode = true;
    }
    
    public void setUseMinimalMode() {
    	bUseMinimalMode = true;
    }
    
    public void setUseAdsVideoMode() {
    	bUseAdsMode = true;
    	// Ads mode always brings the minimal style with it.
    	bUseMinimalMode = true;
    }
    
    public void setFullscreen(boolean isFullscreen){
    	// Ignored before initialization succeeds and while ads mode is on.
    	if(bUseAdsMode || mPlayer==null){
			return;
		}
    	mPlayer.setFullscreen(isFullscreen);
    }
    
	public void setFullscreenListener(PlayerControlListener.FullscreenListener fullscreenListener){
		if(fullscreenListener==null){
			return;
		}
		
		// The wrapper reads bUseAdsMode at call time, so enabling ads mode later also silences
		// this listener; passing null leaves any earlier listener in place.
		mFullscreenListener = new PlayerControlListener.FullscreenListener(){

			@Override
			public void onGoToFullscreen() {
				if(bUseAdsMode){
					return;
				}
				fullscreenListener.onGoToFullscreen();
			}

			@Override
			public void onReturnFromFullscreen() {
				if(bUseAdsMode){
					return;
				}
				fullscreenListener.onReturnFromFullscreen();
			}
		};
		
	}
	
	public void setPlayerStateListener(PlayerControlListener.PlayerStateListener playerStateListener){

		if(playerStateListener==null){
			return;
		}
		
		// Size changes are dropped; every other callback is forwarded unchanged.
		mPlayerStateListener = new PlayerControlListener.PlayerStateListener() {
			@Override
			public void onVideoSizeChanged(int width, int height,
					int unappliedRotationDegrees, float pixelWidthHeightRatio) {
			}
			
			@Override
			public void onPlayerStateChanged(boolean autoPlay, int state) {
				playerStateListener.onPlayerStateChanged(autoPlay, state);
			}
			
			@Override
			public void onPlayerPlay() {
				playerStateListener.onPlayerPlay();
			}
			
			@Override
			public void onPlayerPause() {
				playerStateListener.onPlayerPause();
			}
			
			@Override
			public void onPlayerError(Exception e) {
				playerStateListener.onPlayerError(e);
			}
		};
		
	}
	
	public void setPlaylistEventListener(PlayerControlListener.PlaylistEventListener playlistListener) {
		
		if(playlistListener==null){
			return;
		}
		
		mPlaylistEventListener = new PlayerControlListener.PlaylistEventListener() {
			
			@Override
			public void onPrevious() {
				playlistListener.onPrevious();
			}
			
			@Override
			public void onPlaylistEnded() {
				playlistListener.onPlaylistEnded();
			}
			
			@Override
			public void onNext() {
				playlistListener.onNext();
			}
		};
		
	}
    
    public boolean isInitializationComplete(){
    	return isInitializationComplete;
    }
    
    private void showDebugInfo(String msg){
    	// A null activity fails the instanceof test, so the call is a no-op after detachment.
    	if(getActivity() instanceof CommonDebugInterface){
    		((CommonDebugInterface)getActivity()).showDebugInfo(msg);
    	}
    }
    
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// An early return leaves mPlayer null and isInitializationComplete false, so no listeners
		// are registered.
		if(player==null || mVideoId==null || getActivity()==null){
			return;
		}
		
		isInitializationComplete = true;
		
		// Set Player Mode
		{
			// Can be only one mode
			if(bUseChromelessMode){
				player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
			}
			// Can be mix mode
			if(bUseAdsMode || bUseMinimalMode){
				// When both chromeless and minimal are set, this later call wins and the style
				// ends as minimal.
				player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
			}
		}
		
		// Load the video or playlist; cue and play it when restored.
		{
			List<String> listVideoPlayed = new ArrayList<String>();
			if(mPlaylistVideoId!=null && !mPlaylistVideoId.isEmpty()){
				listVideoPlayed.clear();
			} else
			{
				if(mListVideoIds != null && !mListVideoIds.isEmpty()){
					listVideoPlayed.addAll(mListVideoIds);
				} else {
					listVideoPlayed.add(mVideoId.trim());
				}
				// The ads id is placed at the start index, so it plays before the main video, which
				// follows it. An empty or null id means there is no ads video.
				if(mVideoAdsId != null && !mVideoAdsId.isEmpty()){
					// Example: ids [A, B, C], start index 1 and ad X give [A, X, B, C], so loading
					// at index 1 plays X then B; an index of 5 is clamped to 3 and a negative one
					// to 0.
					listVideoPlayed.add(Math.max(0, Math.min(mPlaylistStartIndex, listVideoPlayed.size())), mVideoAdsId.trim());
				}
			}
			
        	// A fresh player loads and starts at once; a restored one is cued and then play is
        	// called explicitly.
        	if (!wasRestored){
 				if(mPlaylistVideoId!=null && !mPlaylistVideoId.isEmpty()){
 					player.loadPlaylist(mPlaylistVideoId, mPlaylistStartIndex, mPlaylistSeekTimeMs);
 				} else {
 					player.loadVideos(listVideoPlayed, mPlaylistStartIndex, mPlaylistSeekTimeMs);					
 				}
        	} else {
 				if(mPlaylistVideoId!=null && !mPlaylistVideoId.isEmpty()){
 					player.cuePlaylist(mPlaylistVideoId, mPlaylistStartIndex, mPlaylistSeekTimeMs);
 				} else {
 					player.cueVideos(listVideoPlayed, mPlaylistStartIndex, mPlaylistSeekTimeMs);					
 				}
 				player.play();
        	}
		}
		
		// Show debug message
		showDebugInfo("Init. Success");
		
		// Fix Member Element
		mPlayer = player;
		
		// Setting Player Event Listener.
		{
			// With the custom layout flag the fragment, not the player, handles fullscreen,
			// through onFullscreen.
			mPlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
			mPlayer.setOnFullscreenListener(this);
			mPlayer.setPlaybackEventListener(this);
			mPlayer.setPlayerStateChangeListener(this);
			mPlayer.setPlaylistEventListener(this);
		}
		
		// Force Fullscreen on Landscape
		if(!bUseAdsMode && 
				!DeviceUtils.isTablet(getActivity()) &&
				DeviceUtils.getScreenOrientation(getActivity()).contains("landscape")){
			mPlayer.setFullscreen(true);
		}
		
	}
	
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		
		if(getActivity()==null){
			return;
		}
		
		showDebugInfo("Init. Failed");
		
		// Also set on failure so callers checking isInitializationComplete stop waiting;
		// recoverable errors get the library dialog and others a toast.
		isInitializationComplete = true;
		
		if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST).show();
        } else {
        	Toast.makeText(getActivity(), R.string.error_init_failure, Toast.LENGTH_LONG).show();
        }		
	}

	/**
	 * 	PlaylistEventListener
	 */
	@Override
	public void onPrevious() {
		showDebugInfo("Youtube Playlist: onPrevious");
		if(mPlaylistEventListener !=null){
			mPlaylistEventListener.onPrevious();
		}
	}

	@Override
	public void onNext() {
		showDebugInfo("Youtube Playlist: onNext");
		if(mPlaylistEventListener !=null){
			mPlaylistEventListener.onNext();
		}
	}

	@Override
	public void onPlaylistEnded() {
		showDebugInfo("Youtube Playlist: onPlaylistEnded");
		// With looping on, a named playlist is re-cued from index 0 before play; for an id list
		// only play is called.
		if(bUsePlaylistLoop && mPlayer!=null){
			showDebugInfo("Youtube Playlist: Do Loop");
			if(mPlaylistVideoId!=null && !mPlaylistVideoId.isEmpty()){
				mPlayer.cuePlaylist(mPlaylistVideoId, 0, 0);
			}
			mPlayer.play();
		}
		
		// Call OnEnded also
		if(mPlaylistEventListener !=null){
			mPlaylistEventListener.onPlaylistEnded();
		}
	}

	@Override
	public void onFullscreen(boolean isFullscreen) {
    	
		// Ads mode ignores fullscreen changes.
		if(bUseAdsMode){
			return;
		}
		
		// Care about orientation
		bPlayerFullScreen = isFullscreen;
		// Entering fullscreen locks landscape; leaving it calls lockDeviceOrientation and notifies
		// the listener.
		if(isFullscreen){
			DeviceUtils.lockDeviceOrientationLandscape(getActivity());
			if(mFullscreenListener!=null){
				mFullscreenListener.onGoToFullscreen();
			}
		} else {
			DeviceUtils.lockDeviceOrientation(getActivity());
			if(mFullscreenListener!=null){
				mFullscreenListener.onReturnFromFullscreen();
			}
		}
		
		if(!bUseAdsMode && mFullscreenListener==null){
			Log.w(TAG, "PlayerControlListener.FullscreenListener not implemented");
		}
	}

	@Override
	public void onPlaying() {
		showDebugInfo("PLAYING");
		// The screen stays on while playing and is released on pause or stop.
		DeviceUtils.setKeepScreenOn(getActivity(), true);
		if(mPlayerStateListener!=null){
			mPlayerStateListener.onPlayerPlay();
		}
	}

	@Override
	public void onPaused() {
		showDebugInfo("PAUSED");
		DeviceUtils.setKeepScreenOn(getActivity(), false);
		if(mPlayerStateListener!=null){
			mPlayerStateListener.onPlayerPause();
		}
	}

	@Override
	public void onStopped() {
		showDebugInfo("STOPPED");
		DeviceUtils.setKeepScreenOn(getActivity(), false);
	}

	@Override
	public void onBuffering(boolean isBuffering) {
		if(isBuffering){
			showDebugInfo("BUFFERING");
		} else {
			showDebugInfo("PLAYING");
		}
		
		// Reveal Event: 2 = buffering, 3 = ready
		int state = isBuffering ? 2 : 3;
		if(mPlayerStateListener!=null){
			mPlayerStateListener.onPlayerStateChanged(true, state);
		}
		
	}

	@Override
	public void onSeekTo(int seekTimeMs) {
		
	}
	
	@Override
	public void onLoading() {
		showDebugInfo("LOADING");
	}
	
	@Override
	public void onLoaded(String videoId) {
	}
	
	@Override
	public void onAdStarted() {
				
	}
	
	@Override
	public void onVideoStarted() {
		showDebugInfo("PLAYING");
	}
	
	@Override
	public void onVideoEnded() {
		showDebugInfo("END");
		// Reveal Event: 4 = ended
		if(mPlayerStateListener!=null){
			// Ending sends state 4 with autoPlay true.
			mPlayerStateListener.onPlayerStateChanged(true, 4);
		}
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason errorReason) {
		showDebugInfo("ERROR");
		
		// Reveal
		if(mPlayerStateListener!=null){
			// The error reason's name becomes the message of the exception passed to the listener.
			mPlayerStateListener.onPlayerError(new Exception(errorReason.toString()));
		}
	}

}
