/*
 * Runs the app's update flow through the page bridge. updateCheck reads latest.json from the
 * update host, updateDownload fetches and verifies the APK, and updateInstall hands the file on.
 * Before each test, publish serves a 150,000-byte APK with its release entry and sets what the
 * device parser reports for it; single tests then replace the release or that report so that one
 * check fails. Each bridge call runs under a fresh request id, and its answer is read either as a
 * value or as an error message.
 */
package dev.lanvevo.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.Random;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

/** App update against the stand-in update host, reached through the https proxy setting. */
public class UpdateTest extends AppTest {
    private static final String APK = "https://updates.example/updates/downloads/Lanvevo-0.4.0.apk";
    /**
     * OURS signs the installed app; THEIRS is another signer, used to make the signature check
     * fail.
     */
    private static final Signature OURS = new Signature(new byte[] {1, 2, 3, 4}), THEIRS = new Signature(new byte[] {9, 9});
    private ShadowPackageManager packages;
    private byte[] apk;
    private String sha256;

    private static SigningInfo signer(Signature signature) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signature});
        return info;
    }

    /**
     * A resolvable activity, so that the Robolectric package manager finds a target for the
     * started intent.
     */
    private static ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.packageinstaller";
        info.activityInfo.name = name;
        return info;
    }

    /**
     * sha256 must be set before archive runs, since archive keys the parser report by it;
     * Random(3) gives the same APK bytes on every run.
     */
    @Before public void publish() throws Exception {
        packages = shadowOf(activity.getPackageManager());
        packages.getInternalMutablePackageInfo("dev.lanvevo.player").signingInfo = signer(OURS);
        apk = new byte[150_000];
        new Random(3).nextBytes(apk);
        sha256 = sha256(apk);
        serve("updates.example", "updates/downloads/Lanvevo-0.4.0.apk", apk);
        archive("dev.lanvevo.player", "0.4.0", 2, OURS);
        release(2, apk.length, sha256, APK);
    }

    /**
     * Replaces latest.json; versionCode, size, hash and URL are the facts a test varies.
     */
    private void release(long versionCode, long size, String hash, String url) throws Exception {
        JSONObject android = new JSONObject().put("url", url).put("size", size).put("sha256", hash).put("versionCode", versionCode);
        serve("updates.example", "updates/latest.json", new JSONObject().put("version", "0.4.0").put("notes", "Neue Folgenansicht")
            .put("pub_date", "2026-12-20").put("platforms", new JSONObject().put("android", android)).toString().getBytes("UTF-8"));
    }

    /** What the device's parser reports for the served APK. */
    private void archive(String packageName, String versionName, long versionCode, Signature signature) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signer(signature);
        // Keyed by the APK hash, so a later archive call replaces the report for the same bytes.
        ArchiveParser.archives.put(sha256, info);
    }

    /**
     * Runs a bridge method under a new id and returns what it answered; refusal reads the error
     * message instead.
     */
    private Object call(Consumer<String> method) throws Exception {
        String request = id();
        method.accept(request);
        return value(request);
    }

    private String refusal(Consumer<String> method) throws Exception {
        String request = id();
        method.accept(request);
        return error(request).getString("message");
    }

    @Test public void anUpdateIsCheckedDownloadedAndHandedToTheInstaller() throws Exception {
        JSONObject update = (JSONObject) call(bridge()::updateCheck);
        assertEquals("0.4.0", update.getString("version"));
        assertEquals(APK, update.getString("downloadUrl"));
        assertEquals(true, call(bridge()::updateDownload));
        // Waits for the progress event that carries percent 100.
        assertEquals(100, event("updateProgress", "\"percent\":100").getInt("percent"));

        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:dev.lanvevo.player"));
        packages.addResolveInfoForIntent(settings, handler("Settings"));
        // When installs may not be requested, updateInstall still answers true but opens the
        // unknown-sources settings for this package.
        packages.setCanRequestPackageInstalls(false);
        assertEquals(true, call(bridge()::updateInstall));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        Uri file = Uri.parse("content://dev.lanvevo.player.updates/updates/update.apk");
        // Once installs are allowed, it starts ACTION_VIEW on the content URI of the download and
        // grants the installer read access.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/vnd.android.package-archive"), handler("Installer"));
        packages.setCanRequestPackageInstalls(true);
        assertEquals(true, call(bridge()::updateInstall));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(file, install.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test public void noNewerVersionLeavesNothingToDownload() throws Exception {
        // versionCode 1 is not newer, so the check yields JSON null, and both later steps refuse
        // for lack of a checked update.
        release(1, apk.length, sha256, APK);
        assertEquals(JSONObject.NULL, call(bridge()::updateCheck));
        assertEquals("Zuerst nach Updates suchen.", refusal(bridge()::updateDownload));
        assertEquals("Kein geprüftes Update vorhanden.", refusal(bridge()::updateInstall));
    }

    @Test public void foreignAddressesAreRefused() throws Exception {
        // A host that only begins with the update host is refused when the update is checked, and
        // so is an extra path segment.
        release(2, apk.length, sha256, "https://updates.example.evil/updates/downloads/Lanvevo-0.4.0.apk");
        assertEquals("APK-Adresse nicht freigegeben.", refusal(bridge()::updateCheck));
        release(2, apk.length, sha256, "https://updates.example/updates/downloads/extra/Lanvevo-0.4.0.apk");
        assertEquals("APK-Adresse nicht freigegeben.", refusal(bridge()::updateCheck));
    }

    @Test public void anApkThatDoesNotMatchItsReleaseIsRefused() throws Exception {
        // Each case changes one fact and checks again, so the download fails on exactly that fact:
        // a size one byte off, a hash unlike the file's, another package, versionCode 3 against 2,
        // then another signer.
        release(2, apk.length + 1, sha256, APK);
        call(bridge()::updateCheck);
        assertEquals("APK-Größe überschreitet Grenze.", refusal(bridge()::updateDownload));
        release(2, apk.length, "0".repeat(64), APK);
        call(bridge()::updateCheck);
        assertEquals("APK-Prüfsumme stimmt nicht.", refusal(bridge()::updateDownload));
        release(2, apk.length, sha256, APK);
        archive("com.example.other", "0.4.0", 2, OURS);
        call(bridge()::updateCheck);
        assertEquals("APK-Paket oder Version stimmt nicht.", refusal(bridge()::updateDownload));
        archive("dev.lanvevo.player", "0.4.0", 3, OURS);
        call(bridge()::updateCheck);
        assertEquals("APK-Paket oder Version stimmt nicht.", refusal(bridge()::updateDownload));
        archive("dev.lanvevo.player", "0.4.0", 2, THEIRS);
        call(bridge()::updateCheck);
        assertEquals("APK-Signatur passt nicht zur installierten App.", refusal(bridge()::updateDownload));
        // The refused downloads leave no verified update to install.
        assertEquals("Kein geprüftes Update vorhanden.", refusal(bridge()::updateInstall));
    }
}
