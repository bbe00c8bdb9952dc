/*
 * Registers the video player's channels when attached to an engine. It adds one
 * BasicMessageChannel per CALLS name, each answered by a VideoPlayerApiHandler holding the call's
 * index, plus a create channel that builds players and a cache method channel. Players live in the
 * shared players map under ids handed out by create, and options carries the mix setting that
 * create reads. On detach, the index-0 handler disposes every player.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.LongSparseArray;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Video players over the on-disk media cache, on the player API's message channels. */
public final class VideoPlayerPlugin implements FlutterPlugin, Messages.AndroidVideoPlayerApi {
    static final String API = "dev.flutter.pigeon.video_player_android.AndroidVideoPlayerApi.";
    /**
     * Order matters: each name's position is passed to the handler as its caseIndex.
     */
    static final List<String> CALLS = Arrays.asList("initialize", "pause", "setMixWithOthers", "dispose", "play", "seekTo");

    /** The players by texture id. */
    public final LongSparseArray<VideoPlayer> players = new LongSparseArray<>();
    public final Options options = new Options();
    /**
     * The next id that create will hand out; it starts at 0 and advances only after a player is
     * built and stored.
     */
    private long nextId;

    public static final class Options {
        public boolean mixWithOthers;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        BinaryMessenger messenger = binding.getBinaryMessenger();
        MediaCacheHolder.executor.execute(new MediaCacheTask(0, context));
        new MethodChannel(messenger, "video_player/cache").setMethodCallHandler(MediaCacheHolder.handler);
        for (int i = 0; i < CALLS.size(); i++) {
            new BasicMessageChannel<Object>(messenger, API + CALLS.get(i)).setMessageHandler(new VideoPlayerApiHandler(this, i));
        }
        new BasicMessageChannel<Object>(messenger, API + "create").setMessageHandler((message, reply) -> {
            try {
                // The first message element must be the media URI string; the player takes
                // mixWithOthers as it stands at this moment.
                VideoPlayer player = new VideoPlayer(context, Uri.parse((String) ((List<?>) message).get(0)), options.mixWithOthers);
                players.put(nextId, player);
                // The reply carries the id just used as the key, and then the counter moves on; if
                // construction throws, the id is not consumed.
                reply.reply(new ArrayList<>(Arrays.asList(nextId++)));
            } catch (Throwable exception) {
                reply.reply(Messages.wrapError(exception));
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The same as Dart's initialize: dispose every player.
        new VideoPlayerApiHandler(this, 0).onMessage(null, reply -> { });
    }
}
