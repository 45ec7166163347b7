/*
 * Wraps a native mesh-messaging library that is loaded when the class is initialized. Public
 * methods check or default their arguments and forward them to native methods. The native core
 * calls back into private methods here, and each one hands its event to the single registered
 * MeshMessageReceiver. onCreate starts one shared worker thread that runs launch(); onDestroy
 * calls terminate() and then joins that thread, so it waits until launch() returns. The receiver
 * must be set before the core delivers events, because the relay callbacks use it without a null
 * check.
 */
package com.samsung.magnet;

import java.util.ArrayList;
import java.util.List;

public class MeshMessaging {
    static {
        // Runs once at class initialization, so the native methods declared below are bound before
        // any instance can call them.
        System.loadLibrary("magnet");
    }

    /**
     * getName returns this only while isListening is true, and null otherwise.
     */
    private String nodename;
    private MeshMessageReceiver messageReceiver;

    public void setMeshMessageReceiver(MeshMessageReceiver receiver){
        // Callers must pass a non-null receiver: the assert is checked only when assertions are
        // enabled, and every relay callback except recvError dereferences this field.
        assert receiver != null;
        messageReceiver = receiver;
    }
    ///////////// Callbacks from C ////////////////////
    private void recvData(String peername, String endpoint, String channel, byte [][] data) {
        // The native side builds the binary parts, and they reach the receiver as the same array,
        // without copying or regrouping.
        messageReceiver.onData(peername, endpoint, channel, data);
    }
    private void recvError(String s) {
        // Errors reported by the native core are ignored
    }
    private void recvFileNotify(String fpath, String peername, String endpoint, String channel, String hash, String fname, long fsize, String fpath1){
        messageReceiver.onFileNotify(fpath, peername, endpoint,channel, hash, fname, fsize, fpath1);
    }
    private void recvFileChunk(String fpath_, String hash_, String fname_, String peername_, String endpoint_, String channel, long lpos_, long lcsize_){
        messageReceiver.onFileChunk(fpath_, hash_, fname_, peername_, endpoint_, channel, lpos_, lcsize_);
    }
    private void recvFileComplete(String fpath_, String hash_, String fname_, String peername_, String endpoint_, String channel, long totalsize_, String fpath_1) {
        messageReceiver.onFileComplete(fpath_, hash_, fname_, peername_, endpoint_, channel, totalsize_, fpath_1);
    }
    private void recvFileFailed(String peername_, String endpoint_, String channel, String hash_, String fname_, int errno) {
        messageReceiver.onFileFailed(peername_, endpoint_, channel, hash_, fname_, errno);
    }
    void sendFileChunk(String fpath_, String hash_, String fname_, String peername_, String endpoint_, String channel, long lpos_, long lcsize_, long totalsize_){
        // Same fields as onFileChunk plus totalsize_, so the receiver gets the position, the chunk
        // size and the whole size in one event.
        messageReceiver.onFileChunkSent(fpath_, hash_, fname_, peername_, endpoint_, channel, lpos_, lcsize_, totalsize_);
    }
    void sendFileComplete(String fpath_, String hash_, String fname_, String peername_, String endpoint_, String channel, long totalsize_) {
        messageReceiver.onFileCompleteSent(fpath_, hash_, fname_, peername_, endpoint_, channel, totalsize_);
    }
    private void onNodeAppeared(String devname){
        // devname is not passed on; the receiver learns only that some node appeared, not which
        // one.
        messageReceiver.onMeshEvent(MeshEvent.APPEARED);
    }
    private void onNodeDisappeared(String devname){
        messageReceiver.onMeshEvent(MeshEvent.DISAPPEARED);
    }
    private void onNodeJoined(String peername_, String channel) { messageReceiver.onNodeJoined(peername_, channel); }
    private void onNodeParted(String peername_, String channel) { messageReceiver.onNodeParted(peername_, channel); }
    private void onConnectedNodes(int count, String channel, String[] nodes) { messageReceiver.onConnectedNodes(count, channel, nodes); }

    /**
     * Set by onCoreListening and cleared by onDestroy; getName reads it.
     */
    private boolean isListening = false;
    private void onCoreListening(){
        // The flag is set before the receiver is notified, so a receiver that calls getName inside
        // onMeshEvent already sees the listening state.
        isListening = true;
        MeshMessageReceiver receiver = messageReceiver;
        getName();
        receiver.onMeshEvent(MeshEvent.LISTENING);
    }
    /**
     * Static, so one thread, and one running native core, is shared by every instance in the
     * process; a second instance's onCreate finds it non-null.
     */
    private static Thread worker = null;

    public void onCreate(){
        // When the worker already exists, no thread is started; onCoreListening instead replays
        // LISTENING to this instance's receiver.
        if(worker == null) {
            worker = new Thread() {
                @Override
                public final void run() {
                    // launch() runs on this thread rather than the caller's, so onCreate returns
                    // at once.
                    launch();
                }
            };
            worker.setPriority(Thread.MAX_PRIORITY);
            worker.start();
        }else{
            onCoreListening();
        }
    }

    public void onDestroy(){
        // Cleared first so getName returns null while shutdown proceeds.
        isListening = false;
        // terminate() comes before join(); joining first would wait on a worker that has not been
        // told to stop.
        terminate();
        try {
            if(worker != null){
                worker.join();
            }
        }
        catch (InterruptedException e) {
            // Just ignore this, destroying anyway
        }
        finally {
            // Reset even after an interrupt, so the next onCreate starts a fresh thread instead of
            // replaying LISTENING.
            worker = null;
        }
    }
    native int launch();
    native int terminate();
    public enum MeshEvent{
        LISTENING, APPEARED, DISAPPEARED
    }
    public interface MeshMessageReceiver{
        void onConnectedNodes(int node_count, String channel, String[] peernames);
        void onMeshEvent(MeshEvent meshEvent);
        void onNodeJoined(String peername_, String channel);
        void onFileFailed(String peername_, String endpoint_, String channel, String hash_, String fname_, int errno);
        void onFileCompleteSent(String fpath_, String hash_, String fname_, String peername_, String endpoint_, String channel, long totalsize_);
        void onFileChunk(String fpath_, String hash_, String fname_, String peername_, String endpoint_, String channel, long lpos_, long lcsize_);
        void onFileChunkSent(String fpath_, String hash_, String fname_, String peername_, String endpoint_, String channel, long lpos_, long lcsize_, long totalsize_);
        void onFileNotify(String fpath_, String peername_, String endpoint_, String channel, String hash_, String fname_, long fsize_, String fpath_1);
        void onData(String peername_, String endpoint_, String channel, byte[] [] data_);
        void onNodeParted(String peername_, String channel);
        void onFileComplete(String fpath_, String hash_, String fname_, String peername_, String endpoint_, String channel, long totalsize_, String fpath_1);
    }



    native void accept_file(String hash_, long posn_, int flags, long chunksize_);
    native void reject_file(String hash_);
    native void cancel_file(String hash_);
    native int join_channel(String token);
    native int leave_channel(String chid_);
    native int set_tmp_folder(String tmp_);
    native String get_tmp_folder();
    native void get_connected_nodes(int batch_size, String channel);
    native void set_liveness_timeout(long timeout_);
    native String discover_node(String hostname_, int port, boolean tcp);
    native void undiscover_node(String ipaddres);
    native void use_udp_discovery(boolean enabled);
    native void use_node_expiry(boolean enabled);
    native int share_file(String chid_, String endpoint_, String jfiledata, String hash_, String fpath_, long chunksize);
    native int send_data(String chid_, String endpoint_, String data_, byte[][] binary);

    private byte[][] listToArray(List<byte[]> l_){
        // A null list is replaced by a new one-element list holding an empty array, so the native
        // side always gets at least one part.
        if(l_ == null) {
            l_ = new ArrayList<>(1);
            l_.add(new byte[]{});
        }else if(l_.size() == 0){
            // An empty list passed by the caller is modified in place: it gains one empty array,
            // so the result has length 1.
            l_.add(new byte[]{});
        }
        final byte[][] _data = new byte[l_.size()][];
        // A one-element array serves as the counter because the lambda cannot assign a local int.
        final int[] idx = {0};
        l_.forEach(b ->{
            _data[idx[0]] = b;
            ++idx[0];
        });
        return _data;
    }
    public int sendData_(String chid_,String endpoint_, String channel, List<byte []> data_data ){
        return sendData(chid_,endpoint_, channel, listToArray(data_data));
    }
    public int sendData(String chid_,String endpoint_, String channel, byte [][] data_data ){
        // At least one of chid_ or endpoint_ is required; otherwise -1 is returned and native code
        // is never called.
        if(chid_==null && endpoint_==null) return -1;
        if(channel==null) channel="";
        // A null payload becomes one empty part, matching what listToArray produces for null.
        if(data_data==null) data_data = new byte[][]{new byte[]{}};
        return send_data(chid_,endpoint_, channel, data_data);
    }
    public int shareFile(String chid_, String endpoint_, String jfiledata_, String hash_, String fpath_, long chunksize_ ){
        if(chid_==null && endpoint_==null) return -1;
        // A null path also returns -1 before any native call, while null file data is replaced by
        // an empty string.
        if(fpath_==null) return -1;
        if(jfiledata_==null) jfiledata_="";
        int r0 = share_file(chid_,endpoint_, jfiledata_, hash_, fpath_, chunksize_ );
        return r0;
    }
    public int shareFile(String chid_, String endpoint_, String jfiledata_, String hash_, String fpath_ ){
      // -1 is passed as chunksize when the caller gives none.
      return shareFile(chid_, endpoint_, jfiledata_, hash_, fpath_, -1);
    }
    public void acceptFile(String hash_){
        // Each acceptFile overload fills the arguments it lacks with -1 and forwards to the same
        // native call.
        accept_file(hash_, -1, -1, -1);
    }
    public void acceptFile(String hash_, long posn_){ accept_file(hash_, posn_, -1, -1); }
    public void acceptFile(String hash_, long posn_, int flags){ accept_file(hash_, posn_, flags, -1); }
    public void acceptFile(String hash_, long posn_, int flags, long chunksize){ accept_file(hash_, posn_, flags, chunksize); }
    public void rejectFile(String hash_){reject_file(hash_);}
    public void cancelFile(String hash_){
        cancel_file(hash_);
    }
    public void joinChannel(String chid_){
        // The int status from join_channel is not returned to the caller, unlike
        // setIncomingTempFolder.
        join_channel(chid_);
    }
    public void leaveChannel(String chid_){
        leave_channel(chid_);
    }
    public String getName(){
        return isListening?this.nodename:null;
    }
    public int setIncomingTempFolder(String tmpf){
        return set_tmp_folder(tmpf);
    }
    public String getIncomingTempFolder(){
        return get_tmp_folder();
    }
    public void getConnectedNodes(int batchsize, String channel){
        get_connected_nodes(batchsize, channel);
    }
    public void setLivenessTimeout(long timeout_){
        set_liveness_timeout(timeout_);
    }
    public String discoverNode(String ipaddr, int port, boolean lookupDNS){
        return discover_node(ipaddr, port, lookupDNS);
    }
    public void undiscoverNode(String ipaddr){
        undiscover_node(ipaddr);
    }
    public void useUdpDiscovery(boolean enable){
        use_udp_discovery(enable);
    }
    public void useNodeExpiry(boolean enable){
        use_node_expiry(enable);
    }
}
