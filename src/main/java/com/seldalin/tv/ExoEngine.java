/*
 * Wraps a Media3 ExoPlayer behind the PlayerEngine interface. It turns play, pause, seek and track
 * calls into player operations and forwards player callbacks to a Listener. Each play call builds
 * a media source for the URL through a chain of data source factories that applies the HTTPS check
 * and picks HLS, DASH, progressive TS or automatic handling. A released flag is set once by
 * release. After that, later calls do nothing or return zero or empty results, and callbacks are
 * silenced, so the engine cannot be reused.
 */
package com.seldalin.tv;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Media3 engine: HLS/DASH/TS and progressive media, decoder fallback, optional surface. */
final class ExoEngine implements PlayerEngine {
    static final Factory FACTORY = ExoEngine::new;

    private final ExoPlayer player;
    /**
     * One HTTP factory per engine, reused by every play call.
     */
    private final DefaultHttpDataSource.Factory http = httpFactory();
    private boolean released;
    /**
     * Last value reported by onIsPlayingChanged; isPlaying reads it instead of querying the
     * player.
     */
    private boolean wasPlaying;

    ExoEngine(final Context context, final SurfaceView view, final Listener listener) {
        this(context, view, listener, false);
    }

    ExoEngine(final Context context, final SurfaceView view, final Listener listener,
              final boolean preview) {
        // Decoder fallback lets the renderers try another decoder when the preferred one fails to
        // initialise, instead of failing playback.
        player = new ExoPlayer.Builder(context,
                new DefaultRenderersFactory(context).setEnableDecoderFallback(true)).build();
        // Previews take no audio focus and are muted via volume.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                !preview);
        if (preview) player.setVolume(0f);
        // Pauses playback when audio output becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        // A null view leaves video without a surface, while audio and the listener callbacks still
        // work.
        if (view != null) player.setVideoSurfaceView(view);
        // Each callback checks released first, so the listener hears nothing after release.
        player.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                if (!released) listener.onFirstFrame();
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                // Joins the text of all cues with newlines and skips cues without text. An empty
                // group still calls the listener with empty text, which lets it clear the shown
                // subtitles.
                StringBuilder text = new StringBuilder();
                for (Cue cue : cueGroup.cues) {
                    if (cue.text == null) continue;
                    if (text.length() > 0) text.append('\n');
                    text.append(cue.text);
                }
                if (!released) listener.onSubtitles(text);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (released) return;
                if (state == Player.STATE_BUFFERING) listener.onBuffering();
                if (state == Player.STATE_ENDED) listener.onEnded();
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (released) return;
                wasPlaying = playing;
                if (playing) listener.onPlaying();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (released) return;
                // Falling behind the live window is recovered without reporting an error: the
                // player jumps to the default live position and prepares again.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }
                // Walks at most 12 levels of the cause chain and reports the first recognised
                // cause as a short code; for example, an HTTP 404 becomes "http404". If nothing
                // matches, the Media3 error code name is reported.
                Throwable cause = error.getCause();
                int depth = 0;
                while (cause != null && depth < 12) {
                    if (cause instanceof UnknownHostException) {
                        listener.onError("dns");
                        return;
                    }
                    if (cause instanceof SocketTimeoutException) {
                        listener.onError("timeout");
                        return;
                    }
                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        listener.onError("http" + ((HttpDataSource.InvalidResponseCodeException) cause)
                                .responseCode);
                        return;
                    }
                    cause = cause.getCause();
                    depth++;
                }
                listener.onError(error.getErrorCodeName());
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                if (!released) listener.onVideoSize(size.width, size.height,
                        size.pixelWidthHeightRatio);
            }
        });
    }

    /**
     * Every data request opened through this factory passes the resolver first. Any URI that
     * UrlPolicy.parseHttps returns null for fails with an IOException before it is read.
     */
    static DataSource.Factory httpsFactory(final DataSource.Factory upstream) {
        return new ResolvingDataSource.Factory(upstream,
                spec -> {
                    if (UrlPolicy.parseHttps(spec.uri.toString()) == null)
                        throw new IOException("Public media requires HTTPS");
                    return spec;
                });
    }

    static DefaultHttpDataSource.Factory httpFactory() {
        // A connect timeout of 10 s and a read timeout of 15 s bound each request. A timeout
        // raises SocketTimeoutException somewhere in the cause chain, which onPlayerError reports
        // as "timeout".
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(AppConfig.mediaUserAgent())
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(false); // HTTPS-only policy: no downgrade
    }

    static MediaSource buildSource(final DefaultHttpDataSource.Factory http,
                                   final String url, final String name) {
        // A rejected URL throws IllegalArgumentException, which propagates out of play to its
        // caller.
        if (!SourcesAdapter.mediaAllowed(url, name))
            throw new IllegalArgumentException("Media URL policy");
        // The factory handed to SourcesAdapter already carries the HTTPS check, built on this
        // engine's HTTP settings.
        DataSource.Factory data = SourcesAdapter
                .mediaFactory(httpsFactory(http), url, name);
        StreamKind kind = StreamKind.select(url, name);
        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
        // HLS and DASH get explicit MIME types, so recognition does not depend on the URL's
        // extension. TS goes through the progressive source with the default extractors, and
        // anything else is left to DefaultMediaSourceFactory to infer from the URI.
        switch (kind) {
            case HLS:
                return new HlsMediaSource.Factory(data)
                        .createMediaSource(item.setMimeType(MimeTypes.APPLICATION_M3U8).build());
            case DASH:
                return new DashMediaSource.Factory(data)
                        .createMediaSource(item.setMimeType(MimeTypes.APPLICATION_MPD).build());
            case TS:
                return new ProgressiveMediaSource.Factory(data, new DefaultExtractorsFactory())
                        .createMediaSource(item.build());
            default:
                return new DefaultMediaSourceFactory(data).createMediaSource(item.build());
        }
    }

    @Override
    public void play(final String url, final String name) {
        if (released) return;
        // Replaces any current source. Prepare must run before anything loads, and play-when-ready
        // starts playback once enough is buffered.
        player.setMediaSource(buildSource(http, url, name));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    public void playPause(final String action) {
        if (released) return;
        // "play" plays and "toggle" inverts the current play-when-ready flag. Any other action,
        // including null, pauses.
        boolean play = "play".equals(action)
                || ("toggle".equals(action) && !player.getPlayWhenReady());
        // An idle player, for example one stopped by an error, does not load again from
        // setPlayWhenReady alone, so it is prepared first.
        if (play && player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
        player.setPlayWhenReady(play);
    }

    @Override
    public String qualityLabel() {
        if (released) return "";
        Format format = player.getVideoFormat();
        if (format == null) return "";
        StringBuilder text = new StringBuilder();
        // Example: a 1080-line, 50 fps, 8,000,000 b/s format yields "1080p50 · 8.0 Mb/s". Unknown
        // parts are left out, and Locale.US keeps the decimal separator a dot.
        if (format.height > 0) text.append(format.height).append('p');
        if (format.frameRate > 0) text.append(Math.round(format.frameRate));
        if (format.bitrate > 0)
            text.append(String.format(Locale.US, " · %.1f Mb/s", format.bitrate / 1_000_000f));
        return text.toString();
    }

    // Current track groups of the requested type: text when true, audio otherwise.
    private List<Tracks.Group> trackGroups(final boolean text) {
        List<Tracks.Group> out = new ArrayList<>();
        if (released) return out;
        int type = text ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        for (Tracks.Group group : player.getCurrentTracks().getGroups())
            if (group.getType() == type) out.add(group);
        return out;
    }

    @Override
    public List<String> trackLabels(final boolean text) {
        List<String> labels = new ArrayList<>();
        // Entry 0 is the off or automatic choice. Each supported track then takes the next entry
        // in group order, the same numbering selectTrack walks. A track with neither label nor
        // language is named after its own list position, like "Track 2".
        labels.add(text ? "Off" : "Automatic");
        for (Tracks.Group group : trackGroups(text))
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                labels.add((format.label != null ? format.label
                        : format.language != null ? format.language : "Track " + labels.size())
                        + (group.isTrackSelected(i) ? " · selected" : ""));
            }
        return labels;
    }

    @Override
    public void selectTrack(final boolean text, final int index) {
        if (released || index < 0) return;
        int type = text ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        // Starts from the current parameters with earlier overrides of this type cleared, so each
        // selection replaces the previous one.
        TrackSelectionParameters.Builder params = player.getTrackSelectionParameters()
                .buildUpon().clearOverridesOfType(type);
        // Index 0 disables text tracks when choosing subtitles. For audio, it keeps the type
        // enabled and leaves selection automatic.
        params.setTrackTypeDisabled(type, text && index == 0);
        if (index == 0) {
            player.setTrackSelectionParameters(params.build());
            return;
        }
        // Counts supported tracks from 1, exactly as trackLabels lists them. An index past the
        // last one applies nothing and leaves the parameters unchanged.
        int position = 1;
        for (Tracks.Group group : trackGroups(text)) {
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                if (position++ == index) {
                    player.setTrackSelectionParameters(params.setOverrideForType(
                            new TrackSelectionOverride(group.getMediaTrackGroup(), i)).build());
                    return;
                }
            }
        }
    }

    @Override
    public void seekTo(final long ms) {
        // Negative targets clamp to the start of the media.
        if (!released) player.seekTo(Math.max(0, ms));
    }

    @Override
    public long position() {
        return released ? 0 : Math.max(0, player.getCurrentPosition());
    }

    @Override
    public long duration() {
        if (released) return 0;
        long duration = player.getDuration();
        // Unknown durations and live items both report 0, so they carry no fixed length.
        return duration == C.TIME_UNSET || player.isCurrentMediaItemLive() ? 0 : duration;
    }

    @Override
    public boolean isPlaying() {
        return !released && wasPlaying;
    }

    @Override
    public void release() {
        if (released) return;
        // The flag is set before releasing the player, so callbacks fired during release are
        // ignored.
        released = true;
        player.release();
    }
}
