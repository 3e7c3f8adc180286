/*
 * Builds the keystores that a component directory asks for in its config/keystores.yaml. makeAll
 * fills in a type and output name for each entry. makeKeyStore then opens the existing store file
 * or an empty one. It adds a private-key entry with a certificate chain for each name in
 * includePrivateKeysFrom and a trusted certificate entry for each name in includeCertsFrom, then
 * writes the store back. Names resolve through the shared component map, and chains follow each
 * config's issuerRef up to a self-signed certificate.
 */
package org.meltelin.pki.trustengine;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.pki.trustengine.config.keystoreconfig.KeyStoresConfig;
import org.meltelin.pki.trustengine.config.keystoreconfig.KeyStoresConfigLoader;
import org.meltelin.pki.trustengine.config.keystoreconfig.fragment.KeyStoreConfig;
import org.meltelin.pki.trustengine.util.LoadUtils;
import org.meltelin.pki.trustengine.util.StoreUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyStoreMaker {
    private static final Logger LOG = LoggerFactory.getLogger(KeyStoreMaker.class);

    private final Map<String, CompBase> components;
    private final String componentName;
    private final File componentDir;
    private final KeyStoresConfig keyStoresConfig;
    /**
     * Starts empty so a null passwords argument still allows stores with an inline password or
     * none; a given map replaces it.
     */
    private Map<String,String> passwords = new HashMap<>();

    public KeyStoreMaker(File componentDir, Map<String, CompBase> components, Map<String,String> passwords){
        if(componentDir == null)
            throw new IllegalArgumentException("componentDir can't be null.");
        if(components == null)
            throw new IllegalArgumentException("List of components can't be null.");

        // The directory name serves as the component name in log text and in the default output
        // file name.
        this.componentName = componentDir.getName();

        this.componentDir = componentDir;
        this.components = components;

        if(passwords != null){
            this.passwords = passwords;
        }

        keyStoresConfig = KeyStoresConfigLoader.loadConfig(new File(this.componentDir, "config/keystores.yaml"));

    }

    public void makeAll() throws GeneralSecurityException, IOException {
        for (KeyStoreConfig ksConfig : keyStoresConfig.getKeyStores()){
            if (ksConfig == null) {
                throw new IllegalStateException("ksConfig should never be null!");
            }
            // Defaults are written into the config object itself, since makeKeyStore reads the
            // type and output name from it.
            fillCrucialDefaults(ksConfig, componentName);
            makeKeyStore(ksConfig);
        }
    }


    /**
     *
     * @param ksConfig A KeyStoreConfig for this keystore.
     * @throws IOException When there's error reading keys or writing the keystore.
     * @throws GeneralSecurityException Most likely a key doesn't match its certificate and thus the keystore can't be
     *                                  built.
     */
    public void makeKeyStore(KeyStoreConfig ksConfig) throws GeneralSecurityException, IOException {
        // The output name is relative to the component directory, e.g. web/web-keystore.p12 for a
        // component named web with a blank type.
        File ksOutFile = new File(componentDir, ksConfig.getOutName());

        String password = getPasswordFromConfig(ksConfig);

        if(StringUtils.isBlank(password)){
            LOG.info("KeyStores with empty passwords are not recommended, some tools can't or refuse to deal with them.");
        }

        // Loading an existing file keeps entries from earlier runs, and setting an alias that is
        // already present replaces that entry. The store and every key entry share this one
        // password.
        KeyStore keyStore = LoadUtils.loadOrGetEmptyStore(ksOutFile, ksConfig.getType(), password);

        // Only the text true, in any case, turns this on. Every direct subdirectory except config
        // is appended by name to the config's own private-key list. A name listed twice is
        // therefore processed twice, and each subdirectory must be a known component or the loop
        // below throws.
        if (ksConfig.getAutoIncludeChildComponents().equalsIgnoreCase("true")) {
            File[] listOfDirs = this.componentDir.listFiles(File::isDirectory);
            if (listOfDirs != null && listOfDirs.length > 0) {
                List<String> subdirNames = Arrays.stream(listOfDirs)
                        .map(File::getName)
                        .filter(fName -> !fName.equals("config"))
                        .collect(Collectors.toList());

                ksConfig.getIncludePrivateKeysFrom().addAll(subdirNames);
            }
        }

        for (String keyCompName : ksConfig.getIncludePrivateKeysFrom()) {
            CompBase compBase = components.get(keyCompName);
            if (compBase == null) {
                throw new IllegalArgumentException("Component " + keyCompName + " from keystore config in " +
                        componentName + " not found.");
            }
            PrivateKey key = LoadUtils.loadPrivateKey(compBase.privateKeyFile);

            // Get cert chain for key entry

            List<Certificate> certificates = new ArrayList<>();

            // The chain runs from the leaf upward. For A issued by B under root R, A's certificate
            // is added here, then B and R come from recursiveGetChain, which starts at the issuer
            // because A is already present.
            if (ksConfig.getAutoIncludeChain().equalsIgnoreCase("true")) {
                ArrayList<CompBase> componentsIncluded = new ArrayList<>();

                certificates.add(LoadUtils.loadCertificate(compBase.certFile));

                CompBase issuerComponent = components.get(compBase.getConfig().getIssuerRef());

                // Only the exact, case-sensitive text "true" excludes the root here. A self-signed
                // entry has no issuer, so its chain is its own certificate alone.
                if (!compBase.getConfig().getCert().getSelfSigned()
                        && !recursiveGetChain(issuerComponent, componentsIncluded, !ksConfig.getNoAutoIncludeRoot().equals("true"))){
                    LOG.error("Could not get full chain for keystore of component " + componentName + ".");
                }

                // A certificate that fails to load is logged and left out, so the stored chain can
                // be shorter than the walk. A null certificate throws an IllegalStateException,
                // which the IOException and CertificateException handler does not catch.
                for (CompBase certBase : componentsIncluded) {
                    try {
                        Certificate cert = LoadUtils.loadCertificate(certBase.certFile);
                        if (cert != null) {
                            certificates.add(cert);
                        } else {
                            throw new IllegalStateException("Cert of component " + certBase.getComponentName() + " was null.");
                        }
                    } catch (IOException | CertificateException e) {
                        LOG.warn("Error importing wanted certificate of component " + certBase.getComponentName() + " for keystore " + this.componentName + ".");
                    }
                }
            } else {
                // Only get the cert of the entry
                certificates.add(LoadUtils.loadCertificate(compBase.certFile));
            }

            // Add key entry to store

            keyStore.setKeyEntry(compBase.getComponentName(), key, password.toCharArray(), certificates.toArray(new Certificate[0]));
        }

        // Trusted entries use each component's name as alias. With auto-chain on, the walk starts
        // at the named component itself: for A issued by B under root R it stores A, B and R, or
        // only A and B when the root is excluded.
        for (String certCompName : ksConfig.getIncludeCertsFrom()){
            CompBase compBase = components.get(certCompName);
            if ( compBase == null ){
                throw new IllegalArgumentException("Component " + certCompName + " from keystore config in " +
                        componentName + " not found.");
            }
            if ( ksConfig.getAutoIncludeChain().equalsIgnoreCase("true") ){
                List<CompBase> componentsIncluded = new ArrayList<>();

                if (!recursiveGetChain(compBase, componentsIncluded, !ksConfig.getNoAutoIncludeRoot().equals("true"))){
                    LOG.error("Could not get full chain for keystore of component " + componentName + ".");
                }

                for (CompBase certBase : componentsIncluded) {
                    try {
                        Certificate cert = LoadUtils.loadCertificate(certBase.certFile);
                        if (cert != null) {
                            keyStore.setCertificateEntry(certBase.getComponentName(), cert);
                        } else {
                            throw new IllegalStateException("Cert of component " + certBase.getComponentName() + " was null.");
                        }
                    } catch (IOException | CertificateException e) {
                        LOG.warn("Error importing wanted certificate of component " + certBase.getComponentName() + " for keystore " + this.componentName + ".");
                    }
                }

            } else {
                Certificate cert = LoadUtils.loadCertificate(compBase.certFile);
                keyStore.setCertificateEntry(compBase.getComponentName(), cert);
            }
        }
        StoreUtils.persistKeyStore(keyStore, ksOutFile, password.toCharArray());
    }



    /**
     * A passwordKey takes precedence and must be present in the passwords map, or an exception is
     * thrown. Otherwise the inline password is used; with neither, the result is an empty string.
     */
    private String getPasswordFromConfig(KeyStoreConfig config){
        String password = "";
        if (StringUtils.isNotBlank(config.getPasswordKey())){
            if(!passwords.containsKey(config.getPasswordKey())){
                throw new IllegalArgumentException("Wanted password key " + config.getPasswordKey() + " from keystores.yaml in " + componentName + " could not be found in passwords.");
            }
            password = passwords.get(config.getPasswordKey());
        } else {
            if (StringUtils.isNotBlank(config.getPassword())){
                password = config.getPassword();
            } else {
                LOG.warn("No password specified in keystoreconfig of component " + componentName + ".");
            }

        }
        return password;
    }

    /**
     * A blank type becomes pkcs12 with extension .p12; an explicit PKCS12 or JKS type picks .p12
     * or .jks, and any other type keeps .keystore. An existing output name is kept. For example,
     * compName web with type JKS and no name gives web-keystore.jks.
     */
    private static void fillCrucialDefaults(KeyStoreConfig config, String compName){
        String filenameExtension = ".keystore";

        if (StringUtils.isBlank(config.getType())) {
            config.setType("pkcs12");
            filenameExtension = ".p12";
        } else {
            switch (config.getTypeAsEnum()){
                case PKCS12:
                    filenameExtension = ".p12";
                    break;
                case JKS:
                    filenameExtension = ".jks";
                    break;
                default:
            }
        }

        if (StringUtils.isBlank(config.getOutName())) {
            config.setOutName(compName + "-keystore" + filenameExtension);
        }

    }

    /**
     * Walks issuerRef links from base, adding each component once, and returns true on reaching a
     * self-signed certificate. Meeting a component already in the list returns false, which ends
     * the walk on an issuer cycle. When includeRoot is false, the self-signed root is removed
     * again before returning true.
     */
    private boolean recursiveGetChain(CompBase base, List<CompBase> componentsIncluded, boolean includeRoot) {
        if (!componentsIncluded.contains(base)) {
            componentsIncluded.add(base);

            if (base.getConfig().getCert().getSelfSigned()) {
                if (!includeRoot){
                    // If user specified to not include root remove from list
                    componentsIncluded.remove(base);
                }
                return true;
            } else {
                return recursiveGetChain(components.get(base.getConfig().getIssuerRef()), componentsIncluded, includeRoot);
            }

        } else {
            return false;
        }
    }

}
