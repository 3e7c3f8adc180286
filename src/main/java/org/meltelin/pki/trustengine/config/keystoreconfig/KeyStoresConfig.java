/*
 * Top-level holder for KeyStoreConfig entries; the list starts empty and mutable, and the getter
 * returns that live list, not a copy.
 */
package org.meltelin.pki.trustengine.config.keystoreconfig;

import java.util.ArrayList;
import java.util.List;

import org.meltelin.pki.trustengine.config.keystoreconfig.fragment.KeyStoreConfig;

public class KeyStoresConfig {
    List<KeyStoreConfig> keyStores = new ArrayList<>();

    public List<KeyStoreConfig> getKeyStores() {
        return keyStores;
    }

    public void setKeyStores(List<KeyStoreConfig> keyStores) {
        this.keyStores = keyStores;
    }

}
