package org.meltelin.pki.trustengine.config.compconf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PropertyUtils.class);

    /**
     * An IOException is rethrown as Ant's unchecked BuildException. Properties.load(InputStream)
     * reads the file as ISO-8859-1 with escapes.
     */
    public static Properties loadPropertyFile(File file) {
        Properties properties = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            throw new BuildException(e);
        } finally {
            if (in != null) {
                FileUtils.close(in);
            }
        }
        return properties;
    }

    /**
     * Writes the contents of the properties to a file in the file system. This does
     * not write atomically. If writing the file fails, an attempt is made to delete it.
     *
     * @param properties The properties to write into the file.
     * @param file The file to write the properties into.
     * @param comment The comment to include in the new file.
     *
     * @throws IOException Raised in case of file system access issues.
     */
    public static void writeToFile(Properties properties, File file, String comment) throws IOException {
        // Serialising into memory first means a failure in store leaves the target file untouched.
        // The file is opened only once the full content exists.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            properties.store(baos, comment);
        } finally {
            baos.close();
        }

        try (OutputStream os = new FileOutputStream(file)) {
            os.write(baos.toByteArray());
        } catch (IOException ex) {
            // A partial file is removed before the original exception is rethrown, and a failed
            // deletion is not reported.
            FileUtils.getFileUtils().tryHardToDelete(file);
            throw ex;
        }
    }

}
