/*
 * Wraps one channel name for SchordManager. Sends, file offers and transfer control are forwarded
 * to ChordAgent under this channel's name, and the agent's numbered events become StatusListener
 * callbacks. Each forwarding call first checks that the state is 0; otherwise it logs and does
 * nothing or returns null. handleEvent also keeps the node list current as nodes join and leave,
 * and getJoinedNodeList hands out a copy of it.
 */
package com.samsung.android.sdk.chord;

import android.util.Log;

import com.samsung.android.sdk.chord.data.DataInfo;
import com.samsung.android.sdk.chord.data.FileInfo;
import com.samsung.android.sdk.chord.event.ChannelData;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A channel joined through SchordManager. State 0 is joined, 1 waits for the core to start again,
 * 2 is left; only a joined channel passes calls to the core. SchordManager hands the channel's
 * events to handleEvent on its looper, and they go to the listener.
 */
class JoinedChannel implements SchordChannel {
	private final ChordAgent chordAgent;
	private final String name;
	private final boolean secure;
	private StatusListener listener;
	private int state = 0;
	/**
	 * setNodeNames can replace this with a shared list; handleEvent changes whichever list is
	 * current, so its updates also show in the owner's list.
	 */
	private ArrayList<String> nodeNames = new ArrayList<String>();

	JoinedChannel(ChordAgent chordAgent, String name, boolean secure, StatusListener listener) {
		this.chordAgent = chordAgent;
		this.name = name;
		this.secure = secure;
		this.listener = listener;
	}

	int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	void setListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * The "Chord" channel shares the manager's node list instead of keeping its own.
	 */
	void setNodeNames(ArrayList<String> nodeNames) {
		this.nodeNames = nodeNames;
	}

	/**
	 * Logs the call name, state and channel when the channel is not joined, so callers only branch
	 * on the result.
	 */
	private boolean isJoined(String call) {
		if (state != 0) {
			Log.e("chord_api", "JoinedChannel : " + call + " : ERROR_INVALID_STATE - " + state + " @" + name);
		}
		return state == 0;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isSecureChannel() {
		return secure;
	}

	@Override
	public void sendData(String nodeName, String tag, byte[][] data) {
		if (isJoined("sendData")) {
			chordAgent.sendData(name, nodeName, tag, data);
		}
	}

	/**
	 * A null target node sends to every node of the channel.
	 */
	@Override
	public void sendDataToAll(String tag, byte[][] data) {
		if (isJoined("sendDataToAll")) {
			chordAgent.sendData(name, null, tag, data);
		}
	}

	@Override
	public List<String> getJoinedNodeList() {
		// A copy, so callers can't change the list that handleEvent updates.
		return new ArrayList<String>(nodeNames);
	}

	@Override
	public String sendFile(String nodeName, String filename, String tag, int offset)
			throws FileNotFoundException {
		// Existence is checked before the state, so a missing file throws even on a channel that
		// is not joined.
		if (!new File(filename).exists()) {
			throw new FileNotFoundException(filename);
		}
		if (!isJoined("sendFile")) {
			return null;
		}
		// Any exception from the agent is logged and becomes a null return, the same as the
		// not-joined case; otherwise the agent's return value is passed back.
		try {
			return chordAgent.shareFile(name, nodeName, tag, filename, offset);
		} catch (Exception e) {
			Log.e("chord_api", "JoinedChannel : sendFile : " + e);
			return null;
		}
	}

	@Override
	public String sendMultiFiles(String nodeName, String tag, List<String> filename, int offset)
			throws FileNotFoundException {
		// Every file must exist before anything is sent; the first missing one throws and stops
		// the whole group.
		for (String file : filename) {
			if (!new File(file).exists()) {
				throw new FileNotFoundException(file);
			}
		}
		if (!isJoined("sendMultiFiles")) {
			return null;
		}
		try {
			return chordAgent.multishareFiles(name, nodeName, tag,
					filename.toArray(new String[filename.size()]), offset);
		} catch (Exception e) {
			Log.e("chord_api", "JoinedChannel : sendMultiFiles : " + e);
			return null;
		}
	}

	@Override
	public void acceptFile(String tag, int option, int offset, long chunkSize) {
		if (isJoined("acceptFile")) {
			// The agent takes offset before option, the reverse of this method's parameters.
			chordAgent.acceptFile(name, tag, offset, option, chunkSize);
		}
	}

	@Override
	public void rejectFile(String tag) {
		if (isJoined("rejectFile")) {
			chordAgent.rejectFile(name, tag);
		}
	}

	@Override
	public void acceptMultiFiles(String group_tag, int option, int offset, long chunkSize) {
		if (isJoined("acceptMultiFiles")) {
			// Same argument reordering as acceptFile.
			chordAgent.multiacceptFiles(name, group_tag, offset, option, chunkSize);
		}
	}

	@Override
	public void rejectMultiFiles(String groupTag) {
		if (isJoined("rejectMultiFiles")) {
			chordAgent.multirejectFiles(name, groupTag);
		}
	}

	@Override
	public void cancelFile(String tag) {
		if (isJoined("cancelFile")) {
			chordAgent.cancelFile(name, tag);
		}
	}

	@Override
	public void cancelMultiFiles(String groupTag) {
		if (isJoined("cancelMultiFiles")) {
			chordAgent.multicancelFiles(name, groupTag);
		}
	}

	@Override
	public String getNodeIpAddress(String nodeName) {
		return isJoined("getNodeIpAddress") ? chordAgent.getNodeIpAddress(name, nodeName) : null;
	}

	/**
	 * Passes one event from ChordAgent (the message codes it sends) to the listener. Each listener
	 * argument is read from the FileInfo slot ChordAgent fills for it: a multi-file transfer's file
	 * name is in hash.
	 */
	void handleEvent(int what, Object obj) {
		// f is null unless obj is a FileInfo; only the file-transfer cases below read it.
		FileInfo f = obj instanceof FileInfo ? (FileInfo) obj : null;
		switch (what) {
		case 3100: // channel error, obj is the channel name
			Log.e("chord_api", "JoinedChannel : channel error @" + name);
			break;
		case 3101: {
			String node = ((ChannelData) obj).nodeName;
			// A repeated join for a node already listed is not added twice, but the listener still
			// hears it.
			if (!nodeNames.contains(node)) {
				nodeNames.add(node);
			}
			listener.onNodeJoined(name, node);
			break;
		}
		case 3102: {
			String node = ((ChannelData) obj).nodeName;
			// Removes one occurrence; a node that was never listed is still reported as left.
			nodeNames.remove(node);
			listener.onNodeLeft(name, node);
			break;
		}
		case 3200: {
			DataInfo d = (DataInfo) obj;
			// The data's tag arrives in DataInfo.type.
			listener.onDataReceived(name, d.nodeName, d.type, d.payload);
			break;
		}
		// Codes 3300 to 3306 cover a single file's offer, chunks, completion and failure; 3320 to
		// 3327 are the multi-file counterparts, which carry a group id and file count.
		case 3300:
			listener.onFileWillReceive(name, f.nodeName, f.tag, f.fileName, f.hash, f.mimeType, f.fileSize);
			break;
		case 3301:
			listener.onFileChunkReceived(name, f.nodeName, f.tag, f.fileName, f.hash, f.mimeType,
					f.fileSize, f.offset);
			break;
		case 3302:
			listener.onFileReceived(name, f.nodeName, f.tag, f.fileName, f.hash, f.mimeType,
					f.fileSize, f.filePath);
			break;
		case 3304:
			listener.onFileChunkSent(name, f.nodeName, f.tag, f.fileName, f.hash, f.mimeType,
					f.fileSize, f.offset, f.chunkSize);
			break;
		case 3305:
			listener.onFileSent(name, f.nodeName, f.tag, f.fileName, f.hash, f.mimeType);
			break;
		case 3306:
			// A failed single transfer carries reason in place of type and size.
			listener.onFileFailed(name, f.nodeName, f.tag, f.fileName, f.hash, f.reason);
			break;
		case 3320:
			listener.onMultiFilesWillReceive(name, f.nodeName, f.tag, f.groupId, f.fileCount, f.hash,
					f.fileSize);
			break;
		case 3321:
			listener.onMultiFilesChunkReceived(name, f.nodeName, f.tag, f.groupId, f.fileCount,
					f.hash, f.fileSize, f.offset);
			break;
		case 3322:
			listener.onMultiFilesReceived(name, f.nodeName, f.tag, f.groupId, f.fileCount, f.hash,
					f.fileSize, f.filePath);
			break;
		case 3324:
			listener.onMultiFilesChunkSent(name, f.nodeName, f.tag, f.groupId, f.fileCount, f.hash,
					f.fileSize, f.offset, f.chunkSize);
			break;
		case 3325:
			listener.onMultiFilesSent(name, f.nodeName, f.tag, f.groupId, f.fileCount, f.hash);
			break;
		case 3326:
			listener.onMultiFilesFailed(name, f.nodeName, f.tag, f.groupId, f.fileCount, f.reason);
			break;
		case 3327:
			// The finished event has no tag, file or count, only the group id and reason.
			listener.onMultiFilesFinished(name, f.nodeName, f.groupId, f.reason);
			break;
		// Codes not listed, including 3303 and 3323, are dropped.
		default:
			break;
		}
	}
}
