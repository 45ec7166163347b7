package com.samsung.groupcast.messaging;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.samsung.groupcast.session.model.SessionSummary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * What one device hands another over NFC to let it join the group: the Wi-Fi network, the
 * session and its PIN. It travels as one MIME record holding this object serialized.
 */
public class NfcMsg implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String MIME_TYPE = "application/com.samsung.groupcast";

    public final String wifi_bssid;
    public final String wifi_passwd;
    public final String wifi_ssid;
    public final SessionSummary session_summary;
    public final String session_pin;
    public final String music_live_channel_id;

    public NfcMsg(String bssid, String passwd, String ssid, SessionSummary summary, String pin, String musicLiveChannelId) {
        wifi_bssid = bssid;
        wifi_passwd = passwd;
        wifi_ssid = ssid;
        session_summary = summary;
        session_pin = pin;
        music_live_channel_id = musicLiveChannelId;
    }

    /**
     * Throws when the message holds no record of this kind.
     */
    public NfcMsg(NdefMessage message) throws IOException, ClassNotFoundException {
        this(read(message.getRecords()[0].getPayload()));
    }

    private NfcMsg(NfcMsg other) {
        this(other.wifi_bssid, other.wifi_passwd, other.wifi_ssid, other.session_summary, other.session_pin,
                other.music_live_channel_id);
    }

    private static NfcMsg read(byte[] payload) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(payload)) {
            // The record comes from any nearby device, so only the classes this message holds are read.
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!desc.getName().equals(NfcMsg.class.getName()) && !desc.getName().equals(SessionSummary.class.getName())) {
                    throw new InvalidClassException(desc.getName(), "not part of an NFC message");
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return (NfcMsg) in.readObject();
        } finally {
            in.close();
        }
    }

    public NdefMessage getNdefMessage() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new NdefMessage(NdefRecord.createMime(MIME_TYPE, bytes.toByteArray()));
    }
}
