/*
 * Tests certificate and request generation over small component trees written to a temporary
 * directory. Most tests write component.yaml files through Trees and run the whole pipeline. The
 * chain test instead builds CompBase objects and key pairs by hand and calls CertificateGenerator
 * on the leaf alone, expecting the missing issuer certificates to be made first. Results are read
 * back from cert.pem and cert.request.pem and checked with the JCA and Bouncy Castle APIs.
 */
package org.meltelin.pki.trustengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltelin.pki.trustengine.Trees.ROOT_CA;
import static org.meltelin.pki.trustengine.Trees.SMALL_KEY;
import static org.meltelin.pki.trustengine.Trees.run;
import static org.meltelin.pki.trustengine.Trees.write;

import java.io.File;
import java.io.FileReader;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateGeneratorTest {

    @TempDir
    File base;

    /**
     * Turns a local date-time into a Date in the system default zone, because the leaf's validity
     * is expected to start at local midnight and end at 23:59:59 local time.
     */
    private static Date local(String dateTime) {
        return Date.from(LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void issuesALeafThroughAnIntermediateIssuersFirst() throws Exception {
        // The root is a self-signed CA with CRL distribution point and AIA extensions; the leaf
        // later has to carry byte-identical copies of both.
        write(base, "root/config/component.yaml", """
                cert:
                  type: ca
                  selfSigned: true
                  extensions:
                    crlDistributionPoints: {fullName: ['http://pki.test/root.crl']}
                    authorityInformationAccess: [{type: issuer, uri: 'http://pki.test/root.crt'}]
                """ + SMALL_KEY);
        // pathLenConstraint 1 should come back as 1 from getBasicConstraints on the intermediate.
        write(base, "inter/config/component.yaml", """
                issuerRef: root
                cert: {type: issuer, extensions: {basicConstraints: {pathLenConstraint: 1}}}
                """ + SMALL_KEY);
        // The leaf sets no cert type, so it gets the default tls usages checked below; the
        // other-name entry is written as OID;value.
        write(base, "leaf/config/component.yaml", """
                issuerRef: inter
                cert:
                  validity: {from: '2025-02-03', to: '2026-02-03'}
                  extensions:
                    subjectAlternativeName: {dns: [leaf.test], ip: [192.0.2.7], other: ['1.3.6.1.4.1.311.20.2.3;user@leaf.test']}
                """ + SMALL_KEY);
        // Every component gets its key pair before any certificate is made, and the map is how
        // CertificateGenerator finds an issuer by the name in issuerRef.
        Map<String, CompBase> components = new HashMap<>();
        for (String name : List.of("root", "inter", "leaf")) {
            components.put(name, new CompBase(new File(base, name), name));
            new KeyPairGenerator(components.get(name)).createOrCompleteKeyPair();
        }

        // Only the leaf is passed in, yet the root and inter certificates are read below, so
        // generating the leaf has to produce its issuers first.
        assertTrue(new CertificateGenerator(components.get("leaf"), components).genCertAndReqs());

        X509Certificate root = Trees.cert(base, "root");
        X509Certificate inter = Trees.cert(base, "inter");
        X509Certificate leaf = Trees.cert(base, "leaf");
        // verify throws on a bad signature, so these two calls check the chain root, inter, leaf.
        inter.verify(root.getPublicKey());
        leaf.verify(inter.getPublicKey());
        // getBasicConstraints gives Integer.MAX_VALUE for a CA with no path limit and -1 for a
        // non-CA, so the three values tell root, inter and leaf apart.
        assertEquals(Integer.MAX_VALUE, root.getBasicConstraints());
        assertEquals(1, inter.getBasicConstraints());
        assertEquals(-1, leaf.getBasicConstraints());
        // In the JCA key usage array, index 0 is digitalSignature and index 2 is keyEncipherment.
        assertArrayEquals(new boolean[] {true, false, true, false, false, false, false, false, false}, leaf.getKeyUsage());
        assertEquals(List.of("1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.1"), leaf.getExtendedKeyUsage());
        assertEquals(3, leaf.getSubjectAlternativeNames().size());
        // The JCA tags a DNS name as 2 and an IP address as 7; the third name, the other name, is
        // checked through Bouncy Castle because the JCA returns it only as encoded bytes.
        assertEquals(List.of(List.of(2, "leaf.test"), List.of(7, "192.0.2.7")), List.copyOf(leaf.getSubjectAlternativeNames()).subList(0, 2));
        OtherName other = OtherName.getInstance(GeneralNames.fromExtensions(new JcaX509CertificateHolder(leaf).getExtensions(),
                Extension.subjectAlternativeName).getNames()[2].getName());
        assertEquals("1.3.6.1.4.1.311.20.2.3", other.getTypeID().getId());
        assertEquals("user@leaf.test", DERUTF8String.getInstance(other.getValue()).getString());
        // The leaf configures neither extension, yet it holds the root's CRL distribution points
        // and AIA values byte for byte.
        for (ASN1ObjectIdentifier copied : List.of(Extension.cRLDistributionPoints, Extension.authorityInfoAccess)) {
            String oid = copied.getId();
            assertNotNull(root.getExtensionValue(oid));
            assertArrayEquals(root.getExtensionValue(oid), leaf.getExtensionValue(oid));
        }
        // Validity 2025-02-03 to 2026-02-03 runs from midnight of the first day to 23:59:59 of the
        // last day.
        assertEquals(local("2025-02-03T00:00:00"), leaf.getNotBefore());
        assertEquals(local("2026-02-03T23:59:59"), leaf.getNotAfter());
    }

    @Test
    void componentWithoutIssuerGetsARequestSignedByItsOwnKey() throws Exception {
        // No issuerRef and no selfSigned, so there is nothing to sign a certificate with.
        write(base, "dev/config/component.yaml", "subject: [CN=dev]\n" + SMALL_KEY);

        run(base);

        // Instead of a certificate, the component gets only a request, which must verify against
        // its own public key.
        assertFalse(new File(base, "dev/cert.pem").exists());
        PKCS10CertificationRequest request;
        try (PEMParser parser = new PEMParser(new FileReader(new File(base, "dev/cert.request.pem")))) {
            request = (PKCS10CertificationRequest) parser.readObject();
        }
        CompBase dev = new CompBase(new File(base, "dev"), "dev");
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(dev.loadPublicKey())));
        Extensions extensions = request.getRequestedExtensions();
        // digitalSignature | keyEncipherment, the default tls usage, is carried into the request's
        // extensions.
        assertEquals(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment), KeyUsage.fromExtensions(extensions));
        assertNotNull(extensions.getExtension(Extension.extendedKeyUsage));
    }

    @Test
    void issuerCycleStopsAtMaxDepth() throws Exception {
        // a names b as issuer and b names a, so issuer resolution loops; the depth limit of 3
        // passed below makes it throw rather than recurse forever.
        write(base, "a/config/component.yaml", "issuerRef: b\n" + SMALL_KEY);
        write(base, "b/config/component.yaml", "issuerRef: a\n" + SMALL_KEY);

        Exception e = assertThrows(IllegalStateException.class,
                () -> new GenerationExecutor(base, null, 3, null).runAll());
        assertTrue(e.getMessage().startsWith("Recursion depth exceeded"), e.getMessage());
    }

    @Test
    void missingIssuerCertificateFailsTheRun() throws Exception {
        write(base, "dev/config/component.yaml", SMALL_KEY);
        write(base, "leaf/config/component.yaml", "issuerRef: dev\n" + SMALL_KEY);

        // dev has no issuer and isn't self-signed, so it has no certificate to sign with, and
        // leaf's failure fails the whole run.
        Exception e = assertThrows(IllegalStateException.class, () -> run(base));
        assertEquals("Certificate generation failed for component leaf", e.getMessage());
    }

    @Test
    void extendedKeyUsageTakesNamesAndOidsAndNamesTheSupportedOnes() throws Exception {
        // Purposes can be names in any case or dotted OIDs; the OID comes back unchanged and
        // listed first, and Email-Protection becomes 1.3.6.1.5.5.7.3.4.
        write(base, "mail/config/component.yaml", "cert: {selfSigned: true, extensions: {extendedKeyUsage: "
                + "{purpose: [Email-Protection, 1.3.6.1.5.5.7.3.8]}}}\n" + SMALL_KEY);
        run(base);
        assertEquals(List.of("1.3.6.1.5.5.7.3.8", "1.3.6.1.5.5.7.3.4"), Trees.cert(base, "mail").getExtendedKeyUsage());

        // This second run in the same base also handles mail again; it is code-signing, which is
        // not an accepted name, that makes it fail, and the message lists the accepted names.
        write(base, "code/config/component.yaml", "cert: {selfSigned: true, extensions: {extendedKeyUsage: {purpose: [code-signing]}}}\n" + SMALL_KEY);
        Exception e = assertThrows(IllegalArgumentException.class, () -> run(base));
        assertTrue(e.getMessage().contains("server-authentication, client-authentication, email-protection"), e.getMessage());
    }

    @Test
    void authorityInformationAccessRefusesOtherTypes() throws Exception {
        // 'crl' is neither of the two accepted AIA types.
        write(base, "root/config/component.yaml", "cert: {selfSigned: true, extensions: "
                + "{authorityInformationAccess: [{type: crl, uri: 'http://pki.test'}]}}\n" + SMALL_KEY);

        Exception e = assertThrows(IllegalArgumentException.class, () -> run(base));
        assertTrue(e.getMessage().startsWith("Value 'crl' not supported for AIA Type."), e.getMessage());
    }

    @Test
    void serialNumbersArePositive() throws Exception {
        write(base, "root/config/component.yaml", ROOT_CA);
        run(base);
        CompBase root = new CompBase(new File(base, "root"), "root");

        // Regenerates the self-signed root twenty times; the map needs only root, since no other
        // issuer is involved, and each serial must be positive.
        for (int i = 0; i < 20; i++) {
            assertTrue(root.certFile.delete());
            assertTrue(new CertificateGenerator(root, Map.of("root", root)).genCertAndReqs());
            assertEquals(1, Trees.cert(base, "root").getSerialNumber().signum());
        }
    }
}
