/*
 * Being Serializable lets it travel as the "DataObj" intent extra. Gson can fill any of its fields
 * from a backend reply by name; the code here sets publishedAt itself.
 */
package tm.dynsite.iptv.models;

import java.io.Serializable;

/**
 * An error shown on the Unauthorized screen: subject, message and the day it was raised.
 */
public class SoftErrors implements Serializable {

    private String subject;
    private String message;
    private String publishedAt;
    /**
     * This is a primitive, so it is false unless it is set or present in the parsed JSON.
     */
    private boolean showActivation;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setShowActivation(boolean showActivation) {
        this.showActivation = showActivation;
    }
}
