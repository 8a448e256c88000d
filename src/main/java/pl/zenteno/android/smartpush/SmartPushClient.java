/*
 * Each constant names a push service and carries the base address that SmartPushWorker puts in
 * front of its campaigns query.
 */
package pl.zenteno.android.smartpush;

/**
 * The push service a client's campaigns come from. url is the service's address, a setting
 * (tests point it at their local data server).
 */
public enum SmartPushClient {
    ZENTENO("http://push.example/api/");

    public String url;

    SmartPushClient(String url) {
        this.url = url;
    }
}
