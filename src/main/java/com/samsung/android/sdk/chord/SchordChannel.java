package com.samsung.android.sdk.chord;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * SchordChannel
 */
public interface SchordChannel {

	/**
	 * Get the channel name
	 * 
	 * @return Channel name
	 */
	public String getName();

	/**
	 * If the channel is a secure channel, it returns true, otherwise returns
	 * false.
	 * 
	 * @return The boolean value.
	 */
	public boolean isSecureChannel();

	/**
	 * Send the data to particular Node on Joined channels.
	 * 
	 * @param nodeName
	 *            The name of node to send data
	 * @param tag
	 *            The data header
	 * @param data
	 *            The data body (byte[][]:byte array array)
	 * 
	 * @see StatusListener#onDataReceived(String, String, String, byte[][])
	 */
	public void sendData(String nodeName, String tag, byte[][] data);

	/**
	 * Send the data to joined Node on joined Channel.
	 * 
	 * @param tag
	 *            The data header
	 * @param data
	 *            The data body (byte[][]:byte array array)
	 * 
	 * @see StatusListener#onDataReceived(String, String, String, byte[][])
	 */
	public void sendDataToAll(String tag, byte[][] data);

	/**
	 * Check the joined node list.
	 * 
	 * @return The joined node list (List&lt;String&gt;).
	 */
	public List<String> getJoinedNodeList();

	/**
	 * Send the file to particular Node on Joined channels.
	 * 
	 * @param nodeName
	 *            The name of node to send data
	 * @param filename
	 *            The file path to send
	 * @param tag
	 *            The data header. The field can help to filter the notification
	 *            data from FileTransfer callback
	 * @param offset
	 *            The offset value
	 * @return The transaction id. The value helps to handle file transfer
	 *         related data. If the value is null, sendFile() is failed.
	 * @throws FileNotFoundException
	 *             The exception is thrown when the file is not found.
	 */
	public String sendFile(String nodeName, String filename, String tag, int offset)
			throws FileNotFoundException;


	/**
	 * Send multiple files to particular Node on Joined channels.
	 * 
	 * @param nodeName
	 *            The name of node to send data
	 * @param tag
	 *            The data header. The field can help to filter the notification
	 *            data from FileTransfer callback
	 * @param filename
	 *            The file paths to send. (List&lt;String&gt;)
	 * @param offset
	 *            The offset value
	 * 
	 * @return The group id. The value helps to handle file transfer related
	 *         data. If the value is null, sendMultiFiles() is failed.
	 *                    
	 * @throws FileNotFoundException
	 *             The exception is thrown when the file is not found.
	 */
	public String sendMultiFiles(String nodeName, String tag,
			List<String> filename, int offset) throws FileNotFoundException;

	/**
	 * Accept the file on Channel which join state
	 * 
	 * @param tag
	 *            The file transaction id sent from {@link 
	 *            StatusListener#onFileWillReceive(String, String, String, String, String, String, long)}
	 * @param option
	 *            The transfer option.
	 * @param offset
	 *            The offset value if file will be continued to send.
	 * @param chunkSize
	 *            The chunk size.
	 * 
	 * @see #cancelFile(String)
	 * @see #rejectFile(String)
	 */
	public void acceptFile(String tag, int option, int offset, long chunkSize);

	/**
	 * Reject the file on Channel which join state
	 * 
	 * @param tag
	 *            The file transaction id sent from {@link
	 *            StatusListener#onFileWillReceive(String, String, String, String, String, String, long)}
	 * 
	 * @see #acceptFile(String, int, int, long)
	 * @see #cancelFile(String)
	 */
	public void rejectFile(String tag);

	/**
	 * Accept the file on Channel which multififile transfer state
	 * 
	 * @param group_tag
	 *            The file group id sent
	 * @param option
	 *            The transfer option.
	 * @param offset
	 *            The offset value if file will be continued to send.
	 * @param chunkSize
	 *            The chunk size.
	 * 
	 * @see #cancelMultiFiles(String)
	 * @see #rejectMultiFiles(String)
	 */
	public void acceptMultiFiles(String group_tag, int option, int offset,
			long chunkSize);

	/**
	 * Reject the file on Channel which multifile transfer state
	 * 
	 * @param groupTag
	 *            The file group id
	 * 
	 * @see #acceptMultiFiles(String, int, int, long)
	 * @see #cancelMultiFiles(String)
	 */
	public void rejectMultiFiles(String groupTag);

	/**
	 * Cancel the file which is sent to particular node.
	 * 
	 * @param tag
	 *            The file transaction id returned from {@link
	 *            #sendFile(String,String,String,int)}
	 * 
	 * @see #sendFile(String,String,String,int)
	 */
	public void cancelFile(String tag);

	/**
	 * Cancel the multi file which is sent to particular node.
	 * 
	 * @param groupTag
	 *            The file group id sent to peer node
	 * 
	 * @see #sendMultiFiles(String,String,List,int)
	 */
	public void cancelMultiFiles(String groupTag);

	/**
	 * Get the IP address of node joined on the channel
	 * 
	 * @param nodeName
	 *            The node name
	 * @return The IP address of node joined on the channel
	 */
	public String getNodeIpAddress(String nodeName);

	/**
	 * Listener that notifies the channel's status. Receives some
	 * information(e.g. File Transfer Information, Join/Leave Channel, Data
	 * Received, etc&#46;)
	 */
	public interface StatusListener {

		/**
		 * ChordAgent.mapFileError returns this for every native result code it does not list.
		 */
		public static final int ERROR_FILE_SEND_FAILED = 2000;

		/**
		 * Mapped from native code 5011.
		 */
		public static final int ERROR_FILE_REJECTED = 2001;

		/**
		 * Mapped from native code 5012.
		 */
		public static final int ERROR_FILE_CANCELED = 2002;

		/**
		 * Mapped from native code 5003.
		 */
		public static final int ERROR_FILE_CREATE_FAILED = 2003;

		/**
		 * Native codes 5002 and 5007 both map here.
		 */
		public static final int ERROR_FILE_NO_RESOURCE = 2004;

		/**
		 * Mapped from native code 5006.
		 */
		public static final int ERROR_FILE_TIMEOUT = 2005;

		/**
		 * Mapped from native result 0. A finished multi-file transfer reports it in the same error
		 * argument that carries failures.
		 */
		public static final int ERROR_NONE = 2006;

		/**
		 * This method informs a node joined the channel.
		 * 
		 * @param channelName
		 *            The channel name.
		 * @param nodeName
		 *            The joined node.
		 */
		public void onNodeJoined(String channelName, String nodeName);

		/**
		 * This method informs node leaving a channel.
		 * 
		 * @param channelName
		 *            The name of channel the node left
		 * @param nodeName
		 *            The name of node
		 */
		public void onNodeLeft(String channelName, String nodeName);

		/**
		 * This method informs data(byte[][]) was received.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header
		 * @param data
		 *            The data body (byte[][]:byte array array)
		 * 
		 * @see SchordChannel#sendData(String, String, byte[][])
		 * @see SchordChannel#sendDataToAll(String, byte[][])
		 */
		public void onDataReceived(String channelName, String nodeName,
				String tag, byte[][] data);

		/**
		 * It notifies that file notified from other node.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param fileName
		 *            The file name
		 * @param hash
		 *            The id of file manager
		 * @param mimeType
		 *            The mime type
		 * @param fileSize
		 *            The size of receive file
		 * 
		 * @see SchordChannel#acceptFile(String, int, int, long)
		 * @see SchordChannel#rejectFile(String)
		 */
		public void onFileWillReceive(String channelName, String nodeName,
				String tag, String fileName, String hash, String mimeType, long fileSize);

		/**
		 * This method informs Chord's chunked file transfer status while files
		 * transferred to other device.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param fileName
		 *            The file name
		 * @param hash
		 *            The id of file manager
		 * @param mimeType
		 *            The mime type
		 * @param fileSize
		 *            The transferred file size
		 * @param offset
		 *            The size of the chunk which has been transferred last
		 * @param sndSize
		 *            The chunk size
		 * 
		 * @see SchordChannel#sendFile(String, String, String, int)
		 */
		public void onFileChunkSent(String channelName, String nodeName,
				String tag, String fileName, String hash, String mimeType, long fileSize,
				long offset, long sndSize);

		/**
		 * This method informs chunk of the file is transferred from other
		 * device.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param fileName
		 *            The file name
		 * @param hash
		 *            The id of file manager
		 * @param mimeType
		 *            The mime type
		 * @param fileSize
		 *            The size of receive file
		 * @param offset
		 *            The size of the chunk which has been received last
		 * 
		 * @see SchordChannel#acceptFile(String, int, int, long)
		 */
		public void onFileChunkReceived(String channelName, String nodeName,
				String tag, String fileName, String hash, String mimeType, long fileSize,
				long offset);

		/**
		 * This method informs a file has been transferred to other device
		 * successfully.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param fileName
		 *            The file name
		 * @param hash
		 *            The id of file manager
		 * @param mimeType
		 *            The mime type
		 * 
		 * @see SchordChannel#sendFile(String, String, String, int)
		 */
		public void onFileSent(String channelName, String nodeName,
				String tag, String fileName, String hash, String mimeType);

		/**
		 * This method informs a file from other device has been received
		 * successfully.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param fileName
		 *            The file name
		 * @param hash
		 *            The id of file manager
		 * @param mimeType
		 *            The mime type
		 * @param fileSize
		 *            The received file size
		 * @param filePath
		 *            The received file path
		 * 
		 * @see SchordChannel#acceptFile(String, int, int, long)
		 */
		public void onFileReceived(String channelName, String nodeName,
				String tag, String fileName, String hash, String mimeType, long fileSize,
				String filePath);

		/**
		 * This method informs files which has not been received successfully.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param fileName
		 *            The file name
		 * @param hash
		 *            The id of file manager
		 * @param error
		 *            The error code
		 * @see SchordChannel#sendFile(String, String, String, int)
		 * @see SchordChannel#acceptFile(String, int, int, long)
		 * @see SchordChannel#rejectFile(String)
		 */
		public void onFileFailed(String channelName, String nodeName,
				String tag, String fileName, String hash, int error);

		/**
		 * This method informs multi files has been received from other device
		 * successfully.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param groupId
		 *            The group id of multi file
		 * @param fileCount
		 *            The file count
		 * @param fileName
		 *            The file name
		 * @param fileSize
		 *            The file size
		 * @param filePath
		 *            The received file path
		 * 
		 * @see SchordChannel#acceptMultiFiles(String, int, int, long)
		 */
		public void onMultiFilesReceived(String channelName,
				String nodeName, String tag, String groupId, int fileCount, String fileName,
				long fileSize, String filePath);

		/**
		 * This method informs a chunk of the multi files from other device
		 * has been received.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param groupId
		 *            The group id of multi files
		 * @param fileCount
		 *            The file count
		 * @param fileName
		 *            The file name
		 * @param fileSize
		 *            The size of received file
		 * @param offset
		 *            The size of the chunk which has been received last
		 * 
		 * @see SchordChannel#acceptMultiFiles(String, int, int, long)
		 */
		public void onMultiFilesChunkReceived(String channelName,
				String nodeName, String tag, String groupId, int fileCount, String fileName,
				long fileSize, long offset);

		/**
		 * This method informs the multi files has been sent to other device
		 * completely.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param groupId
		 *            The group id of multi files
		 * @param fileCount
		 *            The file count
		 * @param fileName
		 *            The file name
		 * 
		 * @see SchordChannel#sendMultiFiles(String, String, List, int)
		 */
		public void onMultiFilesSent(String channelName, String nodeName,
				String tag, String groupId, int fileCount, String fileName);

		/**
		 * This method informs a chunk of the multi files has been sent to
		 * other device.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param groupId
		 *            The group id of group files
		 * @param fileCount
		 *            The file count
		 * @param fileName
		 *            The file name
		 * @param fileSize
		 *            The file size
		 * @param offset
		 *            The size of the chunk which has been transferred last
		 * @param sndSize
		 *            The chunk size
		 * @see SchordChannel#sendMultiFiles(String, String, List, int)
		 */
		public void onMultiFilesChunkSent(String channelName, String nodeName,
				String tag, String groupId, int fileCount, String fileName, long fileSize,
				long offset, long sndSize);

		/**
		 * This method informs multi files could not be received correctly.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param groupId
		 *            The group id of multiple files
		 * @param fileCount
		 *            The file count
		 * @param error
		 *            The error code
		 * @see SchordChannel#sendMultiFiles(String, String, List, int)
		 * @see SchordChannel#acceptMultiFiles(String, int, int, long)
		 * @see SchordChannel#rejectMultiFiles(String)
		 */
		public void onMultiFilesFailed(String channelName,
				String nodeName, String tag, String groupId, int fileCount, int error);

		/**
		 * This method informs multi files has been sent to other device from
		 * sender side.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param groupId
		 *            The group id of multiple files
		 * @param error
		 *            The error code
		 * 
		 * @see SchordChannel#sendMultiFiles(String, String, List, int)
		 * @see SchordChannel#acceptMultiFiles(String, int, int, long)
		 * @see SchordChannel#rejectMultiFiles(String)
		 */
		public void onMultiFilesFinished(String channelName,
				String nodeName, String groupId, int error);
 
		/**
		 * This method informs multi files from other device is being sent from
		 * sender side.
		 * 
		 * @param channelName
		 *            The channel name
		 * @param nodeName
		 *            The name of node
		 * @param tag
		 *            The data header.
		 * @param groupId
		 *            The group id of multiple files
		 * @param fileCount
		 *            The file count
		 * @param fileName
		 *            The notified file name
		 * @param fileSize
		 *            The size of sending file
		 * 
		 * @see SchordChannel#acceptMultiFiles(String, int, int, long)
		 * @see SchordChannel#rejectMultiFiles(String)
		 */
		public void onMultiFilesWillReceive(String channelName,
				String nodeName, String tag, String groupId, int fileCount, String fileName,
				long fileSize);

	}
}
