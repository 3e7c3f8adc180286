/*
 * Loads component configs from YAML into ComponentConfig, writes them back as YAML, and converts
 * old flat properties files into the same model. loadOldConfig is the conversion path. It loads
 * the properties and copies each known key into the nested ComponentConfig sections. It uses
 * private helpers to gather indexed "prefix[i].field" elements, group alternative names by type
 * and build the subject X.500 name. Mandatory values that are missing or unsupported stop the
 * conversion with IllegalArgumentException, while numbers that cannot be parsed are logged and
 * skipped.
 */
package org.meltelin.pki.trustengine.config.compconf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.meltelin.pki.trustengine.config.compconf.fragment.extension.AuthorityInformationAccessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class ComponentConfigLoader {

    private static final Logger LOG = LoggerFactory.getLogger(ComponentConfigLoader.class);

    /**
     * Builds the name in three stages: first the RDNs parsed from a full DN string under the bare
     * prefix key, then one RDN per "prefix.attr" key in case-insensitive key order, then the
     * "prefix.cn" value last. For prefix "subject" and the keys subject.ou[1], subject.O and
     * subject.cn, the order is O, OU, then CN. Absent keys add nothing, so the builder can come
     * back empty.
     */
    private static X500NameBuilder createOldNameBuilder(final String prefix, final Properties oldConfig) {
        final X500NameBuilder nameBuilder = new X500NameBuilder();

        String subjectString = oldConfig.getProperty(prefix);
        if (subjectString != null) {
            // A multi-valued RDN is kept as one combined RDN rather than split into several, so a
            // value like CN=x+OU=y stays a single RDN.
            final RDN[] rdns = BCStyle.INSTANCE.fromString(subjectString);
            for (final RDN rdn : rdns) {
                if (rdn.isMultiValued()) {
                    nameBuilder.addMultiValuedRDN(rdn.getTypesAndValues());
                } else {
                    nameBuilder.addRDN(rdn.getFirst());
                }
            }
        }

        // Properties keys have no fixed iteration order, so sorting makes the RDN order repeatable
        // from run to run.
        final List<String> sortedKeys = new ArrayList<>(oldConfig.stringPropertyNames());
        sortedKeys.sort(String.CASE_INSENSITIVE_ORDER);

        for (final String attributeKey : sortedKeys) {
            // prefix.cn is left to the last block, so it is added once, last.
            if (!attributeKey.startsWith(prefix + ".") || attributeKey.equals(prefix + ".cn")) {
                continue;
            }

            String attributeName = attributeKey.substring(prefix.length() + 1);
            // Stripping the index lets one attribute be given several times, e.g. subject.ou[0]
            // and subject.ou[1] each become a separate OU RDN.
            if (attributeName.contains("[")) {
                // assume that postfix "[i]" is present to support multivalued DN elements
                attributeName = attributeName.substring(0, attributeName.indexOf("["));
            }

            // The remaining key text is looked up as an attribute name in BCStyle's table, e.g.
            // "ou" maps to the organizational unit OID.
            final ASN1ObjectIdentifier oid = BCStyle.INSTANCE.attrNameToOID(attributeName);
            nameBuilder.addRDN(oid, oldConfig.getProperty(attributeKey));
        }

        String componentCN = oldConfig.getProperty(prefix + ".cn");
        if (componentCN == null) {
            LOG.info("Missing main common name specification in old config. Ignoring this.");
        } else {
            nameBuilder.addRDN(BCStyle.CN, componentCN);
        }

        return nameBuilder;
    }

    private static X500Name createOldSubjectName(final Properties oldConfig) {
        return createOldNameBuilder("subject", oldConfig).build();
    }

    /**
     * Writes compConf to outFile as block-style YAML with a two-space indent, replacing any
     * content the file already had.
     */
    public static void dumpYaml(ComponentConfig compConf, File outFile) {
        final Constructor constructor = new Constructor(ComponentConfig.class);
        final TypeDescription configDescription = new TypeDescription(ComponentConfig.class);
        constructor.addTypeDescription(configDescription);
        final Representer compConfRepresenter = new Representer();
        compConfRepresenter.addTypeDescription(configDescription);
        // Tagging ComponentConfig as a plain map keeps a Java class tag off the root, so the
        // output reads like a hand-written config that loadConfig can map back with loadAs.
        compConfRepresenter.addClassTag(ComponentConfig.class, Tag.MAP);
        final DumperOptions options = new DumperOptions();
        options.setPrettyFlow(false);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setIndicatorIndent(1);

        // A write failure is thrown, so the caller does not take a missing or partial file for a
        // converted config.
        try (FileWriter writer = new FileWriter(outFile)) {
            final Yaml yamlDumper = new Yaml(compConfRepresenter, options);
            yamlDumper.dump(compConf, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Dumping Yaml to " + outFile.getAbsolutePath() + " failed.", e);
        }
    }

    /**
     * Groups non-blank alternative names by the text after the last dot of each key that starts
     * with "cert.name", so "cert.name[0].dns" lands in the "dns" list. Blank values are dropped,
     * and any other suffix aborts with IllegalArgumentException. Types that do not appear in the
     * file get no map entry. Because Properties keys have no order, the values in a list are not
     * in file order.
     */
    private static Map<String, List<String>> getOldAlternativeNames(final Properties oldConfig) {
        final String prefix = "cert.name";

        // alternative name values grouped by name type
        final Map<String, List<String>> sanNamesByType = new HashMap<>();

        Set<String> validTypes = new HashSet<>();
        validTypes.add("dns");
        validTypes.add("directory");
        validTypes.add("ip");
        validTypes.add("other");

        for (final Object key : oldConfig.keySet()) {
            final String attributeKey = String.valueOf(key);
            if (!attributeKey.startsWith(prefix)) {
                continue;
            }

            final String nameTypeString = attributeKey.substring(attributeKey.lastIndexOf(".") + 1);
            final String nameValue = oldConfig.getProperty(attributeKey);

            if (validTypes.contains(nameTypeString)) {
                if (StringUtils.isNotBlank(nameValue)) {
                    sanNamesByType.computeIfAbsent(nameTypeString, k -> new ArrayList<>()).add(nameValue);
                }
            } else {
                throw new IllegalArgumentException(String.format("Alternative name '%s' not supported.", nameTypeString));
            }
        }

        return sanNamesByType;
    }

    /**
     * Returns each distinct element prefix of the indexed keys, cut after the last "]", so
     * "x[0].type" and "x[0].uri" both yield "x[0]" once. The set removes duplicates, and its order
     * follows Properties key iteration, not the index numbers.
     */
    private static Set<String> getOldArrayKeys(final String prefix, final Properties oldConfig) {
        final Set<String> keys = new LinkedHashSet<>();

        for (final Object key : oldConfig.keySet()) {
            final String attributeKey = String.valueOf(key);
            if (!attributeKey.startsWith(prefix + "[")) {
                continue;
            }

            final String elementPrefix = attributeKey.substring(0, attributeKey.lastIndexOf("]") + 1);
            keys.add(elementPrefix);
        }

        return keys;
    }

    /**
     * Turns each cert.authority.information.access[i] element into one entry. Its .type and .uri
     * must both be non-blank, and the type must be "ocsp" or "issuer", or an
     * IllegalArgumentException is thrown. When no element exists it returns null rather than an
     * empty list, and loadOldConfig checks for that null before adding.
     */
    private static List<AuthorityInformationAccessInfo> getOldAuthorityInformationAccess(final Properties oldConfig) {
        final List<AuthorityInformationAccessInfo> list = new ArrayList<>();

        final Set<String> keys = getOldArrayKeys("cert.authority.information.access", oldConfig);
        for (final String elementPrefix : keys) {
            final String typeKey = elementPrefix + ".type";
            final String type = getOldMandatoryProperty(typeKey, oldConfig);
            final String uriKey = elementPrefix + ".uri";
            final String uri = getOldMandatoryProperty(uriKey, oldConfig);

            final AuthorityInformationAccessInfo accessInfo = new AuthorityInformationAccessInfo();
            if (type != null && (type.equals("ocsp") || type.equals("issuer"))) {
                accessInfo.setType(type);
                accessInfo.setUri(uri);
            } else {
                throw new IllegalArgumentException(String.format("Value '%s' not supported for '%s'. Supported values are 'ocsp' or 'issuer'.", type, typeKey));
            }

            list.add(accessInfo);
        }

        if (list.isEmpty()) {
            return null;
        } else {
            return list;
        }
    }

    /**
     * Collects the mandatory .uri of each cert.crl.distribution.point[i] element. With no such
     * keys it returns null, which loadOldConfig passes unchanged to setFullName.
     */
    private static List<String> getOldCrlDistributionPoints(final Properties oldConfig) {
        final List<String> list = new ArrayList<>();

        final Set<String> keys = getOldArrayKeys("cert.crl.distribution.point", oldConfig);
        for (final String dpPrefix : keys) {
            final String uriKey = dpPrefix + ".uri";
            final String uri = getOldMandatoryProperty(uriKey, oldConfig);
            list.add(uri);
        }

        if (list.isEmpty()) {
            return null;
        } else {
            return list;
        }
    }

    /**
     * Missing values and blank ones (empty or whitespace only) are both rejected, so callers get
     * either a non-blank value or an IllegalArgumentException.
     */
    private static String getOldMandatoryProperty(String key, Properties oldConfig) {
        final String value = getOldProperty(key, oldConfig);
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(String.format("The property '%s' must be defined.", key));
        }
        return value;
    }

    private static String getOldProperty(String key, Properties oldConfig) {
        return oldConfig.getProperty(key);
    }

    /**
     * Parses the YAML file straight into a ComponentConfig and reports file-access problems as
     * IllegalStateException, with the absolute path in the message.
     */
    public static ComponentConfig loadConfig(final File configYaml) {
        LOG.info("Loading config file \"" + configYaml.getAbsolutePath() + "\".");
        final Constructor constructor = new Constructor(ComponentConfig.class);
        final TypeDescription configDescription = new TypeDescription(ComponentConfig.class);
        constructor.addTypeDescription(configDescription);
        final Yaml yaml = new Yaml(constructor);
        ComponentConfig config;
        try (InputStream inputStream = new FileInputStream(configYaml)) {
            // loadAs reads straight into ComponentConfig. YAML syntax or mapping errors escape as
            // SnakeYAML runtime exceptions, and only a missing file, a failed close or a
            // SecurityException is wrapped.
            config = yaml.loadAs(inputStream, ComponentConfig.class);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Component config " + configYaml.getAbsolutePath()
                    + " not found: " + e.getMessage(), e);
        } catch (SecurityException e) {
            throw new IllegalStateException("Security error loading yaml config at \""
                    + configYaml.getAbsolutePath() + "\": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("Component config " + configYaml.getAbsolutePath()
                    + " could not be closed: " + e.getMessage(), e);
        }
        return config;
    }

    /**
     * Builds a new ComponentConfig by copying each known old key into its nested section. A
     * missing plain string key is copied as null, and a number that cannot be parsed only logs a
     * warning. An unsupported alternative name type or an incomplete AIA or CRL element stops the
     * conversion with IllegalArgumentException. componentName is used only in log and error
     * messages.
     */
    public static ComponentConfig loadOldConfig(final File propertiesFile, String componentName) {
        LOG.info("Converting old config file of component \"" + componentName + "\" to new config format.");
        ComponentConfig config = new ComponentConfig();

        final Properties propertiesConfig = PropertyUtils.loadPropertyFile(propertiesFile);

        // cert type
        config.getCert().setType(propertiesConfig.getProperty("cert.type"));

        String usageIntString = propertiesConfig.getProperty("cert.usage");
        // A blank value counts as unset, so an empty cert.usage falls through to the type-based
        // default below.
        if (StringUtils.isNotBlank(usageIntString)) {
            try {
                config.getCert().getExtensions().getKeyUsage().setUsage(Integer.parseInt(usageIntString));
            } catch (NumberFormatException e) {
                LOG.warn("Key Usage integer in component " + componentName + " could not be parsed. Ignoring.");
            }
        } else {
            // usage was not set explicitly, try to derive it from the cert type
            switch (config.getCert().getTypeAsEnum()) {
                case TLS:
                    config.getCert().getExtensions().getKeyUsage().setUsage(OldConfigConstants.DEFAULT_KEYUSAGE_TLS);
                    break;
                case CA:
                case ISSUER:
                    config.getCert().getExtensions().getKeyUsage().setUsage(OldConfigConstants.DEFAULT_KEYUSAGE_ISSUER);
                    break;
                case TOKEN_ISSUER:
                    config.getCert().getExtensions().getKeyUsage().setUsage(OldConfigConstants.DEFAULT_KEYUSAGE_TOKEN_ISSUER);
                    break;
                default:
                    LOG.warn("Could not transfer Key Usage override from old config due to unknown cert type. Ignoring.");
                    break;
            }
        }

        final String oldPurposes = getOldProperty("cert.purpose", propertiesConfig);
        if (oldPurposes != null) {
            // Each comma-separated purpose is trimmed, so "A, B" becomes ["A", "B"]; an empty
            // value yields a single empty entry.
            String[] split = oldPurposes.split(",");
            for (int i = 0; i < split.length; i++) {
                split[i] = split[i].trim();
            }
            config.getCert().getExtensions().getExtendedKeyUsage().setPurpose(Arrays.asList(split));
        }

        final String selfSignedString = propertiesConfig.getProperty("cert.selfsigned");
        if (selfSignedString != null) {
            // Only the exact lowercase strings "true" and "false" are accepted. A value such as
            // "TRUE" or "yes" is logged, and the flag stays as the new config had it.
            switch (selfSignedString) {
                case "true":
                    config.getCert().setSelfSigned(true);
                    break;
                case "false":
                    config.getCert().setSelfSigned(false);
                    break;
                default:
                    LOG.warn("Old config of component " + componentName
                            + " contains invalid value for \"cert.selfsigned\".");
                    break;
            }
        } else {
            // not specified in old config
            config.getCert().setSelfSigned(null);
        }

        final String validFromString = propertiesConfig.getProperty("cert.valid.from");
        final String validToString = propertiesConfig.getProperty("cert.valid.to");
        final String validMonthsString = propertiesConfig.getProperty("cert.valid.months");
        // Validity values are copied as raw strings without parsing, so a malformed date or month
        // count is not caught during conversion.
        config.getCert().getValidity().setFrom(validFromString);
        config.getCert().getValidity().setTo(validToString);
        config.getCert().getValidity().setMonths(validMonthsString);

        config.getSignature().setAlgorithm(propertiesConfig.getProperty("cert.signature.algorithm"));

        final String chainLengthString = propertiesConfig.getProperty("cert.chain.length");
        // A missing key also lands in the catch, because Integer.parseInt(null) throws
        // NumberFormatException, so an absent chain length only logs a warning.
        try {
            config.getCert().getExtensions().getBasicConstraints().setPathLenConstraint(Integer.parseInt(chainLengthString));
        } catch (NumberFormatException e) {
            LOG.warn("Certificate chain length integer of component " + componentName
                    + " could not be parsed. Ignoring for conversion.");
        }

        // alternative names
        final Map<String, List<String>> altNamesByType = getOldAlternativeNames(propertiesConfig);
        // Each type's values are appended to the matching subject alternative name list.
        // getOldAlternativeNames only creates keys for its four accepted types, so values from it
        // never reach the default branch.
        for (Map.Entry<String, List<String>> altNamesEntry: altNamesByType.entrySet()) {
            if (altNamesEntry.getValue() != null) {
                switch (altNamesEntry.getKey()) {
                    case "dns": {
                        config.getCert().getExtensions().getSubjectAlternativeName()
                                .getDns().addAll(altNamesEntry.getValue());
                        break;
                    }
                    case "directory": {
                        config.getCert().getExtensions().getSubjectAlternativeName()
                                .getDirectory().addAll(altNamesEntry.getValue());
                        break;
                    }
                    case "ip": {
                        config.getCert().getExtensions().getSubjectAlternativeName()
                                .getIp().addAll(altNamesEntry.getValue());
                        break;
                    }
                    case "other": {
                        config.getCert().getExtensions().getSubjectAlternativeName()
                                .getOther().addAll(altNamesEntry.getValue());
                        break;
                    }
                    default:
                        throw new IllegalStateException(String.format("Impossible alt name type %s in component %s.",
                                altNamesEntry.getKey(), componentName));
                }
            }
        }

        // CRL distribution points
        final List<String> distPointStrings = getOldCrlDistributionPoints(propertiesConfig);
        config.getCert().getExtensions().getCrlDistributionPoints().setFullName(distPointStrings);

        // authority information access
        final List<AuthorityInformationAccessInfo> aiaInfos = getOldAuthorityInformationAccess(propertiesConfig);
        if (aiaInfos != null) {
            // addAll appends to the config's existing AIA list rather than replacing it.
            config.getCert().getExtensions().getAuthorityInformationAccess().addAll(aiaInfos);
        }

        // set subject property. Use RFC4519Style to ensure correctly escaped rdn
        X500Name subjectName = createOldSubjectName(propertiesConfig);
        X500NameStyle nameStyle = RFC4519Style.INSTANCE;

        // Each RDN is rendered as its own one-RDN name, giving one subject entry per RDN in
        // builder order, e.g. ["o=Example", "cn=svc"]. A multi-valued RDN stays a single entry
        // joined with "+".
        for (RDN rdn: subjectName.getRDNs()) {
            config.getSubject().add(nameStyle.toString(new X500Name(new RDN[]{rdn})));
        }

        String oldIssuerRef = propertiesConfig.getProperty("issuer.component");
        config.setIssuerRef(oldIssuerRef);

        try {
            // As with the chain length, a missing key.size reaches the catch through
            // parseInt(null) and leaves the key size untouched.
            config.getKeyPair().setSize(Integer.parseInt(propertiesConfig.getProperty("key.size")));
        } catch (NumberFormatException e) {
            LOG.warn("Key size from old certificate could not be parsed. Ignoring.");
        }
        config.getKeyPair().setAlgorithm(propertiesConfig.getProperty("key.algorithm"));

        return config;
    }
}
