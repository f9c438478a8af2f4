/*
 * Immutable value that describes an upcoming-episode preview. parse builds it from a JSON event by
 * handing the raw values to fields. fields rejects each bad part with its own IOException message,
 * so title, time and state errors stay distinct, and it constructs the object only once every
 * check passes.
 */
package dev.lanvevo.player;

import java.io.IOException;

import org.json.JSONObject;

final class NextPreview {
    final String title;
    final long seconds;
    final boolean ready;
    final boolean automatic;
    final boolean visible;

    private NextPreview(String title, long seconds, boolean ready, boolean automatic, boolean visible) {
        this.title = title;
        this.seconds = seconds;
        this.ready = ready;
        this.automatic = automatic;
        this.visible = visible;
    }

    static NextPreview parse(JSONObject event) throws Exception {
        return fields(
            event.opt("title"), event.opt("seconds"), event.opt("ready"),
            event.opt("automatic"), event.opt("visible")
        );
    }

    static NextPreview fields(
        Object titleValue, Object secondsValue, Object readyValue,
        Object automaticValue, Object visibleValue
    ) throws IOException {
        // Title length is counted in code points, so a surrogate-pair character counts once toward
        // the 500 limit.
        if (!(titleValue instanceof String)
            || ((String) titleValue).codePointCount(0, ((String) titleValue).length()) > 500
            || ((String) titleValue).codePoints().anyMatch(Character::isISOControl)) {
            throw new IOException("Ungültiger Folgentitel.");
        }
        // seconds must be a whole number from 0 to 86400 inclusive. 12.0 passes as 12; 12.5 fails
        // because it differs from its long value.
        if (!(secondsValue instanceof Number)
            || !Double.isFinite(((Number) secondsValue).doubleValue())
            || ((Number) secondsValue).doubleValue() != ((Number) secondsValue).longValue()
            || ((Number) secondsValue).longValue() < 0
            || ((Number) secondsValue).longValue() > 86400) {
            throw new IOException("Ungültige Vorschauzeit.");
        }
        // All three flags must be actual Booleans; the string "true" fails.
        if (!(readyValue instanceof Boolean) || !(automaticValue instanceof Boolean)
            || !(visibleValue instanceof Boolean)) {
            throw new IOException("Ungültiger Vorschauzustand.");
        }
        return new NextPreview(
            (String) titleValue, ((Number) secondsValue).longValue(), (Boolean) readyValue,
            (Boolean) automaticValue, (Boolean) visibleValue
        );
    }
}
