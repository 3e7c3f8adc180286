/*
 * Extends BouncyCastle's default X.500 name style so that the PKCS#9 email OID can be written and
 * parsed under the name "mail".
 */
package org.meltelin.pki.trustengine.custom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * {@link BCStyle} replacement with MAIL attribute instead of EmailAddress
 */
public class BCStyleExtended extends BCStyle {
    public static final ASN1ObjectIdentifier MAIL = PKCSObjectIdentifiers.pkcs_9_at_emailAddress;

    /**
     * Shared instance to pass to X500Name and its builders. The constructor is protected, so this
     * field is the usual way to get the style.
     */
    public static final X500NameStyle INSTANCE = new BCStyleExtended();

    protected BCStyleExtended() {
        // put replaces the symbol BCStyle already holds for this OID, so formatted names show
        // "mail=" for the email attribute.
        defaultSymbols.put(MAIL, "mail");
        // Adds "mail" as a parse key alongside the existing aliases. The key is lowercase because
        // BCStyle lowercases attribute names before lookup.
        defaultLookUp.put("mail", MAIL);
    }

}
