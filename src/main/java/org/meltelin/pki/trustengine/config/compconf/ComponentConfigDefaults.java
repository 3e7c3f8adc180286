/*
 * Completes a component configuration in place, filling missing values and keeping those already
 * present. It works through subject, certificate type, key usage, extended key usage, validity,
 * signature algorithm, basic constraints and key pair, in that order. The certificate type is
 * settled first because both usage defaults depend on it. The validity end date is derived from
 * the start date and month count filled just before it.
 */
package org.meltelin.pki.trustengine.config.compconf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.pki.trustengine.config.compconf.fragment.CertEnums;
import org.meltelin.pki.trustengine.config.compconf.fragment.DistinguishedNameInfo;

public class ComponentConfigDefaults {

    public static void completeWithDefaults(ComponentConfig config, String componentName) {
        if (componentName == null) {
            // A null name still yields a CN default, UNKNOWN.
            componentName = "UNKNOWN";
        }

        // subject

        if (config.getSubject() == null) {
            config.setSubject(new DistinguishedNameInfo());
        }

        // Any existing CN entry, whatever its value and the case of "CN", suppresses the default.
        // Component "web" gets "CN=WEB".
        if (config.getSubject().stream().noneMatch(s -> StringUtils.startsWithIgnoreCase(s, "CN="))) {
            final String defaultComponentCN = componentName.toUpperCase();
            config.getSubject().add("CN=" + defaultComponentCN);
        }

        // cert

        if (config.getCert().getTypeAsEnum() == null) {
            config.getCert().setType("tls");
        }

        // Stays null for any type outside the four cases, and the check below then turns it into a
        // key usage of 0.
        Integer defaultKeyUsage = null;
        switch (config.getCert().getTypeAsEnum()) {
            case CA:
                // The issuer default is 2 | 4 | 32 | 128 = 166; the token issuer and TLS get
                // 128 | 32 = 160.
                defaultKeyUsage = OldConfigConstants.DEFAULT_KEYUSAGE_ISSUER;
                break;
            case ISSUER:
                defaultKeyUsage = OldConfigConstants.DEFAULT_KEYUSAGE_ISSUER;
                break;
            case TOKEN_ISSUER:
                defaultKeyUsage = OldConfigConstants.DEFAULT_KEYUSAGE_TOKEN_ISSUER;
                break;
            case TLS:
                defaultKeyUsage = 128 | 32;
                break;
        }

        // An explicit usage, including 0, is kept.
        if (config.getCert().getExtensions().getKeyUsage().getUsage() == null) {
            if (defaultKeyUsage != null) {
                config.getCert().getExtensions().getKeyUsage().setUsage(defaultKeyUsage);
            } else {
                config.getCert().getExtensions().getKeyUsage().setUsage(0);
            }
        }

        ArrayList<String> defaultKeyPurpose = new ArrayList<>();
        // Only TLS certificates with no purposes get server and client authentication; other types
        // keep their empty or null purpose list.
        if ((config.getCert().getExtensions().getExtendedKeyUsage().getPurpose() == null ||
                config.getCert().getExtensions().getExtendedKeyUsage().getPurpose().size() == 0) &&
                config.getCert().getTypeAsEnum() == CertEnums.Type.TLS) {

            defaultKeyPurpose.add(OldConfigConstants.PURPOSE_SERVER_AUTHENTICATION);
            defaultKeyPurpose.add(OldConfigConstants.PURPOSE_CLIENT_AUTHENTICATION);
            config.getCert().getExtensions().getExtendedKeyUsage().setPurpose(defaultKeyPurpose);
        }

        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (StringUtils.isBlank(config.getCert().getValidity().getFrom())) {
            // Today's date in ISO local form matches the yyyy-MM-dd pattern parsed below, so a
            // defaulted start always parses.
            config.getCert().getValidity().setFrom(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE));
        }

        if(StringUtils.isBlank(config.getCert().getValidity().getMonths())) {
            config.getCert().getValidity().setMonths(Integer.toString(OldConfigConstants.DEFAULT_VALIDITY_IN_MONTHS));
        }

        // An explicit end date is kept as given, even if it disagrees with from and months.
        if (StringUtils.isBlank(config.getCert().getValidity().getTo())) {
            // derive the end date from the start date and the validity in months

            final Calendar beginCalendar = Calendar.getInstance();
            try {
                beginCalendar.setTime(simpleDateFormat.parse(config.getCert().getValidity().getFrom().trim()));
            } catch (ParseException e) {
                // date parsing failure, abort
                throw new IllegalArgumentException("Validity dateFrom could not be parsed. " +
                        "Expecting 'yyyy-MM-dd' formatted date.", e);
            }

            final Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(beginCalendar.getTime());
            if (StringUtils.isNotBlank(config.getCert().getValidity().getMonths())) {
                try {
                    // Month addition keeps the day of month where it can and clamps it to the last
                    // day of a shorter target month, so 12 months lands on the same day a year
                    // later. A non-numeric count throws IllegalStateException naming the
                    // component.
                    endCalendar.add(Calendar.MONTH, Integer.parseInt(config.getCert().getValidity().getMonths()));
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("Invalid value in validity months of component " +
                            componentName + ".", e);
                }
            }

            config.getCert().getValidity().setTo(simpleDateFormat.format(endCalendar.getTime()));
        }

        // signature

        if (StringUtils.isBlank(config.getSignature().getAlgorithm())) {
            config.getSignature().setAlgorithm(OldConfigConstants.DEFAULT_SIGNING_ALGORITHM);
        }

        // extensions

        if (config.getCert().getExtensions().getBasicConstraints().getPathLenConstraint() == null) {
            // Applies to every certificate type, CA and issuer included.
            config.getCert().getExtensions().getBasicConstraints().setPathLenConstraint(0);
        }

        // keyPair

        if (config.getKeyPair().getSize() == null) {
            config.getKeyPair().setSize(OldConfigConstants.DEFAULT_KEY_SIZE);
        }

        if (config.getKeyPair().getAlgorithm() == null) {
            config.getKeyPair().setAlgorithm(OldConfigConstants.DEFAULT_KEY_ALGORITHM);
        }
    }
}
