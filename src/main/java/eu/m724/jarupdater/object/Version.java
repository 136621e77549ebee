/*
 * Holds one build's metadata as Gson reads it from a channel's meta JSON. The keys file and
 * changelog fill fileUrl and changelogUrl, and the other keys match the field names.
 */
package eu.m724.jarupdater.object;

import com.google.gson.annotations.SerializedName;

/**
 * Data related to a build of the project using this updater
 */
public class Version {
	/**
	 * Goes into the name of the metadata file the DAO fetches, giving meta-v1.json.
	 */
	public static final int SPEC = 1;

	/**
	 * Updater treats a higher id as a newer build.
	 */
	private final int id;
	private final long timestamp;
	private final String label;
	@SerializedName("file")
	private final String fileUrl;
	@SerializedName("changelog")
	private final String changelogUrl;
	private final String sha256;

	public Version(int id, long timestamp, String label, String fileUrl, String changelogUrl, String sha256) {
		this.id = id;
		this.timestamp = timestamp;
		this.label = label;
		this.fileUrl = fileUrl;
		this.changelogUrl = changelogUrl;
		this.sha256 = sha256;
	}

	public int getId() {
		return id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getLabel() {
		return label;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public String getChangelogUrl() {
		return changelogUrl;
	}

	public String getSha256() {
		return sha256;
	}
}
