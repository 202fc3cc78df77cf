/*
 * Process-wide singleton holding the SDK's runtime settings and bookkeeping timestamps: feature
 * flags, flush interval and bulk size, the SSL socket factory, hosts, a screenshot listener and
 * JSON property objects. Setters store values as given, except that the two flush setters raise
 * low values to a minimum and the realtime and batch setters switch each other off. The log flag
 * is static, so it lives outside the instance even though it is set through it.
 */
package com.netease.mobidroid;

import com.netease.mobidroid.common.Logger;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class DAConfig {
    public static final String TAG = "DA.DAConfig";
    /**
     * Flush defaults are a 15 s interval and 100 entries per bulk; MIN_FLUSH_INTERVAL_MS is the
     * lowest interval setFlushInterval accepts.
     */
    private static final long DEFAULT_FLUSH_INTERVAL_MS = 15000; // 15s
    private static final int DEFAULT_FLUSH_BULK_SIZE = 100;
    public static final long MIN_FLUSH_INTERVAL_MS = 1000; // 1s

    private long flushIntervalMs = DEFAULT_FLUSH_INTERVAL_MS;
    private int flushBulkSize = DEFAULT_FLUSH_BULK_SIZE;

    private boolean autoTrackEnabled; // default false
    private boolean dataCollectionEnabled; // default false
    private String debugMode;
    private String debugType;
    private SSLSocketFactory sslSocketFactory;
    private static boolean logEnabled; // default false
    private boolean pageTrackEnabled;

    private boolean realtimeEnabled = false;
    private boolean logToConsole = false;
    private boolean batchEnabled = false;

    private boolean flushIntervalSet = true;
    private boolean flushBulkSizeSet = true;

    private boolean dataPersistEnabled = true;
    // remote debug
    private boolean remoteDebugEnabled = true;

    private String serverHost;
    private String visualHost;
    public DATracker.OnScreenShotGrantListener screenShotGrantListener;

    private boolean abTestEnabled = false;

    private JSONObject superProperties;
    private JSONObject commonProperties;

    private boolean visualEditorEnabled;
    private boolean sdkEnabled;

    /**
     * Each timestamp stays 0 until a caller records one with the matching setter.
     */
    private long lastUploadTime = 0;
    private long lastPersistTime = 0;
    private long lastFlushTime = 0;
    private long lastExitTime = 0;

    /**
     * The JVM creates INSTANCE the first time getInstance touches this holder class, and class
     * initialization runs only once, so the single instance is created once.
     */
    private static class InstanceHolder {
        private static final DAConfig INSTANCE = new DAConfig();
    }

    public static DAConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DAConfig() {
        try {
            // Passing null for the key managers, trust managers and random source makes SSLContext
            // use the installed defaults.
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (final GeneralSecurityException e) {
            Logger.warn("DAConfig.Conf",
                    "System has no SSL support. Built-in events editor will not be available",
                    e);
            // When TLS is unavailable, the factory is left null; getSslSocketFactory returns null
            // until setSslSocketFactory supplies one.
            sslSocketFactory = null;
        }
    }

    public void setAutoTrackEnabled(boolean autoTrackEnabled) {
        this.autoTrackEnabled = autoTrackEnabled;
    }

    public boolean isAutoTrackEnabled() {
        return autoTrackEnabled;
    }


    public boolean isDataCollectionEnabled() {
        return dataCollectionEnabled;
    }

    public void setDataCollectionEnabled(boolean dataCollectionEnabled) {
        this.dataCollectionEnabled = dataCollectionEnabled;
    }

    /**
     * The app key is kept in the field debugMode and the app secret in debugType. These getter and
     * setter pairs are the only code here that reads or writes those two fields.
     */
    public void setAppKey(final String debugMode) {
        this.debugMode = debugMode;
    }

    public String getAppKey() {
        return debugMode;
    }

    public void setAppSecret(final String debugType) {
        this.debugType = debugType;
    }

    public String getAppSecret() {
        return debugType;
    }

    /**
     * Writes the static field, so the value is held by the class rather than by the instance.
     */
    public synchronized void setLogEnabled(final boolean enable) {
        DAConfig.logEnabled = enable;
    }

    public boolean isLogEnabled() {
        return DAConfig.logEnabled;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public synchronized void setSslSocketFactory(final SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Values below 1000 ms are raised to 1000 ms and larger values are kept: for example, 500
     * becomes 1000 and 20000 stays 20000.
     */
    public synchronized void setFlushInterval(final long millis) {
        if (millis < MIN_FLUSH_INTERVAL_MS) {
            flushIntervalMs = MIN_FLUSH_INTERVAL_MS;
            Logger.info(TAG, String.format("FlushInterval shoul not be less than %d ms. The SDK will set FlushInterval to default value: %d ms.",
                    DEFAULT_FLUSH_INTERVAL_MS, DEFAULT_FLUSH_INTERVAL_MS));
        } else {
            flushIntervalMs = millis;
        }
        flushIntervalSet = true;
    }

    /**
     * Values below 100 are raised to 100 and there is no upper bound: for example, 40 becomes 100
     * and 250 stays 250.
     */
    public synchronized void setFlushBulkSize(final int bulkSize) {
        if (bulkSize < DEFAULT_FLUSH_BULK_SIZE) {
            flushBulkSize = DEFAULT_FLUSH_BULK_SIZE;
            Logger.info(TAG, String.format("FlushBulkSize shoul not be less than %d entries. The SDK will set FlushBulkSize to default value: %d entries.",
                    DEFAULT_FLUSH_BULK_SIZE, DEFAULT_FLUSH_BULK_SIZE));
        } else {
            flushBulkSize = bulkSize;
        }
        flushBulkSizeSet = true;
    }

    public long getFlushInterval() {
        return flushIntervalMs;
    }

    public int getFlushBulkSize() {
        return flushBulkSize;
    }

    public synchronized void setDataPersistEnabled(final boolean enabled) {
        dataPersistEnabled = enabled;
    }

    public boolean isDataPersistEnabled() {
        return dataPersistEnabled;
    }

    public synchronized void setLogToConsole(final boolean enabled) {
        logToConsole = enabled;
    }

    /**
     * Turning realtime on turns batch off, but turning it off leaves batch unchanged. Through
     * these two setters both flags can be false, but never both true.
     */
    public synchronized void setRealtimeEnabled(final boolean enabled) {
        realtimeEnabled = enabled;
        if (enabled) {
            batchEnabled = false;
        }
    }

    public boolean isRealtimeEnabled() {
        return realtimeEnabled;
    }

    public boolean isLogToConsole() {
        return logToConsole;
    }

    /**
     * Mirrors setRealtimeEnabled: enabling batch clears realtime.
     */
    public synchronized void setBatchEnabled(final boolean enabled) {
        batchEnabled = enabled;
        if (enabled) {
            realtimeEnabled = false;
        }
    }

    public boolean isBatchEnabled() {
        return batchEnabled;
    }

    public boolean isFlushIntervalSet() {
        return flushIntervalSet;
    }

    public boolean isFlushBulkSizeSet() {
        return flushBulkSizeSet;
    }

    /**
     * Verbosity is kept in Logger; no field in this class records it.
     */
    public synchronized void setVerboseLogging(final boolean enabled) {
        Logger.setVerbose(enabled);
    }

    public boolean isRemoteDebugEnabled() {
        return remoteDebugEnabled;
    }

    public void setRemoteDebugEnabled(final boolean enabled) {
        remoteDebugEnabled = enabled;
    }

    public boolean isPageTrackEnabled() {
        return pageTrackEnabled;
    }

    public void setPageTrackEnabled(final boolean enabled) {
        pageTrackEnabled = enabled;
    }

    public void setVisualEditorEnabled(final boolean visualEditorEnabled) {
        this.visualEditorEnabled = visualEditorEnabled;
    }

    public boolean isVisualEditorEnabled() {
        return visualEditorEnabled;
    }

    public String getServerHost() {
        return serverHost;
    }

    /**
     * Setting a server host also turns page tracking on, overriding an earlier
     * setPageTrackEnabled(false). Call setPageTrackEnabled afterwards to turn it off again.
     */
    public void setServerHost(final String serverHost) {
        this.serverHost = serverHost;
        this.pageTrackEnabled = true;
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public void setSdkEnabled(final boolean sdkEnabled) {
        this.sdkEnabled = sdkEnabled;
    }

    public void setVisualHost(final String host) {
        this.visualHost = host;
    }

    public String getVisualHost() {
        return visualHost;
    }

    public DATracker.OnScreenShotGrantListener getScreenShotGrantListener() {
        return screenShotGrantListener;
    }

    public void setScreenShotGrantListener(final DATracker.OnScreenShotGrantListener listener) {
        this.screenShotGrantListener = listener;
    }

    public boolean isAbTestEnabled() {
        return abTestEnabled;
    }

    public JSONObject getSuperProperties() {
        return superProperties;
    }

    /**
     * Keeps the caller's JSONObject reference, so later changes the caller makes to that object
     * show through getSuperProperties.
     */
    public void setSuperProperties(final JSONObject properties) {
        superProperties = properties;
    }

    public JSONObject getCommonProperties() {
        return commonProperties;
    }

    public void setCommonProperties(final JSONObject commonProperties) {
        this.commonProperties = commonProperties;
    }

    private JSONArray experiments;

    public void setExperiments(JSONArray experiments) {
        this.experiments = experiments;
    }

    public JSONArray getExperiments() {
        return experiments;
    }

    public synchronized void setAbTestEnabled(final boolean enabled) {
        abTestEnabled = enabled;
    }

    public long getLastUploadTime() {
        return lastUploadTime;
    }

    public synchronized void setLastUploadTime(final long lastUploadTime) {
        this.lastUploadTime = lastUploadTime;
    }

    public long getLastPersistTime() {
        return lastPersistTime;
    }

    public synchronized void setLastPersistTime(final long lastPersistTime) {
        this.lastPersistTime = lastPersistTime;
    }

    public long getLastFlushTime() {
        return lastFlushTime;
    }

    public synchronized void setLastFlushTime(final long lastFlushTime) {
        this.lastFlushTime = lastFlushTime;
    }

    public long getLastExitTime() {
        return lastExitTime;
    }

    public synchronized void setLastExitTime(final long lastExitTime) {
        this.lastExitTime = lastExitTime;
    }
}
