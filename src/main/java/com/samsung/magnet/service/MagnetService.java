/*
 * Relays messages between client agents bound to this Android service and a channel manager that
 * runs the networking core. Core callbacks in mCb are packed into Bundles and posted to the
 * service's own Messenger. IncomingHandler then forwards each one to the agents registered on the
 * Bundle's channel. The same handler also serves agent requests, chosen by Message.what:
 * registration, channel join and leave, data and file transfer, discovery settings and shared
 * properties. Connectivity notifications start and stop the core. The flags mConnectivity,
 * mCoreIsListening, mServiceHasPeers and mCoreCreated decide which requests are served and which
 * past events a new agent is told.
 */
package com.samsung.magnet.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.samsung.magnet.channel.MagnetChannel;
import com.samsung.magnet.channel.MagnetChannelManager;
import com.samsung.magnet.channel.MagnetChannelManagerImpl;
import com.samsung.magnet.constants.ServiceConstants;
import com.samsung.magnet.constants.ServiceConstants.ServiceEvent;
import com.samsung.magnet.log.MagnetLogger;
import com.samsung.magnet.network.NetInterfaceInfo;
import com.samsung.magnet.network.NetworkInterfaceManager;
import com.samsung.magnet.service.properties.MagnetSharedProperties;
import com.samsung.magnet.utils.MagnetUtils;
import com.samsung.magnet.wifi.ConnectivityController;
import com.samsung.magnet.wifi.IConnectivityNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MagnetService extends Service {
	private static final String TAG = "MagnetService";
	/**
	 * Built in onCreate, so it is null until the service has been created; every handler case and
	 * callback uses it without a null check.
	 */
	private MagnetChannelManager mChannelManager;
	/**
	 * Set only by mNotifier; a LISTENING event counts as "listening" only while this is true.
	 */
	private boolean mConnectivity;
	/**
	 * Becomes true on a LISTENING event received while connected. Send, share, accept and reject
	 * requests are refused or dropped while it is false.
	 */
	private boolean mCoreIsListening;
	/**
	 * Tracks the peers/no-peers transition so that repeated PEERS events trigger one rejoin, and
	 * property updates are broadcast only when someone can receive them.
	 */
	private boolean mServiceHasPeers;
	/**
	 * Lets stopCore tear down a core that was created but has not reported LISTENING yet.
	 */
	private boolean mCoreCreated;

	/**
	 * Maps a channel name to the Messengers of the agents registered on it. The map and every set
	 * in it are concurrent. A set left empty by removals keeps its key.
	 */
	private Map<String, Set<Messenger>> mChannelToAgents;

	private MagnetSharedProperties mSharedProperties;

	private ConnectivityController mConController;

	private NetworkInterfaceManager mNetworkInterfaceManager;

	/**
	 * Post-incremented by getAgentId, so the first accepted agent gets 1, the next 2, and so on.
	 */
	private int agentId = 1;

	/**
	 * When false, property traffic on the default channel is neither sent nor parsed; agents can
	 * switch it with message 12.
	 */
	protected boolean mServiceUseProperties;

	public MagnetService() {
		mConnectivity = false;
		mCoreIsListening = false;
		mServiceHasPeers = false;
		mChannelToAgents = new ConcurrentHashMap<String, Set<Messenger>>();
		mSharedProperties = new MagnetSharedProperties();
		mServiceUseProperties = true;
	}

	@Override
	public void onCreate() {
		try {
			MagnetLogger.d(TAG, "MagnetService onCreate() version: 2.2.16");
		} catch (RuntimeException ex) {
			MagnetLogger.d(TAG, "MagnetService onCreate() no version name found");
		}
		mChannelManager = new MagnetChannelManagerImpl(getApplicationContext());
		// The callback is registered as soon as the manager exists, so no core event is missed
		// once createCore runs.
		mChannelManager.addMagnetChannelCallback(mCb);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MagnetLogger.d(TAG, "Called onStartCommand");
		// The system will not recreate the service after killing it; it lives through its
		// bindings.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			MagnetLogger.d(TAG, "MagnetService onDestroy() version: 2.2.16");
		} catch (RuntimeException ex) {
			MagnetLogger.d(TAG, "MagnetService onDestroy() no version name found");
		}
		// The core is destroyed before the connectivity controller halts, so nothing is left
		// running when the controller stops.
		stopCore();
		if (mConController != null) {
			mConController.halt();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients talk to the service only through mMessenger; replies go to the replyTo Messenger
		// of each request.
		return mMessenger.getBinder();
	}

	private void createCore() {
		// The flag is raised before the call, so stopCore destroys the core even if LISTENING
		// never arrives.
		mCoreCreated = true;
		mChannelManager.createCore();
	}

	private void stopCore() {
		mServiceHasPeers = false;
		// The guard skips destroyCore when no core was created or heard from; either flag alone is
		// enough to trigger teardown.
		if (mCoreIsListening || mCoreCreated) {
			mCoreIsListening = false;
			mCoreCreated = false;
			mChannelManager.destroyCore();
		}
	}

	/**
	 * Posts to the service's own Messenger, so callback work is queued and run on the handler's
	 * thread instead of the caller's. With null data the handler sees an empty Bundle, and its
	 * channel falls back to the default channel.
	 */
	public void sendMessageToHandler(int messageType, Bundle data) {
		Message msg = Message.obtain(null, messageType);

		if (data != null)
			msg.setData(data);

		try {
			mMessenger.send(msg);
		} catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}

	public int getAgentId() {
		// Not synchronized; it is called from the handler thread through notifyAgentAccepted.
		return agentId++;
	}

	/**
	 * Turns each core callback into a numbered message for IncomingHandler. The Bundle keys set
	 * here are the ones agents read back.
	 */
	MagnetChannelManager.MagnetChannelCallback mCb = new MagnetChannelManager.MagnetChannelCallback() {

		@Override
		public void onEventReceived(String nodename, ServiceEvent e, String channel) {
			MagnetLogger.d(TAG, "Event " + e.toString() + " fromNode " + nodename + " fromChannel " + channel);
			if (e.equals(ServiceEvent.PEERS)) {
				// Acts only on the false-to-true transition. A second PEERS event while peers are
				// known causes no rejoin and no message 3.
				if (!mServiceHasPeers) {
					mServiceHasPeers = true;
					mChannelManager.rejoinChannels();
					sendMessageToHandler(3, null);
				}
			} else if (e.equals(ServiceEvent.NO_PEERS)) {
				mServiceHasPeers = false;
				sendMessageToHandler(-3, null);
			} else if (e.equals(ServiceEvent.LISTENING) && mConnectivity) {
                mCoreIsListening = true;
				Bundle data = new Bundle();
				data.putString("localName", nodename);
				sendMessageToHandler(2, data);
			} else {
				// Every other event becomes message 99 carrying its origin, event name and
				// channel.
				Bundle data = new Bundle();
				data.putString("origin", nodename);
				data.putString("event", e.toString());
				data.putString("channel", channel);
				sendMessageToHandler(99, data);

				if (mServiceUseProperties) {
					/* try to send our local properties to remote node */
					if (e.equals(ServiceEvent.JOIN) && channel.equals("Chord")) {
						byte[][] payload = null;
						payload = mSharedProperties.payloadFromLocalProperties();
						MagnetChannel mChannel = mChannelManager.getChannel("Chord");
						if (mChannel != null) {
							mChannel.sendData(null, "PROPERTIES", payload);
						}
					}
				}
			}
		}

		@Override
		public void onDataReceived(String origin, String channel, String type, byte[][] payload) {
			/* this is used for internal properties */
			if (channel.equals("Chord") && type.equals("PROPERTIES")) {
				if (mServiceUseProperties) {
					mSharedProperties.parseRemoteProperties(origin, payload);
				}
			} else if (channel.equals("Chord") && type.equals("PROPERTY")) {
				if (mServiceUseProperties) {
					mSharedProperties.parseRemoteProperty(origin, payload);
				}
			} else {
				// All other data goes to agents as message 54, with the byte arrays spread into
				// the Bundle by MagnetUtils.
				MagnetLogger.d(TAG, "MSG received d: " + origin + " c: " + channel + " t: " + type);
				Bundle data = new Bundle();
				data.putString("origin", origin);
				data.putString("channel", channel);
				data.putString("type", type);
				MagnetUtils.putArrayOfBytesOnBundle(payload, data);
				sendMessageToHandler(54, data);
			}
		}

		@Override
		public void onFileNotified(String fromNode, String fromChannel, String originalName,
				String hash, String exchangeId, String type, long fileSize, String coreTransactionId) {
			Bundle data = new Bundle();
			data.putString("origin", fromNode);
			data.putString("channel", fromChannel);
			data.putString("originalName", originalName);
			data.putString("hash", hash);
			data.putString("exchange_id", exchangeId);
			data.putString("type", type);
			data.putLong("file_size", fileSize);
			data.putString("trans_id", coreTransactionId);
			sendMessageToHandler(50, data);
		}

		@Override
		public void onChunkReceived(String fromNode, String fromChannel, String originalName,
				String hash, String exchangeId, String type, long fileSize, long offset) {
			Bundle data = new Bundle();
			data.putString("origin", fromNode);
			data.putString("channel", fromChannel);
			data.putString("originalName", originalName);
			data.putString("hash", hash);
			data.putString("exchange_id", exchangeId);
			data.putString("type", type);
			data.putLong("file_size", fileSize);
			data.putLong("offset", offset);
			sendMessageToHandler(51, data);
		}

		@Override
		public void onFileReceived(String fromNode, String fromChannel, String originalName,
				String hash, String exchangeId, String type, long fileSize, String tmpPath) {
			Bundle data = new Bundle();
			data.putString("origin", fromNode);
			data.putString("channel", fromChannel);
			data.putString("originalName", originalName);
			data.putString("hash", hash);
			data.putString("exchange_id", exchangeId);
			data.putString("type", type);
			data.putLong("file_size", fileSize);
			data.putString("path", tmpPath);
			sendMessageToHandler(52, data);
		}

		@Override
		public void onFileFailed(String fromNode, String fromChannel, String originalName,
				String hash, String exchangeId, int reason) {
			Bundle data = new Bundle();
			data.putString("origin", fromNode);
			data.putString("channel", fromChannel);
			data.putString("originalName", originalName);
			data.putString("hash", hash);
			data.putString("exchange_id", exchangeId);
			data.putInt("error", reason);
			sendMessageToHandler(53, data);
		}

		@Override
		public void onConnectedNodes(int transactionId, String fromChannel, String[] nodes) {
			Bundle data = new Bundle();
			data.putInt("trans_id", transactionId);
			data.putString("channel", fromChannel);
			data.putStringArray("nodes", nodes);
			sendMessageToHandler(11, data);
		}

		@Override
		public void onShareFileReturn(int transactionId, String fromChannel, int ret) {
			Bundle data = new Bundle();
			data.putInt("trans_id", transactionId);
			data.putString("channel", fromChannel);
			// A zero return leaves the "error" key out, so agents treat an absent key as success.
			if (ret != 0) {
				data.putInt("error", ret);
			}
			sendMessageToHandler(10, data);
		}

		@Override
		public void onChunkSent(String toNode, String toChannel, String filename, String hash,
								String exchangeId, String type, long fileSize, long offset, long chunkSize) {
			Bundle data = new Bundle();
			data.putString("destination", toNode);
			data.putString("channel", toChannel);
			data.putString("filename", filename);
			data.putString("hash", hash);
			data.putString("exchange_id", exchangeId);
			data.putString("type", type);
			data.putLong("file_size", fileSize);
			data.putLong("offset", offset);
			data.putLong("chunk_size", chunkSize);
			sendMessageToHandler(60, data);
		}

		@Override
		public void onFileSent(String toNode, String toChannel, String filename, String hash,
							   String exchangeId, String type, long fileSize) {
			Bundle data = new Bundle();
			data.putString("destination", toNode);
			data.putString("channel", toChannel);
			data.putString("filename", filename);
			data.putString("hash", hash);
			data.putString("exchange_id", exchangeId);
			data.putString("type", type);
			data.putLong("file_size", fileSize);
			sendMessageToHandler(61, data);
		}

		@Override
		public void onActiveNetworkInterface(String name, String ip, String mac) {
			Bundle data = new Bundle();
			NetInterfaceInfo netIface = NetworkInterfaceManager.getIfaceInfo(name, ip);
			// A null interface is still put into the Bundle, so agents receive message 2000 with a
			// null "net_interface".
			if(netIface == null)
				MagnetLogger.d(TAG, "Selected Interface not in network interface list");
			data.putParcelable("net_interface", netIface);
			sendMessageToHandler(2000, data);
		}

        @Override
        public void onEventReceived(String nodename, ServiceEvent e, String channel, String ipAddr) {
            // This overload handles JOIN only and adds the node's IP to message 99. Any other
            // event arriving here is dropped.
            if (e.equals(ServiceEvent.JOIN)) {
                Bundle data = new Bundle();
                data.putString("origin", nodename);
                data.putString("event", e.toString());
                data.putString("channel", channel);
                data.putString("node_ip",ipAddr);
                sendMessageToHandler(99, data);

                if (mServiceUseProperties) {
                    /* try to send our local properties to remote node */
                    if (e.equals(ServiceEvent.JOIN) && channel.equals("Chord")) {
                        byte[][] payload = null;
                        payload = mSharedProperties.payloadFromLocalProperties();
                        MagnetChannel mChannel = mChannelManager.getChannel("Chord");
                        if (mChannel != null) {
                            mChannel.sendData(null, "PROPERTIES", payload);
                        }
                    }
                }
            }
        }
    };


	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Dispatches both the core events posted by sendMessageToHandler and the requests sent by
	 * agents, all on one thread.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String channel = data.getString("channel");
			// A missing or empty channel means the default channel. Events without a channel key,
			// such as 2, 3, -3, -2 and 2000, therefore reach only agents on the default channel.
			if (channel == null || channel.isEmpty()) {
				channel = "Chord";
			}

			switch (msg.what) {
				/* service events forwarded to the agents of the channel */
				case -3:
				case -2:
				case 2:
				case 3:
				case 10:
				case 11:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 60:
				case 61:
				case 99:
				case 2000:
					// Forwarded unchanged to every agent of the channel; any agent whose send
					// fails is unregistered everywhere.
					sendMsgToAgentsByChannel(channel, msg);
					break;
				// Registration: set up networking if an interface name is given, check the SDK
				// version, then register the agent.
				case 1:
					//receives SDK_VERSION and NET_INTERFACE from magnet agent
					String netIface;
					netIface = data.getString("net_interface");
					MagnetLogger.d(TAG,"init netIface : " + netIface);
					// Any earlier controller is halted before a new one is built, so only one
					// controller reports to mNotifier.
					if(netIface != null && !netIface.isEmpty()) {
						mNetworkInterfaceManager = new NetworkInterfaceManager();
						NetworkInterfaceManager.setNetIfaceName(netIface);
						if (mConController != null) {
							mConController.halt();
						}
						mConController = new ConnectivityController(MagnetService.this);
						mConController.setConnectivityNotifier(mNotifier);
						mConController.init();
					}

					int sdkVersion = data.getInt("sdk_version");
					boolean isSupported = false;
					for (int supportedVersion : ServiceConstants.SUPPORTED_SDK_VERSIONS) {
						if (sdkVersion == supportedVersion) {
							isSupported = true;
							break;
						}
					}
					// An unsupported version gets message -1 and the agent is not registered; a
					// failed reply is ignored.
					if (!isSupported) {
						try {
							/* reply that the agent's SDK version is not supported */
							msg.replyTo.send(Message.obtain(null, -1));
						} catch (RemoteException ex) {
						}
						break;
					}
					// Order matters: the agent is registered, then given its id (message 4), then
					// told about listening and peer state that was reached before it joined.
					addAgentToChannel(channel, msg.replyTo);
					notifyAgentAccepted(msg.replyTo);
					notifyPastServiceEvents(msg.replyTo);
					break;
				case 5:
					/* agent terminated: drop it from all its channels */
					List<String> regChannels = getAllChannelsFromAgent(msg.replyTo);
					for (String aChannel: regChannels) {
						removeAgentFromChannel(aChannel, msg.replyTo);
						if (getAllAgentsFromChannel(aChannel).size() == 0) {
                            // The default channel is never left, even when it has no agents.
                            if (!aChannel.equals("Chord")) {
							    mChannelManager.leaveChannel(aChannel);
                            }
                        }
					}
					break;
				case 6:
					/* connected nodes request */
					int propTid = data.getInt("trans_id");
					// A zero trans_id gets no reply at all.
					if (propTid != 0) {
						MagnetChannel mChannel = mChannelManager.getChannel(channel);
						if (mCoreIsListening && mChannel != null) {
							mChannel.getConnectedNodes(propTid);
						} else {
							Message resp = Message.obtain(null, 11);
							Bundle res_data = resp.getData();
							res_data.putInt("trans_id", propTid);
							res_data.putString("channel", channel);
							// The -5 error (unknown channel) takes precedence over -1 (core not
							// listening). On success the reply comes later through
							// onConnectedNodes as message 11.
							if (mChannel == null)
								res_data.putInt("error", -5);
							else if (!mCoreIsListening)
								res_data.putInt("error", -1);
							resp.setData(res_data);
							try {
								msg.replyTo.send(resp);
							} catch (RemoteException ex) {
								removeAgentFromAllChannels(msg.replyTo);
							}
						}
					}
					break;
				case 7:
					/* list the channels of the agent */
					propTid = data.getInt("trans_id");
					if (propTid != 0) {
						ArrayList<String> mChannels = getAllChannelsFromAgent(msg.replyTo);
						// getAllChannelsFromAgent never returns null; an unregistered agent gets
						// an empty list.
						if (mChannels != null) {
							Message resp = Message.obtain(null, 7);
							Bundle res_data = resp.getData();
							res_data.putInt("trans_id", propTid);
							res_data.putStringArrayList("channels", mChannels);
							resp.setData(res_data);
							try {
								msg.replyTo.send(resp);
							} catch (RemoteException ex) {
								removeAgentFromAllChannels(msg.replyTo);
							}
						}
					}
					break;

				case 20:
					/* join channel */
					if (!channel.equals("Chord")) {
						mChannelManager.joinChannel(channel);
						// add returns false when the agent is already on the channel; in that case
						// a copy of the request is sent back. A successful join gets no reply.
						if (!addAgentToChannel(channel, msg.replyTo)) {
							try {
								msg.replyTo.send(Message.obtain(msg));
							} catch (RemoteException ex) {
								removeAgentFromAllChannels(msg.replyTo);
							}
							break;
						}
					}
					break;
				case 21:
					/* leave channel */
					if (!channel.equals("Chord")) {
						removeAgentFromChannel(channel, msg.replyTo);
						if (getAllAgentsFromChannel(channel) != null
								&& getAllAgentsFromChannel(channel).size() == 0) {
							mChannelManager.leaveChannel(channel);
						}
					}
					break;
				case 31: {
					/* send data */
					propTid = data.getInt("trans_id");
					String destination = data.getString("destination");
					String type = data.getString("type");
					byte[][] payload = MagnetUtils.getArrayOfBytes(data);
					Message resp = Message.obtain(null, 10);
					Bundle res_data = resp.getData();
					res_data.putInt("trans_id", propTid);
					if (mChannelManager.getChannel(channel) == null)
						res_data.putInt("error", -5);
					else if (!mCoreIsListening)
						res_data.putInt("error", -1);
					else {
						mChannelManager.getChannel(channel).sendData(destination, type, payload);
					}
					resp.setData(res_data);
					try {
						msg.replyTo.send(resp);
					} catch (RemoteException ex) {
						removeAgentFromAllChannels(msg.replyTo);
					}
					break;
				}
				case 30:
					/* send file */
					propTid = data.getInt("trans_id");
					// On success the reply carries error 1, meaning the share has started; the
					// final result comes later as message 10 from onShareFileReturn.
					if (propTid != 0) {
						String destination = data.getString("destination");
						String type = data.getString("type");
						String path = data.getString("path");
						String exchangeId = data.getString("exchange_id");
						long timeoutMsec = data.getLong("accept_timeout");
						MagnetLogger.d(TAG, "sending a file t: " + type + " p: " + path);
						Message resp = Message.obtain(null, 10);
						Bundle res_data = resp.getData();
						res_data.putInt("trans_id", propTid);
						if (mChannelManager.getChannel(channel) == null)
							res_data.putInt("error", -5);	
						else if (!mCoreIsListening)
							res_data.putInt("error", -1);
						else {
							mChannelManager.getChannel(channel).shareFile(destination, exchangeId, type, path, propTid,
									timeoutMsec);
							res_data.putInt("error", 1);
						}
						resp.setData(res_data);
						try {
							msg.replyTo.send(resp);
						} catch (RemoteException ex) {
							removeAgentFromAllChannels(msg.replyTo);
						}
					}
					break;

				case 40:
					/* accept file */
					if (mCoreIsListening) {
						String coreTransactionId = msg.getData().getString("trans_id");
						long chunkTimeout = msg.getData().getLong("chunk_timeout");
						int chunkRetries = msg.getData().getInt("chunk_retries");
						long chunkSize = msg.getData().getLong("chunk_size");
						if (coreTransactionId != null) {
							mChannelManager.acceptFile(coreTransactionId, chunkTimeout, chunkRetries, chunkSize);
						}
					}
					break;

				case 41:
					/* reject or cancel file */
					if (mCoreIsListening) {
						String exchangeId = msg.getData().getString("exchange_id");
						String coreTransactionId = msg.getData().getString("trans_id");
						// A trans_id selects rejecting an offered file; only without one is the
						// exchange_id used to cancel a transfer.
						if (coreTransactionId != null) {
							mChannelManager.rejectFile(coreTransactionId);
						} else if (exchangeId != null) {
							mChannelManager.cancelFile(exchangeId);
						}
					}
					break;

				case 1000: {
					/* discover remote node */
					String ip = data.getString("node_ip");
					int port = data.getInt("node_port");
					boolean monitorNode = data.getBoolean("monitor_node");
					// Ports up to 1024 are ignored: 1024 is dropped and 1025 is accepted. A
					// missing IP is also dropped.
					if (ip != null && port > 1024) {
						mChannelManager.discoverNode(ip, port, monitorNode);
					}
					break;
				}
				case 1001: {
					/* undiscover remote node */
					String nodename = data.getString("rem_nodename");
					if (nodename != null) {
						mChannelManager.undiscoverNode(nodename);
					}
					break;
				}
				case 1002: {
					boolean value = data.getBoolean("use_udp_discovery");
					mChannelManager.useUdpDiscovery(value);
					break;
				}
				case 1003: {
					long value = data.getLong("liveness_value");
					mChannelManager.setLivenessTimeout(value);
					break;
				}
				case 1004: {
					boolean value = data.getBoolean("node_expiry");
					mChannelManager.useNodeExpiry(value);
					break;
				}

				case 8:
					/* set property */
					if (mServiceUseProperties) {
						String propKey = data.getString("prop_key");
						byte[] propValue = data.getByteArray("prop_value");
						// setProperty stores the value locally and returns the payload to
						// broadcast. It is sent to all nodes only while peers are known.
						byte[][] payload = mSharedProperties.setProperty(propKey, propValue);
						if (mServiceHasPeers) {
						    MagnetChannel mChannel =
							    mChannelManager.getChannel("Chord");
						    mChannel.sendData(null, "PROPERTY", payload);
						}
					}
					break;

				case 9:
					/* get property */
					if (mServiceUseProperties) {
						propTid = data.getInt("trans_id");
						String propKey = data.getString("prop_key");
						String nodename = data.getString("origin");
						// The "origin" key names the node whose copy of the property is read, and
						// the reply goes straight back to the requester.
						byte[] propValue = mSharedProperties.getProperty(propKey, nodename);
						returnProperty(msg.replyTo, propTid, propKey, nodename, propValue);
					}
					break;

				case 12:
					// A missing key reads as false and turns property handling off.
					mServiceUseProperties = data.getBoolean("prop_onoff");
					break;

				default:
					super.handleMessage(msg);
			}
		}
	
		/**
		 * Replies with message 9. A failed send is only printed here, and the agent stays
		 * registered.
		 */
		protected void returnProperty(Messenger mAgent, int propTid, String propKey, 
			String nodename, byte[] propValue) {
				Message resp = Message.obtain(null, 9);
				Bundle res_data = resp.getData();
				res_data.putInt("trans_id", propTid);
				res_data.putString("origin", nodename);
				res_data.putString("prop_key", propKey);
				res_data.putByteArray("prop_value", propValue);
				resp.setData(res_data);
				try {
					mAgent.send(resp);
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
		}

		/**
		 * Replays the listening (message 2) and peers (message 3) state to one agent. A failed
		 * send unregisters the agent and skips the rest.
		 */
		protected void notifyPastServiceEvents(Messenger mAgent) {
			try {
				if (mConnectivity && mCoreIsListening) {
					Message msg = Message.obtain(null, 2);
					Bundle data = msg.getData();
					data.putString("localName", mChannelManager.getName());
					msg.setData(data);
					mAgent.send(msg);
				}
				if (mServiceHasPeers) {
					mAgent.send(Message.obtain(null, 3));
				}
			} catch (RemoteException ex) {
				removeAgentFromAllChannels(mAgent);
			}
		}

		/**
		 * Hands out the next agent id in message 4; if the agent cannot be reached, it is
		 * unregistered.
		 */
		protected void notifyAgentAccepted(Messenger mAgent) {
			Message reply = Message.obtain(null, 4);
			Bundle repData = reply.getData();
			repData.putInt("agent_id", getAgentId());
			reply.setData(repData);
			try {
				mAgent.send(reply);
			} catch (RemoteException ex) {
				removeAgentFromAllChannels(mAgent);
			}
		}

		/**
		 * Returns false for an agent already on the channel. The put stores a set that may have
		 * just been created.
		 */
		private boolean addAgentToChannel(String mChannel, Messenger replyTo) {
			boolean ret;
			Set<Messenger> mAgents;

			mAgents = mChannelToAgents.get(mChannel);
			if (mAgents == null) {
				mAgents = Collections.newSetFromMap(new ConcurrentHashMap<Messenger, Boolean>());
			}
			ret = mAgents.add(replyTo);

			/* store the set, which may have just been created */
			mChannelToAgents.put(mChannel, mAgents);

			return ret;
		}

		/**
		 * Scans every channel's set; channels left with empty sets simply never match.
		 */
		private ArrayList<String> getAllChannelsFromAgent(Messenger mAgent) {
			ArrayList<String> channels = new ArrayList<String>();
			for (String mChannel: mChannelToAgents.keySet()) {
				if (mChannelToAgents.get(mChannel).contains(mAgent)) {
					channels.add(mChannel);
				}
			}

			return channels;
		}

		/**
		 * Returns null for a channel never registered, and an empty set for one whose agents all
		 * left.
		 */
		private Set<Messenger> getAllAgentsFromChannel(String mChannel) {
			Set<Messenger> agentsAvail = mChannelToAgents.get(mChannel);

			return agentsAvail;
		}

		/**
		 * Because sets are kept after emptying, this visits every channel ever used.
		 */
		private void removeAgentFromAllChannels(Messenger mAgent) {
			for (String mChannel: mChannelToAgents.keySet()) {
				removeAgentFromChannel(mChannel, mAgent);
			}
		}

		private void removeAgentFromChannel(String mChannel, Messenger mAgent) {
			Set<Messenger> mAgents = mChannelToAgents.get(mChannel);
			if (mAgents != null) {
				mAgents.remove(mAgent);
				// The put is redundant for an existing set, but it keeps the key even when the set
				// becomes empty.
				mChannelToAgents.put(mChannel, mAgents);
			}
		}

		/**
		 * Each agent gets its own copy from Message.obtain(msg). The concurrent set tolerates
		 * removal during iteration when a failed agent is unregistered.
		 */
		private void sendMsgToAgentsByChannel(String mChannel, Message msg) {
			Set<Messenger> mAgents = mChannelToAgents.get(mChannel);

			if (mAgents != null && mAgents.size() != 0) {
				for (Messenger mAgent: mAgents) {
					try {
						mAgent.send(Message.obtain(msg));
					} catch (RemoteException ex) {
						removeAgentFromAllChannels(mAgent);
					}
				}
			} else {
				MagnetLogger.d(TAG, "Channel " + mChannel + " doesn't contain any registered Agent");
			}
		}
	}

	/**
	 * Shares the flag that message 12 sets.
	 */
	public void setUseProperties(boolean value) {
		mServiceUseProperties = value;
	}

	public boolean getUseProperties() {
		return mServiceUseProperties;
	}

	/**
	 * Connection creates the core but does not mark it listening; that waits for the core's
	 * LISTENING event.
	 */
	private IConnectivityNotifier mNotifier = new IConnectivityNotifier() {
		@Override
		public void onConnected() {
			MagnetLogger.d("IConnectivityNotifier", "on CONNECTED called!!");
			mConnectivity = true;
			createCore();
		}

		@Override
		public void onDisconnected() {
			MagnetLogger.d("IConnectivityNotifier", "on DISCONNECTED called!!");
			mConnectivity = false;
			stopCore();
			// After stopping the core, message -2 goes to the default channel's agents, since it
			// carries no channel.
			sendMessageToHandler(-2, null);
		}
	};
}
