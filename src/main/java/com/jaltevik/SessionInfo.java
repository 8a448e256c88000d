/*
 * Abstract session record exposing an id and a source; create builds a SessionInfoValue from both.
 */
package com.jaltevik;

public abstract class SessionInfo {
    public static SessionInfo create(
            String id,
            SessionSource source
    ) {
        return new SessionInfoValue(id, source);
    }

    public abstract String getId();

    public abstract SessionSource getSource();
}
