/*
 * Carries the settings the executors read: where change units are found, the default author, the
 * system version range, metadata, service id and transaction choices. The subclass adds licence
 * and lock settings, and the executor builder receives the whole object through setConfig.
 */
package io.mongock.professional.config.executor;

import io.mongock.api.config.executor.ChangeExecutorConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What the professional executors read: where the change units are and how they are run and recorded.
 */
public class ExecutorConfigurationProfessional implements ChangeExecutorConfiguration {

    /**
     * Packages, or fully qualified change-unit classes.
     */
    private List<String> migrationScanPackage = new ArrayList<>();
    private String defaultAuthor = "default_author";
    private String startSystemVersion = "0";
    /**
     * The largest int as text, so with the start of "0" the default range covers every version up
     * to 2147483647.
     */
    private String endSystemVersion = String.valueOf(Integer.MAX_VALUE);
    /**
     * Null by default and returned as is, so readers get null rather than an empty map.
     */
    private Map<String, Object> metadata;
    private String serviceIdentifier;
    private boolean trackIgnored = false;
    /**
     * Both transaction flags are nullable wrappers so that "not set" stays distinct from false.
     * getTransactional returns this raw value, possibly null, while getTransactionEnabled wraps
     * the other flag in an Optional.
     */
    private Boolean transactional;
    private Boolean transactionEnabled;
    private TransactionStrategy transactionStrategy = TransactionStrategy.EXECUTION;

    @Override
    public List<String> getMigrationScanPackage() {
        // Returns the stored list itself, so a caller that changes it changes the configuration;
        // setUp in the tests stores immutable List.of values.
        return migrationScanPackage;
    }

    public void setMigrationScanPackage(List<String> migrationScanPackage) {
        this.migrationScanPackage = migrationScanPackage;
    }

    @Override
    public String getDefaultAuthor() {
        return defaultAuthor;
    }

    @Override
    public String getStartSystemVersion() {
        return startSystemVersion;
    }

    @Override
    public String getEndSystemVersion() {
        return endSystemVersion;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    @Override
    public String getServiceIdentifier() {
        return serviceIdentifier;
    }

    @Override
    public boolean isTrackIgnored() {
        return trackIgnored;
    }

    @Override
    public Boolean getTransactional() {
        return transactional;
    }

    /**
     * Empty when it was never set.
     */
    @Override
    public Optional<Boolean> getTransactionEnabled() {
        return Optional.ofNullable(transactionEnabled);
    }

    @Override
    public TransactionStrategy getTransactionStrategy() {
        return transactionStrategy;
    }
}
