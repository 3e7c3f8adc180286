/*
 * Builds the trust stores of one component directory from the entries in its
 * config/truststores.yaml, which the constructor reads once. makeAll fills a default type and
 * output name into each entry and passes it to makeTrustStore. makeTrustStore gathers the
 * certificates of the listed components, optionally walking each issuer chain with
 * recursiveGetChain, and writes the store back into the component directory. The shared components
 * map, keyed by component name, resolves both include names and issuer references, while passwords
 * resolves password keys.
 */
package org.meltelin.pki.trustengine;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.pki.trustengine.config.truststoreconfig.TrustStoresConfig;
import org.meltelin.pki.trustengine.config.truststoreconfig.TrustStoresConfigLoader;
import org.meltelin.pki.trustengine.config.truststoreconfig.fragment.TrustStoreConfig;
import org.meltelin.pki.trustengine.util.LoadUtils;
import org.meltelin.pki.trustengine.util.StoreUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustStoreMaker {

    private static final Logger LOG = LoggerFactory.getLogger(TrustStoreMaker.class);

    private final Map<String, CompBase> components;
    private final String componentName;
    private final File componentDir;
    private final TrustStoresConfig trustStoresConfig;
    /**
     * Replaced by the constructor argument only when one is given, so getPasswordFromConfig never
     * looks up keys in a null map.
     */
    private Map<String, String> passwords = new HashMap<>();

    public TrustStoreMaker(File componentDir, Map<String, CompBase> components, Map<String, String> passwords) {
        if (componentDir == null) {
            throw new IllegalArgumentException("componentDir can't be null.");
        }

        if (components == null) {
            throw new IllegalArgumentException("List of components can't be null.");
        }

        componentName = componentDir.getName();
        this.componentDir = componentDir;
        this.components = components;

        if (passwords != null) {
            this.passwords = passwords;
        }

        // The entries loaded here are the ones makeAll iterates, and both fillCrucialDefaults and
        // makeTrustStore change them in place.
        trustStoresConfig = TrustStoresConfigLoader.loadConfig(new File(this.componentDir, "config/truststores.yaml"));
    }

    public void makeAll() throws GeneralSecurityException, IOException {
        for (TrustStoreConfig tsConfig : trustStoresConfig.getTrustStores()) {
            if (tsConfig == null) {
                throw new IllegalStateException("ksConfig should never be null!");
            }

            fillCrucialDefaults(tsConfig, componentName);
            makeTrustStore(tsConfig);
        }
    }

    /**
     * Callers other than makeAll must first fill the type and output name, as fillCrucialDefaults
     * does. The store is written back to the same file it was obtained for, with the same
     * password.
     */
    public void makeTrustStore(TrustStoreConfig tsConfig) throws GeneralSecurityException, IOException {
        // create/open store
        File ksOutFile = new File(componentDir, tsConfig.getOutName());
        String password = getPasswordFromConfig(tsConfig);
        if (StringUtils.isBlank(password)) {
            LOG.info("Truststores with empty passwords are not recommended, some tools can't or refuse to deal with them.");
        }

        KeyStore keyStore = LoadUtils.loadOrGetEmptyStore(ksOutFile, tsConfig.getType(), password);

        // check for options to auto-include all certs from other dirs in this component
        if (tsConfig.getAutoIncludeChildComponents().equalsIgnoreCase("true")) {
            // Every subdirectory except config is taken as a component name and appended to the
            // include list in place. A second call with the same config appends the names again,
            // and a directory with no entry in components aborts below.
            File[] listOfDirs = componentDir.listFiles(File::isDirectory);
            if (listOfDirs != null && listOfDirs.length > 0) {
                List<String> subdirNames = Arrays.stream(listOfDirs)
                        .map(File::getName)
                        .filter(fName -> !fName.equals("config"))
                        .collect(Collectors.toList());
                tsConfig.getIncludeCertsFrom().addAll(subdirNames);
            }
        }

        // for each entry, import the wanted certificate, build full chain if wanted
        for (String certCompName : tsConfig.getIncludeCertsFrom()) {
            CompBase compBase = components.get(certCompName);
            if (compBase == null) {
                throw new IllegalArgumentException("Component " + certCompName +
                        " from truststore config in " + componentName + " not found.");
            }

            if (tsConfig.getAutoIncludeChain().equalsIgnoreCase("true")) {
                List<CompBase> componentsIncluded = new ArrayList<>();
                // Only the exact string "true" in noAutoIncludeRoot leaves out the self-signed
                // root. A failed walk is only logged, and whatever part of the chain was collected
                // is still imported.
                if (!recursiveGetChain(compBase, componentsIncluded, !tsConfig.getNoAutoIncludeRoot().equals("true"))) {
                    LOG.error("Could not get full chain for " + compBase.getComponentName() + " while making truststore in component " + componentName + ".");
                }

                for (CompBase certBase : componentsIncluded) {
                    // In chain mode a certificate that fails to load is logged and skipped, so the
                    // store is still written without it, but a null certificate aborts with an
                    // exception.
                    try {
                        Certificate cert = LoadUtils.loadCertificate(certBase.certFile);
                        if (cert != null) {
                            // Entries are aliased by component name, so a component reached twice,
                            // such as an intermediate shared by two chains, replaces its earlier
                            // entry.
                            keyStore.setCertificateEntry(certBase.getComponentName(), cert);
                        } else {
                            throw new IllegalStateException("Cert of component " + certBase.getComponentName() + " was null.");
                        }
                    } catch (IOException | CertificateException e) {
                        LOG.warn("Error importing wanted certificate of component " + certBase.getComponentName() + " for truststore in " + componentName + ".");
                    }
                }

            } else {
                // Without chain mode only the named certificate is imported, and load errors
                // propagate instead of being logged.
                Certificate cert = LoadUtils.loadCertificate(compBase.certFile);
                keyStore.setCertificateEntry(compBase.getComponentName(), cert);
            }

        }

        // store keystore
        StoreUtils.persistKeyStore(keyStore, ksOutFile, password.toCharArray());
    }

    /**
     * A password key looked up in passwords wins over the inline password, which wins over the
     * empty string. A key that is set but missing from passwords throws instead of falling back.
     */
    private String getPasswordFromConfig(TrustStoreConfig config) {
        String password = "";

        if (StringUtils.isNotBlank(config.getPasswordKey())) {
            // read password from passwords
            if (passwords.containsKey(config.getPasswordKey())) {
                password = passwords.get(config.getPasswordKey());
            } else {
                // intended password key doesn't exist
                throw new IllegalArgumentException("Wanted password key " + config.getPasswordKey() + " from keystores.yaml in " + componentName + " could not be found in passwords.");
            }

        } else if (StringUtils.isNotBlank(config.getPassword())) {
            // read password from keyStoreConfig
            password = config.getPassword();

        } else {
            // password was not specified, use empty string.
            LOG.warn("No password specified in keystoreconfig of component " + componentName + ".");
        }
        return password;
    }

    /**
     * Only blank fields are filled. A blank type becomes pkcs12 with .p12, PKCS12 maps to .p12 and
     * JKS to .jks, and any other type keeps .truststore. For component web with neither type nor
     * output name this yields web-truststore.p12.
     */
    private static void fillCrucialDefaults(TrustStoreConfig config, String compName) {
        String filenameExtension = ".truststore";

        if (StringUtils.isBlank(config.getType())) {
            config.setType("pkcs12");
            filenameExtension = ".p12";
        } else {
            switch (config.getTypeAsEnum()) {
                case PKCS12:
                    filenameExtension = ".p12";
                    break;
                case JKS:
                    filenameExtension = ".jks";
                    break;
                default:
                    break;
            }
        }

        if (StringUtils.isBlank(config.getOutName())) {
            config.setOutName(compName + "-truststore" + filenameExtension);
        }
    }

    /**
     * Follows issuerRef links upward from base, appending each component, until a self-signed
     * certificate ends the chain. For leaf issued by intermediate issued by a root, the list is
     * leaf, intermediate, root, or leaf, intermediate when includeRoot is false. It returns false
     * when a component is met again, which stops a loop of issuer references.
     */
    private boolean recursiveGetChain(CompBase base, List<CompBase> componentsIncluded, boolean includeRoot) {
        if (componentsIncluded.contains(base)) {
            return false;
        }

        componentsIncluded.add(base);
        if (base.getConfig().getCert().getSelfSigned()) {
            if (!includeRoot) {
                // If the starting component is itself self-signed, this empties the list, so
                // nothing is imported for it.
                componentsIncluded.remove(base);
            }
            return true;
        }

        return recursiveGetChain(components.get(base.getConfig().getIssuerRef()), componentsIncluded, includeRoot);
    }
}
