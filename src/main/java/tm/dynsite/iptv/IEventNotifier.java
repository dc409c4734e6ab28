package tm.dynsite.iptv;

/**
 * Callbacks of a screen that runs a background job (authorization, menu loading): progress text,
 * the start and end of the job, and the token and portal path the backend hands out.
 */
public interface IEventNotifier {

    void notifier(String message);

    void PreEvent();

    /**
     * Authorization calls this only after a status 200 reply and after the channels are cached.
     */
    void PostEvent();

    void SetToken(String token);

    void SetApiPath(String path);
}
