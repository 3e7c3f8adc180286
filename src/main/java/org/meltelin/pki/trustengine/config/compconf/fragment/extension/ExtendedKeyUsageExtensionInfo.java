/*
 * Keeps purposes in a set, so duplicates collapse; getPurpose returns them sorted ignoring case.
 */
package org.meltelin.pki.trustengine.config.compconf.fragment.extension;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtendedKeyUsageExtensionInfo {

    private final Set<String> purpose = new HashSet<>();

    public List<String> getPurpose() {
        // Copy into a fixed-size list: sorting works, adding throws, and edits don't reach the
        // set.
        List<String> purposeStrings = Arrays.asList(purpose.toArray(new String[0]));
        purposeStrings.sort(String::compareToIgnoreCase);
        return purposeStrings;
    }

    public void setPurpose(List<String> purposeStrings) {
        purpose.clear();
        purpose.addAll(purposeStrings);
    }
}
