/*
 * Static helpers for downloads. They decide whether a failure or an HTTP status should be retried
 * and how long to wait. They also pick the validator to send when resuming, and check that a
 * resumed partial response matches.
 */
package dev.lanvevo.player;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Retry and resume policy for downloads. */
final class DownloadRetry {
    /**
     * Backoff for attempts 0 to 11; waiting through all twelve adds up to 240000 ms, four minutes.
     */
    private static final long[] DELAYS = {1000, 2000, 4000, 8000, 15000,
        30000, 30000, 30000, 30000, 30000, 30000, 30000};

    private DownloadRetry() {}

    /**
     * Wrapping an IOException marks it transient whatever its own type is.
     */
    static final class NetworkFailure extends IOException {
        NetworkFailure(IOException cause) { super("network", cause); }
    }

    static boolean transientFailure(Exception failure) {
        // A plain IOException counts only when its message is exactly "length" or
        // "http-transient".
        return failure instanceof NetworkFailure ||
            failure instanceof SocketException ||
            failure instanceof SocketTimeoutException ||
            failure instanceof UnknownHostException ||
            failure instanceof EOFException ||
            (failure instanceof IOException && ("length".equals(failure.getMessage()) ||
                "http-transient".equals(failure.getMessage())));
    }

    static boolean retryStatus(int status) {
        return status == 408 || status == 425 || status == 429 ||
            status == 500 || status == 502 || status == 503 || status == 504;
    }

    static long delay(int attempt) {
        // -1 tells the caller to stop, both for negative attempts and after the twelfth attempt.
        return attempt < 0 || attempt >= DELAYS.length ? -1 : DELAYS[attempt];
    }

    static String validator(String etag, String lastModified) {
        // Only a value in double quotes is used as the ETag, so a weak "W/" tag falls back to
        // Last-Modified.
        if (etag != null && etag.length() <= 256 && etag.startsWith("\"") && etag.endsWith("\"")) return etag;
        return lastModified == null || lastModified.isEmpty() || lastModified.length() > 256 ? null : lastModified;
    }

    static long resumedTotal(String header, long offset, long expected, long length) throws IOException {
        // Requires the Content-Range form "bytes start-end/total"; a "*" or unknown total is
        // rejected.
        if (header == null || !header.matches("bytes [0-9]{1,12}-[0-9]{1,12}/[0-9]{1,12}"))
            throw new IOException("range");
        // substring(6) drops "bytes ", so "bytes 100-199/1000" splits into 100, 199 and 1000.
        String[] parts = header.substring(6).split("[-/]");
        long start = Long.parseLong(parts[0]), end = Long.parseLong(parts[1]), total = Long.parseLong(parts[2]);
        long remaining = end - start + 1;
        // With offset 100 and length 100, "bytes 100-199/1000" gives remaining 100 and returns
        // 1000. The total is capped at 2 GiB, and expected of 0 or less skips the total check.
        if (start != offset || end < start || end >= total || total > 2_147_483_648L ||
            length != remaining || (expected > 0 && total != expected)) throw new IOException("range");
        return total;
    }
}
