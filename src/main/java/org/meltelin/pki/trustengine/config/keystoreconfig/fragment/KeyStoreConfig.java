/*
 * Describes one keystore to write: its format, output name, password or password key, three
 * include flags, and two string lists, includeCertsFrom and includePrivateKeysFrom. The format is
 * an enum reached through strings, where setType accepts an alias and ignores unknown values,
 * while the flags stay strings that this class never parses.
 */
package org.meltelin.pki.trustengine.config.keystoreconfig.fragment;

import java.util.ArrayList;
import java.util.List;

import org.meltelin.pki.trustengine.config.StoreType;
import org.meltelin.pki.trustengine.config.keystoreconfig.KeyStoresConfigLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreConfig {

    private static final Logger LOG = LoggerFactory.getLogger(KeyStoresConfigLoader.class);

    /**
     * Stays PKCS12 if setType is never called or only gets unrecognised strings.
     */
    private StoreType type = StoreType.PKCS12;

    private String outName;

    private String password;

    private String passwordKey;

    /**
     * Stored as the text "false" rather than a boolean; any string a setter receives is kept as
     * is.
     */
    private String autoIncludeChain = "false";
    private String noAutoIncludeRoot = "false";

    private String autoIncludeChildComponents = "false";

    /**
     * Both lists start empty and mutable, and their getters return the live lists.
     */
    private List<String> includeCertsFrom = new ArrayList<>();

    private List<String> includePrivateKeysFrom = new ArrayList<>();


    public void setType(String typeString) {
        // Matching ignores case, so "P12" and "pkcs12" both select PKCS12; a null string throws
        // NullPointerException here.
        switch (typeString.toLowerCase()) {
            case "jks":
                type = StoreType.JKS;
                break;
            case "pkcs12":
            case "p12":
                type = StoreType.PKCS12;
                break;
            default:
                // No exception is thrown: the previous type remains, so a typo leaves the format
                // unchanged, PKCS12 by default.
                LOG.warn("Encountered invalid keystore type string \"" + typeString + "\".");
                break;
        }
    }

    public String getType() {
        // Aliases don't survive a round trip: a type set from "p12" reads back as "pkcs12".
        return type.name().toLowerCase();
    }

    public StoreType getTypeAsEnum() {
        return type;
    }

    public String getOutName() {
        return outName;
    }

    public void setOutName(String outName) {
        this.outName = outName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordKey() {
        return passwordKey;
    }

    public void setPasswordKey(String passwordKey) {
        this.passwordKey = passwordKey;
    }

    public String getAutoIncludeChain() {
        return autoIncludeChain;
    }

    public void setAutoIncludeChain(String autoIncludeChain) {
        this.autoIncludeChain = autoIncludeChain;
    }

    public String getNoAutoIncludeRoot() {
        return noAutoIncludeRoot;
    }

    public void setNoAutoIncludeRoot(String noAutoIncludeRoot) {
        this.noAutoIncludeRoot = noAutoIncludeRoot;
    }

    public String getAutoIncludeChildComponents() {
        return autoIncludeChildComponents;
    }

    public void setAutoIncludeChildComponents(String autoIncludeChildComponents) {
        this.autoIncludeChildComponents = autoIncludeChildComponents;
    }

    public List<String> getIncludeCertsFrom() {
        return includeCertsFrom;
    }

    public void setIncludeCertsFrom(List<String> includeCertsFrom) {
        this.includeCertsFrom = includeCertsFrom;
    }

    public List<String> getIncludePrivateKeysFrom() {
        return includePrivateKeysFrom;
    }

    public void setIncludePrivateKeysFrom(List<String> includePrivateKeysFrom) {
        this.includePrivateKeysFrom = includePrivateKeysFrom;
    }
}
