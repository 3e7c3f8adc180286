/*
 * Groups enums for certificate version, type and purpose; CertInfo converts Version and Type to
 * and from lower-case strings.
 */
package org.meltelin.pki.trustengine.config.compconf.fragment;

public class CertEnums {

    public static enum Version {
        X509V3,
        X509V2,
        X509V1
    }

    public static enum Type {
        TLS,
        ISSUER,
        TOKEN_ISSUER,
        CA
    }

    public static enum Purpose {
        SERVER_AUTHENTICATION,
        CLIENT_AUTHENTICATION,
        EMAIL_PROTECTION

    }

}
