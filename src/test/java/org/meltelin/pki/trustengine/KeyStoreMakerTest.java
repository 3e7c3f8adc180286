/*
 * Tests key stores driven by a component's config/keystores.yaml: entry kinds, store types, file
 * names, passwords, updates to an existing store and recovery from a corrupt one. Each test writes
 * a tree, runs the whole generation with the Trees password map, and opens the result through the
 * JCA KeyStore API.
 */
package org.meltelin.pki.trustengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltelin.pki.trustengine.Trees.ROOT_CA;
import static org.meltelin.pki.trustengine.Trees.SMALL_KEY;
import static org.meltelin.pki.trustengine.Trees.aliases;
import static org.meltelin.pki.trustengine.Trees.run;
import static org.meltelin.pki.trustengine.Trees.write;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreMakerTest {

    @TempDir
    File base;

    /**
     * KeyStore.getInstance(File, char[]) detects the type from the file itself, so the type
     * assertions check what was actually written.
     */
    private KeyStore open(String path, String password) throws Exception {
        return KeyStore.getInstance(new File(base, path), password.toCharArray());
    }

    @Test
    void buildsKeyAndCertificateEntriesAndExtendsAnExistingStore() throws Exception {
        write(base, "root/config/component.yaml", ROOT_CA);
        write(base, "web/config/component.yaml", "issuerRef: root\n" + SMALL_KEY);
        write(base, "gw/app/config/component.yaml", "issuerRef: root\n" + SMALL_KEY);
        // Three stores on gw: a default PKCS12 holding web's key and chain, with its password
        // looked up under gw; a JKS holding certificates only; and children.p12 for components
        // under gw's directory.
        String keyStores = """
                keyStores:
                  - {includePrivateKeysFrom: [web], autoIncludeChain: "true", passwordKey: gw}
                  - {type: jks, includeCertsFrom: [%s], password: pw}
                  - {outName: children.p12, autoIncludeChildComponents: "true", password: pw}
                """;
        write(base, "gw/config/keystores.yaml", keyStores.formatted("web"));

        run(base);

        // gw maps to secret in Trees.PASSWORDS.
        KeyStore p12 = open("gw/gw-keystore.p12", "secret");
        assertEquals("PKCS12", p12.getType());
        // The chain runs from web's own certificate up to its issuer.
        assertArrayEquals(new Certificate[] {Trees.cert(base, "web"), Trees.cert(base, "root")}, p12.getCertificateChain("web"));
        KeyStore jks = open("gw/gw-keystore.jks", "pw");
        assertEquals("JKS", jks.getType());
        assertEquals(Set.of("web"), aliases(jks));
        assertTrue(jks.isCertificateEntry("web"));
        // gw/app is found as a child of gw and stored as a key entry under its directory name.
        assertTrue(open("gw/children.p12", "pw").isKeyEntry("app"));

        // Running again with root in includeCertsFrom keeps web's entry, so the existing JKS is
        // extended rather than rebuilt.
        write(base, "gw/config/keystores.yaml", keyStores.formatted("root"));
        run(base);

        assertEquals(Set.of("root", "web"), aliases(open("gw/gw-keystore.jks", "pw")));
    }

    @Test
    void selfSignedKeyEntryHasItsOwnCertificateAsChain() throws Exception {
        write(base, "root/config/component.yaml", ROOT_CA);
        // A self-signed key's chain is its own certificate alone.
        write(base, "root/config/keystores.yaml",
                "keyStores: [{includePrivateKeysFrom: [root], autoIncludeChain: \"true\", password: pw}]\n");

        run(base);

        assertArrayEquals(new Certificate[] {Trees.cert(base, "root")}, open("root/root-keystore.p12", "pw").getCertificateChain("root"));
    }

    @Test
    void passwordKeyMissingFromTheMapThrows() throws Exception {
        write(base, "root/config/component.yaml", ROOT_CA);
        // The map has no entry under other, so the run throws.
        write(base, "root/config/keystores.yaml", "keyStores: [{includeCertsFrom: [root], passwordKey: other}]\n");

        assertThrows(IllegalArgumentException.class, () -> run(base));
    }

    @Test
    void corruptStoreIsMovedToOldAndRebuilt() throws Exception {
        write(base, "root/config/component.yaml", ROOT_CA);
        write(base, "root/config/keystores.yaml", "keyStores: [{includeCertsFrom: [root], password: pw}]\n");
        // These bytes are not a valid PKCS12 store.
        write(base, "root/root-keystore.p12", "corrupt");

        run(base);

        // The unreadable store is kept unchanged under .old, and a new one holding only root takes
        // its place.
        assertEquals("corrupt", Files.readString(new File(base, "root/root-keystore.p12.old").toPath()));
        assertEquals(List.of("root"), Collections.list(open("root/root-keystore.p12", "pw").aliases()));
    }
}
