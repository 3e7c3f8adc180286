package org.meltelin.pki.trustengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltelin.pki.trustengine.Trees.ROOT_CA;
import static org.meltelin.pki.trustengine.Trees.write;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateGeneratorTest {

    @TempDir
    File base;

    @Test
    void serialNumbersArePositive() throws Exception {
        write(base, "root/config/component.yaml", ROOT_CA);
        Trees.run(base);
        CompBase root = new CompBase(new File(base, "root"), "root");

        for (int i = 0; i < 20; i++) {
            assertTrue(root.certFile.delete());
            assertTrue(new CertificateGenerator(root, Map.of("root", root)).genCertAndReqs());
            assertEquals(1, Trees.cert(base, "root").getSerialNumber().signum());
        }
    }
}
