package org.meltelin.pki.trustengine.config;

/**
 * Defines the different types of key or trust stores.
 */
public enum StoreType {
    /**
     * TrustStoreMaker maps these values to the .jks and .p12 file extensions.
     */
    JKS,
    PKCS12;
}
