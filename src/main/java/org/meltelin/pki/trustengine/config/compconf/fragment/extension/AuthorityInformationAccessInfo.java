/*
 * Holds one authority information access entry from a component's config, a type string and a URI,
 * both null until set and stored without checks.
 */
package org.meltelin.pki.trustengine.config.compconf.fragment.extension;

public class AuthorityInformationAccessInfo {

    /**
     * "ocsp" or "issuer"; CertificateGenerator rejects any other value.
     */
    private String type = null;

    private String uri = null;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
