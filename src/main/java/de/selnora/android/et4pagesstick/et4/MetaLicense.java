package de.selnora.android.et4pagesstick.et4;

import android.content.Context;

import de.selnora.android.et4pagesstick.R;

/**
 * The licence token sent with every meta search. The deployment configures it in the string
 * resource meta_license_token; the app ships it empty and the server decides about it.
 */
public class MetaLicense {

    private static String sToken = "";

    /**
     * Reads the token from the resources; called once when the application starts.
     */
    public static void init(Context ctx) {
        sToken = ctx.getString(R.string.meta_license_token);
    }

    /**
     * Never null, because the protobuf setter rejects null.
     */
    public static String getToken() {
        return sToken;
    }
}
