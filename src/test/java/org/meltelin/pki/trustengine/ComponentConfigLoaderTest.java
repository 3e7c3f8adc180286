/*
 * Writes legacy property files into temporary component trees, runs the generator and checks both
 * the converted YAML and the certificates built from it. runAll(false) is expected to leave legacy
 * components untouched. The default run turns each properties file into component.yaml unless one
 * already exists, then generates keys and certificates from the result.
 */
package org.meltelin.pki.trustengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.meltelin.pki.trustengine.Trees.ROOT_CA;
import static org.meltelin.pki.trustengine.Trees.run;
import static org.meltelin.pki.trustengine.Trees.write;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;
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
    void runAllConvertsLegacyConfigsOnlyWhenAskedAndKeepsAnExistingYaml() throws Exception {
        // cert.chain.length becomes the path length constraint of 2, and the indexed
        // crl.distribution.point and authority.information.access keys become the CRL and AIA
        // extensions.
        write(base, "root/config/component.properties", """
                cert.type=ca
                cert.selfsigned=true
                cert.chain.length=2
                cert.crl.distribution.point[0].uri=http://pki.test/root.crl
                cert.authority.information.access[0].type=ocsp
                cert.authority.information.access[0].uri=http://pki.test/ocsp
                key.size=1024
                """);
        // issuer.component becomes issuerRef, cert.name[0].dns a DNS alternative name, and the
        // comma-separated cert.purpose two extended key usages.
        write(base, "leaf/config/component.properties", """
                cert.type=tls
                issuer.component=root
                cert.name[0].dns=leaf.test
                cert.purpose=Server-Authentication, Client-Authentication
                key.size=1024
                """);
        // both has a properties file and a YAML file, and the YAML must come through byte for
        // byte.
        write(base, "both/config/component.properties", "cert.type=issuer\n");
        File bothYaml = write(base, "both/config/component.yaml", ROOT_CA);

        // As asserted next, with false the leaf gets neither a YAML file nor a key.
        new GenerationExecutor(base, null, 0, null).runAll(false);

        assertFalse(new File(base, "leaf/config/component.yaml").exists());
        assertFalse(new File(base, "leaf/private.key.pem").exists());

        // The default run then converts and generates everything.
        run(base);

        assertEquals(ROOT_CA, Files.readString(bothYaml.toPath()));
        X509Certificate root = Trees.cert(base, "root");
        X509Certificate leaf = Trees.cert(base, "leaf");
        leaf.verify(root.getPublicKey());
        assertEquals(2, root.getBasicConstraints());
        assertNotNull(root.getExtensionValue(Extension.cRLDistributionPoints.getId()));
        assertNotNull(root.getExtensionValue(Extension.authorityInfoAccess.getId()));
        // Only the DNS name appears, with tag 2; no other alternative names are added.
        assertEquals(List.of(List.of(2, "leaf.test")), List.copyOf(leaf.getSubjectAlternativeNames()));
        assertEquals(2, leaf.getExtendedKeyUsage().size());
    }

    @Test
    void legacySubjectGetsItsCnOnceAndLast() throws Exception {
        // subject gives the base DN, subject.ou[1] adds an OU and subject.cn the CN.
        write(base, "client/config/component.properties", """
                cert.type=tls
                subject=O=Example Org
                subject.ou[1]=Clients
                subject.cn=Client One
                key.size=1024
                """);

        run(base);

        // Attribute names come out in lower case, and the CN appears once, after O and OU.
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

        // root is already YAML and token is converted, so the token certificate is issued by root.
        run(base);

        // The token_issuer type keeps digitalSignature and keyEncipherment, indices 0 and 2.
        boolean[] digitalSignatureAndKeyEncipherment = {true, false, true, false, false, false, false, false, false};
        assertArrayEquals(digitalSignatureAndKeyEncipherment, Trees.cert(base, "token").getKeyUsage());
    }

    @Test
    void converterRefusesAnUnknownAlternativeNameType() throws Exception {
        // uri is not an accepted kind of alternative name in the legacy format, so the conversion
        // throws with that message.
        write(base, "web/config/component.properties", "cert.type=tls\ncert.name[0].uri=http://web.test\n");

        Exception e = assertThrows(IllegalArgumentException.class, () -> run(base));
        assertEquals("Alternative name 'uri' not supported.", e.getMessage());
    }
}
