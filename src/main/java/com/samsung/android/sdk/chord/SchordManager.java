package com.samsung.android.sdk.chord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.samsung.android.sdk.chord.emulator.UdpUnicastReceiver;
import com.samsung.android.sdk.chord.event.ChannelData;
import com.samsung.android.sdk.chord.event.ChannelEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * <p>SchordManager class takes care of joining and leaving channels. </p>
 *
 * <p> Also it will manage your Chord's state.</p>
 *
 * <pre class="prettyprint">
 * SchordManager chordManager = new SchordManager(context);
 * chordManager.setLooper(looper);
 * chordManager.start(SchordManager.INTERFACE_TYPE_WIFI, new SchordManager.StatusListener() {...});
 * </pre>
 * <p>Each SchordManager instance is associated with one networkInterface. </p>
 */
public class SchordManager {
    /**
     * It indicates Wi-Fi.
     */
    final public static int INTERFACE_TYPE_WIFI = 0;
    /**
     * It indicates Wi-Fi P2P.
     */
    final public static int INTERFACE_TYPE_WIFI_P2P = 1;
    /**
     * It indicates Wi-Fi AP.
     */
    final public static int INTERFACE_TYPE_WIFI_AP = 2;
    /**
     * Channel name prefix that marks a secure channel.
     * @see #joinChannel(String , SchordChannel.StatusListener )
     */
    final public static String SECURE_PREFIX = "#";
    /**
     * This Handler instance is common to all SchordManager instances.
     */
    private static Handler looperHandler = null;
    /**
     * Only one instance creation is allowed.
     */
    private static int instanceCount = 0;

    private ChordAgent chordAgent = null;
    private Context context = null;

    private String tempDirectory = null;

    private StatusListener statusListener = null;


    /**
     * It indicates uninitialized state.State value: <b>0</b>
     */
    private static final int STATE_INIT = 0;

    /**
     * It indicates start request from user state and waiting STATE_STARTED.State value: <b>1</b>
     */
    private static final int STATE_REQ_START = 1;

    /**
     * It indicates started of Chord was successful by user request state.State value: <b>2</b>
     */
    private static final int STATE_STARTED = 2;

    /**
     * It indicates stop request from user state and waiting STATE_STOPPED.State value: <b>3</b>
     */
    private static final int STATE_REQ_STOP = 3;

    /**
     * It indicates stopped of Chord state by stop request with user.State value: <b>4</b>
     */
    private static final int STATE_STOPPED = 4;

    /**
     * It indicates close request from user while a stop is still pending.State value: <b>5</b>
     */
    private static final int STATE_REQ_RELEASE = 5;

    /**
     * It indicates Chord is disconnected from the network.State value: <b>6</b>
     */
    private static final int STATE_DISCONNECTED = 6;

    private int state = STATE_INIT;

    /**
     * Watches the state of the network interfaces.
     */
    private InterfaceWatcher interfaceWatcher = null;
    private int interfaceType = -1;

    private String name = null;
    private String ip = null;

    private ArrayList<SchordChannel> channels = new ArrayList<SchordChannel>();
    private ArrayList<String> channelNames = new ArrayList<String>();

    private NetworkListener networkListener = null;
    private Integer[] networkStates = new Integer[3];
    private long keepAliveTimeout = 34000L;
    private boolean dhcpRenewed = false;
    private boolean restartPending = false;
    private boolean secureMode = false;
    private boolean smartDiscovery = true;
    private int sendFileLimit = 1;
    private String version = null;
    private UdpUnicastReceiver udpReceiver = null;

    /**
     * This callback is used by {@link InterfaceWatcher}.
     * It is invoked when device is connected or disconnected by interface change.
     * There is method related to wifi and screen state.
     */
    private InterfaceWatcher.ConnectivityCallback connectivityCallback = new InterfaceWatcher.ConnectivityCallback() {
        @Override
        public void onChangedConnectivity(int type, int status) {
            // Network changes for every interface are forwarded through the handler so that
            // NetworkListener runs on the looper thread. Only the active interface reaches the
            // core.
            if (networkListener != null && looperHandler != null) {
                Message message = looperHandler.obtainMessage(3400, type, status);
                looperHandler.sendMessage(message);
            }

            if (interfaceType == type) {
                Log.d("chord_api", "SchordManager : onChangedConnectivity : interface["
                        + interfaceWatcher.getInterfaceName(type) + "] status[" + status + "]");
                // connectivity came back while disconnected
                if (STATE_DISCONNECTED == state && status == 0) {
                    restartPending = true;
                }
                chordAgent.setConnectivityState(status);
            }
        }

        @Override
        public void onScreenOn() {
            Log.d("chord_api", "SchordManager : onScreenOn");
            resetSmartDiscoveryPeriod();
        }

        @Override
        public void onUpdateWifiLinkProperties() {
            Log.d("chord_api", "SchordManager : onUpdateWifiLinkProperties : interface["
                    + interfaceWatcher.getInterfaceName(interfaceType) + "] status[" + state + "]");
            if (interfaceType == INTERFACE_TYPE_WIFI && state == STATE_STARTED) {
                String newIp = interfaceWatcher.getIpAddress(INTERFACE_TYPE_WIFI);
                Log.d("chord_api", "SchordManager : onUpdateWifiLinkProperties : old[" + ip
                        + "] => new[" + newIp + "]");
                // ip was set when Chord started, so it is not null in STATE_STARTED. A changed
                // address is handled as a DHCP renewal.
                if (!ip.equals(newIp)) {
                    Message message = looperHandler.obtainMessage(3401);
                    looperHandler.sendMessage(message);
                }
            }
        }
    };

    /**
     * SchordManager constructor (#1)
     *
     * @param context Activity context
     */
    public SchordManager(Context context) {
        Log.d("chord_api", "SchordManager : SchordManager");
        initialize(context);
    }

    /**
     * SchordManager constructor (#2)
     * Constructed instance is associated with a {@link SchordManager.NetworkListener} for network change.
     *
     * @param context Activity context
     * @param looper  A looper in which this SchordManager runs. This looper will be used for callback methods
     *                such as StatusListener, ChannelListener etc.
     * @param listener {@link NetworkListener} for network change
     */
    public SchordManager(Context context, Looper looper, NetworkListener listener) {
        initialize(context);
        setLooper(looper);
        setNetworkListener(listener);
    }


    /**
     * Releases this instance.
     * <p>
     * Stops Chord and releases the related items. When a stop is still pending,
     * the release is finished after the core reports back.
     */
    public void close() {
        Log.d("chord_api", "SchordManager : close");
        // Resetting the count lets a new SchordManager be constructed, even while this one is
        // still waiting for a pending release.
        instanceCount = 0;
        context = null;
        tempDirectory = null;
        secureMode = false;

        stop();
        if (interfaceWatcher != null) {
            interfaceWatcher.setConnectivityCallback(null);
        }
        interfaceWatcher = null;
        // A stop that is still waiting for the core becomes a pending release, so that the 3001
        // handler calls close again once the core has stopped, and that call clears chordAgent.
        if (STATE_REQ_STOP == state) {
            state = STATE_REQ_RELEASE;
        }

        // A pending stop finishes the close when the core reports back.
        if (STATE_REQ_RELEASE != state) {
            chordAgent = null;
            state = STATE_INIT;
            Log.d("chord_api", "***********************************************");
            Log.d("chord_api", "* Bye Samsung Chord " + version);
            Log.d("chord_api", "***********************************************");
        }
    }

    /**
     * getter method of Interface Types List
     *
     * @return List of available interface types
     */
    public List<Integer> getAvailableInterfaceTypes() {
        ArrayList<Integer> types = new ArrayList<Integer>();
        if (interfaceWatcher == null) {
            Log.w("chord_api", "SchordManager : getAvailableInterfaceTypes : Invalid condition. Call this after initialize");
        } else {
            if (interfaceWatcher.isAvailable(INTERFACE_TYPE_WIFI_AP)) {
                types.add(INTERFACE_TYPE_WIFI_AP);
            }

            if (interfaceWatcher.isAvailable(INTERFACE_TYPE_WIFI)) {
                types.add(INTERFACE_TYPE_WIFI);
            }

            if (interfaceWatcher.isAvailable(INTERFACE_TYPE_WIFI_P2P)) {
                types.add(INTERFACE_TYPE_WIFI_P2P);
            }
        }
        return types;
    }

    /**
     * Setter method of Temp Directory
     * Need to be set before invoke {@link #start(int, SchordManager.StatusListener)}.
     *
     * @param directory Temporary directory path
     */
    public void setTempDirectory(String directory) {
        tempDirectory = directory;
        if (tempDirectory == null || tempDirectory.isEmpty()) {
            Log.w("chord_api", "SchordManager : setTempDirectory : ERROR_INVALID_PARAM");
        } else {
            File file = new File(tempDirectory);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Log.e("chord_api", "SchordManager : setTempDirectory : fail to create dir");
                }
            }
        }
    }

    /**
     * Sets looper to receive all callback messages of SchordManager, such as StatusListener.onStarted() and StatusListener.onStopped().
     *
     * @param looper Looper to receive all callback message
     */
    public void setLooper(Looper looper) {
        if (looper == null) {
            Log.w("chord_api", "SchordManager : setLooper : ERROR_INVALID_PARAM");
        } else {
            // looperHandler is static and shared by all instances. Every set replaces the previous
            // handler.
            looperHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    handleMessages(msg);
                }
            };
        }
    }

    /**
     * Network change listener setter method (Optional)
     *
     * @param listener Network listener
     */
    public void setNetworkListener(NetworkListener listener) {
        // A handler is required because connectivity events are delivered through looperHandler.
        // With the first constructor, setLooper must therefore be called before this method.
        if (looperHandler == null) {
            networkListener = null;
            throw new IllegalArgumentException("Invalid Handler. It must be set.");
        }

        // The initial status is 0 for an available interface and 1 otherwise, using the same
        // encoding as 3400 messages, so only later changes are reported.
        for (int i = 0; i < 3; i++) {
            // It is used to initial state of interface
            networkStates[i] = interfaceWatcher.isAvailable(i) ? 0 : 1;
        }

        networkListener = listener;
        if (networkListener != null) {
            interfaceWatcher.setConnectivityCallback(connectivityCallback);
        } else {
            // Unregister only while Chord is not running
            if (state == STATE_INIT || STATE_REQ_RELEASE == state) {
                interfaceWatcher.setConnectivityCallback(null);
            }
        }
    }

    /**
     * This is a core method of SchordManager. StatusListener.onStarted() callback method performed when Chord starts successfully.
     *
     * @param interfaceType     Network Type Wi-Fi
     * @param listener          StatusListener for status change, must not be null.
     * @throws InvalidInterfaceException InvalidInterfaceException
     *
     */
    public void start(int interfaceType, StatusListener listener) throws InvalidInterfaceException {
        startChord(interfaceType, false, listener);
    }

    /**
     * Stop all channels-related activities.
     * If you want to restart, it should call start again.
     */
    public void stop() {
        Log.d("chord_api", "SchordManager : stop");
        if (interfaceWatcher != null) {
            if (interfaceWatcher.isEmulator()) {
                Log.d("chord_api", "Stop  Emulator_translator while running in AVD");
                if (udpReceiver != null) {
                    Log.d("chord_api", "UDPUnicastReceiver is closed ");
                    udpReceiver.close();
                    udpReceiver.interrupt();
                    udpReceiver = null;
                }

            }
            if (networkListener == null) {
                interfaceWatcher.setConnectivityCallback(null);
            }
        }
        interfaceType = -1;
        dhcpRenewed = false;
        ip = null;

        // Joined channels are marked as left (state 2) before they are dropped, so that handles
        // the caller still holds become inactive.
        if (!channels.isEmpty()) {
            for (SchordChannel channel : channels) {
                ((JoinedChannel) channel).setState(2);
            }
        }
        channels.clear();
        channelNames.clear();
        name = null;

        // While a start is still pending the core cannot be stopped yet, so the state is set to
        // STATE_REQ_STOP and handleMessages finishes the stop when the started event (3000)
        // arrives. If that event is already queued, it is dropped and the stop goes ahead as if
        // the start had completed.
        if (STATE_REQ_START == state || restartPending) {
            if (!looperHandler.hasMessages(3000)) {
                state = STATE_REQ_STOP;
                Log.w("chord_api", "SchordManager : stop : STATE_REQ_STOP");
                return;
            } else {
                Log.e("chord_api", "SchordManager : stop : didn't receive started");
                looperHandler.removeMessages(3000);
                state = STATE_STARTED;
            }
        }

        if (STATE_STARTED == state) {
            state = STATE_REQ_STOP;
            chordAgent.ChordStop();
        } else if (STATE_STOPPED == state || STATE_DISCONNECTED == state) {
            chordAgent.setHandler(null);
            chordAgent.ChordRelease();
            statusListener = null;
            state = STATE_STOPPED;
        }
    }

    /**
     * Join the channel.
     * By joining a channel, your device can send the data to or receive data from
     * all devices that joined the same channel at the same time.
     *
     * @param channelName   Channel to be joined. This is the conditional on each channel.
     * @param listener      Channel data listener
     * @return Object of {@link SchordChannel}.
     */
    public SchordChannel joinChannel(String channelName, SchordChannel.StatusListener listener) {
        // Channel names beginning with "#" are joined as secure channels, which requires
        // setSecureModeEnabled(true). channelName must not be null.
        return joinChannelInternal(channelName, channelName.startsWith(SECURE_PREFIX), listener);
    }

    /**
     * Leave the channel.
     * If it doesn't join the channel, this will fail.
     *
     * @param channelName Channel to leave.
     */
    public void leaveChannel(String channelName) {
        // Channels can only be left in STATE_STARTED or STATE_STOPPED.
        if (STATE_STARTED != state && STATE_STOPPED != state) {
            Log.e("chord_api", "SchordManager : leaveChannel : ERROR_INVALID_STATE - " + state);
            return;
        }

        if (channelName == null || channelName.isEmpty()) {
            throw new IllegalArgumentException("Invalid channelName!");
        }


        SchordChannel channel = getJoinedChannel(channelName);
        if (channel == null) {
            Log.w("chord_api", "SchordManager : leaveChannel : ERROR_INVALID_PARAM - Have not joined @" + channelName);
        } else {
            ((JoinedChannel) channel).setState(2);
            channels.remove(channel);

            // The "Chord" channel is local only and is never joined in the core, so it is only
            // removed from the list.
            if (!channelName.equals("Chord")) {
                int ret = chordAgent.leaveChannelEx(channelName);
                if (ret != 0) {
                    throw new RuntimeException("Fail to leave " + channelName + " - " + ret);
                }
            }
        }
    }

    /**
     * Getter method of a joined channel.
     *
     * @param channelName Channel name
     *
     * @return Object of {@link SchordChannel}. Null if the channel has not been joined.
     */
    synchronized public SchordChannel getJoinedChannel(String channelName) {
        // Iteration may run while handlers change the list; a ConcurrentModificationException
        // makes the lookup return null instead of failing.
        if (channels.isEmpty()) {
            return null;
        }

        try {
            for (SchordChannel channel : channels) {
                if (channel.getName().equals(channelName)) {
                    return channel;
                }
            }
        } catch (ConcurrentModificationException e) {
            Log.w("chord_api", "getJoinedChannel - " + e);
        }

        return null;
    }

    /**
     * Getter method of the joined channel list.
     *
     * @return A read-only list of joined channels.
     *           If you want to modify this list, user should make a copy of it.
     */
    synchronized public List<SchordChannel> getJoinedChannelList() {
        // A snapshot is returned, so later joins and leaves do not show up in it.
        return Collections.unmodifiableList((ArrayList<SchordChannel>) channels.clone());
    }

    /**
     * Getter method of name
     *
     * @return Node name. null if error occurs.
     */
    public String getName() {
        return name;
    }

    /**
     * Getter method of Local Ip
     *
     * @return ip, if error occurs. null, return
     */
    public String getIp() {
        return ip;
    }

    /**
     * This method is setter of node timeout.
     *
     * @param timeout time in milliseconds
     */
    public void setNodeKeepAliveTimeout(int timeout) {
        // A timeout of zero or less restores the default of 34000 ms.
        if (timeout > 0) {
            keepAliveTimeout = timeout;
        } else {
            keepAliveTimeout = 34000L;
        }

        // Before a start the value is only stored; startChord passes it to the core.
        if (STATE_REQ_START == state || STATE_STARTED == state) {
            chordAgent.setLivenessTimeout(keepAliveTimeout);
        }
    }

    /**
     * This method is setter of Maximum number of files as a number of files that can be sending at the same time.
     *
     * @param count Maximum number of multi-file
     */
    public void setSendMultiFilesLimitCount(int count) {
        sendFileLimit = count;
        if (STATE_REQ_START == state || STATE_STARTED == state) {
            boolean ret = chordAgent.setSendFileLimit(count);
            if (!ret) {
                Log.e("chord_api", "SchordManager : fail to setSendFileLimit");
            }
        }
    }


    /**
     * This is setter of security mode.
     * It must be enabled before joining a secure channel or starting in secure mode.
     *
     * @param enable true to enable
     */
    public void setSecureModeEnabled(boolean enable) {
        secureMode = enable;
    }

    /**
     * Enables or disables smart discovery.
     *
     * @param enable true to enable
     */
    public void setSmartDiscoveryEnabled(boolean enable) {
        smartDiscovery = enable;
        if (STATE_REQ_START == state || STATE_STARTED == state) {
            chordAgent.setSmartDiscovery(enable);
        }
    }

    /**
     * This is a getter method to check smart discovery flag.
     *
     * @return Whether smart discovery is enable
     */
    public boolean isSmartDiscoveryEnabled() {
        return smartDiscovery;
    }

    /**
     * Resets the smart discovery period.
     */
    public void resetSmartDiscoveryPeriod() {
        if (STATE_REQ_START == state || STATE_STARTED == state) {
            chordAgent.resetSmartDiscoveryPeriod();
        }
    }

    /**
     * Initializes this instance, called from the constructors.
     *
     * @param context Activity context
     * @throws IllegalStateException    IllegalStateException
     * @throws IllegalArgumentException IllegalArgumentException
     */
    private void initialize(Context context) throws IllegalStateException, IllegalArgumentException {
        // Only one live instance is allowed. The count is reset only by close.
        if (instanceCount != 0) {
            throw new IllegalStateException("Not allow multiple instance");
        }

        if (context == null) {
            throw new IllegalArgumentException("Invalid context!");
        }

        if (!Schord.isInitialized()) {
            throw new IllegalStateException("you should initialize Schord before getting instance!");
        }

        this.context = context;
        this.version = Schord.getSdkVersion();

        chordAgent = new ChordAgent();
        interfaceWatcher = new InterfaceWatcher(context);
        instanceCount = 1;
        state = STATE_INIT;

        // not handled event in previous session
        if (looperHandler != null) {
            if (looperHandler.hasMessages(3001)) {
                Log.d("chord_api", "SchordManager : remove stopped");
                looperHandler.removeMessages(3001);
            }
        }
        looperHandler = null;

        Log.d("chord_api", "***********************************************");
        Log.d("chord_api", "* Hi Samsung Chord " + version);
        Log.d("chord_api", "***********************************************");
    }

    private void startChord(int interfaceType, boolean secureMode, StatusListener listener)
            throws IllegalArgumentException, IllegalStateException, InvalidInterfaceException, RuntimeException {
        // Start is only valid from STATE_INIT or STATE_STOPPED; restarting after a stop is
        // allowed.
        if (state != STATE_INIT && STATE_STOPPED != state) {
            throw new IllegalStateException("Invalid state - " + stateName(state));
        }

        if (!interfaceWatcher.isAvailable(interfaceType)) {
            throw new InvalidInterfaceException("Invalid interface - " + interfaceName(interfaceType));
        }

        if (listener == null) {
            throw new IllegalArgumentException("Invalid listener. It must be set.");
        }

        if (tempDirectory == null || tempDirectory.isEmpty()) {
            Log.w("chord_api", "SchordManager : start : Please call setTempDirectory before start!");
        }

        if (!this.secureMode && secureMode) {
            throw new IllegalArgumentException("You must call setUseSecureMode before this.");
        }

        Log.d("chord_api", "SchordManager : start : " + chordAgent.getChordAgentState());
        // Any core left from an earlier run is released before a fresh init.
        chordAgent.ChordRelease();

        int ret = chordAgent.ChordInit(tempDirectory);
        if (ret != 0) {
            throw new RuntimeException("Fail to initialize core - " + ret);
        }
        chordAgent.setSecureMode(this.secureMode);

        this.statusListener = listener;
        this.interfaceType = interfaceType;

        interfaceWatcher.setConnectivityCallback(connectivityCallback);

        // Without a looper, callbacks run on the main looper of the context.
        if (looperHandler == null) {
            setLooper(context.getMainLooper());
        }

        chordAgent.setHandler(looperHandler);

        // Multihop discovery when Oxygen is connected, UDP discovery otherwise.
        if (interfaceWatcher.isOxygenConnected()) {
            Log.i("chord_api", "SchordManager :  Oxygen Connected - Use Multihop Discovery");
            chordAgent.setUdpDiscover(false);
            chordAgent.setMultiHopDiscovery(true);
        } else {
            Log.i("chord_api", "SchordManager :  Oxygen Disconnected - Use UDP Discovery");
            chordAgent.setUdpDiscover(true);
        }
        chordAgent.setNodeExpiry(true);
        chordAgent.setSmartDiscovery(smartDiscovery);
        chordAgent.setSendFileLimit(sendFileLimit);

        chordAgent.setLivenessTimeout(keepAliveTimeout);
        String inf = interfaceWatcher.getInterfaceName(this.interfaceType);
        Log.d("chord_api", "SchordManager : interface(" + inf + ")");
        Log.d("chord_api", "SchordManager : smart discover(" + smartDiscovery + ")");
        ip = interfaceWatcher.getIpAddress(this.interfaceType);
        chordAgent.setUsingInterface(inf + ":*");

        // The state is set before ChordStart so that events arriving early find STATE_REQ_START.
        // On failure everything set above is undone and the state becomes STATE_STOPPED.
        state = STATE_REQ_START;
        if (!chordAgent.ChordStart()) {
            this.statusListener = null;
            this.interfaceType = -1;
            ip = null;

            if (networkListener == null) {
                interfaceWatcher.setConnectivityCallback(null);
            }

            chordAgent.setHandler(null);
            chordAgent.ChordRelease();

            state = STATE_STOPPED;
            throw new RuntimeException("Fail to start core");
        }

        if (interfaceWatcher.isEmulator()) {
            Log.d("chord_api", "Call Emulator_translator while running in AVD");
            udpReceiver = new UdpUnicastReceiver(context);
            udpReceiver.start();
        }
    }


    private SchordChannel joinChannelInternal(String name, boolean secureMode, SchordChannel.StatusListener listener)
            throws IllegalArgumentException, RuntimeException {
        String str = secureMode ? "joinSecureChannel : " : "joinChannel : ";
        Log.d("chord_api", "SchordManager : " + str + "<" + name + ">");

        if (STATE_STARTED != state && STATE_DISCONNECTED != state) {
            throw new RuntimeException("Invalid state - " + state);
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener must be set!");
        }

        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Invalid channelName!");
        }

        if (!this.secureMode && secureMode) {
            throw new IllegalArgumentException("Invalid using security! You must call setUseSecureMode before this");
        }

        SchordChannel channel = getJoinedChannel(name);
        // An existing channel in state 0 (joined) or state 1 (waiting for reconnection) is reused
        // with the new listener. A channel that was left (state 2) is replaced.
        if (channel != null) {
            if (((JoinedChannel) channel).getState() == 0) {
                Log.w("chord_api", str + "Already joined!");
                ((JoinedChannel) channel).setListener(listener);
                return channel;
            } else if (1 == ((JoinedChannel) channel).getState()) {
                Log.d("chord_api", str + "re-joined!");
                ((JoinedChannel) channel).setListener(listener);
                return channel;
            } else {
                channels.remove(channel);
            }
        }

        channel = new JoinedChannel(chordAgent, name, secureMode, listener);

        // A channel joined while disconnected starts in the waiting state and becomes active when
        // the core restarts.
        if (STATE_DISCONNECTED == state) {
            ((JoinedChannel) channel).setState(1);
        }
        channels.add(channel);

        // "Chord" is not joined in the core; it shares channelNames as its node list.
        if (name.equals("Chord")) {
            ((JoinedChannel) channel).setNodeNames(channelNames);
        } else {
            int ret = chordAgent.joinChannel(name);
            // A failed join is removed from the list again so that a later attempt creates a fresh
            // channel.
            if (ret != 0) {
                channels.remove(channel);
                throw new RuntimeException("Fail to join " + name + " - " + ret);
            }
        }

        return channel;
    }

    private String interfaceName(int type) {
        return type == INTERFACE_TYPE_WIFI ? "INTERFACE_TYPE_WIFI"
                : (INTERFACE_TYPE_WIFI_P2P == type ? "INTERFACE_TYPE_WIFI_P2P"
                : (INTERFACE_TYPE_WIFI_AP == type ? "INTERFACE_TYPE_WIFI_AP"
                : "INTERFACE_TYPE_UNKNOWN"));
    }

    private String stateName(int state) {
        return state == STATE_INIT ? "STATE_INIT"
                : (STATE_REQ_START == state ? "STATE_REQ_START"
                : (STATE_STARTED == state ? "STATE_STARTED"
                : (STATE_REQ_STOP == state ? "STATE_REQ_STOP"
                : (STATE_STOPPED == state ? "STATE_STOPPED"
                : (STATE_REQ_RELEASE == state ? "STATE_REQ_RELEASE"
                : (STATE_DISCONNECTED == state ? "STATE_DISCONNECTED" : "STATE_UNKNOWN"))))));
    }

    private void handleMessages(Message msg) {
        switch (msg.what) {
            // The core reports a completed start here; a stop or close requested while the start
            // was pending is carried out now, since the core could not be stopped before this
            // point.
            case 3000: // core started
                Log.d("chord_api", "SchordManager : Event.MGR_STARTED: handleMessages: state is " + state);
                if (STATE_REQ_STOP == state) {
                    state = STATE_STARTED;
                    restartPending = false;
                    // manager stop
                    stop();
                } else if (STATE_REQ_RELEASE == state) {
                    state = STATE_STARTED;
                    close();
                } else if ((STATE_REQ_START == state) || (STATE_DISCONNECTED == state)) {    // normal
                    this.name = (String) msg.obj;
                    ip = new String(chordAgent.getDiscoveryIP());
                    int reason = 0;

                    //prev state is DISCONNECTED
                    if (STATE_DISCONNECTED == state) {
                        ip = interfaceWatcher.getIpAddress(interfaceType);
                        restartPending = false;

                        for (SchordChannel channel : channels) {
                            ((JoinedChannel) channel).setState(0);
                        }
                        reason = 1;
                    }

                    state = STATE_STARTED;
                    if (statusListener != null) {
                        Log.d("chord_api", "SchordManager : ****onStarted(" + this.name + "," + reason + ")");
                        statusListener.onStarted(this.name, reason);
                    }
                }
                break;

            // The core reports a stop. How it is handled depends on the state: a stop during a
            // start is a failed start, a stop after a user request is normal, a stop during a
            // release finishes close, and any other stop is treated as a network disconnection.
            case 3001: // core stopped
                Log.d("chord_api", "SchordManager : Event.MGR_STOPPED: handleMessages : state is " + state);
                if (STATE_REQ_START == state) {    // STATE_REQ_START => STATE_STOPPED unexpected
                    StatusListener startListener = this.statusListener;
                    state = STATE_STOPPED;
                    this.stop();
                    if (startListener != null) {
                        Log.d("chord_api", "SchordManager : ****onStopped(StatusListener.ERROR_START_FAIL)");
                        startListener.onStopped(StatusListener.ERROR_START_FAIL);
                    }

                } else if (STATE_REQ_STOP == state) {    // normal
                    chordAgent.setHandler(null);
                    chordAgent.ChordRelease();

                    state = STATE_STOPPED;

                    // STATE_STOPPED -> NULLING statusListener
                    if (statusListener != null) {
                        Log.d("chord_api", "SchordManager : ****onStopped(StatusListener.STOPPED_BY_USER)");
                        statusListener.onStopped(StatusListener.STOPPED_BY_USER);
                        // onStopped may call start again, which leaves the state at
                        // STATE_REQ_START. In that case the listener just set by start must be
                        // kept.
                        if (state == STATE_STOPPED)
                            statusListener = null;
                    }
                } else if (STATE_REQ_RELEASE == state) {
                    state = STATE_STOPPED;
                    this.close();

                } else {        // unexpected
                    state = STATE_DISCONNECTED;
                    if (statusListener != null) {
                        for (SchordChannel channel : channels) {
                            ((JoinedChannel) channel).setState(1);
                        }

                        ip = null;
                        Log.d("chord_api", "SchordManager : ****onStopped(StatusListener.NETWORK_DISCONNECTED)");
                        statusListener.onStopped(StatusListener.NETWORK_DISCONNECTED);
                    }

                    // After a DHCP renewal, report the connection again.
                    if(dhcpRenewed) {
                        chordAgent.setConnectivityState(0 /* CONNECTED */);
                        dhcpRenewed = false;
                    }
                }
                break;

            // Both codes stop Chord. The listener is saved first because stop may clear
            // statusListener before the callback runs.
            case 3002:
            case 3004: // same situation
                StatusListener listener = this.statusListener;
                state = STATE_STOPPED;
                this.stop();
                if (listener != null) {
                    if (3004 == msg.what) {
                        Log.d("chord_api", "SchordManager : ****onStopped(StatusListener.ERROR_START_FAIL)");
                        listener.onStopped(StatusListener.ERROR_START_FAIL);
                    } else if (3002 == msg.what) {
                        Log.d("chord_api", "SchordManager : ****onStopped(StatusListener.ERROR_UNEXPECTED_STOP)");
                        listener.onStopped(StatusListener.ERROR_UNEXPECTED_STOP);
                    }
                }
                break;


            // For this event msg.obj is the channel name itself, so it is used directly as the
            // lookup key.
            case 3100: // channel event carrying the channel name
                JoinedChannel channel = (JoinedChannel) getJoinedChannel((String) msg.obj);
                if (channel != null) {
                    channel.handleEvent(msg.what, msg.obj);
                }
                break;

            case 3101:
            case 3102:
            case 3200:
            case 3300:
            case 3301:
            case 3302:
            case 3304:
            case 3305:
            case 3306:
            case 3320:
            case 3321:
            case 3322:
            case 3324:
            case 3325:
            case 3326:
            case 3327:
                String name = ((ChannelEvent) msg.obj).getChannelName();

                // The node list of the "Chord" channel is kept in channelNames, which is shared
                // with that channel through setNodeNames. Duplicate joins are ignored.
                if (name.equals("Chord")) {
                    // keep the node list of the Chord channel up to date
                    if (3101 == msg.what) {
                        String node = ((ChannelData) msg.obj).nodeName;
                        if (!channelNames.contains(node)) {
                            channelNames.add(node);
                        }

                    } else if (3102 == msg.what) {
                        String node = ((ChannelData) msg.obj).nodeName;
                        channelNames.remove(node);
                    }
                }

                channel = (JoinedChannel) getJoinedChannel(name);
                if (channel != null) {
                    channel.handleEvent(msg.what, msg.obj);
                }
                break;


            case 3400: // network state changed
                if (networkListener == null) {
                    break;
                }

                // Only real changes are reported. networkStates holds the last known status for
                // each interface type, 0 meaning connected, so arg1 must be 0, 1 or 2.
                if (networkStates[msg.arg1] == msg.arg2) {
                    Log.d("chord_api", "SchordManager : Net Type :  " + msg.arg1 + " CUR: " + msg.arg2);
                } else {
                    networkStates[msg.arg1] = msg.arg2;
                    if (msg.arg2 == 0) {
                        networkListener.onConnected(msg.arg1);
                    } else {
                        networkListener.onDisconnected(msg.arg1);
                    }
                }
                break;

            // This message is only posted for Wi-Fi in STATE_STARTED when the IP has changed.
            // chordAgent is checked because close may already have cleared it.
            case 3401: // DHCP IP renewed
                // STATE is CONNECTED and Interface is WiFi and State is STARTED
                if (chordAgent != null) {
                    Log.d("chord_api", "SchordManager : NETWORK_DHCP_IP_RENEW");
                    chordAgent.setConnectivityState(1 /* RENEW IP */);
                    dhcpRenewed = true;
                }
                break;

            default:
                break;
        }
    }

    public interface NetworkListener {
        void onConnected(int interfaceType);
        void onDisconnected(int interfaceType);
    }

    /**
     * <p>This callback interface is used for informing about state of {@link SchordManager} instance.</p>
     */
    public interface StatusListener {
        /**
         * 	It indicates started of Chord was successful by user request.
         */
        int STARTED_BY_USER = 0;

        /**
         * It indicates that started of Chord was successful by network's disconnection and connection.
         */
        int STARTED_BY_RECONNECTION = 1;

        /**
         * 	It indicates stopped of Chord by user request.
         */
        int STOPPED_BY_USER = 1002;

        /**
         * It indicates stopped of Chord by core's exception.
         */
        int ERROR_UNEXPECTED_STOP = 1001;

        /**
         * It indicates starting is failed.
         */
        int ERROR_START_FAIL = 1000;

        /**
         * It indicates stopped of Chord by network's disconnection.
         * After receiving this code, you should wait for receiving STARTED_BY_RECONNECTION.
         */
        int NETWORK_DISCONNECTED = 1003;

        /**
         * Callback method to be invoked when SchordManager is properly launched.
         * Once this method is invoked, all network operation like joinChannel() can be available.
         *
         * @param name   The chord device name.
         * @param reason STARTED_BY_USER or STARTED_BY_RECONNECTION
         */
        void onStarted(String name, int reason);

        /**
         * Callback method to be invoked when SchordManager is stopped.
         *
         * @param reason STOPPED_BY_USER or ERROR_UNEXPECTED_STOP or ERROR_START_FAIL or NETWORK_DISCONNECTED
         */
        void onStopped(int reason);
    }
}
