/*
 * Runs the full generation from a source tree into a separate output directory and checks every
 * file that should come out. The source holds a root CA, a web component it issues, a dev
 * component with no issuer, and a gw component that has only key and trust store configs.
 */
package org.meltelin.pki.trustengine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltelin.pki.trustengine.Trees.ROOT_CA;
import static org.meltelin.pki.trustengine.Trees.SMALL_KEY;
import static org.meltelin.pki.trustengine.Trees.write;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerationExecutorTest {

    @Test
    void wholeRunCopiesTheSourceAndWritesEveryFile(@TempDir File source, @TempDir File tmp) throws Exception {
        write(source, "root/config/component.yaml", ROOT_CA);
        write(source, "web/config/component.yaml", "issuerRef: root\n" + SMALL_KEY);
        write(source, "dev/config/component.yaml", SMALL_KEY);
        // With no outName, the stores are written as gw-keystore.p12 and gw-truststore.p12.
        write(source, "gw/config/keystores.yaml", "keyStores: [{includePrivateKeysFrom: [web], password: pw}]\n");
        write(source, "gw/config/truststores.yaml", "trustStores: [{includeCertsFrom: [root], password: pw}]\n");
        // out does not exist yet; runAll has to create it when copying the source.
        File base = new File(tmp, "out");

        new GenerationExecutor(base, source, 0, null).runAll();

        for (String path : List.of("root/private.key.pem", "root/public.key.pem", "root/cert.pem",
                "web/private.key.pem", "web/public.key.pem", "web/cert.pem", "dev/private.key.pem",
                "dev/public.key.pem", "dev/cert.request.pem", "gw/gw-keystore.p12", "gw/gw-truststore.p12")) {
            assertTrue(new File(base, path).isFile(), path);
        }
        // dev has no issuer, so it ends with a request instead of a certificate.
        assertFalse(new File(base, "dev/cert.pem").exists());
        // Generation writes only into the copy, and the source stays as it was.
        assertFalse(new File(source, "root/cert.pem").exists());
        Trees.cert(base, "web").verify(Trees.cert(base, "root").getPublicKey());
    }
}
