/*
 * A player-facing error carrying a message and the underlying cause of a failed replace or delete.
 */
package com.zaltalix.launcher.update;

/**
 * Replacing or deleting part of the install failed because a file in it is in use.
 */
public final class InUseException extends PlayerFacingException {
    public InUseException(String message, Throwable cause) {
        super(message, cause);
    }
}
