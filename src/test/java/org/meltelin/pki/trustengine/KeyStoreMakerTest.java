package org.meltelin.pki.trustengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.meltelin.pki.trustengine.Trees.ROOT_CA;
import static org.meltelin.pki.trustengine.Trees.write;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreMakerTest {

    @TempDir
    File base;

    @Test
    void selfSignedKeyEntryHasItsOwnCertificateAsChain() throws Exception {
        write(base, "root/config/component.yaml", ROOT_CA);
        write(base, "root/config/keystores.yaml",
                "keyStores: [{includePrivateKeysFrom: [root], autoIncludeChain: \"true\", password: pw}]\n");

        Trees.run(base);

        KeyStore store = KeyStore.getInstance(new File(base, "root/root-keystore.p12"), "pw".toCharArray());
        assertArrayEquals(new Certificate[] {Trees.cert(base, "root")}, store.getCertificateChain("root"));
    }
}
