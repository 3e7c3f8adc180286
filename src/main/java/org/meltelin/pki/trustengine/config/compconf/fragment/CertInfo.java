/*
 * Holds one certificate's settings, storing version and type as enums but exposing them through
 * String getters and setters, so the string form round-trips: each getter's output is accepted by
 * the matching setter. Validity and extensions start as fresh objects, so their getters return
 * non-null until a setter is given null.
 */
package org.meltelin.pki.trustengine.config.compconf.fragment;

import org.meltelin.pki.trustengine.config.compconf.fragment.CertEnums.Type;
import org.meltelin.pki.trustengine.config.compconf.fragment.CertEnums.Version;

public class CertInfo {
    private Version compatibility = null;

    private Type type = null;

    private boolean selfSigned = false;

    private ValidityInfo validity = new ValidityInfo();

    private ExtensionsInfo extensions = new ExtensionsInfo();

    public String getCompatibility() {
        if (compatibility == null) {
            return null;
        } else {
            // X509V3 becomes "x509v3"; setCompatibility matches names in any case, so this output
            // is accepted back.
            return compatibility.name().toLowerCase();
        }
    }

    public void setCompatibility(String compatibility) {
        if (compatibility == null) {
            this.compatibility = null;
        } else {
            for (Version value : Version.values()) {
                if (value.name().equalsIgnoreCase(compatibility)) {
                    this.compatibility = value;
                    return;
                }
            }
            // An unknown name throws and leaves the previous value in place.
            throw new IllegalArgumentException("Unknown cert compatibility version.");
        }
    }

    /**
     * Never returns null, because the setter maps null to false.
     */
    public Boolean getSelfSigned() {
        return selfSigned;
    }

    /**
     * Null clears the flag to false rather than being stored.
     */
    public void setSelfSigned(Boolean selfSigned) {
        if (selfSigned == null) {
            this.selfSigned = false;
        } else {
            this.selfSigned = selfSigned;
        }
    }

    public String getType() {
        if (type == null) {
            return null;
        } else {
            // TOKEN_ISSUER becomes "token-issuer", the hyphen form that setType also accepts.
            return type.name().toLowerCase().replace("_", "-");
        }
    }

    /**
     * Only an exact match on the lower-case constant name, e.g. "token_issuer", or on the form
     * getType returns, e.g. "token-issuer", is accepted. Anything else, including null, throws.
     */
    public void setType(String typeString) {
        for (Type type : Type.values()) {
            if (type.name().toLowerCase().equals(typeString)
                    || type.name().toLowerCase().replace("_", "-").equals(typeString)) {
                this.type = type;
                return;
            }
        }
        throw new IllegalArgumentException("Invalid cert type.");
    }

    /**
     * Returns null until setType has succeeded once.
     */
    public Type getTypeAsEnum() {
        return type;
    }

    public ValidityInfo getValidity() {
        return validity;
    }

    public void setValidity(ValidityInfo validity) {
        this.validity = validity;
    }

    public ExtensionsInfo getExtensions() {
        return extensions;
    }

    public void setExtensions(ExtensionsInfo extensions) {
        this.extensions = extensions;
    }
}
