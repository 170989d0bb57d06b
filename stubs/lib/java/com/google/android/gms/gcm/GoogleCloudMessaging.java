// Stand-in for Google's push services, which no registry serves.
package com.google.android.gms.gcm;

/**
 * Stand-in for Google's push messaging class (no registry serves it): only the token scope.
 */
public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
