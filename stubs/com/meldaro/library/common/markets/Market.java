// Replacement for the maker's own common library (com.meldaro.library.common), which is not fetched.
package com.meldaro.library.common.markets;

/**
 * The store an app build is published in, with the addresses of an app's page there.
 */
public enum Market {
    GOOGLE_PLAY("market://details?id=", "https://play.google.com/store/apps/details?id=");

    private final String appUriPrefix;
    private final String webUrlPrefix;

    Market(String appUriPrefix, String webUrlPrefix) {
        this.appUriPrefix = appUriPrefix;
        this.webUrlPrefix = webUrlPrefix;
    }

    /**
     * The page of the package in the store app.
     */
    public String getAppUri(String packageName) {
        return appUriPrefix + packageName;
    }

    /**
     * The same page in a browser, for devices without the store app.
     */
    public String getWebUrl(String packageName) {
        return webUrlPrefix + packageName;
    }
}
