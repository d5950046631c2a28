package com.vellelin.beta;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type, read from a screen's track types array, tells an asset
 * track, a web track, a live stream and a playlist file that expands into tracks apart.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		ASSET, WEB, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Maps a track types array entry ("asset", "web", "stream", "playlist") to its type. */
		public static Type fromName(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return WEB;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.WEB);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean hasWebUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A file on the web can be downloaded to the audio cache. */
	public boolean isCacheable() {
		return hasWebUri() && type != Type.PLAYLIST;
	}

	public boolean matches(AudioItem other) {
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
