/*
 * Holds the settings for one trust store as one entry read from YAML. The store type is kept as an
 * enum but read and written as a string, and the boolean-like options stay as strings that callers
 * must interpret.
 */
package org.meltelin.pki.trustengine.config.truststoreconfig.fragment;

import java.util.ArrayList;
import java.util.List;

import org.meltelin.pki.trustengine.TrustStoreMaker;
import org.meltelin.pki.trustengine.config.StoreType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustStoreConfig {
    /**
     * Logs under the TrustStoreMaker category, so warnings from this class appear with that
     * class's output.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TrustStoreMaker.class);
    /**
     * Stays PKCS12 whenever setType receives a string it does not recognise.
     */
    private StoreType type = StoreType.PKCS12;
    private String outName;
    private String password;
    private String passwordKey;
    /**
     * These three flags are the text "false" by default, and any parsing to boolean happens in the
     * callers.
     */
    private String autoIncludeChain = "false";
    private String noAutoIncludeRoot = "false";
    private String autoIncludeChildComponents = "false";
    /**
     * Starts as an empty list rather than null, but the setter stores whatever it is given,
     * including null.
     */
    private List<String> includeCertsFrom = new ArrayList<>();


    public void setType(String typeString) {
        // Matching ignores case, so "P12" becomes "p12" and selects PKCS12, while "pem" only logs
        // a warning and leaves the previous type. A null argument throws NullPointerException
        // here.
        switch (typeString.toLowerCase()) {
            case "jks":
                type = StoreType.JKS;
                break;
            case "pkcs12":
            case "p12":
                type = StoreType.PKCS12;
                break;
            default:
                LOG.warn("Encountered invalid keystore type string \"" + typeString + "\".");
                // ignore unknown types
        }
    }

    /**
     * Returns the lowercase enum name, so a store configured as "p12" reads back as "pkcs12".
     */
    public String getType() {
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

}
