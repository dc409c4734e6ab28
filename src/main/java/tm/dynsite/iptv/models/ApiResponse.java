package tm.dynsite.iptv.models;

import java.util.List;

/**
 * Common reply of the backend: status, paging (count, total pages), the list caption, the
 * options the list allows (favorite, lock, search, sort) and the items.
 */
public class ApiResponse {

    /**
     * Wrapper types, so a key missing from the reply leaves null. Authorization treats only a
     * status of 200 as success.
     */
    private Integer status;
    private Integer count;
    private Integer total;
    private String caption;
    private Boolean favorite;
    private Boolean lock;
    private Boolean search;
    private Boolean sort;
    /**
     * The items of the list. Authorization stores these as the channel cache.
     */
    private List<Datum> data;

    public Integer getStatus() {
        return status;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getTotal() {
        return total;
    }

    public String getCaption() {
        return caption;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public Boolean getLock() {
        return lock;
    }

    public Boolean getSearch() {
        return search;
    }

    public Boolean getSort() {
        return sort;
    }

    public List<Datum> getData() {
        return data;
    }
}
