// Stand-in for Google Play services' AdvertisingIdClient (not available here): lets
// CommonUtils.getGaid's reflection path run. It answers one id per app package.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        // Derived from the package name, unlike Play services' per-device advertising id.
        return new Info(UUID.nameUUIDFromBytes(context.getPackageName().getBytes(StandardCharsets.UTF_8)).toString());
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
