/*
 * Bridges the native library loaded at class initialization to Java. Native methods carry commands
 * such as joining channels, sending data, and offering, accepting or cancelling files. The methods
 * under CALL BACK FUNCTION turn incoming events into Message objects posted to the Handler given
 * through setHandler. Every callback that posts checks the handler first, so events that arrive
 * before setHandler, or after it is set to null, are dropped. File events map their native reason
 * through mapFileError, and leave events map theirs through mapLeaveReason, before posting.
 */
package com.samsung.android.sdk.chord;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.sdk.chord.data.ChannelData;
import com.samsung.android.sdk.chord.data.DataInfo;
import com.samsung.android.sdk.chord.data.FileInfo;

class ChordAgent {
	/**
	 * While null, callbacks log or drop events and post nothing.
	 */
	private Handler handler = null;

	public void setHandler(Handler h) {
		handler = h;
	};

	static {
		// Runs once when the class is initialized, so the library is loaded before any native
		// method can be called; a missing library fails here with UnsatisfiedLinkError.
		System.loadLibrary("chord-v1.5");
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// JNI INTERFACE
	// /////////////////////////////////////////////////////////////////////////////////////
	native int ChordInit(String ifaceName);

	native boolean ChordStart();

	/**
	 * ChordRelease and ChordStop are the only natives synchronized on the agent, so on one
	 * instance the two never run at the same time.
	 */
	synchronized native boolean ChordRelease();

	synchronized native boolean ChordStop();

	native int joinChannel(String channel);

	native int leaveChannelEx(String channel);

	native int sendData(String channel, String targetNode, String type, byte[][] payload);

	native String shareFile(String channel, String targetNode, String tag, String filename,
			long offset) throws Exception;

	native String multishareFiles(String channel, String targetNode, String tag,
			String[] fileNames, long offset) throws Exception;

	native int cancelFile(String channel, String filetag);

	native int acceptFile(String channel, String filetag, long offset, int offsetflag,
			long chunksize);

	native int rejectFile(String channel, String filetag);

	native int multicancelFiles(String channel, String filetag);

	native int multiacceptFiles(String channel, String filetag, long offset, int offsetflag,
			long chunksize);

	native int multirejectFiles(String channel, String filetag);

	native String getNodeIpAddress(String channel, String node);

	native void onNodeJoinedSender(String channel);

	native void resetSmartDiscoveryPeriod();

	native void setSmartDiscovery(boolean feasible);

	native void setUdpDiscover(boolean feasible);

	native void setNodeExpiry(boolean feasible);

	native void setLivenessTimeout(long time);

	native void setUsingInterface(String ifaceName);

	native void setConnectivityState(int state);

	native void setMultiHopDiscovery(boolean feasible);

	native boolean setSecureMode(boolean enable);

	native boolean setSendFileLimit(int limit);

	native String getVersion();

	native String getUsingInterfaceName();

	native String getDiscoveryIP();

	native int getDiscoveryPortNumber();

	native int getChordAgentState();

	// /////////////////////////////////////////////////////////////////////////////////////
	// CALL BACK FUNCTION
	// /////////////////////////////////////////////////////////////////////////////////////
	void onCoreListeningCB(String eventType) {
		// The version, discovery IP and port are fetched through native calls only for these log
		// lines.
		Log.d("chord_jni", "**** onCoreListeningCB : "+getVersion());
		Log.d("chord_jni", "**** onCoreListeningCB : Name[" + eventType + "]");
		
		Log.d("chord_jni", "**** onCoreListeningCB : IP[" + getDiscoveryIP() + ":"
				+ getDiscoveryPortNumber() + "]");

		if (handler != null) {
			// Message 3000 carries the event type string as obj.
			Message msg = handler.obtainMessage(3000, eventType);
			handler.sendMessage(msg);
		}
	}

	void onNotifyServiceErrorCB(int error) {
		Log.d("chord_jni", "**** onNotifyServiceErrorCB (" + error + ")");

		if (handler != null) {
			// Only errors 1001 through 1004 reach the handler, all as the same empty message 3004;
			// any other code is only logged.
			switch (error) {
			case 1001:
			case 1002:
			case 1003:
			case 1004:
				handler.sendEmptyMessage(3004);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Discovery failures and the two peer callbacks below are logged only and post nothing.
	 */
	void onDiscoveryFailedCB(String errStr, String ipAddress, int port, int reason) {
		Log.d("chord_jni", "**** onDiscoveryFailedCB [" + errStr + "] [" + ipAddress + ":" + port
				+ "] [" + reason + "]");
	}

	void onChordPeersCB() {
		Log.d("chord_jni", "**** onChordPeersCB");
	}

	void onChordNoPeersCB() {
		Log.d("chord_jni", "**** onChordNoPeersCB");
	}

	void onCoreStoppedCB() {
		Log.d("chord_jni", "**** onCoreStoppedCB : "+getVersion());

		if (handler != null) {
			// 3001 is posted with no payload.
			handler.sendEmptyMessage(3001);
		}
	}

	void onJoinedEventCB(String channel, String node) {
		if (handler != null) {
			// ChannelData takes the node before the channel, the reverse of this callback's
			// argument order.
			Message msg = handler.obtainMessage(3101,new ChannelData(node, channel));
			handler.sendMessage(msg);
		}
	}

	void onLeaveEventCB(String channel, String node, int reason) {
		if (handler != null) {
			// The native reason goes through mapLeaveReason first: for example 7002 becomes 2101,
			// and an unknown value becomes -1.
			Message msg = handler.obtainMessage(3102, new ChannelData(node, channel, mapLeaveReason(reason)));
			handler.sendMessage(msg);
		}
	}

	void onFileNotifiedCB(String channel, String nodeName, String tag, String fileName,
			String hash, String mimeType, long fileSize, String filePath) {
		FileInfo info = null;
		if (handler != null) {
			// Single-file messages use codes 3300 to 3306; the -1 sits in the slot that the
			// failure callbacks fill with mapFileError's result.
			info = new FileInfo(nodeName, channel, tag, fileName, hash, mimeType, fileSize, 0, 0, -1,
					null);
			Message msg = handler.obtainMessage(3300, info);
			handler.sendMessage(msg);
		}
	}

	void onChunkReceivedCB(String channel, String nodeName, String tag, String fileName,
			String hash, String mimeType, long fileSize, long offset) {
		FileInfo info = null;
		if (handler != null) {
			info = new FileInfo(nodeName, channel, tag, fileName, hash, mimeType, fileSize, offset,
					0, -1, null);
			Message msg = handler.obtainMessage(3301, info);
			handler.sendMessage(msg);
		}
	}

	void onFileReceivedCB(String channel, String nodeName, String tag, String fileName, String hash,
			String mimeType, long fileSize, String filePath) {
		FileInfo info = null;
		if (handler != null) {
			info = new FileInfo(nodeName, channel, tag, fileName, hash, mimeType, fileSize, 0, 0,
					-1, filePath);
			Message msg = handler.obtainMessage(3302, info);
			handler.sendMessage(msg);
		}
	}

	void onFileFailedCB(String channel, String nodeName, String tag, String fileName, String hash,
			int reason) {
		FileInfo info = null;
		if (handler != null) {
			info = new FileInfo(nodeName, channel, tag, fileName, hash, null, 0, 0, 0,
					mapFileError(reason), null);
			Message msg = handler.obtainMessage(3306, info);
			handler.sendMessage(msg);
		}
	}

	void onChunkSentCB(String channel, String nodeName, String tag, String fileName, String hash,
			String mimeType, long fileSize, long offset, long chunkSize) {
		FileInfo info = null;
		if (handler != null) {
			info = new FileInfo(nodeName, channel, tag, fileName, hash, mimeType, fileSize, offset,
					chunkSize, -1, null);
			Message msg = handler.obtainMessage(3304, info);
			handler.sendMessage(msg);
		}
	}

	void onFileSentCB(String channel, String nodeName, String tag, String fileName, String hash,
			String mimeType, long fileSize) {
		FileInfo info = null;
		if (handler != null) {
			info = new FileInfo(nodeName, channel, tag, fileName, hash, mimeType, fileSize, 0, 0,
					-1, null);
			Message msg = handler.obtainMessage(3305, info);
			handler.sendMessage(msg);
		}
	}

	void onMultiFileNotifiedCB(String channel, String nodeName, String hash, String tag,
			String mimeType, int fileCount, long fileSize, String filePath) {
		FileInfo f_info = null;
		if (handler != null) {
			// Multi-file codes are the single-file codes plus 20 (3320 to 3326, plus 3327 for
			// finished). These calls put hash, null, mimeType and null in the four slots after the
			// channel, where single-file calls put tag, fileName, hash and mimeType, and then
			// append tag and fileCount.
			f_info = new FileInfo(nodeName, channel, hash, null, mimeType, null, fileSize, 0, 0,
					-1, null, tag, fileCount);
			Message msg = handler.obtainMessage(3320, f_info);
			handler.sendMessage(msg);
		}
	}

	void onMultiChunkReceivedCB(String channel, String nodeName, String hash, String tag,
			String mimeType, int fileCount, long fileSize, long offset) {
		FileInfo f_info = null;
		if (handler != null) {
			f_info = new FileInfo(nodeName, channel, hash, null, mimeType, null, fileSize, offset, 0,
					-1, null, tag, fileCount);
			Message msg = handler
					.obtainMessage(3321, f_info);
			handler.sendMessage(msg);
		}
	}

	void onMultiFileReceivedCB(String channel, String nodeName, String hash, String tag,
			String mimeType, int fileCount, long fileSize, String filePath) {
		FileInfo f_info = null;
		if (handler != null) {
			f_info = new FileInfo(nodeName, channel, hash, null, mimeType, null, fileSize, 0, 0, -1,
					filePath, tag, fileCount);
			Message msg = handler.obtainMessage(3322, f_info);
			handler.sendMessage(msg);
		}
	}

	void onMultiFileFailedCB(String channel, String nodeName, String hash, String tag, int fileCount,
			int reason) {
		FileInfo f_info = null;
		if (handler != null) {
			f_info = new FileInfo(nodeName, channel, hash, null, null, null, 0, 0, 0,
					mapFileError(reason), null, tag, fileCount);
			Message msg = handler.obtainMessage(3326, f_info);
			handler.sendMessage(msg);
		}
	}

	void onMultiChunkSentCB(String channel, String nodeName, String hash, String tag, String mimeType,
			int fileCount, long fileSize, long offset, long sndsize) {
		FileInfo f_info = null;
		if (handler != null) {
			f_info = new FileInfo(nodeName, channel, hash, null, mimeType, null, fileSize, offset,
					sndsize, -1, null, tag, fileCount);
			Message msg = handler
					.obtainMessage(3324, f_info);
			handler.sendMessage(msg);
		}
	}

	void onMultiFileSentCB(String channel, String nodeName, String hash, String tag, String mimeType,
			int fileCount, long fileSize) {
		FileInfo f_info = null;
		if (handler != null) {
			f_info = new FileInfo(nodeName, channel, hash, null, mimeType, null, fileSize, 0, 0, -1,
					null, tag, fileCount);
			Message msg = handler.obtainMessage(3325, f_info);
			handler.sendMessage(msg);
		}
	}

	void onMultiFileFinishedCB(String channel, String nodeName, String hash, int reason) {
		FileInfo info = null;
		if (handler != null) {
			// Here the hash goes into the trailing slot that the other multi-file calls use for
			// tag, and fileCount is -1.
			info = new FileInfo(nodeName, channel, null, null, null, null, 0, 0, 0,
					mapFileError(reason), null, hash, -1);
			Message msg = handler.obtainMessage(3327, info);
			handler.sendMessage(msg);
		}
	}

	void onDataReceivedCB(String channel, String nodeName, String type, byte[][] payload) {
		DataInfo info = null;
		if (handler != null) {
			info = new DataInfo(nodeName, channel, type, payload);
			Message msg = handler.obtainMessage(3200, info);
			handler.sendMessage(msg);
		}
	}

	void onNotifyChannelErrorCB(String errStr, int reason) {
		Log.d("chord_jni", "**** onNotifyChannelErrorCB : channel(" + errStr + ") reason("
				+ reason + ")");

		// The message is built even with no handler and is then simply dropped; obj is errStr,
		// while reason is only logged.
		Message msg = new Message();

		msg.what = 3100;
		msg.obj = errStr;

		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	// Maps a native file transfer result to a StatusListener error code
	int mapFileError(int csdkError) {
		int error;
		// For example, 0 gives ERROR_NONE (2006), 5002 or 5007 gives ERROR_FILE_NO_RESOURCE
		// (2004), 5003 gives CREATE_FAILED (2003), 5006 gives TIMEOUT (2005), 5011 gives REJECTED
		// (2001) and 5012 gives CANCELED (2002); every other value falls to ERROR_FILE_SEND_FAILED
		// (2000).
		switch (csdkError) {
		case 0:
			error = 2006;
			break;
		case 5002:
		case 5007:
			error = 2004;
			break;
		case 5003:
			error = 2003;
			break;
		case 5006:
			error = 2005;
			break;
		case 5011:
			error = 2001;
			break;
		case 5012:
			error = 2002;
			break;
		default:
			error = 2000;
			break;
		}
		return error;
	}

	// Maps a native node leave reason to the reason reported with a left node
	int mapLeaveReason(int csdkError) {
		// Only 7001, 7002 and 7003 map, to 2100, 2101 and 2102; any other value is logged and
		// returns -1.
		int reason = -1;
		switch (csdkError) {
		case 7001:
			reason = 2100;
			break;
		case 7002:
			reason = 2101;
			break;
		case 7003:
			reason = 2102;
			break;
		default:
			Log.d("chord_jni", "**** convtNodeLeaveReason : invalid reason(" + csdkError + ")");
		}
		return reason;
	}
}
