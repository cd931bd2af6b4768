/*
 * Answers track questions through a DefaultTrackSelector, using a small table that maps track
 * types (audio 1, video 2, text 3) to renderer indices. The table exists only after
 * clearRendererIds has run; before that, setTrackRendererId does nothing and every lookup yields
 * -1. Once created, the caller fills the table with setTrackRendererId, and an unset type reads as
 * C.INDEX_UNSET, so its queries report no tracks or null. Counting and format lookups read the
 * selector's current mapped track info, so they find nothing before tracks are mapped.
 * setForceSelectSingleVideoTrack writes a selection override back into the selector's parameters,
 * and static helpers turn a Format into a display label.
 */
package net.evvotec.lib.media.exoplayer2;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Locale;

public final class TCTrackSelectionHelper {

    private static final String TAG = "TCTrackSelectionHelper";

    /**
     * Indexed by track type; slot 0 is reset, but the accessors only accept 1 to 3.
     */
    private int[] mTrackRendererIds;

    private final ExoTrackSelection.Factory adaptiveTrackSelectionFactory;

    private final DefaultTrackSelector selector;

    public TCTrackSelectionHelper(DefaultTrackSelector trackSelector, ExoTrackSelection.Factory adaptiveTrackSelectionFactory) {
        selector = trackSelector;
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    /**
     * Counts tracks across all groups mapped to this type's renderer, leaving out placeholder
     * subtitle tracks. For example, a text group of two tracks, one of them an ID3 track with no
     * id, counts as 1.
     */
    public int getTrackCount(int renderTrackId) {
        int rendererIndex = getTrackRendererId(renderTrackId);
        MappingTrackSelector.MappedTrackInfo trackInfo = selector.getCurrentMappedTrackInfo();

        // An unregistered type and a not-yet-mapped player both read as zero tracks.
        if (rendererIndex < 0 || trackInfo == null) {
            return 0;
        }

        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

        if (trackGroups == null || trackGroups.length == 0) {
            return 0;
        }

        int trackCount = 0;
        TrackGroup trackGroup;
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            trackGroup = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                if (isEmptySubtitleTrack(renderTrackId, trackGroup.getFormat(trackIndex))) {
                    continue;
                }
                trackCount += 1;
            }
        }

        return trackCount;
    }

    public Format getTrackFormat(int renderTrackId, int groupIndex, int trackIndex) {
        int rendererIndex = getTrackRendererId(renderTrackId);
        MappingTrackSelector.MappedTrackInfo trackInfo = selector.getCurrentMappedTrackInfo();

        if (rendererIndex < 0 || trackInfo == null) {
            return null;
        }

        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

        if (trackGroups == null || trackGroups.length == 0) {
            return null;
        }

        // The indices go straight to the mapped groups without range checks, and they include the
        // subtitle tracks that getTrackCount leaves out.
        return trackGroups.get(groupIndex).getFormat(trackIndex);
    }

    public void setForceSelectSingleVideoTrack(int maxSize) {
        Log.d(TAG, "called");
        // Returns without changing the selection if the factory or the selector is null.
        if (adaptiveTrackSelectionFactory == null || selector == null) {
            Log.w(TAG, "setForceSelectSingleVideoTrack: NULL Track Selector!!");
            return;
        }

        int renderTrackId = C.TRACK_TYPE_VIDEO;
        int rendererIndex = getTrackRendererId(renderTrackId);
        MappingTrackSelector.MappedTrackInfo trackInfo = selector.getCurrentMappedTrackInfo();

        if (rendererIndex < 0 || trackInfo == null) {
            return;
        }

        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

        if (trackGroups == null || trackGroups.length == 0) {
            return;
        }

        TrackGroup trackGroup;
        Format trackFormat;
        int groupIndexSelected = 0;
        int trackIndexSelected = 0;
        int minWidthHeight = 0;
        int currWidthHeight = 0;
        // Pick the largest video track whose smaller dimension does not exceed maxSize
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            trackGroup = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                trackFormat = trackGroup.getFormat(trackIndex);
                if (MimeTypes.isVideo(trackFormat.sampleMimeType)) {
                    // Uses the shorter side so portrait and landscape compare alike: 1920x1080 and
                    // 1080x1920 both give 1080.
                    currWidthHeight = (trackFormat.width < trackFormat.height) ? trackFormat.width : trackFormat.height;
                    // Strict greater-than keeps the first of several equal candidates. With
                    // maxSize 720 and tracks of 1080, 720 and 480 lines, the 720 track wins.
                    // Formats that are not video are ignored.
                    if (currWidthHeight > minWidthHeight && currWidthHeight <= maxSize) {
                        minWidthHeight = currWidthHeight;
                        groupIndexSelected = groupIndex;
                        trackIndexSelected = trackIndex;
                    }
                }
            }
        }

        // If no track fits within maxSize, the zero defaults remain and group 0, track 0 is
        // forced.
        DefaultTrackSelector.SelectionOverride entry = new DefaultTrackSelector.SelectionOverride(groupIndexSelected, trackIndexSelected);

        // The override is tied to this renderer index and this exact TrackGroupArray, and it
        // replaces any earlier override for them.
        selector.setParameters(selector.buildUponParameters().setSelectionOverride(rendererIndex, trackGroups, entry));
    }

    public boolean haveTracks(int renderTrackId) {
        return getTrackCount(renderTrackId) > 0;
    }

    /**
     * A text track counts as an empty placeholder only when it has no id and carries CEA-608 or
     * ID3 data; other track types never match.
     */
    public boolean isEmptySubtitleTrack(int renderTrackId, Format format) {

        if (renderTrackId == C.TRACK_TYPE_TEXT && format.id == null && (
                format.sampleMimeType.equals(MimeTypes.APPLICATION_CEA608) ||
                format.sampleMimeType.equals(MimeTypes.APPLICATION_ID3)  ))
            return true;

        return false;
    }

    /**
     * Creates the table on the first call and resets all four slots to C.INDEX_UNSET;
     * setTrackRendererId has no effect until this has run.
     */
    public void clearRendererIds() {
        if (mTrackRendererIds == null)
            mTrackRendererIds = new int[4];
        mTrackRendererIds[0] = C.INDEX_UNSET;
        mTrackRendererIds[C.TRACK_TYPE_AUDIO] = C.INDEX_UNSET;
        mTrackRendererIds[C.TRACK_TYPE_VIDEO] = C.INDEX_UNSET;
        mTrackRendererIds[C.TRACK_TYPE_TEXT] = C.INDEX_UNSET;
    }

    public int getTrackRendererId(int trackId) {
        // Types outside 1 to 3, or a table that has not been created yet, read as -1, which the
        // callers in this class treat as no renderer.
        if (mTrackRendererIds == null || trackId < 1 || trackId > 3) {
            return -1;
        }
        return mTrackRendererIds[trackId];
    }

    public void setTrackRendererId(int renderTrackId, int trackRendererId) {
        // Ignores the same out-of-range types and a missing table without any signal.
        if (mTrackRendererIds == null || renderTrackId < 1 || renderTrackId > 3) {
            return;
        }
        mTrackRendererIds[renderTrackId] = trackRendererId;
    }

    /**
     * The label depends on the kind of track. Video gives the resolution; audio gives language
     * plus channel layout, or else the bitrate; text gives the language. For example, stereo 48
     * kHz audio in language "en" becomes "EN, 2ch, 48000Hz". An empty result falls back to a
     * track-number label, and a null format gives an empty string.
     */
    public static String buildTrackName(Format format, int trackIndex) {
        String trackName;
        if (format == null) {
            return "";
        } else if (MimeTypes.isVideo(format.sampleMimeType)) {
            trackName = buildResolutionString(format);
        } else if (MimeTypes.isAudio(format.sampleMimeType)) {
            trackName = joinWithSeparator(buildLanguageString(format), buildAudioPropertyString(format));
            if (trackName.length() == 0) {
                trackName = buildBitrateString(format);
            }
        } else if (MimeTypes.isText(format.sampleMimeType)) {
            trackName = buildLanguageString(format);
        } else {
            trackName = "";
        }

        trackName = trackName.length() == 0 ? buildTrackIdString(format, trackIndex) : trackName;

        return trackName;
    }

    private static String buildResolutionString(Format format) {
        // Width is scaled by the pixel aspect ratio and truncated, so 720x576 at ratio 1.4222
        // prints "1023x576". A missing ratio counts as 1.
        float ratio = (format.pixelWidthHeightRatio == Format.NO_VALUE) ? 1 : format.pixelWidthHeightRatio;
        ratio = ratio * format.width;
        return format.width == Format.NO_VALUE || format.height == Format.NO_VALUE
                ? "" : ((int)ratio) + "x" + format.height;
    }

    private static String buildAudioPropertyString(Format format) {
        return format.channelCount == Format.NO_VALUE || format.sampleRate == Format.NO_VALUE
                ? "" : format.channelCount + "ch, " + format.sampleRate + "Hz";
    }

    private static String buildLanguageString(Format format) {
        // Text tracks use their id as the label first; otherwise the language code is upper-cased.
        // Empty values and "und" are skipped at each step.
        String label = MimeTypes.isText(format.sampleMimeType) && !TextUtils.isEmpty(format.id) && !"und".equals(format.id)
                ? format.id
                : !TextUtils.isEmpty(format.language) && !"und".equals(format.language)
                ? format.language.toUpperCase()
                : "";
        return label;
    }

    private static String buildBitrateString(Format format) {
        // Shows bits per second as megabits with two decimals, so 128000 gives "0.13Mbit".
        return format.bitrate == Format.NO_VALUE ? "" : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
    }

    private static String buildTrackIdString(Format format, int trackIndex) {
        // Numbers are 1-based, so trackIndex 0 gives "Track #1"; a null id replaces the number
        // with "unknown".
        String label = format.id == null ? ( "Track #unknown" ) : ( "Track #" + (trackIndex+1) );
        return label;
    }

    private static String joinWithSeparator(String first, String second) {
        // An empty side drops the separator, so ("EN", "") gives "EN".
        return first.length() == 0 ? second : (second.length() == 0 ? first : first + ", " + second);
    }
}
