/*
 * Fixed values for turning old property configs into the new format; loadOldConfig applies the
 * three key usage integers by certificate type when cert.usage is blank.
 */
package org.meltelin.pki.trustengine.config.compconf;

/*
 * Definitions which are relevant when translating old configs to new configs.
 */
public class OldConfigConstants {
    /**
     * Used for both the CA and ISSUER certificate types.
     */
    public static final int DEFAULT_KEYUSAGE_ISSUER = 166;

    public static final int DEFAULT_KEYUSAGE_TOKEN_ISSUER = 160;

    public static final int DEFAULT_KEYUSAGE_TLS = 56;

    public static final String PURPOSE_SERVER_AUTHENTICATION = "Server-Authentication";

    public static final String PURPOSE_CLIENT_AUTHENTICATION = "Client-Authentication";

    public static final String DEFAULT_SIGNING_ALGORITHM = "SHA256withRSA";

    public static final String DEFAULT_KEY_ALGORITHM = "RSA";

    public static final int DEFAULT_KEY_SIZE = 2048;

    public static final int DEFAULT_VALIDITY_IN_MONTHS = 36;
}
