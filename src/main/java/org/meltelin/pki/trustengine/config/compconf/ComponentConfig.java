/*
 * Holds the settings of one component: an issuer reference plus subject, key pair, certificate and
 * signature fragments. Each fragment starts as a fresh empty instance, so its getter returns
 * non-null unless a setter stores null. ComponentConfigDefaults fills in missing values
 * afterwards.
 */
package org.meltelin.pki.trustengine.config.compconf;

import org.meltelin.pki.trustengine.config.compconf.fragment.CertInfo;
import org.meltelin.pki.trustengine.config.compconf.fragment.DistinguishedNameInfo;
import org.meltelin.pki.trustengine.config.compconf.fragment.KeyPairInfo;
import org.meltelin.pki.trustengine.config.compconf.fragment.SignatureInfo;

public class ComponentConfig {

    /**
     * Names the issuing component; TrustStoreMaker looks it up in its components map to step from
     * a certificate to its issuer.
     */
    private String issuerRef = null;

    public String getIssuerRef() {
        return issuerRef;
    }

    public void setIssuerRef(String issuerRef) {
        this.issuerRef = issuerRef;
    }

    private DistinguishedNameInfo subject = new DistinguishedNameInfo();

    public DistinguishedNameInfo getSubject() {
        return subject;
    }

    public void setSubject(DistinguishedNameInfo subject) {
        this.subject = subject;
    }

    private KeyPairInfo keyPair = new KeyPairInfo();

    public KeyPairInfo getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPairInfo keyPair) {
        this.keyPair = keyPair;
    }

    private CertInfo cert = new CertInfo();

    public CertInfo getCert() {
        return cert;
    }

    public void setCert(CertInfo cert) {
        this.cert = cert;
    }

    private SignatureInfo signature = new SignatureInfo();

    public SignatureInfo getSignature() {
        return signature;
    }

    public void setSignature(SignatureInfo signature) {
        this.signature = signature;
    }
}
