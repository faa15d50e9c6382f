/*
 * Streams media for the player over HTTP or HTTPS, with a host policy: HTTPS URLs may go to any
 * host, while plain HTTP is allowed only for hosts in the given set. The static connect helper
 * opens each request itself and checks every redirect hop against that policy. The data source's
 * open uses connect and computes how many bytes remain, read draws down that count, and close
 * tears everything down. A failed open always closes before rethrowing.
 */
package com.seldalin.tv;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PrivateHttp extends BaseDataSource {
    private final Set<String> hosts;
    private Uri uri;
    private HttpURLConnection connection;
    private InputStream input;
    private long remaining;
    private boolean opened;

    /**
     * The host set is copied, so later changes to the caller's set do not change this source's
     * policy.
     */
    PrivateHttp(Set<String> hosts) { super(true); this.hosts = new HashSet<>(hosts); }

    /**
     * Returns null instead of throwing for any rejected value. Rejected values are unparseable
     * strings, non-HTTP(S) schemes, URLs without a host, URLs carrying user info or a fragment,
     * and strings over 8192 characters.
     */
    static URI parse(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (("https".equals(scheme) || "http".equals(scheme)) && uri.getHost() != null &&
                    uri.getRawUserInfo() == null && uri.getFragment() == null && value.length() <= 8192) return uri;
        } catch (Exception ignored) { }
        return null;
    }

    static boolean allowed(String value, Set<String> hosts) {
        URI uri = parse(value);
        // The lookup is an exact set match on the lowercased host, so only set entries stored in
        // lowercase can ever match.
        return uri != null && ("https".equals(uri.getScheme()) || hosts.contains(uri.getHost().toLowerCase(Locale.ROOT)));
    }

    static HttpURLConnection connect(String value, Set<String> hosts, long position, long length, int timeout) throws IOException {
        return connect(value, hosts, position, length, timeout, true);
    }

    /**
     * Redirects are followed by hand so each Location is re-checked by allowed. The loop makes at
     * most six requests, and a sixth 3xx response ends in the limit error.
     */
    static HttpURLConnection connect(String value, Set<String> hosts, long position, long length, int timeout, boolean follow) throws IOException {
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (!allowed(value, hosts)) throw new IOException("Imported host policy");
            HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestProperty("User-Agent", AppConfig.mediaUserAgent());
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Ranges are inclusive. Position 100 with length 50 sends "bytes=100-149". Position
            // 100 with an unset length sends "bytes=100-".
            if (position > 0 || length != C.LENGTH_UNSET) {
                connection.setRequestProperty("Range", "bytes=" + position + "-" +
                        String.valueOf(length == C.LENGTH_UNSET ? "" : position + length - 1));
            }
            int code;
            try { code = connection.getResponseCode(); }
            catch (IOException error) {
                connection.disconnect();
                // The original exceptions are replaced by fixed messages without a cause. Only
                // timeout and DNS failures keep a distinct type.
                if (error instanceof SocketTimeoutException) throw new SocketTimeoutException("Provider timeout");
                if (error instanceof UnknownHostException) throw new UnknownHostException("Provider DNS failure");
                throw new IOException("Provider connection failed");
            }
            // Any non-3xx code, including errors, is returned as is, so callers must check the
            // status themselves.
            if (code < 300 || code > 399) return connection;
            if (!follow) { connection.disconnect(); throw new IOException("Provider redirect refused"); }
            String redirect = connection.getHeaderField("Location");
            connection.disconnect();
            if (redirect == null) throw new IOException("Provider redirect missing");
            // A relative Location is resolved against the URL just requested.
            value = new URL(new URL(value), redirect).toString();
        }
        throw new IOException("Provider redirect limit");
    }

    @Override public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        try {
            connection = connect(spec.uri.toString(), hosts, spec.position, spec.length, 10_000);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new HttpDataSource.InvalidResponseCodeException(
                    code, "Provider response", null, connection.getHeaderFields(), spec, new byte[0]);
            uri = Uri.parse(connection.getURL().toString());
            input = connection.getInputStream();
            // A 200 reply to a ranged request means the server sent the whole body, so the bytes
            // before the position are discarded here.
            if (code == 200 && spec.position > 0) {
                long skip = spec.position;
                while (skip > 0) {
                    long done = input.skip(skip);
                    // skip may return 0 without reaching the end. Reading one byte either makes
                    // progress or reveals a short body.
                    if (done == 0) {
                        if (input.read() == -1) throw new IOException("Provider short response");
                        done = 1;
                    }
                    skip -= done;
                }
            }
            long resolved = connection.getContentLengthLong();
            // If the length was requested, it is used as is. Otherwise the server length is used,
            // and for a full-body 200 the skipped prefix is subtracted: 1000 bytes at position 300
            // leaves 700. Max clamps this at 0, and an unknown length stays unset.
            remaining = spec.length != C.LENGTH_UNSET ? spec.length
                    : (resolved >= 0 ? Math.max(0, resolved - (code == 200 ? spec.position : 0)) : C.LENGTH_UNSET);
            opened = true;
            transferStarted(spec);
            return remaining;
        } catch (IOException error) { close(); throw error; }
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        // A negative remaining means the length is unknown, so the caller's length is used. The
        // cast is safe because the minimum cannot exceed an int.
        int amount = remaining >= 0 ? (int) Math.min(length, remaining) : length;
        int read = input.read(buffer, offset, amount);
        if (read == -1) return C.RESULT_END_OF_INPUT;
        if (remaining >= 0) remaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Nullable @Override public Uri getUri() { return uri; }
    @Override public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override public void close() throws IOException {
        try { if (input != null) input.close(); }
        finally {
            input = null;
            if (connection != null) connection.disconnect();
            connection = null;
            uri = null;
            if (opened) { opened = false; transferEnded(); }
        }
    }
}
