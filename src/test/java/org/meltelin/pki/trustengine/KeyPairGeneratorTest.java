/*
 * Tests that KeyPairGenerator writes a PEM key pair that CompBase loads back, and that it
 * generates nothing once any of the component's private key, public key or certificate files
 * exists.
 */
package org.meltelin.pki.trustengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltelin.pki.trustengine.Trees.SMALL_KEY;

import java.io.File;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyPairGeneratorTest {

    @TempDir
    File dir;

    @Test
    void writesAPemKeyPairThatLoadsBack() throws Exception {
        Trees.write(dir, "config/component.yaml", SMALL_KEY);
        CompBase component = new CompBase(dir, "web");

        new KeyPairGenerator(component).createOrCompleteKeyPair();

        RSAPublicKey publicKey = (RSAPublicKey) component.loadPublicKey();
        // Both keys share one modulus, which shows they form a pair, and its 1024 bits come from
        // SMALL_KEY.
        assertEquals(1024, publicKey.getModulus().bitLength());
        assertEquals(publicKey.getModulus(), ((RSAPrivateCrtKey) component.loadPrivateKey()).getModulus());
    }

    @Test
    void generatesNothingWhenAnyOfTheThreeFilesExists() throws Exception {
        Trees.write(dir, "config/component.yaml", SMALL_KEY);
        CompBase component = new CompBase(dir, "web");

        // Each pass writes one placeholder, runs the generator, expects that placeholder to be the
        // only .pem file, then deletes it before the next pass.
        for (File existing : List.of(component.privateKeyFile, component.publicKeyFile, component.certFile)) {
            Trees.write(dir, existing.getName(), "kept");

            new KeyPairGenerator(component).createOrCompleteKeyPair();

            assertEquals(1, dir.list((d, name) -> name.endsWith(".pem")).length, existing.getName());
            assertTrue(existing.delete());
        }
    }
}
