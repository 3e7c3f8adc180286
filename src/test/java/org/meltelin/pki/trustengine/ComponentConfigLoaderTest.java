package org.meltelin.pki.trustengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.meltelin.pki.trustengine.Trees.ROOT_CA;
import static org.meltelin.pki.trustengine.Trees.run;
import static org.meltelin.pki.trustengine.Trees.write;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.pki.trustengine.config.compconf.ComponentConfigLoader;

/**
 * The legacy conversion of config/component.properties, as runAll does it.
 */
class ComponentConfigLoaderTest {

    @TempDir
    File base;

    @Test
    void legacySubjectGetsItsCnOnceAndLast() throws Exception {
        write(base, "client/config/component.properties", """
                cert.type=tls
                subject=O=Example Org
                subject.ou[1]=Clients
                subject.cn=Client One
                key.size=1024
                """);

        run(base);

        assertEquals(List.of("o=Example Org", "ou=Clients", "cn=Client One"),
                ComponentConfigLoader.loadConfig(new File(base, "client/config/component.yaml")).getSubject());
    }

    @Test
    void tokenIssuerSurvivesConversion() throws Exception {
        write(base, "root/config/component.yaml", ROOT_CA);
        write(base, "token/config/component.properties", """
                cert.type=token_issuer
                issuer.component=root
                key.size=1024
                """);

        run(base);

        boolean[] digitalSignatureAndKeyEncipherment = {true, false, true, false, false, false, false, false, false};
        assertArrayEquals(digitalSignatureAndKeyEncipherment, Trees.cert(base, "token").getKeyUsage());
    }
}
