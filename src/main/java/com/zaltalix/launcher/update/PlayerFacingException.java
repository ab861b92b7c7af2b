/*
 * An IOException whose message is meant for the player, so code that catches IOException can tell
 * it apart and show its text.
 */
package com.zaltalix.launcher.update;

import java.io.IOException;

/**
 * A failure whose message is safe to show verbatim to the player: outdated launcher,
 * a runtime archive that cannot play the client, and so on.
 */
public class PlayerFacingException extends IOException {

    public PlayerFacingException(String message) {
        super(message);
    }

    public PlayerFacingException(String message, Throwable cause) {
        super(message, cause);
    }
}
