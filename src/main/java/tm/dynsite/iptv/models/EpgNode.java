package tm.dynsite.iptv.models;

import java.util.List;

/**
 * One day of the extended EPG: its label and the programmes of that day.
 */
public class EpgNode {

    /**
     * Filled by Gson. The label is the row text EpgAdapter shows.
     */
    private String label;
    private List<Datum> data;

    public String getLabel() {
        return label;
    }

    public List<Datum> getData() {
        return data;
    }
}
