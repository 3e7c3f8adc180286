/*
 * Loads key stores from disk with a fallback to an empty store, and reads a private key, public
 * key or certificate from a PEM file with BouncyCastle. When an existing store file cannot be
 * read, moveToOld renames it to a ".old" sibling before an empty store replaces it.
 */
package org.meltelin.pki.trustengine.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadUtils {
    private static final Logger LOG = LoggerFactory.getLogger(LoadUtils.class);

    /**
     * The type is resolved first, so an unknown type throws KeyStoreException before the file is
     * touched. The password must not be null, and the same password opens an existing store or
     * initialises a new one.
     */
    public static KeyStore loadOrGetEmptyStore(File file, String type, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(type);
        if (file.exists()) {
            try (FileInputStream inputStream = new FileInputStream(file)){
                // KeyStore.load also reports a wrong password as an IOException, so a wrong
                // password takes the rename path too. The caller then gets an empty store and no
                // exception.
                keyStore.load(inputStream, password.toCharArray());
            } catch (IOException exception) {
                // we most likely have a broken file here or a misconfigured type.
                LOG.error("An error occurred while loading store " + file.getCanonicalPath() + " : " + exception.getMessage());
                // move the existing store to *.old and return a new store.
                moveToOld(file);
                // "empty" new store
                keyStore.load(null, password.toCharArray());
            }
        } else {
            // a new one we have to create keystore from empty stream
            keyStore.load(null, password.toCharArray());
        }
        return keyStore;
    }

    /**
     * Renames the file, for example store.p12 to store.p12.old, after deleting an earlier .old
     * file. It throws if that .old path is a directory or cannot be deleted.
     */
    private static void moveToOld(File file) {
        LOG.warn("Moving store to .old file.");
        // getParent is null for a bare relative name, and File(null, child) then resolves the
        // child against the working directory.
        File oldFile = new File(file.getParent(), file.getName() + ".old");
        if (oldFile.exists()) {
            if (!oldFile.isFile()) {
                throw new IllegalStateException("oldFile " + oldFile.getAbsolutePath() + " is not a regular file.");
            }
            if (!oldFile.delete()) {
                throw new IllegalStateException("Can't delete oldFile " + oldFile.getAbsolutePath() + ".");
            }
        }
        // If the rename fails, the original store file stays where it was and the exception stops
        // the fallback to an empty store.
        if (!file.renameTo(oldFile)) {
            throw new IllegalStateException("Could not rename old store to " + oldFile.getName());
        }
    }

    public static PrivateKey loadPrivateKey(File file) throws IOException {
        try (PEMParser pemParser = new PEMParser(new FileReader(file))) {
            // the PEM holds a key pair; only its private key is returned
            PEMKeyPair pemKeyPair = (PEMKeyPair) pemParser.readObject();
            PrivateKeyInfo privateKeyInfo = pemKeyPair.getPrivateKeyInfo();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            return converter.getPrivateKey(privateKeyInfo);
        }

        // TODO: pkcs8, ... and others..
    }

    public static PublicKey loadPublicKey(File file) throws IOException {
        try (PEMParser pemParser = new PEMParser(new FileReader(file))) {
            // Expects a "PUBLIC KEY" block as the first PEM object; any other object makes the
            // cast throw ClassCastException.
            SubjectPublicKeyInfo publicKeyInfo = (SubjectPublicKeyInfo) pemParser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            return converter.getPublicKey(publicKeyInfo);
        }

        // TODO: pkcs8, ... and others..
    }

    public static Certificate loadCertificate(File file) throws IOException, CertificateException {
        try (PEMParser pemParser = new PEMParser(new FileReader(file))) {
            // Only the first certificate is returned, so a chain file yields just its leading
            // entry.
            X509CertificateHolder certificate = (X509CertificateHolder) pemParser.readObject();
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            return converter.getCertificate(certificate);
        }

        // TODO: pkcs8, ... and others..
    }

}
