/*
 * Holds the string constants of version 1 of the messaging protocol: the lobby channel ID, the
 * type tag of each message, and the status, encoding and data-type codes. Beside each type, a
 * PAYLOAD_ array lists the payload fields as "KIND#NAME" entries in order, where "<VARIABLE>"
 * marks a field whose kind depends on earlier data. The message classes pass the TYPE_ values to
 * BaseMessage and MessageCreator, so a tag has to stay identical on every device for messages to
 * be matched to their class.
 */
package com.samsung.groupcast.messaging.v1;

public class ProtocolV1
{

	// End marker
	public static final String EndOfProtocol = "&";
	
	// Channel IDs (not message types)
	public static final String CHANNEL_ID_LOBBY = "com.samsung.groupcast.Lobby_V1";

	// Message types
	public static final String TYPE_PING = "PING_V1";
	public static final String[] PAYLOAD_PING = new String[]
	{
			"INT#ID",
	};

	public static final String TYPE_PONG = "PONG_V1";
	public static final String[] PAYLOAD_PONG = new String[]
	{
			"INT#ID",
			"STRING#NAME"
	};

	public static final String TYPE_SESSION_SUMMARY_REQUEST = "SESSION_SUMMARY_REQUEST_V1";
	/**
	 * An empty array marks a message whose payload has no fields.
	 */
	public static final String[] PAYLOAD_SESSION_SUMMARY_REQUEST = new String[]
	{
	};

	public static final String TYPE_SESSION_SUMMARY_INFO = "SESSION_SUMMARY_INFO_V1";
	public static final String[] PAYLOAD_SESSION_INFO_INFO = new String[]
	{
			"INT#VERSION",
			"STRING#SESSION_ID",
			"STRING#MANIFEST_ID",
			"LONG#MANIFEST_AGE",
			"STRING#PIN_HASH",
			"STRING#TITLE",
			"STRING#SOURCE_NAME",
			"STRING#FIRST_PAGE_TITLE",
			"INT#PAGE_COUNT",
			"INT#DOCUMENT_COUNT",
			"INT#IMAGE_COUNT",
			"INT#AUDIO_COUNT"
	};
	
	public static final String TYPE_CURRENT_PAGE_REQUEST = "CURRENT_PAGE_REQUEST_V1";
	public static final String[] PAYLOAD_CURRENT_PAGE_REQUEST = new String[]
	{
	};

	public static final String TYPE_CURRENT_PAGE_INFO = "CURRENT_PAGE_INFO_V1";
	public static final String[] PAYLOAD_CURRENT_PAGE_INFO = new String[]
	{
			"STRING#CONTENT_ID",
			"LONG#AGE"
	};

	public static final String TYPE_PAGE_COMMAND = "PAGE_COMMAND_V1";
	/**
	 * A key, a type code and a value repeat NUM_VALUES times; in PageCommandV1 the type code is 0
	 * for an int, 1 for a float and 2 for a string.
	 */
	public static final String[] PAYLOAD_PAGE_COMMAND = new String[]
	{
			"STRING#CONTENT_ID",
			"STRING#TYPE",
			"STRING#COMMAND_NAME",
			"INT#NUM_VALUES",
			"INT#KEY[0]",
			"INT#TYPE[0]",
			"<VARIABLE>#VALUE[0]",
			"...",
			"INT#KEY[NUM_VALUES - 1]",
			"INT#TYPE[NUM_VALUES - 1]",
			"<VARIABLE>#VALUE[NUM_VALUES - 1]",
	};
	
	public static final String TYPE_MANIFEST_INFO_REQUEST = "MANIFEST_INFO_REQUEST_V1";
	public static final String[] PAYLOAD_MANIFEST_INFO_REQUEST = new String[]
	{
	};

	public static final String TYPE_MANIFEST_INFO = "MANIFEST_INFO_V1";
	public static final String[] PAYLOAD_MANIFEST_INFO = new String[]
	{
			"STRING#MANIFEST_ID",
			"LONG#AGE"
	};
	
	public static final String TYPE_FILE_AVAILABILITY_INFO = "CONTENT_AVAILABILITY_INFO_V1";
	public static final String[] PAYLOAD_CONTENT_AVAILABILITY_INFO = new String[]
	{
			"STRING#CONTENT_ID",
			"INT#STATUS"
	};

	/**
	 * Codes carried in the INT#STATUS field of the availability message.
	 */
	public static final int CONTENT_AVAILABILITY_STATUS_AVAILABLE = 0;
	public static final int CONTENT_AVAILABILITY_STATUS_LOADING = 1;
	public static final int CONTENT_AVAILABILITY_STATUS_NOT_AVAILABLE = 2;

	public static final String TYPE_PAGE_EDIT = "PAGE_EDIT_V1";
	public static final String[] PAYLOAD_PAGE_EDIT = new String[]
	{
			"STRING#CONTENT_ID",
			"INT#ENCODING",
			"<VARIABLE>#PAGE_EDIT"
	};

	// Encodings
	public static final int PAGE_EDIT_ENCODING_JSON = 0;
	
	public static final String TYPE_FILE_REQUEST = "FILE_REQUEST_V1";
	public static final String[] PAYLOAD_FILE_REQUEST = new String[]
	{
			"STRING#DATA_TYPE", "STRING#DATA_ID"
	};
	
	/**
	 * Values for the DATA_TYPE field of file requests and file exchanges, saying whether DATA_ID
	 * names a manifest or a content item.
	 */
	public static final String DATA_TYPE_MANIFEST = "MANIFEST";
	public static final String DATA_TYPE_CONTENT = "CONTENT";
	
	/**
	 * One type tag covers both layouts below; they share their first three fields and differ in
	 * the last, a session ID for a manifest and a filename for content.
	 */
	public static final String TYPE_FILE_EXCHANGE = "FILE_EXCHANGE_V1";
	public static final String[] PAYLOAD_MANIFEST_FILE_INFO = new String[]
	{
			"STRING#DATA_TYPE", "STRING#DATA_ID", "STRING#FILE_ISSUE_ID", "STRING#SESSION_ID"
	};
	public static final String[] PAYLOAD_CONTENT_FILE_INFO = new String[]
	{
			"STRING#DATA_TYPE", "STRING#DATA_ID", "STRING#FILE_ISSUE_ID", "STRING#FILENAME"
	};

}
