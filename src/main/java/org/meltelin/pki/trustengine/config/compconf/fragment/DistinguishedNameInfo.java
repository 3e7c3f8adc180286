package org.meltelin.pki.trustengine.config.compconf.fragment;

import java.util.ArrayList;

/**
 * Entries keep the order given. Nothing here parses or checks them.
 */
public class DistinguishedNameInfo extends ArrayList<String> {

    // simple extension of string list to map CN=some.hostname,.... to dn:
    //  subject:
    //    - CN=some.hostname.com
    //    - OU=some.departments.dept-1

}
