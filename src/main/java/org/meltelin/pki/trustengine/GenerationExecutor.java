/*
 * Drives a full generation run over a directory tree in which every directory holding
 * config/component.yaml is a component. runAll works in a fixed order: convert legacy
 * component.properties files to yaml, discover components, create missing key pairs, generate
 * certificates and requests, then build keystores and truststores wherever keystores.yaml or
 * truststores.yaml appear. Each phase relies on files written by the one before, since
 * certificates need keys and the stores need certificates. All components share one name-keyed map
 * that is handed to the certificate generator and to both store makers.
 */
package org.meltelin.pki.trustengine;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.DirectoryScanner;
import org.bouncycastle.operator.OperatorException;
import org.meltelin.pki.trustengine.config.compconf.ComponentConfig;
import org.meltelin.pki.trustengine.config.compconf.ComponentConfigLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerationExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(GenerationExecutor.class);

    private final File baseDir;
    private final int maxDepth;
    private final Map<String, String> passwords;

    /**
     * sourceDir is optional; when given, its contents are copied into baseDir right away, before
     * any run. passwords is stored and passed unchanged to the store makers.
     */
    public GenerationExecutor(File baseDir, File sourceDir, int maxDepth, Map<String,String> passwords){
        if(baseDir == null)
            throw new IllegalArgumentException("baseDir can't be null.");
        // A missing baseDir is allowed here and is created later by runAll; only an existing
        // non-directory is rejected.
        if (baseDir.exists() && !baseDir.isDirectory()) {
            throw new IllegalArgumentException("baseDir \"" + baseDir.getAbsolutePath() + "\" exists but is not a directory.");
        }
        this.baseDir = baseDir;

        if (sourceDir != null){
            if(!sourceDir.isDirectory()){
                throw new IllegalArgumentException("sourceDir is not a directory.");
            }
            LOG.info("Source directory not null. Copying files to baseDir.");
            try {
                copyFromSourceDir(sourceDir, baseDir);
            } catch (IOException e) {
                throw new IllegalStateException("Copying from sourceDir to baseDir failed.");
            }
        }

        this.maxDepth = maxDepth;
        this.passwords = passwords;
    }

    private static void copyFromSourceDir(File sourceDir, File destDir) throws IOException {
        if (!destDir.exists()){
            if ( !destDir.mkdirs() && !destDir.mkdirs()){
                throw new IllegalStateException("destDir \"" + destDir.getAbsolutePath() + "\" did not exist and could not be created.");
            }
        }

        // The false argument means file dates are not preserved, so copies get fresh modification
        // times; files already in destDir at the same path are overwritten.
        FileUtils.copyDirectory(sourceDir, destDir, false);
    }

    public void runAll() throws GeneralSecurityException, IOException, OperatorException {
        // The default run converts legacy .properties configs.
        runAll(true);
    }

    public void runAll(boolean convert) throws GeneralSecurityException, IOException, OperatorException {
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) {
                throw new IllegalStateException("GenerationExecutor baseDir \"" + baseDir.getAbsolutePath() + "\" does not exist and can't be created.");
            }
        }


        Map<String, CompBase> components = new HashMap<>();

        DirectoryScanner oldConfigScanner = new DirectoryScanner();
        oldConfigScanner.setBasedir(baseDir);
        // Legacy configs sit at <component>/config/component.properties; two getParentFile calls
        // step from the file past config up to the component directory, whose name is the
        // component name.
        oldConfigScanner.setIncludes(new String[]{"**/config/component.properties"});
        oldConfigScanner.scan();
        String[] oldFileStrings = oldConfigScanner.getIncludedFiles();
        for(String oldFileString : oldFileStrings) {
            File f = new File(baseDir, oldFileString);
            f = f.getParentFile();
            f = f.getParentFile();
            LOG.warn("Component " + f.getName() + " contains old .properties config. Please move to the new yaml-based config.");

            if (convert){
                // An existing yaml wins and the properties file is left alone. Conversion finishes
                // before the yaml scan below, so converted components are discovered in this same
                // run.
                if (new File(f, "config/component.yaml").exists()) {
                    LOG.info("Skipping .properties conversion for component \"" + f.getName() +"\". Yaml file exists in config directory.");
                } else {
                    LOG.info("Converting old configuration file for component \"" + f.getName() +"\".");
                    ComponentConfig config = ComponentConfigLoader.loadOldConfig(new File(f, "config/component.properties"), f.getName());
                    ComponentConfigLoader.dumpYaml(config, new File(f, "config/component.yaml"));
                }
            }
        }

        DirectoryScanner configScanner = new DirectoryScanner();
        configScanner.setBasedir(baseDir);
        configScanner.setIncludes(new String[]{"**/config/component.yaml"});
        configScanner.scan();
        String[] componentConfigFileStrings = configScanner.getIncludedFiles();

        for(String fileString : componentConfigFileStrings){
            File f = new File(baseDir, fileString);
            f = f.getParentFile();
            f = f.getParentFile(); // Component base directory
            CompBase compBase = new CompBase(f, f.getName());
            // Components are keyed by directory name only, so two directories with the same name
            // in different parts of the tree collide and the later put replaces the earlier entry.
            components.put(f.getName(), compBase);
        }

        for (Map.Entry<String, CompBase> compEntry : components.entrySet()){
            CompBase compBase = compEntry.getValue();
            // Only components whose config has a keyPair section get keys; the generator also
            // skips any component that already has a key or certificate file.
            if (compBase.getConfig().getKeyPair() != null){
                LOG.info("Generating keypair for component " + compBase.getComponentName() + ".");
                KeyPairGenerator keyPairGenerator = new KeyPairGenerator(compEntry.getValue());
                keyPairGenerator.createOrCompleteKeyPair();
            } else {
                LOG.info("Skipping keypair generation for component " + compBase.getComponentName() + ".");
            }
        }

        for (CompBase base : components.values()) {
                LOG.info("Recursively generating certs for component " + base.getComponentName() + ".");
                // Each component gets its own generator over the full map so it can reach its
                // issuers, with maxDepth handed on as given. A false result aborts the whole run
                // with an exception.
                CertificateGenerator certGen = new CertificateGenerator(base, components, maxDepth);
                if ( !certGen.genCertAndReqs()){
                    LOG.error("Recursive certificate generation for component " + base.getComponentName() + " failed. Missing issuer certificate?");
                    throw new IllegalStateException("Certificate generation failed for component " + base.getComponentName());
                }
        }

        DirectoryScanner ksConfigScanner = new DirectoryScanner();
        ksConfigScanner.setBasedir(baseDir);
        ksConfigScanner.setIncludes(new String[]{"**/config/keystores.yaml"});
        ksConfigScanner.scan();
        String[] keyStoreConfigFileStrings = ksConfigScanner.getIncludedFiles();

        for (String fileString: keyStoreConfigFileStrings){
            File f = new File(baseDir, fileString);
            f = f.getParentFile();
            f = f.getParentFile(); // component base directory
            // Keystores are built only after all keys and certificates exist, because the maker
            // reads them from disk. The directory holding keystores.yaml is taken as the owner;
            // every component it references must be in the map.
            KeyStoreMaker maker = new KeyStoreMaker(f, components, passwords);
            maker.makeAll();
        }

        DirectoryScanner tsConfigScanner = new DirectoryScanner();
        tsConfigScanner.setBasedir(baseDir);
        tsConfigScanner.setIncludes(new String[]{"**/config/truststores.yaml"});
        tsConfigScanner.scan();
        String[] trustStoreConfigFileStrings = tsConfigScanner.getIncludedFiles();

        for (String fileString: trustStoreConfigFileStrings){
            File f = new File(baseDir, fileString);
            f = f.getParentFile();
            f = f.getParentFile(); // component base directory
            TrustStoreMaker maker = new TrustStoreMaker(f, components, passwords);
            maker.makeAll();
        }
    }


}
