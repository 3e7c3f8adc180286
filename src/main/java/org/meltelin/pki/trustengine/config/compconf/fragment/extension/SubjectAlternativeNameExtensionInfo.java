/*
 * Holds the subject alternative names a component's config asks for, as five string lists, one per
 * kind of name. Because each list starts empty rather than null, callers can iterate or add
 * without a null check, but a setter may still store null.
 */
package org.meltelin.pki.trustengine.config.compconf.fragment.extension;

import java.util.ArrayList;
import java.util.List;

public class SubjectAlternativeNameExtensionInfo {

    /**
     * Every list starts empty, and the getters hand out the live list.
     */
    private List<String> dns = new ArrayList<>();

    private List<String> directory = new ArrayList<>();

    private List<String> ip = new ArrayList<>();

    private List<String> other = new ArrayList<>();

    private List<String> rfc822Name = new ArrayList<>();

    public List<String> getDns() {
        return dns;
    }

    public void setDns(List<String> dns) {
        this.dns = dns;
    }

    public List<String> getDirectory() {
        return directory;
    }

    public void setDirectory(List<String> directory) {
        this.directory = directory;
    }

    public List<String> getIp() {
        return ip;
    }

    public void setIp(List<String> ip) {
        this.ip = ip;
    }

    public List<String> getOther() {
        return other;
    }

    public void setOther(List<String> other) {
        this.other = other;
    }

    public List<String> getRfc822Name() {
        return rfc822Name;
    }

    public void setRfc822Name(List<String> rfc822Name) {
        this.rfc822Name = rfc822Name;
    }

}
