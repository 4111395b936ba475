package de.selnora.android.et4pagesstick.et4;

/**
 * A query stored on the meta server, run by its id for one content type and optionally meant for
 * one audience only. Read from JSON by field name.
 */
public class PredefinedQuery {

    private String id;
    private String type;
    private String audience;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAudience() {
        return audience;
    }
}
