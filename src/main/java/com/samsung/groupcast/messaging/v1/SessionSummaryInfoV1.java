/*
 * Sends a session summary: version, session and manifest IDs, manifest age, PIN hash, source name,
 * title, first page title and the document, image and audio counts. The sending constructor writes
 * these from a SessionSummary, and the payload constructor reads them in the same order into a new
 * SessionSummary. The manifest travels as an age rather than a time, and the receiver turns that
 * age into a timestamp on its own clock.
 */
package com.samsung.groupcast.messaging.v1;

import android.os.SystemClock;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.session.model.SessionSummary;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.List;

public class SessionSummaryInfoV1 extends BaseMessage
{

	public static final MessageCreator MESSAGE_CREATOR = new MessageCreator(ProtocolV1.TYPE_SESSION_SUMMARY_INFO)
	{
		@Override
		public Message createMessage(List<byte[]> payload)
		{
			return new SessionSummaryInfoV1(payload);
		}
	};

	private final SessionSummary mSummary;
	
	public SessionSummaryInfoV1(SessionSummary summary)
	{
		super(ProtocolV1.TYPE_SESSION_SUMMARY_INFO);
		Verify.notNull("summary", summary);
		mSummary = summary;

		writeInt(summary.getVersion());
		writeString(summary.getSessionId());
		writeString(summary.getManifestId());
		writeLong(summary.getManifestAge());
		writeString(summary.getPinHash());
		// Source name comes before title here and the reader expects the same order; changing only
		// one side swaps the two strings.
		writeString(summary.getSourceName());
		writeString(summary.getTitle());
		writeString(summary.getFirstPageTitle());
		writeInt(summary.getDocumentCount());
		writeInt(summary.getImageCount());
		writeInt(summary.getAudioCount());
	}

	private SessionSummaryInfoV1(List<byte[]> payload)
	{
		super(ProtocolV1.TYPE_SESSION_SUMMARY_INFO, payload);

		int version = readInt();
		String sessionId = readString();
		String manifestId = readString();
		long manifestAge = readLong();
		String pinHash = readString();
		String sourceName = readString();
		String title = readString();
		String firstPageTitle = readString();
		int documentCount = readInt();
		int imageCount = readInt();
		int audioCount = readInt();
		
		// elapsedRealtime counts milliseconds since boot, so a clock reading of 100000 and an age
		// of 2500 give a manifest timestamp of 97500 on this device's clock.
		long manifestTimestamp = SystemClock.elapsedRealtime() - manifestAge;
		
		mSummary = new SessionSummary(version, sessionId, manifestId, manifestTimestamp, pinHash, sourceName, title, 
				firstPageTitle, documentCount, imageCount, audioCount);
	}

	public SessionSummary getSummary()
	{
		return mSummary;
	}
	
	@Override
	public void notifyListener(ChannelListener listener, Channel channel, String fromAddress)
	{
		listener.onSessionSummaryInfoV1(channel, fromAddress, this);
	}

	@Override
	public String toString()
	{
		return StringTools.getDebugString(this.getClass(), "summary", mSummary);
	}

}
