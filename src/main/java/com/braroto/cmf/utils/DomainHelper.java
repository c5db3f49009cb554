/*
 * Holds the start parameters for the service host in a process-wide object and derives the service
 * URLs from the root domain. init copies the values in; the URL getters and replaceUrlForG3 read
 * them.
 */
package com.braroto.cmf.utils;

import android.net.Uri;

import java.util.Map;

/**
 * Builds the URLs of the maker's services (scheduler, policy, reports, plugin upgrade) on one host,
 * the start parameter root_domain ("host[:port]"). Other start parameters: cibn=1 uses the CIBN
 * domain for LinkShell, test_upgrade=1 asks the test upgrade service, use_sv=1 its SV variant.
 * init must run before the first use.
 */
public final class DomainHelper {

    public static final String KEY_ROOT_DOMAIN = "root_domain";
    public static final String KEY_CIBN = "cibn";
    public static final String KEY_TEST_UPGRADE = "test_upgrade";
    public static final String KEY_USE_SV = "use_sv";

    /**
     * Created eagerly, so getInstance never returns null, even before init.
     */
    private static final DomainHelper sInstance = new DomainHelper();

    /**
     * The fields are volatile so values set by init on one thread are seen by getters on others.
     */
    private volatile String mRootDomain = "";
    private volatile boolean mUseCibnDomain;
    private volatile boolean mTestUpgrade;
    private volatile boolean mUseSv;

    private DomainHelper() {
    }

    public static void init(Map<String, String> params) {
        // A null map leaves every previous value unchanged; a non-null map overwrites all four
        // fields.
        if (params == null) {
            return;
        }
        String rootDomain = params.get(KEY_ROOT_DOMAIN);
        // The value is percent-decoded; for example, "host%3A8080" becomes "host:8080".
        sInstance.mRootDomain = rootDomain == null ? "" : Uri.decode(rootDomain);
        // Only the exact string "1" turns a flag on; "true" or "yes" leave it off.
        sInstance.mUseCibnDomain = "1".equals(params.get(KEY_CIBN));
        sInstance.mTestUpgrade = "1".equals(params.get(KEY_TEST_UPGRADE));
        sInstance.mUseSv = "1".equals(params.get(KEY_USE_SV));
    }

    public static DomainHelper getInstance() {
        return sInstance;
    }

    public boolean isUseCibnDomain() {
        return mUseCibnDomain;
    }

    public String getRootDomain() {
        return mRootDomain;
    }

    public boolean isTestUpgrade() {
        return mTestUpgrade;
    }

    public boolean isUseSv() {
        return mUseSv;
    }

    /**
     * Ends in '?': callers append "k=v" pairs.
     */
    public String getCmfPolicyUrl() {
        return getBaseUrl() + "/cmf/policy?";
    }

    /**
     * Ends in '?': callers append "k=v" pairs.
     */
    public String getPluginUpgradeUrl() {
        return getBaseUrl() + "/upgrade/check?";
    }

    /**
     * The scheduler's geo query; its JSON answer carries "geo".
     */
    public String getG3CnRUrl() {
        return getBaseUrl() + "/g3/cnr?format=1";
    }

    /**
     * The statistics receiver; the report kind and its query follow.
     */
    public String getReportUrl() {
        return getBaseUrl() + "/report/";
    }

    /**
     * Moves a download URL onto the root domain, where all the services are.
     */
    public String replaceUrlForG3(String url) {
        // With an empty URL or no root domain, the URL is returned unchanged.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(mRootDomain)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        return uri.buildUpon().encodedAuthority(mRootDomain).build().toString();
    }

    private String getBaseUrl() {
        return "http://" + mRootDomain;
    }
}
