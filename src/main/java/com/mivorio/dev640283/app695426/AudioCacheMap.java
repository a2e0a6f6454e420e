/*
 * Keeps per-URI cache state in a concurrent map, covering status, completion flag, file path and
 * progress. The first write for a URI creates its entry, while reading an unknown URI returns an
 * empty item without storing it. A status change notifies the single registered listener. The map
 * round-trips through a versioned binary stream and through a Parcel, with fields in the same
 * order in both.
 */
package com.mivorio.dev640283.app695426;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache map: URI -> CacheItem. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable, and is stored in a file by writeTo / readFrom.
 */
public class AudioCacheMap implements CacheRequest, Parcelable {
	/** Marks a service that holds no map of its own yet. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * readFrom rejects any stream whose leading int differs, so changing the record layout means
	 * raising this number.
	 */
	private static final int FILE_VERSION = 1;

	// Read by the screens' cache sync tasks on a background thread.
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * There is only one listener: setListener replaces any earlier one, and null turns
	 * notification off.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	private CacheItem entry(final String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public boolean contains(final String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(final String uri) {
		final CacheItem item = items.get(uri);
		return item != null && item.complete;
	}

	@Override
	public CacheItem getItem(final String uri) {
		final CacheItem item = items.get(uri);
		// The fallback is not stored, so reading an unknown URI does not add it and contains stays
		// false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public CacheItem.CacheItemState getStatus(final String uri) {
		return getItem(uri).state;
	}

	@Override
	public void setStatus(final String uri, final CacheItem.CacheItemState status) {
		final CacheItem item = entry(uri);
		// Setting the same status again does nothing, so the listener only hears real changes,
		// though a new URI still gets an entry.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public void setStatusWithProgress(final String uri, final int progress, final CacheItem.CacheItemState status) {
		// Progress is stored before the status, so a listener reacting to the change can already
		// read the new progress.
		entry(uri).progress = progress;
		setStatus(uri, status);
	}

	@Override
	public String getPath(final String uri) {
		return getItem(uri).path;
	}

	@Override
	public void setPath(final String uri, final String path) {
		entry(uri).path = path;
	}

	@Override
	public String getName(final String uri) {
		return new File(getPath(uri)).getName();
	}

	/** The app's cache directory on external storage (what Context.getExternalCacheDir names). */
	@Override
	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev640283.app695426/cache/audio").getAbsolutePath();
	}

	@Override
	public void setComplete(final String uri, final boolean complete) {
		entry(uri).complete = complete;
	}

	@Override
	public void setProgress(final String uri, final int progress) {
		entry(uri).progress = progress;
	}

	/** The URI's file name, prefixed with the URI's hash so equal names from two hosts differ. */
	@Override
	public String createPath(final String uri) {
		// For example, a URI whose hashCode is 255 gives a name starting "ff-" followed by the
		// name guessFileName derives, and a negative hash prints as eight hex digits.
		final String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
		return new File(getCachePath(), name).getAbsolutePath();
	}

	@Override
	public void setListener(final CacheListener listener) {
		this.listener = listener;
	}

	final void writeTo(final DataOutputStream out) throws IOException {
		// The layout is version, count, then for each entry its key, state name, complete flag,
		// path and progress, and readFrom must read them in this exact order.
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
			final CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.complete);
			out.writeUTF(item.path);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
		// A wrong version throws IOException, which AudioCacheLoader turns into its ERROR
		// broadcast.
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Unknown cache file version");
		}
		final AudioCacheMap map = new AudioCacheMap();
		for (int n = in.readInt(); n > 0; n--) {
			final CacheItem item = map.entry(in.readUTF());
			// valueOf throws IllegalArgumentException for an unknown state name, which the loader
			// also catches.
			item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
			item.complete = in.readBoolean();
			item.path = in.readUTF();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// Unlike writeTo there is no version here, and the listener is not written, so a map
		// rebuilt by createFromParcel starts with none. That method reads the same fields in the
		// same order, with complete as 1 or 0.
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
			final CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.complete ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				final CacheItem item = map.entry(in.readString());
				item.state = CacheItem.CacheItemState.valueOf(in.readString());
				item.complete = in.readInt() != 0;
				item.path = in.readString();
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
