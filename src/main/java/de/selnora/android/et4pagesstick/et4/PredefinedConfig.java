/*
 * Holds the predefined query list and tells whether any query in it has a non-empty audience, with
 * a null list counting as none.
 */
package de.selnora.android.et4pagesstick.et4;

import android.text.TextUtils;

import java.util.List;

public class PredefinedConfig {
    public List<PredefinedQuery> query_list;

    public boolean hasAtLeastOneAudienceConfigured() {
        if (null != query_list) {
            for (PredefinedQuery query : query_list) {
                if (!TextUtils.isEmpty(query.getAudience())) {
                    return true;
                }
            }
        }
        return false;
    }
}
