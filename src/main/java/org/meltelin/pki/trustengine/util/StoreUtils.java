/*
 * Writes a key store to a file, creating missing parent directories and overwriting any existing
 * file, through a buffered stream.
 */
package org.meltelin.pki.trustengine.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.commons.io.FileUtils;

public class StoreUtils {

    public static void persistKeyStore(KeyStore keyStoreObject, File file, char[] password) throws GeneralSecurityException, IOException {
        FileUtils.forceMkdirParent(file);
        // Resources close in reverse order, so the buffered stream flushes into the file stream
        // before that stream is closed.
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStream out = new BufferedOutputStream(fos)) {
            // store needs a key store that has already been loaded or initialised; otherwise it
            // throws KeyStoreException.
            keyStoreObject.store(out, password);
        }
    }
}
