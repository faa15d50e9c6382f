/*
 * Works out which stream URLs to try for one channel candidate from a channel-patch snapshot, and
 * merges a hot-patch result ahead of a bootstrap one. resolve returns null when the snapshot is
 * not a matching patch, and otherwise a Result whose kinds list runs parallel to urls; an empty
 * urls list sets needsWebPlayer.
 */
package com.seldalin.tv;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Đối chiếu playback: URL đã xác minh thử trước, sau đó là URL công khai có host được phép.
final class StreamResolver {
    static final int MAX_STREAMS = 8;

    final static class Result {
        final List<String> urls;
        final List<String> kinds;
        final boolean needsWebPlayer;

        Result(List<String> urls, List<String> kinds, boolean needsWebPlayer) {
            this.urls = Collections.unmodifiableList(urls);
            this.kinds = Collections.unmodifiableList(kinds);
            this.needsWebPlayer = needsWebPlayer;
        }
    }

    private StreamResolver() {}

    static Result resolve(JSONObject snapshot, int targetCandidateId) {
        if (snapshot == null || !"seldalin.channel-patch".equals(snapshot.optString("kind"))) return null;
        JSONObject channel = snapshot.optJSONObject("channel");
        // A missing candidate_id reads as -1, so it matches only a target of -1.
        if (channel == null || channel.optInt("candidate_id", -1) != targetCandidateId) return null;
        JSONObject patch = snapshot.optJSONObject("patch");
        if (patch == null) return null;
        String adapter = patch.optString("adapter", "");
        JSONObject payload = patch.optJSONObject("config");
        // A missing config is treated as empty, giving a Result with no URLs and needsWebPlayer
        // set rather than null.
        if (payload == null) payload = new JSONObject();
        JSONObject verifiedKinds = payload.optJSONObject("verified_media_types");
        String firstKind = payload.optString("media_type", "");
        List<String> urls = new ArrayList<>();

        JSONArray previousUrls = payload.optJSONArray("verified_streams");
        // Verified streams come first: https only, duplicates dropped, stopping at eight.
        for (int i = 0; previousUrls != null && i < previousUrls.length() && urls.size() < MAX_STREAMS; i++) {
            String url = previousUrls.optString(i, null);
            if (usable(url) && !urls.contains(url)) urls.add(url);
        }
        // The raw stream_url is used only when no verified stream survived, the adapter is
        // direct_public_stream, and its host is listed.
        if (urls.isEmpty() && "direct_public_stream".equals(adapter)) {
            String url = payload.optString("stream_url", null);
            if (usable(url) && hostAllowed(url, payload.optJSONArray("allowed_hosts")))
                urls.add(url);
        }
        List<String> kinds = new ArrayList<>();
        for (String url : urls) kinds.add(kindFor(url,
                verifiedKinds == null ? null : verifiedKinds.optString(url, null), firstKind));
        return new Result(urls, kinds, urls.isEmpty());
    }

    static Result ordered(Result hotPatch, Result bootstrap) {
        List<String> urls = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        // Hot-patch URLs come first; a URL that also appears in bootstrap keeps the hot-patch
        // kind.
        for (Result r : new Result[]{hotPatch, bootstrap}) {
            if (r == null) continue;
            for (int i = 0; i < r.urls.size(); i++) {
                String url = r.urls.get(i);
                if (!urls.contains(url)) {
                    urls.add(url);
                    kinds.add(r.kinds.get(i));
                }
            }
        }
        // Set only when the merged list is empty and at least one input asked for the web player;
        // two null inputs give false.
        boolean needsWeb = urls.isEmpty() && ((hotPatch != null && hotPatch.needsWebPlayer) ||
                (bootstrap != null && bootstrap.needsWebPlayer));
        return new Result(urls, kinds, needsWeb);
    }

    /**
     * The per-URL kind wins unless it is null or empty; mpegts maps to ts, and dash or any unknown
     * value maps to auto, matching the three kinds StreamRequest.parse accepts.
     */
    static String kindFor(String url, String byUrl, String fallback) {
        String kind = byUrl == null || byUrl.isEmpty() ? fallback : byUrl;
        if ("hls".equals(kind)) return "hls";
        if ("mpegts".equals(kind)) return "ts";
        return "auto";
    }

    static boolean usable(String url) {
        return url != null && UrlPolicy.parseHttps(url) != null;
    }

    /**
     * Exact, case-insensitive host match: a subdomain of a listed host does not pass, and a
     * missing list rejects every URL.
     */
    static boolean hostAllowed(String url, JSONArray allowedHosts) {
        URI uri = UrlPolicy.parseHttps(url);
        if (uri == null || allowedHosts == null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        for (int i = 0; i < allowedHosts.length(); i++) {
            if (host.equals(allowedHosts.optString(i, "")
                    .toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
