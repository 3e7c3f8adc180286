/*
 * Test helpers that lay out component directories under a temporary base, run the whole generation
 * with a fixed password map, and read certificates and store aliases back.
 */
package org.meltelin.pki.trustengine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.meltelin.pki.trustengine.util.LoadUtils;

/**
 * Lays out component trees for the tests and reads their certificates back.
 */
final class Trees {

    /** Small keys keep the tests quick. */
    static final String SMALL_KEY = "keyPair: {size: 1024}\n";

    /**
     * A self-signed CA with a small key, which the tests use as the root that other components
     * name in issuerRef.
     */
    static final String ROOT_CA = "cert: {type: ca, selfSigned: true}\n" + SMALL_KEY;

    static final Map<String, String> PASSWORDS = Map.of("gw", "secret");

    private Trees() {
    }

    static File write(File base, String path, String text) throws IOException {
        File file = new File(base, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Passes null as the source, 0 as the depth argument, and PASSWORDS for any passwordKey.
     */
    static void run(File base) throws Exception {
        new GenerationExecutor(base, null, 0, PASSWORDS).runAll();
    }

    static Set<String> aliases(KeyStore store) throws KeyStoreException {
        // Copying into a set lets tests compare aliases regardless of order.
        return Set.copyOf(Collections.list(store.aliases()));
    }

    static X509Certificate cert(File base, String component) throws Exception {
        return (X509Certificate) LoadUtils.loadCertificate(new File(base, component + "/cert.pem"));
    }
}
