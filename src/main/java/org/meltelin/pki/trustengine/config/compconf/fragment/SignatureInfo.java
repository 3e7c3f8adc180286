package org.meltelin.pki.trustengine.config.compconf.fragment;

public class SignatureInfo {

    /**
     * A JCA signature algorithm name such as "SHA256withRSA". Null means unset.
     */
    private String algorithm = null;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

}
