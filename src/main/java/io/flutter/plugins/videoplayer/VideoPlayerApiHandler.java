package io.flutter.plugins.videoplayer;

import androidx.media3.exoplayer.ExoPlayer;

import android.util.LongSparseArray;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.ArrayList;

/**
 * Each case handles one message type. Every reply is a list holding null on success, or the error
 * built by Messages.a.
 */
public final class VideoPlayerApiHandler implements BasicMessageChannel.MessageHandler<Object> {

    public final Messages.AndroidVideoPlayerApi b;
    public final int a;

    public VideoPlayerApiHandler(Messages.AndroidVideoPlayerApi api, int caseIndex) {
        this.a = caseIndex;
        this.b = api;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        switch (a) {
            case 0: {
                Messages.AndroidVideoPlayerApi api = (Messages.AndroidVideoPlayerApi) this.b;
                ArrayList<Object> wrapped = new ArrayList<>();
                try {
                    LongSparseArray players = ((VideoPlayerPlugin) api).a;
                    // If one player's a() throws, later players are skipped and the map is not
                    // cleared.
                    for (int i = 0; i < players.size(); i++) {
                        ((VideoPlayer) players.valueAt(i)).a();
                    }
                    players.clear();
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.a(exception);
                }
                reply.reply(wrapped);
                break;
            }
            case 1: {
                Messages.AndroidVideoPlayerApi api = (Messages.AndroidVideoPlayerApi) this.b;
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                // The cast runs before the try, so a malformed message throws out instead of
                // producing an error reply.
                Messages.TextureMessage arg0 = (Messages.TextureMessage) args.get(0);
                try {
                    // An unknown id gives null here; the NullPointerException is caught and sent
                    // back as an error.
                    ExoPlayer exoPlayer = ((VideoPlayer) ((VideoPlayerPlugin) api).a.get(arg0.a.longValue())).a;
                    exoPlayer.pause();
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.a(exception);
                }
                reply.reply(wrapped);
                break;
            }
            case 2: {
                Messages.AndroidVideoPlayerApi api = (Messages.AndroidVideoPlayerApi) this.b;
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                Messages.MixWithOthersMessage arg0 = (Messages.MixWithOthersMessage) args.get(0);
                try {
                    ((VideoPlayerPlugin) api).q.a = arg0.a;
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.a(exception);
                }
                reply.reply(wrapped);
                break;
            }
            case 3: {
                Messages.AndroidVideoPlayerApi api = (Messages.AndroidVideoPlayerApi) this.b;
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                Messages.TextureMessage arg0 = (Messages.TextureMessage) args.get(0);
                try {
                    LongSparseArray players = ((VideoPlayerPlugin) api).a;
                    ((VideoPlayer) players.get(arg0.a.longValue())).a();
                    // Removal happens only after a() succeeds; remove takes the id unboxed to
                    // long.
                    players.remove(arg0.a);
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.a(exception);
                }
                reply.reply(wrapped);
                break;
            }
            case 4: {
                Messages.AndroidVideoPlayerApi api = (Messages.AndroidVideoPlayerApi) this.b;
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                Messages.TextureMessage arg0 = (Messages.TextureMessage) args.get(0);
                try {
                    ExoPlayer exoPlayer = ((VideoPlayer) ((VideoPlayerPlugin) api).a.get(arg0.a.longValue())).a;
                    exoPlayer.play();
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.a(exception);
                }
                reply.reply(wrapped);
                break;
            }
            default: {
                Messages.AndroidVideoPlayerApi api = (Messages.AndroidVideoPlayerApi) this.b;
                ArrayList<Object> wrapped = new ArrayList<>();
                ArrayList<Object> args = (ArrayList<Object>) message;
                Messages.PositionMessage arg0 = (Messages.PositionMessage) args.get(0);
                try {
                    VideoPlayer player = (VideoPlayer) ((VideoPlayerPlugin) api).a.get(arg0.a.longValue());
                    // intValue keeps only the low 32 bits, so positions above 2147483647 wrap.
                    int position = arg0.b.intValue();
                    ExoPlayer exoPlayer = player.a;
                    exoPlayer.seekTo(position);
                    wrapped.add(0, null);
                } catch (Throwable exception) {
                    wrapped = Messages.a(exception);
                }
                reply.reply(wrapped);
                break;
            }
        }
    }
}
