/*
 * Holds a list of trust store configurations behind a getter and setter that check nothing about
 * its contents.
 */
package org.meltelin.pki.trustengine.config.truststoreconfig;

import java.util.ArrayList;
import java.util.List;

import org.meltelin.pki.trustengine.config.truststoreconfig.fragment.TrustStoreConfig;

public class TrustStoresConfig {
    /**
     * Starts as an empty list, so reads before any set find no entries instead of null.
     */
    List<TrustStoreConfig> trustStores = new ArrayList<>();

    public List<TrustStoreConfig> getTrustStores() {
        return trustStores;
    }

    public void setTrustStores(List<TrustStoreConfig> trustStores) {
        this.trustStores = trustStores;
    }

}
