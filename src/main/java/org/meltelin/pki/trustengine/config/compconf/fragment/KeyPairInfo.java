/*
 * Holds a component's key pair settings, an algorithm name and a size, both null until set;
 * nothing here checks the values.
 */
package org.meltelin.pki.trustengine.config.compconf.fragment;

public class KeyPairInfo {

    /**
     * Null means unset; ComponentConfigDefaults fills in RSA and 2048.
     */
    private String algorithm = null;

    /**
     * Key length in bits: SMALL_KEY sets 1024, and the generated RSA modulus has that bit length.
     */
    private Integer size = null;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

}
