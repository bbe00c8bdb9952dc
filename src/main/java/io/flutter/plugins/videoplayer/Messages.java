/*
 * Holds the player plugin's message shapes as plain classes with public boxed fields, which can be
 * null, and builds the error reply list. wrapError's list has three entries: the exception's
 * toString, its simple class name, and a details string that reads "Cause: null" when there is no
 * cause.
 */
package io.flutter.plugins.videoplayer;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/** The player API's messages, and pigeon's error list for a reply. */
public final class Messages {
    private Messages() {
    }

    /** The calls the player plugin answers on its message channels. */
    public interface AndroidVideoPlayerApi {
    }

    public static final class TextureMessage {
        public Long textureId;
    }

    public static final class MixWithOthersMessage {
        public Boolean mixWithOthers;
    }

    public static final class PositionMessage {
        public Long textureId;
        public Long position;
    }

    /** Pigeon's error reply: the error, its class name, and its cause and stack trace. */
    public static ArrayList<Object> wrapError(Throwable exception) {
        return new ArrayList<>(Arrays.asList(exception.toString(), exception.getClass().getSimpleName(),
            "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)));
    }
}
