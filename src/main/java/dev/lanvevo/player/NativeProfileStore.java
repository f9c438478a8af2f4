/*
 * Persists one JSON state document per profile in a private app directory, and validates each
 * document against a strict schema both when it is read back and before it is written. read and
 * write are synchronized on the class. Each one resolves the profile to a file named by a SHA-256
 * hash, checks ownership and permissions with lstat, and passes the parsed object through
 * validate, which walks the library, progress, settings and event entries down to the field
 * checkers. KNOWN_REVISIONS remembers the last local_revision seen per profile, so write can
 * refuse an older revision without rereading the file. A write goes to a fresh temporary file,
 * which is synced and then moved over the destination.
 */
package dev.lanvevo.player;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeProfileStore {
    /**
     * Upper bound in bytes for both a serialized state and a file read from disk: 32 * 1024 * 1024
     * = 33,554,432.
     */
    private static final long MAX = 32 * 1024 * 1024;
    /**
     * Holds the last local_revision read or written for each profile key, filled by read and
     * write. When a profile has no entry, write must read the file to learn its current revision.
     * Entries are only added, never removed.
     */
    private static final Map<String, Long> KNOWN_REVISIONS = new ConcurrentHashMap<>();

    /**
     * Every validation failure goes through here, so callers see one IOException message whichever
     * check rejected the input.
     */
    private static void fail() throws IOException {
        throw new IOException("Private Profilsicherung ist ungültig oder enthält nicht freigegebene Felder.");
    }

    /**
     * Accepts exactly "guest" or any string that starts with "account:", up to 1000 chars with no
     * control characters; null is rejected. Both validate and path call this, so no file name is
     * derived from an unchecked profile.
     */
    private static void profile(String value) throws Exception {
        if (value == null || value.length() > 1000
            || (!value.equals("guest") && !value.startsWith("account:"))
            || value.chars().anyMatch(Character::isISOControl)) fail();
    }

    /**
     * Copies the key iterator into a list, so callers can loop with for-each and look up values
     * while iterating.
     */
    private static Iterable<String> names(JSONObject object) {
        List<String> values = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) values.add(iterator.next());
        return values;
    }

    /**
     * Rejects an object that holds any key outside the allowed set; it does not require any listed
     * key to be present.
     */
    private static void keys(JSONObject object, String... allowed) throws Exception {
        Set<String> values = new HashSet<>(Arrays.asList(allowed));
        for (String key : names(object)) if (!values.contains(key)) fail();
    }

    /**
     * Requires a String of at most maximum UTF-16 chars with no ISO control characters; null or a
     * non-String such as a number fails.
     */
    private static void text(Object value, int maximum) throws Exception {
        if (!(value instanceof String) || ((String) value).length() > maximum
            || ((String) value).chars().anyMatch(Character::isISOControl)) fail();
    }

    /**
     * Validates a settings object, used both for the state's settings and for settings events.
     * Every field is optional. When present, appearance, performance, accent and audio must be one
     * of the fixed values, the four flags must be Booleans, and surpriseRejected must be an array
     * of at most 512 strings of up to 500 chars.
     */
    private static void preferences(JSONObject object) throws Exception {
        keys(object, "audio", "autoplay", "skipIntro", "universalSearch",
            "surpriseRejected", "appearance", "accent", "diagnostics", "performance");
        if (object.has("appearance")
            && !Arrays.asList("dark", "light", "system").contains(object.opt("appearance"))) fail();
        if (object.has("performance")
            && !Arrays.asList("auto", "full", "lite").contains(object.opt("performance"))) fail();
        if (object.has("accent")
            && !Arrays.asList("mono", "mint", "blue", "violet", "amber").contains(object.opt("accent"))) fail();
        for (String key : new String[]{"autoplay", "skipIntro", "universalSearch", "diagnostics"}) {
            if (object.has(key) && !(object.opt(key) instanceof Boolean)) fail();
        }
        // optString turns a non-string into its text form, so an audio value given as a number is
        // compared as text and then rejected.
        if (object.has("audio")
            && !Arrays.asList("auto", "de", "en").contains(object.optString("audio"))) fail();
        if (object.has("surpriseRejected")) {
            JSONArray values = object.getJSONArray("surpriseRejected");
            if (values.length() > 512) fail();
            for (int i = 0; i < values.length(); i++) text(values.get(i), 500);
        }
    }

    /**
     * Validates one library entry, which is also the data of a library event. id and title are
     * required strings and refs is a required object. Other fields are optional but limited in
     * type, length or allowed values, and the backdrop and source URL must also pass
     * ArtworkPolicy.
     */
    private static void anime(JSONObject object) throws Exception {
        keys(object, "id", "title", "cover", "backdrop", "artwork_source",
            "description", "refs", "media_type", "mal_id",
            "anilist_id", "mal_ids", "year", "genres", "tags",
            "audio_available");
        if (object.has("backdrop")) {
            text(object.get("backdrop"), 512);
            // text runs first, so ArtworkPolicy receives a String whose length is already bounded.
            if (!ArtworkPolicy.backdrop(object.getString("backdrop"))) fail();
        }
        if (object.has("artwork_source")) {
            JSONObject source = object.getJSONObject("artwork_source");
            keys(source, "name", "url");
            // The source name must equal one fixed literal exactly.
            if (!"Cinemeta / Metahub".equals(source.optString("name"))) fail();
            text(source.opt("url"), 256);
            if (!ArtworkPolicy.source(source.getString("url"))) fail();
        }
        text(object.opt("id"), 200);
        text(object.opt("title"), 500);
        // The description gets only a type and length check, so unlike text it may contain control
        // characters such as newlines.
        if (object.has("description")
            && (!(object.get("description") instanceof String)
                || object.getString("description").length() > 20000)) fail();
        if (object.has("year")) text(object.get("year"), 20);
        if (object.has("media_type")
            && !Arrays.asList("anime", "series", "film").contains(object.optString("media_type"))) fail();
        // getJSONObject throws when refs is absent, so every entry must carry refs.
        JSONObject refs = object.getJSONObject("refs");
        if (refs.length() > 100) fail();
        for (String provider : names(refs)) {
            // Provider keys must fully match the fixed alternation; one alternative also admits a
            // suffix of _s followed by digits.
            if (!provider.matches("aniworld|aniwatch(?:_s[0-9]+)?|filmo|serienstream|burningseries")) fail();
            text(refs.get(provider), 1000);
            // A ref value must not contain ?, # or @, which keeps query, fragment and user-info
            // markers out of the stored reference.
            if (refs.getString(provider).matches(".*[?#@].*")) fail();
        }
        if (object.has("cover")) {
            text(object.get("cover"), 4000);
            String cover = object.getString("cover");
            // An empty cover is allowed and skips URI parsing. A non-empty cover must parse, or
            // URISyntaxException is thrown, and needs an http or https scheme, no user info, no
            // fragment, and a query, if any, of exactly format=webp, format=jpg or format=png.
            if (!cover.isEmpty()) {
                URI uri = new URI(cover);
                if (!Arrays.asList("http", "https").contains(uri.getScheme())
                    || uri.getUserInfo() != null || uri.getFragment() != null
                    || (uri.getRawQuery() != null
                        && !uri.getRawQuery().matches("format=(webp|jpg|png)"))) fail();
            }
        }
        for (String key : new String[]{"genres", "tags"}) {
            if (object.has(key)) {
                JSONArray values = object.getJSONArray(key);
                if (values.length() > 32) fail();
                for (int i = 0; i < values.length(); i++) text(values.get(i), 80);
            }
        }
        for (String key : new String[]{"mal_id", "anilist_id"}) {
            // Each id must be a Number greater than zero; any positive Number passes, fractions
            // included.
            if (object.has(key)
                && (!(object.get(key) instanceof Number) || object.getDouble(key) <= 0)) fail();
        }
        if (object.has("mal_ids")) {
            JSONObject ids = object.getJSONObject("mal_ids");
            if (ids.length() > 999) fail();
            // Season keys must be digit strings such as "1" or "12", each mapped to a positive
            // Number.
            for (String season : names(ids))
                if (!season.matches("[0-9]+") || !(ids.get(season) instanceof Number)
                    || ids.getDouble(season) <= 0) fail();
        }
        if (object.has("audio_available")) {
            JSONArray values = object.getJSONArray("audio_available");
            // At most two entries, each of them "de" or "en"; getString throws when an entry is
            // missing or null.
            if (values.length() > 2) fail();
            for (int i = 0; i < values.length(); i++)
                if (!Arrays.asList("de", "en").contains(values.getString(i))) fail();
        }
    }

    /**
     * Accepts a finite, non-negative Number with no fractional part. 3 and 3.0 pass; 3.5, -1 and
     * NaN fail; null or a String fails the instanceof test.
     */
    private static void whole(Object value) throws Exception {
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
            || ((Number) value).doubleValue() < 0
            || ((Number) value).doubleValue() != Math.floor(((Number) value).doubleValue())) fail();
    }

    /**
     * Validates a progress record. All eight fields are required, because each check below rejects
     * an absent value.
     */
    private static void progress(JSONObject object) throws Exception {
        keys(object, "anime_id", "season", "episode", "position",
            "duration", "audio", "completed", "updated_at");
        text(object.opt("anime_id"), 200);
        for (String key : new String[]{"season", "episode", "updated_at"}) whole(object.opt(key));
        if (!Arrays.asList("de", "en").contains(object.opt("audio"))) fail();
        for (String key : new String[]{"position", "duration"})
            if (!(object.opt(key) instanceof Number)
                || !Double.isFinite(object.getDouble(key))
                || object.getDouble(key) < 0) fail();
        if (!(object.opt("completed") instanceof Boolean)) fail();
    }

    private static void events(JSONArray values) throws Exception {
        if (values.length() > 100000) fail();
        for (int i = 0; i < values.length(); i++) {
            JSONObject event = values.getJSONObject(i);
            keys(event, "id", "kind", "key", "created_at", "data");
            text(event.opt("id"), 200);
            text(event.opt("key"), 500);
            whole(event.opt("created_at"));
            String kind = event.getString("kind");
            if (!Arrays.asList("library", "progress", "settings").contains(kind)) fail();
            // isNull is true both for an absent data field and for JSON null, so such an event
            // skips the kind-specific check.
            if (event.isNull("data")) continue;
            JSONObject data = event.getJSONObject("data");
            // kind is already limited to three values, so the final else handles settings.
            if (kind.equals("library")) anime(data);
            else if (kind.equals("progress")) progress(data);
            else preferences(data);
        }
    }

    /**
     * Top-level schema check shared by read and write. profile_key must equal the requested
     * profile, and device_id, library, progress, settings and events are required. The timestamps,
     * the revisions, the reset flag and the quarantined list are optional.
     */
    private static void validate(String profile, JSONObject state) throws Exception {
        profile(profile);
        keys(state, "profile_key", "device_id", "library", "progress",
            "settings", "events", "quarantined", "saved_at",
            "server_revision", "local_revision", "server_reset_pending");
        if (!profile.equals(state.optString("profile_key"))) fail();
        text(state.opt("device_id"), 200);
        JSONArray library = state.getJSONArray("library");
        if (library.length() > 20000) fail();
        for (int i = 0; i < library.length(); i++) anime(library.getJSONObject(i));
        JSONObject progress = state.getJSONObject("progress");
        if (progress.length() > 100000) fail();
        // Progress is keyed by arbitrary strings; only the values are checked, each as a full
        // progress record.
        for (String key : names(progress)) progress(progress.getJSONObject(key));
        if (state.has("server_reset_pending") && !(state.get("server_reset_pending") instanceof Boolean)) fail();
        for (String key : new String[]{"saved_at", "server_revision", "local_revision"})
            if (state.has(key)) whole(state.get(key));
        preferences(state.getJSONObject("settings"));
        events(state.getJSONArray("events"));
        if (state.has("quarantined")) events(state.getJSONArray("quarantined"));
    }

    private static void secure(File file, boolean directory) throws Exception {
        // lstat inspects a symlink itself rather than its target.
        StructStat state = Os.lstat(file.getPath());
        // Owned by this app, no group or other permission bits, and of the expected type.
        if (NativeCompat.isSymbolicLink(file) || state.st_uid != android.os.Process.myUid()
            || (state.st_mode & 077) != 0 || (directory ? !OsConstants.S_ISDIR(state.st_mode)
                : !OsConstants.S_ISREG(state.st_mode))) fail();
    }

    /**
     * Resolves profile-banks under the canonical files directory and creates it with mode 0700 on
     * first use. secure then checks it every time, whether it was just made or already existed.
     */
    private static File directory(Context context) throws Exception {
        File directory = new File(context.getFilesDir().getCanonicalFile(), "profile-banks");
        if (!directory.exists()) {
            if (!directory.mkdir()) fail();
            // chmod after mkdir sets the mode exactly, whatever the process umask is.
            Os.chmod(directory.getPath(), 0700);
        }
        secure(directory, true);
        return directory;
    }

    /**
     * The name is the lowercase hex SHA-256 of the UTF-8 profile, where 32 bytes give 64 chars,
     * plus .json. Any valid profile therefore maps to a fixed-length name without path separators.
     */
    private static File path(File directory, String profile) throws Exception {
        profile(profile);
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(profile.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte value : digest) name.append(String.format(Locale.ROOT, "%02x",
            value & 0xff));
        return new File(directory, name + ".json");
    }

    /**
     * Returns null when the profile has no file yet. Otherwise it loads the file within MAX,
     * validates it and records its local_revision, 0 if absent, in KNOWN_REVISIONS.
     */
    public static synchronized JSONObject read(Context context, String profile) throws Exception {
        File destination = path(directory(context), profile);
        if (NativeCompat.isSymbolicLink(destination)) fail();
        if (!destination.exists()) return null;
        secure(destination, false);
        if (destination.length() > MAX) fail();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(destination)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The length check above and this running count both enforce MAX; the count also
                // covers a file that grows while it is being read.
                if (bytes.size() + read > MAX) fail();
                bytes.write(buffer, 0, read);
            }
        }
        // Malformed JSON surfaces as JSONException rather than through fail.
        JSONObject state = new JSONObject(bytes.toString("UTF-8"));
        validate(profile, state);
        KNOWN_REVISIONS.put(profile, state.optLong("local_revision", 0));
        return state;
    }

    /**
     * Stores state only when it validates and its local_revision is not older than the stored one.
     * Example: with revision 7 on disk, writing 6 fails, writing 7 with identical text returns
     * without writing, writing 7 with different text fails, and writing 8 replaces the file.
     */
    public static synchronized void write(Context context, String profile,
        JSONObject state) throws Exception {
        validate(profile, state);
        byte[] content = state.toString().getBytes(StandardCharsets.UTF_8);
        if (content.length > MAX) fail();
        File directory = directory(context);
        File destination = path(directory, profile);
        if (NativeCompat.isSymbolicLink(destination)) fail();
        long revision = state.optLong("local_revision", 0);
        if (destination.exists()) {
            secure(destination, false);
            Long known = KNOWN_REVISIONS.get(profile);
            // With no cached revision, read supplies the revision and also fills the cache; Java
            // monitors are reentrant, so calling the synchronized read here is allowed.
            long current = known != null ? known : read(context, profile)
                .optLong("local_revision", 0);
            if (revision < current) fail();
            if (revision == current) {
                if (!read(context, profile).toString().equals(state.toString())) fail();
                return;
            }
        }
        // The name combines the pid and nanoTime, and O_EXCL refuses any existing path, so a name
        // collision fails instead of reusing a file.
        File temporary = new File(directory, ".bank-" + android.os.Process.myPid() + "-"
            + System.nanoTime() + ".tmp");
        try {
            FileDescriptor descriptor = Os.open(temporary.getPath(),
                OsConstants.O_WRONLY | OsConstants.O_CREAT | OsConstants.O_EXCL
                    | OsConstants.O_NOFOLLOW, 0600);
            try (FileOutputStream output = new FileOutputStream(descriptor)) {
                output.write(content);
                // Syncs the data to storage before the move, so the content is on disk before it
                // replaces the destination.
                output.getFD().sync();
            } finally { Os.close(descriptor); }
            NativeCompat.atomicMove(temporary, destination);
            // The cache is updated only after the move succeeds; if the move throws, the previous
            // revision stays recorded.
            KNOWN_REVISIONS.put(profile, revision);
            // An fsync on the directory makes the rename entry itself durable.
            FileDescriptor directoryDescriptor = Os.open(directory.getPath(),
                OsConstants.O_RDONLY, 0);
            try { Os.fsync(directoryDescriptor); }
            finally { Os.close(directoryDescriptor); }
        } finally {
            // Removes the leftover temporary file when a step before the move throws.
            temporary.delete();
        }
    }
}
