package org.meltelin.pki.trustengine.config.compconf.fragment;

public class ValidityInfo {

    /**
     * Dates are kept as "yyyy-MM-dd" strings and months as a number string; nothing is parsed
     * here.
     */
    private String from = null;

    private String to = null;

    private String months = null;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMonths() {
        return months;
    }

    public void setMonths(String months) {
        this.months = months;
    }

}
