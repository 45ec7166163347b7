/*
 * Sends one page edit for a content item, writing the content ID, an integer encoding code and the
 * PageEditNode serialized as a JSON string. The receiving constructor reads the same three fields
 * in order and parses the JSON back into a PageEditNode.
 */
package com.samsung.groupcast.messaging.v1;

import com.samsung.groupcast.messaging.BaseMessage;
import com.samsung.groupcast.messaging.Channel;
import com.samsung.groupcast.messaging.ChannelListener;
import com.samsung.groupcast.messaging.Message;
import com.samsung.groupcast.messaging.MessageCreator;
import com.samsung.groupcast.session.model.PageEditNode;
import com.samsung.groupcast.utility.StringTools;
import com.samsung.groupcast.utility.Verify;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PageEditV1 extends BaseMessage
{

	public static final MessageCreator MESSAGE_CREATOR = new MessageCreator(ProtocolV1.TYPE_PAGE_EDIT)
	{
		@Override
		public Message createMessage(List<byte[]> payload)
		{
			return new PageEditV1(payload);
		}
	};

	private final String mContentId;
	private final int mEncoding;
	private final PageEditNode mPageEdit;

	public PageEditV1(String contentId, int encoding, PageEditNode pageEdit)
	{
		super(ProtocolV1.TYPE_PAGE_EDIT);
		// Only pageEdit is checked for null; contentId is passed to writeString as given.
		Verify.notNull("pageEdit", pageEdit);
		mContentId = contentId;
		mEncoding = encoding;
		mPageEdit = pageEdit;
		writeString(mContentId);
		writeInt(mEncoding);
		String jsonString = mPageEdit.getJsonRepresentation().toString();
		writeString(jsonString);
	}

	private PageEditV1(List<byte[]> payload)
	{
		super(ProtocolV1.TYPE_PAGE_EDIT, payload);
		mContentId = readString();
		// The encoding is read and kept, but the next field is parsed as JSON whatever its value.
		mEncoding = readInt();
		String jsonString = readString();
		try {
			JSONObject json = new JSONObject(jsonString);
			mPageEdit = new PageEditNode(json);
		} catch (JSONException e) {
			throw new RuntimeException("invalid json in payload: " + jsonString);
		}
	}
	
	public String getContentId()
	{
		return mContentId;
	}
	
	public int getEncoding()
	{
		return mEncoding;
	}

	public PageEditNode getPageEdit()
	{
		return mPageEdit;
	}

	@Override
	public void notifyListener(ChannelListener listener, Channel channel, String fromAddress)
	{
		listener.onPageEditV1(channel, fromAddress, this);
	}

	@Override
	public String toString()
	{
		return StringTools.getDebugString(this.getClass(), "pageEdit", mPageEdit);
	}
	
}
