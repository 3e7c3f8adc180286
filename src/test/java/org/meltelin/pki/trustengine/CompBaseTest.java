/*
 * Tests that CompBase loads config/component.yaml from a component directory and fills unset
 * values with defaults, and that an unparsable validity date already fails in the constructor.
 */
package org.meltelin.pki.trustengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.meltelin.pki.trustengine.config.compconf.ComponentConfig;

class CompBaseTest {

    @TempDir
    File dir;

    @Test
    void loadsConfigCompletedWithDefaults() throws IOException {
        // Only validity.from is set, so every other value checked below comes from the defaults.
        Trees.write(dir, "config/component.yaml", "cert:\n  validity:\n    from: '2024-01-31'\n");

        ComponentConfig config = new CompBase(dir, "web").getConfig();

        // The default subject is CN= followed by the component name in upper case.
        assertEquals(List.of("CN=WEB"), config.getSubject());
        assertEquals("tls", config.getCert().getType());
        // 160 is the KeyUsage bit mask digitalSignature (128) plus keyEncipherment (32).
        assertEquals(160, config.getCert().getExtensions().getKeyUsage().getUsage());
        assertEquals(List.of("Client-Authentication", "Server-Authentication"),
                config.getCert().getExtensions().getExtendedKeyUsage().getPurpose());
        // With no end date given, to becomes from plus 36 months.
        assertEquals(LocalDate.parse("2024-01-31").plusMonths(36).toString(), config.getCert().getValidity().getTo());
        assertEquals("SHA256withRSA", config.getSignature().getAlgorithm());
        assertEquals("RSA", config.getKeyPair().getAlgorithm());
        assertEquals(2048, config.getKeyPair().getSize());
    }

    @Test
    void lowerCaseCnSuppressesTheDefaultCn() throws IOException {
        // A lower-case cn still counts as a CN, so no CN=CLIENT is added and the entry keeps its
        // case.
        Trees.write(dir, "config/component.yaml", "subject: [cn=Client One]\n");

        assertEquals(List.of("cn=Client One"), new CompBase(dir, "client").getConfig().getSubject());
    }

    @Test
    void unparsableValidityDateThrows() throws IOException {
        Trees.write(dir, "config/component.yaml", "cert: {validity: {from: tomorrow}}\n");

        // 'tomorrow' is not a yyyy-MM-dd date.
        assertThrows(IllegalArgumentException.class, () -> new CompBase(dir, "web"));
    }
}
