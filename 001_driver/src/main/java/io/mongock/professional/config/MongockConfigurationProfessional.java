/*
 * Holds every setting a runner is built from: the inherited executor settings plus the licence
 * key, the enabled switch and the lock timings. It is a plain holder whose setters keep any value
 * as given, including zero or negative timings.
 */
package io.mongock.professional.config;

import io.mongock.professional.config.executor.ExecutorConfigurationProfessional;

/**
 * The whole configuration: the executors' settings, the licence key, whether runners are enabled and the lock
 * timings in milliseconds (held one minute, retried every second, given up after three minutes).
 */
public class MongockConfigurationProfessional extends ExecutorConfigurationProfessional {

    /**
     * Null until set; the runner builder passes it to the multi-runner, and the licence check
     * there refuses a null or blank key.
     */
    private String licenseKey;
    /**
     * Each tenant runner copies this once when it is built; when false, that runner logs and
     * returns without running the operation.
     */
    private boolean enabled = true;
    private long lockAcquiredForMillis = 60 * 1000L;
    /**
     * The Spring Data context test lowers this to 200 ms, with tries every 50 ms, so a second
     * acquire fails quickly rather than after three minutes.
     */
    private long lockQuitTryingAfterMillis = 3 * 60 * 1000L;
    private long lockTryFrequencyMillis = 1000L;

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getLockAcquiredForMillis() {
        return lockAcquiredForMillis;
    }

    public void setLockAcquiredForMillis(long lockAcquiredForMillis) {
        this.lockAcquiredForMillis = lockAcquiredForMillis;
    }

    public long getLockQuitTryingAfterMillis() {
        return lockQuitTryingAfterMillis;
    }

    public void setLockQuitTryingAfterMillis(long lockQuitTryingAfterMillis) {
        this.lockQuitTryingAfterMillis = lockQuitTryingAfterMillis;
    }

    public long getLockTryFrequencyMillis() {
        return lockTryFrequencyMillis;
    }

    public void setLockTryFrequencyMillis(long lockTryFrequencyMillis) {
        this.lockTryFrequencyMillis = lockTryFrequencyMillis;
    }
}
