/*
 * Creates and saves a key pair for one component when none of its key or certificate files exist
 * yet, using the algorithm and size from the component's keyPair config.
 */
package org.meltelin.pki.trustengine;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyPairGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(KeyPairGenerator.class);

    private final CompBase base;

    public KeyPairGenerator(CompBase base) {
        if (base == null)
            throw new IllegalArgumentException("base cannot be null.");

        this.base = base;
    }

    public void createOrCompleteKeyPair() throws IOException, GeneralSecurityException {
        // Any one of the three files counts as existing material, so a component with only a
        // certificate or a single key is never given a new, mismatched pair.
        if (base.publicKeyFile.exists() || base.privateKeyFile.exists() || base.certFile.exists()) {
            // Should not generate keyPair if only one of them exists
            LOG.debug("Skipping key pair generation for '{}'. Either public key, private key or cert file already exists.", base.getComponentName());
        } else {
            KeyPair keyPair = generateKeyPair(base.getConfig().getKeyPair().getAlgorithm(), base.getConfig().getKeyPair().getSize());
            base.persistKeyPair(keyPair);
        }
    }


    private KeyPair generateKeyPair(String keyAlgorithm, Integer keySize) throws NoSuchAlgorithmException {
        // The JDK generator is named in full because this class shares its simple name. For
        // example, algorithm RSA with size 2048 yields a 2048-bit RSA pair, while an unknown
        // algorithm throws NoSuchAlgorithmException.
        java.security.KeyPairGenerator keyGenerator = java.security.KeyPairGenerator.getInstance(keyAlgorithm);
        keyGenerator.initialize(keySize);
        return keyGenerator.generateKeyPair();
    }
}
