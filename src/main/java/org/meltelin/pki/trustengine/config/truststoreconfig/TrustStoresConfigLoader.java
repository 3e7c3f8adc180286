/*
 * Reads a YAML file into a TrustStoresConfig object with SnakeYAML. Any failure to open or close
 * the file becomes an IllegalStateException whose message carries the absolute path.
 */
package org.meltelin.pki.trustengine.config.truststoreconfig;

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

public class TrustStoresConfigLoader {
    private static final Logger LOG = LoggerFactory.getLogger(TrustStoresConfigLoader.class);

    public static TrustStoresConfig loadConfig(File configYaml) {
        LOG.info("Loading config file \"" + configYaml.getAbsolutePath() + "\".");
        try (InputStream inputStream = new FileInputStream(configYaml)) {
            // Binding the constructor to TrustStoresConfig makes the YAML root map onto that
            // class, filled through its setters instead of becoming a plain Map.
            Constructor constructor = new Constructor(TrustStoresConfig.class);
            TypeDescription configDescription = new TypeDescription(TrustStoresConfig.class);
            constructor.addTypeDescription(configDescription);
            Yaml yaml = new Yaml(constructor);

            // Only one document is read from the stream, and the result is cast to the caller's
            // type.
            return yaml.load(inputStream);
        } catch (FileNotFoundException exception) {
            // FileNotFoundException is an IOException, so this catch has to stay ahead of the
            // generic one to keep its own message.
            throw new IllegalStateException("TrustStore config " + configYaml.getAbsolutePath() + " not found: " + exception.getMessage(), exception);
        } catch(SecurityException exception) {
            throw new IllegalStateException("Security error loading yaml config at \"" + configYaml.getAbsolutePath() + "\": " + exception.getMessage(), exception);
        } catch (IOException exception) {
            throw new IllegalStateException("TrustStore config " + configYaml.getAbsolutePath() + " could not be closed: " + exception.getMessage(), exception);
        }
    }
}
