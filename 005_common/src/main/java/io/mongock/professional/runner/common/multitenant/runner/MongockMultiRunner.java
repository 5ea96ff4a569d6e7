/*
 * Runs a list of runners as one. The license key is checked once, then each runner executes in
 * list order. A status query is true when any runner reports true.
 */
package io.mongock.professional.runner.common.multitenant.runner;

import io.mongock.professional.runner.common.license.LicenseChecker;
import io.mongock.runner.core.executor.MongockRunner;

import java.util.ArrayList;
import java.util.List;

public class MongockMultiRunner implements MongockRunner {

    protected final List<MongockRunner> runners;

    private final String licenseKey;

    private final LicenseChecker licenseChecker;

    public MongockMultiRunner(List<MongockRunner> runners, LicenseChecker licenseChecker, String licenseKey) {
        // A null list becomes an empty one, so execute still checks the license but runs nothing,
        // and both queries return false.
        this.runners = (runners != null) ? runners : new ArrayList<>();
        this.licenseChecker = licenseChecker;
        this.licenseKey = licenseKey;
    }

    @Override
    public void execute() {
        // The check runs before any runner starts, so if it throws, no runner executes.
        licenseChecker.check(licenseKey);
        this.runners.forEach(MongockRunner::execute);
    }

    @Override
    public boolean isExecutionInProgress() {
        return this.runners.stream().anyMatch(MongockRunner::isExecutionInProgress);
    }

    @Override
    public boolean isEnabled() {
        return this.runners.stream().anyMatch(MongockRunner::isEnabled);
    }

    @Override
    public void forceEnable() {
        this.runners.forEach(MongockRunner::forceEnable);
    }

}
