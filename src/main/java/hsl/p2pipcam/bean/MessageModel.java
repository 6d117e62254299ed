/*
 * Holds one row of the message list, built either from the message table or from a TF record file
 * report. The adapter and Device.deleteMessage choose their branch on id, and the adapter also
 * uses msgType, bitmap, localPath and selected. Some fields are set here but read nowhere shown.
 */
package hsl.p2pipcam.bean;

import android.graphics.Bitmap;

/**
 * One row of the message list: a stored message (id > 0, its file at localPath) or a record file
 * on the camera's TF card (path is its name there, localPath set once downloaded).
 */
public class MessageModel {
	/**
	 * The database id of a stored message. It is 0 for a TF record file, which is how
	 * MessageAdapter picks the TF icon and download button, and why Device.deleteMessage checks id
	 * > 0.
	 */
	private long id;
	private String did;
	private String deviceName;
	private String message;
	/**
	 * Milliseconds, which MessageAdapter passes straight to new Date.
	 */
	private long time;
	/**
	 * MessageAdapter picks its icon from this: 3 gets the message icon, 2 the local video icon,
	 * and any other value the image icon.
	 */
	private int msgType;
	private int videoType;
	private int videoSize;
	/**
	 * The file name on the TF card. When set, the list shows it in place of the message text.
	 */
	private String path;
	/**
	 * Null until a file exists on the phone. The adapter shows download only while it is null, and
	 * opens a picture only once it is set.
	 */
	private String localPath;
	private Bitmap bitmap;
	/**
	 * The edit-mode selection, kept on the model so recycled rows redraw it correctly.
	 */
	private boolean selected;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public int getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(int videoSize) {
		this.videoSize = videoSize;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
