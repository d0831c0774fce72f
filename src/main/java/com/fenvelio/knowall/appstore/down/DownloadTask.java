/*
 * Holds one download's identity, target file and progress, and the same instance is shared by
 * DownloadManager, DownChangeReceiver and the screens. The worker thread writes flag, finished,
 * total and speed while the main thread reads them, which is why those four fields are volatile.
 * uuid is random for each new object and is what findTaskByUuid matches, and setUuid can replace
 * it.
 */
package com.fenvelio.knowall.appstore.down;

import java.util.UUID;

/** One managed download: an app's apk, its state flag (see GameDetailActivity) and progress. */
public class DownloadTask {
	private String uuid = UUID.randomUUID().toString();
	private String url;
	private String name;
	private String iconUrl;
	private int type;
	private String packageName;
	/**
	 * Values 0 to 7 as set by DownloadManager.report, plus 4 from DownChangeReceiver on install;
	 * also indexes R.array.download_states.
	 */
	private volatile int flag;
	private String filePath;
	private volatile long finished;
	/**
	 * Bytes; -1 when the server gave no length.
	 */
	private volatile long total;
	/**
	 * Bytes per second, measured over windows of at least 300 ms.
	 */
	private volatile long speed;
	/**
	 * Milliseconds since the epoch at construction.
	 */
	private long created = System.currentTimeMillis();

	public DownloadTask() {
	}

	public DownloadTask(String url, String name, String iconUrl, int type, String packageName) {
		this.url = url;
		this.name = name;
		this.iconUrl = iconUrl;
		this.type = type;
		this.packageName = packageName;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFinished() {
		return finished;
	}

	public void setFinished(long finished) {
		this.finished = finished;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}
}
