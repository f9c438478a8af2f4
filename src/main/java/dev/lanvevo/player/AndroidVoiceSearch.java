/*
 * Runs the system speech-recognition dialog on TV devices and delivers one result or error per
 * session to a Reply callback. start checks the busy state and availability, takes a request code
 * from VoiceSearchState, launches the dialog and arms a 95-second timeout. The host activity must
 * forward its activity results to result. Every session path ends in complete, which clears the
 * session state, the pending reply and the timeout before sending, so a stored Reply is called at
 * most once.
 */
package dev.lanvevo.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class AndroidVoiceSearch {
    /**
     * value is the recognized text or JSONObject.NULL; error is null on success and on a plain
     * user cancel.
     */
    interface Reply { void send(Object value, JSONObject error); }

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VoiceSearchState state = new VoiceSearchState();
    private Reply reply;
    private boolean closed;
    /**
     * Runs on the main looper and passes true, so the still-open dialog is finished too.
     */
    private final Runnable timeout = () -> complete(null, error(
        "timeout", "Die Spracherkennung hat zu lange gedauert."), true);

    AndroidVoiceSearch(Activity activity) { this.activity = activity; }

    private Intent intent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Anime, Serie oder Film suchen");
    }

    boolean available() {
        if (closed || activity.isFinishing() || activity.isDestroyed()) return false;
        int uiMode = activity.getResources().getConfiguration().uiMode &
            android.content.res.Configuration.UI_MODE_TYPE_MASK;
        // Only the television UI mode counts as available.
        if (uiMode != android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return false;
        try { return intent().resolveActivity(activity.getPackageManager()) != null; }
        catch (RuntimeException ignored) { return false; }
    }
    boolean busy() { return state.busy(); }

    void start(Reply next) {
        if (state.busy()) { next.send(null, error("busy", "Eine Spracherkennung ist bereits geöffnet.")); return; }
        if (!available()) { next.send(null, error("unavailable", "Auf diesem Fernseher ist kein Sprachdialog verfügbar.")); return; }
        int code = state.begin();
        // A negative code from begin means no session was opened, so no reply is stored and no
        // dialog is launched.
        if (code < 0) { next.send(null, error("limit", "Bitte die App für weitere Spracheingaben neu öffnen.")); return; }
        // The reply is stored before launching, so a launch failure can still deliver its error
        // through complete.
        reply = next;
        // The timeout is armed only after the launch call returned without throwing.
        try { activity.startActivityForResult(intent(), code); handler.postDelayed(timeout, 95_000L); }
        catch (ActivityNotFoundException ignored) { complete(null, error("unavailable", "Der Sprachdialog ist nicht mehr verfügbar."), false); }
        catch (SecurityException ignored) { complete(null, error("permission", "Der System-Sprachdialog darf nicht geöffnet werden."), false); }
        catch (RuntimeException ignored) { complete(null, error("launch", "Der System-Sprachdialog konnte nicht geöffnet werden."), false); }
    }

    /**
     * Returns false for request codes outside this class's range so the caller can route them
     * elsewhere; true means the result was consumed.
     */
    boolean result(int request, int result, Intent data) {
        // Request codes of voice search sessions lie in this range.
        if (request < VoiceSearchState.FIRST_CODE || request > VoiceSearchState.LAST_CODE) return false;
        // Codes in range that the current session does not accept, such as late results, are
        // consumed without any reply.
        if (!state.accepts(request)) return true;
        // A user cancel replies with null text and no error.
        if (result == Activity.RESULT_CANCELED) complete(null, null, false);
        else if (result != Activity.RESULT_OK)
            complete(null, error("recognition", "Die Spracherkennung ist fehlgeschlagen."), false);
        else try {
            String text = VoiceSearchState.firstHypothesis(data == null ? null :
                data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
            // A missing or empty hypothesis list arrives here as null text and is reported as
            // no_match.
            complete(text, text == null ? error("no_match", "Es wurde kein Suchtext erkannt.") : null, false);
        } catch (RuntimeException ignored) {
            complete(null, error("invalid_result", "Der Sprachdialog hat kein gültiges Ergebnis geliefert."), false);
        }
        return true;
    }

    void cancel() { complete(null, null, true); }
    /**
     * Passing null removes every callback and message on this handler, not only the timeout.
     */
    void close() { closed = true; cancel(); handler.removeCallbacksAndMessages(null); }

    private void complete(String text, JSONObject failure, boolean cancelActivity) {
        // State and reply are detached before calling out, so a Reply that immediately calls start
        // sees an idle instance.
        int code = state.clear(); Reply current = reply; reply = null; handler.removeCallbacks(timeout);
        // Only timeouts and explicit cancels finish the dialog; on the result path it has already
        // closed.
        if (cancelActivity && code >= 0) try { activity.finishActivity(code); } catch (RuntimeException ignored) {}
        if (current != null) current.send(text == null ? JSONObject.NULL : text, failure);
    }

    static JSONObject error(String code, String message) {
        try { return new JSONObject().put("code", code).put("message", message); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }
}
