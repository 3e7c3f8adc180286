/*
 * Reads a keystore settings YAML file with SnakeYAML, building a KeyStoresConfig as the root
 * object whose properties are filled from the document's top-level keys.
 */
package org.meltelin.pki.trustengine.config.keystoreconfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class KeyStoresConfigLoader {

    private static final Logger LOG = LoggerFactory.getLogger(KeyStoresConfigLoader.class);

    /**
     * Only a missing file, a failed close and a SecurityException are wrapped in
     * IllegalStateException. YAML parse or mapping errors propagate unchanged.
     */
    public static KeyStoresConfig loadConfig(File configYaml) {
        LOG.info("Loading config file \"" + configYaml.getAbsolutePath() + "\".");
        // Try-with-resources closes the stream both on return and when an exception is thrown.
        try (InputStream inputStream = new FileInputStream(configYaml)) {
            // The root class tells SnakeYAML which type to build for the top-level mapping instead
            // of a plain Map.
            Constructor constructor = new Constructor(KeyStoresConfig.class);
            TypeDescription configDescription = new TypeDescription(KeyStoresConfig.class);
            constructor.addTypeDescription(configDescription);
            Yaml yaml = new Yaml(constructor);
            // The generic result is inferred as KeyStoresConfig; an empty file yields null rather
            // than an empty config.
            return yaml.load(inputStream);
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass of it.
            throw new IllegalStateException("KeyStore config " + configYaml.getAbsolutePath() + " not found: " + e.getMessage(), e);
        } catch (SecurityException e) {
            throw new IllegalStateException("Security error loading yaml config at \"" + configYaml.getAbsolutePath() + "\": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("KeyStore config " + configYaml.getAbsolutePath() + " could not be closed: " + e.getMessage(), e);
        }
    }

}
