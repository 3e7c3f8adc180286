/*
 * Represents one component directory of the PKI tree: fixed file locations for its private key,
 * public key, certificate and certificate request, plus its component.yaml configuration completed
 * with defaults. The constructor resolves all paths and loads the config once. The load methods
 * read keys through LoadUtils, and the persist methods write PEM files. Other classes read the
 * public file fields directly, so changing a file name here changes where every generator and
 * store maker looks.
 */
package org.meltelin.pki.trustengine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.meltelin.pki.trustengine.config.compconf.ComponentConfig;
import org.meltelin.pki.trustengine.config.compconf.ComponentConfigDefaults;
import org.meltelin.pki.trustengine.config.compconf.ComponentConfigLoader;
import org.meltelin.pki.trustengine.util.LoadUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompBase {

    protected static final Logger LOG = LoggerFactory.getLogger(CompBase.class);


    private final File componentDir;
    private final String componentName;

    /**
     * Public and non-final: key pair generation, keystore building and the load methods all go
     * through these paths, each a fixed name directly inside componentDir.
     */
    public File privateKeyFile;
    public File publicKeyFile;
    public File certFile;
    public File certRequestFile;

    private final ComponentConfig config;


    public CompBase(File componentDir, String componentName) {
        if (componentDir == null)
            throw new IllegalArgumentException("componentDir shall not be null!");
        if (componentName == null)
            throw new IllegalArgumentException("componentName shall not be null!");

        this.componentDir = componentDir;
        this.componentName = componentName;

        privateKeyFile = new File(this.componentDir, "private.key.pem");
        publicKeyFile = new File(this.componentDir, "public.key.pem");
        certFile = new File(this.componentDir, "cert.pem");
        certRequestFile = new File(this.componentDir, "cert.request.pem");

        // Config is read from componentDir/config/component.yaml, then defaults keyed by
        // componentName are filled into that same object before getConfig can hand it out.
        config = ComponentConfigLoader.loadConfig(new File(componentDir,"/config/component.yaml"));
        ComponentConfigDefaults.completeWithDefaults(config, this.componentName);
    }



    public File getComponentDir() {
        return componentDir;
    }

    public String getComponentName() {
        return componentName;
    }

    public ComponentConfig getConfig() {
        return config;
    }

    public PrivateKey loadPrivateKey() throws IOException {
        return LoadUtils.loadPrivateKey(privateKeyFile);
    }

    public PublicKey loadPublicKey() throws IOException {
        return LoadUtils.loadPublicKey(publicKeyFile);
    }



    public void persistCert(X509Certificate certificate) throws IOException {
        mkParentDir(certFile);
        persistPemObject(certFile, certificate);
    }

    public void persistCertRequest(PKCS10CertificationRequest certificateRequest) throws IOException {
        mkParentDir(certRequestFile);
        persistPemObject(certRequestFile, certificateRequest);
    }

    /**
     * Writes one key as PEM, overwriting any existing file. Unlike persistCert and
     * persistCertRequest it does not create the parent directory, so callers such as
     * persistKeyPair must do that first. The inner PEM writer closes before the BufferedWriter,
     * which pushes the PEM text out to the file.
     */
    public void persistKey(File file, Key key) throws IOException {
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
                writer.writeObject(key);
            }
        }
    }

    public void persistKeyPair(KeyPair keyPair) throws IOException {
        mkParentDir(privateKeyFile);
        mkParentDir(publicKeyFile);

        persistKey(privateKeyFile, keyPair.getPrivate());
        persistKey(publicKeyFile, keyPair.getPublic());
    }

    public void persistPemObject(File file, Object pemObject) throws IOException {
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
                writer.writeObject(pemObject);
            }
        }
    }



    /**
     * mkdirs returns false both when creation fails and when the directory already exists, so
     * exists() tells the two apart. A failure is only logged; the write that follows then fails
     * with an IOException from FileWriter.
     */
    private static void mkParentDir(File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            if (parent.mkdirs()) {
                // made a new dir for this file.
            } else if (!parent.exists()) {
                LOG.warn("Parent dir " + parent.getPath() + " of " + file.getPath() + " could not be created.");
            } else {
                // dir already? this is fine.
            }
        } else {
            LOG.warn("Parent directory returned null.");
        }
    }

}
