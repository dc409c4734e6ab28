package tm.dynsite.iptv;

import org.json.JSONObject;

import tm.dynsite.iptv.models.ApiResponse;
import tm.dynsite.iptv.models.EpgResponse;

/**
 * Results of the RestHelper calls, keyed by the tag the caller gave the request.
 */
public interface IRestHelper {

    void notify(String tag, String message);

    void eventSuccess(String tag, ApiResponse apiResponse);

    void stalkerSuccess(String tag, JSONObject js);

    void eventFailure(String tag, String error);

    /**
     * Unlike the other callbacks, this one carries no tag.
     */
    void EpgSuccess(EpgResponse apiResponse);
}
