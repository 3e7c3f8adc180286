/*
 * Tests trust stores from config/truststores.yaml over the three-level chain root, inter, leaf.
 * Starting from leaf with autoIncludeChain, one store should hold the whole chain and the other,
 * which sets noAutoIncludeRoot, everything but the root.
 */
package org.meltelin.pki.trustengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.meltelin.pki.trustengine.Trees.ROOT_CA;
import static org.meltelin.pki.trustengine.Trees.SMALL_KEY;
import static org.meltelin.pki.trustengine.Trees.write;

import java.io.File;
import java.security.KeyStore;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustStoreMakerTest {

    @TempDir
    File base;

    @Test
    void includesTheChainWithAndWithoutTheRoot() throws Exception {
        write(base, "root/config/component.yaml", ROOT_CA);
        write(base, "inter/config/component.yaml", "issuerRef: root\ncert: {type: issuer}\n" + SMALL_KEY);
        write(base, "leaf/config/component.yaml", "issuerRef: inter\n" + SMALL_KEY);
        // The first store sets only its type and gets the default name ts-truststore.jks; the
        // second names its own file.
        write(base, "ts/config/truststores.yaml", """
                trustStores:
                  - {type: jks, includeCertsFrom: [leaf], autoIncludeChain: "true", password: pw}
                  - {outName: no-root.p12, includeCertsFrom: [leaf], autoIncludeChain: "true", noAutoIncludeRoot: "true", password: pw}
                """);

        Trees.run(base);

        KeyStore jks = KeyStore.getInstance(new File(base, "ts/ts-truststore.jks"), "pw".toCharArray());
        assertEquals("JKS", jks.getType());
        // Aliases are the component names.
        assertEquals(Set.of("leaf", "inter", "root"), Trees.aliases(jks));
        KeyStore noRoot = KeyStore.getInstance(new File(base, "ts/no-root.p12"), "pw".toCharArray());
        assertEquals(Set.of("leaf", "inter"), Trees.aliases(noRoot));
    }
}
