/*
 * Splits a language definition of the form "path/master" into a path and a server master name, and
 * pairs it with a locale. Equality and hashing use only the locale.
 */
package com.zalvaren.cityguide.util;

import java.util.Locale;

/**
 * Internal use!
 * represents a used language. e.g. "en"
 */
public class ApplicationLanguage {

    private String serverMaster = "";
    private String languagePath = "";
    private Locale locale;

    public ApplicationLanguage(String languageDef, Locale locale) {
        serverMaster = languageDef;
        languagePath = "";
        // For example, "a/b" gives path "a" and master "b", while "en" keeps master "en" with an
        // empty path. Parts after a second slash are dropped.
        if (languageDef.contains("/")) {
            String[] tmp = languageDef.split("/");
            languagePath = tmp[0];
            serverMaster = tmp[1];
        }
        this.locale = locale;
    }

    public String getServerMasterWithPath() {
        return languagePath.length() > 0 ? languagePath + "/" + serverMaster : serverMaster;
    }

    public String getServerMaster() {
        return serverMaster;
    }

    public String getLanguagePath() {
        return languagePath;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof ApplicationLanguage) {
            ApplicationLanguage that = (ApplicationLanguage) o;
            // Two instances with the same locale but different paths or masters compare equal,
            // consistent with hashCode.
            return locale.equals(that.locale);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return locale.hashCode();
    }
}
