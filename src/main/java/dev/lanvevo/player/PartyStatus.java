/*
 * Validates one Watch Party status message and turns it into an immutable value that yields
 * display strings. parse() copies a JSONObject into a plain map, turning JSON null into Java null
 * and a nested object into a map. fields() then requires exactly the known keys, checks each
 * value's type and range, and throws IOException at the first bad value. Labels must pass a
 * code-point allowlist and a length cap, and times and device counts must be whole numbers in
 * range. headline(), activityLine() and description() build German text from the fields, while
 * key() and flashKey() give strings for comparing statuses and activity events.
 */
package dev.lanvevo.player;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/** Small, strictly typed view of the Watch Party status. */
final class PartyStatus {
  static final long FLASH_MS = 4000;
  static final int HOST_MAX = 40;
  static final int ACTIVITY_MAX = 80;
  static final int DEVICES_MAX = 12;
  static final long AT_MAX = 9_007_199_254_740_991L; // JavaScript's maximum safe integer
  /**
   * fields() needs the payload's key set to equal this set, so every key must be present, even
   * when its value is null.
   */
  private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
      "type", "visible", "connection", "role", "host", "playing", "activity", "at", "devices"));
  private static final Set<String> DEVICE_KEYS = new HashSet<>(Arrays.asList("connected", "total"));
  /**
   * headline() gives connecting and disconnected their own text; connected and reconnecting share
   * the "Party" line.
   */
  private static final Set<String> CONNECTIONS = new HashSet<>(Arrays.asList(
      "connected", "reconnecting", "connecting", "disconnected"));

  final boolean visible;
  final String connection;
  final String role;     // "host" | "guest" | null
  final String host;     // display-safe label
  final Boolean playing; // null before an episode exists
  final String activity; // display-safe label
  /**
   * clock() passes this to new Date(), so it is read as milliseconds since the epoch; null when
   * the payload's at is null.
   */
  final Long at;
  /**
   * Stays -1, like devicesTotal, when the payload's devices is null; headline() shows counts only
   * when the total is above zero.
   */
  final int devicesConnected;
  final int devicesTotal;

  private PartyStatus(boolean visible, String connection, String role, String host,
                      Boolean playing, String activity, Long at, int connected, int total) {
    this.visible = visible;
    this.connection = connection;
    this.role = role;
    this.host = host;
    this.playing = playing;
    this.activity = activity;
    this.at = at;
    this.devicesConnected = connected;
    this.devicesTotal = total;
  }

  static PartyStatus parse(JSONObject payload) throws IOException {
    // The length check rejects an oversized object before any of it is copied.
    if (payload == null || payload.length() > KEYS.size()) throw new IOException("Ungültiger Party-Status.");
    Map<String, Object> fields = new HashMap<>();
    for (Iterator<String> keys = payload.keys(); keys.hasNext();) {
      String key = keys.next();
      Object value = payload.opt(key);
      if (value == JSONObject.NULL) value = null;
      else if (value instanceof JSONObject) {
        JSONObject devices = (JSONObject) value;
        if (devices.length() > DEVICE_KEYS.size()) throw new IOException("Ungültige Party-Geräte.");
        Map<String, Object> nested = new HashMap<>();
        for (Iterator<String> deviceKeys = devices.keys(); deviceKeys.hasNext();) {
          String deviceKey = deviceKeys.next();
          Object deviceValue = devices.opt(deviceKey);
          if (deviceValue == JSONObject.NULL) deviceValue = null;
          nested.put(deviceKey, deviceValue);
        }
        value = nested;
      }
      fields.put(key, value);
    }
    return fields(fields);
  }

  static PartyStatus fields(Map<String, Object> payload) throws IOException {
    // Key sets must match exactly, so a missing key fails here just like an extra one.
    if (payload == null || !payload.keySet().equals(KEYS)
        || !"partyStatus".equals(payload.get("type"))) {
      throw new IOException("Ungültiger Party-Status.");
    }
    Object visible = payload.get("visible");
    Object connection = payload.get("connection");
    Object role = payload.get("role");
    Object playing = payload.get("playing");
    if (!(visible instanceof Boolean)) throw new IOException("Ungültiger Party-Status.");
    if (!(connection instanceof String) || !CONNECTIONS.contains(connection)) {
      throw new IOException("Ungültige Party-Verbindung.");
    }
    // A null role is allowed and shows no host text unless host is set; any other string is
    // rejected.
    if (role != null && !"host".equals(role) && !"guest".equals(role)) {
      throw new IOException("Ungültige Party-Rolle.");
    }
    if (playing != null && !(playing instanceof Boolean)) throw new IOException("Ungültiger Party-Status.");

    // Both labels must be strings, so a null host or activity is rejected, while an empty string
    // is accepted and later hides that part of the text.
    String hostLabel = label(payload.get("host"), HOST_MAX);
    String activity = label(payload.get("activity"), ACTIVITY_MAX);
    Long at = null;
    Object rawAt = payload.get("at");
    if (rawAt != null) {
      // With a minimum of 1, a zero time is rejected, and the -1 failure marker from integral()
      // lands in the check below.
      long parsed = integral(rawAt, 1, AT_MAX);
      if (parsed < 0) throw new IOException("Ungültige Party-Zeit.");
      at = parsed;
    }

    int connected = -1;
    int total = -1;
    Object rawDevices = payload.get("devices");
    if (rawDevices != null) {
      if (!(rawDevices instanceof Map) || !((Map<?, ?>) rawDevices).keySet().equals(DEVICE_KEYS)) {
        throw new IOException("Ungültige Party-Geräte.");
      }
      Map<?, ?> devices = (Map<?, ?>) rawDevices;
      long parsedConnected = integral(devices.get("connected"), 0, DEVICES_MAX);
      long parsedTotal = integral(devices.get("total"), 0, DEVICES_MAX);
      // Each count must be 0–12 and connected may not exceed total, so connected 3 with total 2
      // fails.
      if (parsedConnected < 0 || parsedTotal < 0 || parsedConnected > parsedTotal) {
        throw new IOException("Ungültige Party-Geräte.");
      }
      connected = (int) parsedConnected;
      total = (int) parsedTotal;
    }
    return new PartyStatus((Boolean) visible, (String) connection, (String) role, hostLabel,
        (Boolean) playing, activity, at, connected, total);
  }

  /**
   * Returns the whole value, or -1 when the value is not a number, has a fraction, or is out of
   * range; callers pass a minimum of at least 0, so -1 never collides with a valid result.
   * Example: Integer 7 gives 7, Double 7.0 gives 7, Double 7.5 and the string "7" give -1.
   */
  private static long integral(Object value, long minimum, long maximum) {
    if (!(value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)) {
      // Other number types count only when they hold a finite whole value in range.
      if (!(value instanceof Number)) return -1;
      double number = ((Number) value).doubleValue();
      if (!Double.isFinite(number) || number != Math.rint(number) || number < minimum || number > maximum) {
        return -1;
      }
      return (long) number;
    }
    long number = ((Number) value).longValue();
    return number >= minimum && number <= maximum ? number : -1;
  }

  /**
   * Allowlist of label code points. These are code-point (not Java-surrogate)
   * checks; an invalid label is never displayed.
   */
  static boolean safeLabelChar(int codePoint) {
    return Character.isLetterOrDigit(codePoint)
        || codePoint == 0x20 || codePoint == 0xb7 || codePoint == 0x28
        || codePoint == 0x29 || codePoint == 0x2026 || codePoint == 0x2e
        || codePoint == 0x2c || codePoint == 0x2d;
  }

  private static String label(Object value, int max) throws IOException {
    if (!(value instanceof String)) throw new IOException("Ungültige Party-Beschriftung.");
    String text = (String) value;
    // Counts code points, so a character outside the Basic Multilingual Plane counts as one toward
    // the cap.
    int length = text.codePointCount(0, text.length());
    if (length > max || !text.codePoints().allMatch(PartyStatus::safeLabelChar)) {
      throw new IOException("Ungültige Party-Beschriftung.");
    }
    // The allowlist admits no whitespace except U+0020, so trim() strips only leading and trailing
    // spaces; those spaces still counted toward the length limit. An empty string passes allMatch
    // and comes back empty.
    return text.trim();
  }

  String headline() {
    String status;
    switch (connection) {
      case "connecting": status = "Watch-Party verbindet …"; break;
      case "disconnected": status = "Watch-Party getrennt"; break;
      default:
        // A host label equal to "Hat die Party verlassen" turns into the departed-host text; an
        // empty host adds nothing.
        String who = "host".equals(role) ? "Du bist Host"
            : host.isEmpty() ? "" : "Hat die Party verlassen".equals(host)
                ? "Host hat die Party verlassen" : ("Host: " + host);
        StringBuilder line = new StringBuilder("Party");
        if ("reconnecting".equals(connection)) line.append(" · Verbindet neu");
        if (!who.isEmpty()) line.append(" · ").append(who);
        // Example: reconnecting, guest, host "Anna", devices 1 of 3 gives "Party · Verbindet neu ·
        // Host: Anna · 1/3 Geräte"; with 3 of 3 the count is left out.
        if (devicesTotal > 0 && devicesConnected < devicesTotal) {
          line.append(" · ").append(devicesConnected).append('/').append(devicesTotal).append(" Geräte");
        }
        status = line.toString();
    }
    return status;
  }

  String activityLine(TimeZone zone) {
    if (activity.isEmpty()) return "";
    return at == null ? activity : (activity + " · " + clock(at, zone));
  }

  static String clock(long timestamp, TimeZone zone) {
    // A fresh formatter on each call, because a SimpleDateFormat keeps mutable state while
    // formatting; it gives 24-hour "HH:mm" in the given zone.
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.GERMANY);
    formatter.setTimeZone(zone);
    return formatter.format(new Date(timestamp));
  }

  String description(TimeZone zone) {
    String state = playing == null ? "keine Folge gewählt"
        : (playing ? "Wiedergabe läuft" : "pausiert");
    String activityLine = activityLine(zone);
    // The prefix is removed only when something was appended, so a plain "Party" headline stays;
    // example: "Watch-Party: Host: Anna, pausiert, " followed by the activity line.
    return "Watch-Party: " + headline().replaceFirst("^Party · ", "") + ", "
        + state + (activityLine.isEmpty() ? "" : (", " + activityLine));
  }

  /** Identity of one host activity event. */
  String flashKey() {
    // Empty unless both activity and time exist; otherwise activity and time joined by "|", so the
    // same text at a new time gives a new key.
    return at == null || activity.isEmpty() ? "" : activity + "|" + at;
  }

  String key() {
    // Joins every field, null values printing as "null", so two statuses with equal fields give
    // equal keys.
    return visible + "|" + connection + "|" + role + "|" + host + "|" + playing
        + "|" + activity + "|" + at + "|" + devicesConnected + "/" + devicesTotal;
  }

  /**
   * The chip shows when the party is visible outside picture-in-picture, while the controls show
   * or a flash runs.
   */
  static boolean chipShown(boolean visible, boolean pictureInPicture,
                           boolean controlsVisible, boolean flashing) {
    return visible && !pictureInPicture && (controlsVisible || flashing);
  }
}
