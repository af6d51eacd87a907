/*
 * The user's settings, saved to the RecordStore "settings". On a first start the gateway host
 * comes from the Gateway-Host attribute, or is "gateway.example".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Settings are written in a fixed field order as a single record of the "settings" store, and load
 * reads the fields back in the same order, so any field added to save must be added to load at the
 * same position. Only the fields save writes are kept; userAgent, state and recordVersion start
 * from their initial values each run. load reads the Gateway-Host attribute through THJava.midlet,
 * so startApp must set midlet before calling it.
 */
final class Settings {

  static String serverHost = null;
  static String previousHost = "";
  static String lastHost = "";
  static String serviceDomain = "";
  static String userAgent = Strings.get(99).toString();
  // 0 socket, 1 HTTP
  static int connectionType = 0;
  static int protocol = 0;
  static int prefetchMode = 0;
  // bit 1 sends the first-contact sections in full, bit 4 shows plain notices instead of retries
  static int options = 1;
  // bit 1 asks for the first-start page, bits 2, 4 and 8 queue follow-up commands
  static int state = 0;
  static int recordVersion = RecordCodec.VERSION;
  static int fontSize = 0;
  static int imageQuality = 1;
  static boolean configured = false;
  static byte[] profileData = null;

  private static final String STORE = "settings";

  static void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // A null host is stored as an empty string, which load treats as unset, so the Gateway-Host
      // fallback applies again.
      out.writeUTF(serverHost == null ? "" : serverHost);
      out.writeUTF(previousHost == null ? "" : previousHost);
      out.writeUTF(lastHost == null ? "" : lastHost);
      out.writeUTF(serviceDomain);
      out.writeInt(connectionType);
      out.writeInt(protocol);
      out.writeInt(prefetchMode);
      out.writeInt(options);
      out.writeInt(fontSize);
      out.writeInt(imageQuality);
      out.writeBoolean(configured);
      // A length of -1 marks a null profileData, so load restores null rather than an empty array;
      // three bytes of profile data are written as the length 3 followed by those bytes.
      out.writeInt(profileData == null ? -1 : profileData.length);
      if (profileData != null) {
        out.write(profileData);
      }
      out.close();
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      // The store holds one record: the first save adds it, and every later save overwrites record
      // 1, the id load reads.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      }
      else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  static void load() {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE, true);
      if (store.getNumRecords() > 0) {
        // An empty store keeps the initial values, and a read that throws partway keeps the fields
        // read before it.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        serverHost = in.readUTF();
        previousHost = in.readUTF();
        lastHost = in.readUTF();
        serviceDomain = in.readUTF();
        connectionType = in.readInt();
        protocol = in.readInt();
        prefetchMode = in.readInt();
        options = in.readInt();
        fontSize = in.readInt();
        imageQuality = in.readInt();
        configured = in.readBoolean();
        int length = in.readInt();
        profileData = null;
        if (length >= 0) {
          profileData = new byte[length];
          in.readFully(profileData);
        }
      }
      store.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // This runs after a failed read as well, so serverHost is never left null.
    if (serverHost == null || serverHost.length() == 0) {
      serverHost = THJava.midlet.getAppProperty("Gateway-Host");
      if (serverHost == null) {
        serverHost = "gateway.example";
      }
    }
  }
}
