package net.evvotec.lib.media.util;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evvotec.app.dopa.Globals;
import net.evvotec.util.Utils;

/**
 * One channel, with its program and episode when known, as the screens pass it around and the
 * player plays it. Plain public fields, so it goes into Intents (Serializable) and through Gson.
 * idPg 0 means a live channel; uuidEp "0" means no particular episode.
 */
public class EpisodeHolder implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	// Channel
	public int		idCh						= 0;
	public int		idTcCh						= 0;
	public int		sidCh						= 0;
	public int		order						= 0;
	public int		category					= 0;
	public int		streamQuality				= 0;
	public int		streamingType				= 0;
	public int		maximumRecordableChannels	= 0;
	public String	chRefId						= "";
	public String	chName						= "";
	public String	chDesc						= "";
	public String	pathEpgInfo					= "";
	public String	pathProgramInfo				= "";
	public String	pathImage					= "";
	public String	pathThumbnail				= "";
	public boolean	isDefault					= false;
	public boolean	recommended					= false;
	public boolean	recordEnable				= false;

	// Program
	public int		idPg						= 0;
	public String	pgName						= "";
	public String	pgDesc						= "";

	// Episode
	public String	uuidEp						= "0";
	public String	epName						= "";
	public String	epDesc						= "";
	public Date		dtStart						= null;
	public Date		dtStop						= null;
	public Date		dtSeek						= null;	// resume point, null = from the start

	// Favorite
	public int		favID						= 0;
	public int		favType						= 0;

	// Video
	public String	vdoTitle					= "";
	public String	vdoStreamingUrl				= "";
	public int		vdoViewCount				= 0;
	public boolean	vdoUseApiProtocol			= true;	// false = VOD played straight from its URL

	// Live thumbnail refreshed by ThumbRefreshTask
	private String	thumbUrl					= null;
	private String	thumbUrlOld					= null;

	public EpisodeHolder() {
	}

	public EpisodeHolder(String chRefId, int idCh, int idPg, String uuidEp, String title, String streamingUrl) {
		this.chRefId			= chRefId;
		this.idCh				= idCh;
		this.idPg				= idPg;
		this.uuidEp				= uuidEp;
		this.vdoTitle			= title;
		this.vdoStreamingUrl	= streamingUrl;
	}

	public EpisodeHolder(String chRefId, int idCh, int idPg, String uuidEp, int favId, int favType, String title, String streamingUrl) {
		this(chRefId, idCh, idPg, uuidEp, title, streamingUrl);
		this.favID		= favId;
		this.favType	= favType;
	}

	/**
	 * Sets dtStart/dtStop from "yyyy-MM-dd HH:mm:ss" strings (+07:00, as the XML carries them).
	 * A missing or unreadable string leaves that date null.
	 */
	public void setCatchUpPeriod(String dtmStart, String dtmStop) {
		dtStart	= parseDateTime(dtmStart);
		dtStop	= parseDateTime(dtmStop);
	}

	private static Date parseDateTime(String date) {
		if (date == null)
			return null;

		SimpleDateFormat f = new SimpleDateFormat(Utils.FORMATED_XML_DATETIME, Locale.US);
		f.setTimeZone(Utils.XML_TIME_ZONE);
		try {
			return f.parse(date);
		} catch (ParseException pe) {
			return null;
		}
	}

	/** True when an episode time is known; dtStart is then non-null. */
	public boolean hasEpisodeInfo() {
		return dtStart != null;
	}

	/** True for a program or episode (played as catch-up), false for a live channel. */
	public boolean isEpisodeCatchUp() {
		return idPg != 0;
	}

	public int getViewCount() {
		return vdoViewCount;
	}

	public void setViewCount(int count) {
		vdoViewCount = count;
	}

	public void setTimeSeek(Date dtSeek) {
		this.dtSeek = dtSeek;
	}

	/** How far back (msecs) a live stream can be resumed. */
	public long getMaxTimeShiftDuration() {
		return Globals.MAX_TIMESHIFT_MSECS;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String url) {
		thumbUrl = url;
	}

	public String getThumbUrlOld() {
		return thumbUrlOld;
	}

	public void setThumbUrlOld(String url) {
		thumbUrlOld = url;
	}

	@Override
	public EpisodeHolder clone() {
		try {
			return (EpisodeHolder) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
