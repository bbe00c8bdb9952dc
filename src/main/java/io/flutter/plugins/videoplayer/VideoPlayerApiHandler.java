/*
 * Answers the video player API's channel messages, with one handler instance per call name. Each
 * instance is built with the API object and its caseIndex, and onMessage switches on that index to
 * run one operation against the plugin's players map or options. Every case casts the API to
 * VideoPlayerPlugin and reads its argument from the first element of the message list. It then
 * does the work inside a try and sends exactly one reply through the given Reply.
 */
package io.flutter.plugins.videoplayer;

import android.util.LongSparseArray;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

/**
 * Each case handles one message type. Every reply is a list holding null on success, or the error
 * built by Messages.wrapError.
 */
public final class VideoPlayerApiHandler implements BasicMessageChannel.MessageHandler<Object> {

    /**
     * The target of every operation; each case casts it to VideoPlayerPlugin, so any other
     * implementation fails with ClassCastException before the try.
     */
    public final Messages.AndroidVideoPlayerApi api;
    /**
     * Position of this handler's call in VideoPlayerPlugin.CALLS; it fixes which case runs and
     * never changes.
     */
    public final int caseIndex;

    public VideoPlayerApiHandler(Messages.AndroidVideoPlayerApi api, int caseIndex) {
        this.caseIndex = caseIndex;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Index order follows CALLS: 0 is initialize, 1 pause, 2 setMixWithOthers, 3 dispose and 4
        // play; any other index, including 5 for seekTo, takes the default case.
        switch (caseIndex) {
            case 0: {
                VideoPlayerPlugin plugin = (VideoPlayerPlugin) this.api;
                // Starts empty; success puts a single null in it, so the success reply is [null].
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    LongSparseArray<VideoPlayer> players = plugin.players;
                    // If one player's dispose() throws, later players are skipped and the map is not
                    // cleared.
                    for (int i = 0; i < players.size(); i++) {
                        players.valueAt(i).dispose();
                    }
                    players.clear();
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    // The error list replaces whatever was built, so a failed call never replies
                    // with [null].
                    wrapped = Messages.wrapError(exception);
                }
                // Both the success path and the error path end here, so each message gets one
                // reply.
                reply.reply(wrapped);
                break;
            }
            case 1: {
                VideoPlayerPlugin plugin = (VideoPlayerPlugin) this.api;
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // The cast runs before the try, so a malformed message throws out instead of
                // producing an error reply.
                Messages.TextureMessage arg0 = (Messages.TextureMessage) args.get(0);
                try {
                    // An unknown id gives null here; the NullPointerException is caught and sent
                    // back as an error.
                    plugin.players.get(arg0.textureId).exoPlayer.pause();
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.wrapError(exception);
                }
                reply.reply(wrapped);
                break;
            }
            case 2: {
                VideoPlayerPlugin plugin = (VideoPlayerPlugin) this.api;
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                Messages.MixWithOthersMessage arg0 = (Messages.MixWithOthersMessage) args.get(0);
                try {
                    // Only the stored flag changes; existing players keep their setting, and only
                    // players made afterward by the plugin's create handler read it.
                    plugin.options.mixWithOthers = arg0.mixWithOthers;
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.wrapError(exception);
                }
                reply.reply(wrapped);
                break;
            }
            case 3: {
                VideoPlayerPlugin plugin = (VideoPlayerPlugin) this.api;
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                Messages.TextureMessage arg0 = (Messages.TextureMessage) args.get(0);
                try {
                    LongSparseArray<VideoPlayer> players = plugin.players;
                    // An unknown id makes get return null and this call throw, so nothing is
                    // removed and an error reply goes back.
                    players.get(arg0.textureId).dispose();
                    // Removal happens only after dispose() succeeds; remove takes the id unboxed to
                    // long.
                    players.remove(arg0.textureId);
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.wrapError(exception);
                }
                reply.reply(wrapped);
                break;
            }
            case 4: {
                VideoPlayerPlugin plugin = (VideoPlayerPlugin) this.api;
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                Messages.TextureMessage arg0 = (Messages.TextureMessage) args.get(0);
                try {
                    // Same lookup as pause: an unknown id throws NullPointerException inside the
                    // try and becomes an error reply.
                    plugin.players.get(arg0.textureId).exoPlayer.play();
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.wrapError(exception);
                }
                reply.reply(wrapped);
                break;
            }
            default: {
                VideoPlayerPlugin plugin = (VideoPlayerPlugin) this.api;
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                Messages.PositionMessage arg0 = (Messages.PositionMessage) args.get(0);
                try {
                    // For an unknown id, player is null, but the throw only comes at seekTo, after
                    // the position is converted.
                    VideoPlayer player = plugin.players.get(arg0.textureId);
                    // intValue keeps only the low 32 bits, so positions above 2147483647 wrap.
                    int position = arg0.position.intValue();
                    player.exoPlayer.seekTo(position);
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.wrapError(exception);
                }
                reply.reply(wrapped);
                break;
            }
        }
    }
}
