package tm.dynsite.iptv.models;

import java.util.List;

/**
 * Reply of the full-epg-list call: status, number of days and the days themselves.
 */
public class EpgResponse {

    /**
     * Filled by Gson. A key missing from the reply leaves the field null.
     */
    private Integer status;
    private Integer count;
    private List<EpgNode> data;

    public Integer getStatus() {
        return status;
    }

    public Integer getCount() {
        return count;
    }

    public List<EpgNode> getData() {
        return data;
    }
}
