package tm.dynsite.iptv.helpers;

/**
 * Shared limits. The timeout is in milliseconds, ten seconds per attempt.
 */
public class Constants {

    // Socket timeout of the backend requests
    public static final int MY_SOCKET_TIMEOUT_MS = 10000;

    // Largest list handed on to a player as "subMenu"
    public static final int SUBLIST_LIMIT = 20;
}
