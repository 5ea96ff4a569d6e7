/*
 * Acts as one runner over a list of runners: execute and forceEnable call each in list order, and
 * the status checks return true if any runner reports true.
 */
package io.mongock.professional.runner.common.multitenant;

import io.mongock.runner.core.executor.MongockRunner;

import java.util.ArrayList;
import java.util.List;

public class MongockMultiTenantRunner implements MongockRunner {

    protected final List<MongockRunner> runners;

    public MongockMultiTenantRunner(List<MongockRunner> runners) {
        // Null becomes an empty list, so calls then do nothing and checks return false.
        this.runners = runners != null? runners: new ArrayList<>();
    }

    @Override
    public void execute() {
        runners.forEach(MongockRunner::execute);
    }

    @Override
    public boolean isExecutionInProgress() {
        return runners.stream().anyMatch(MongockRunner::isExecutionInProgress);
    }

    @Override
    public boolean isEnabled() {
        return runners.stream().anyMatch(MongockRunner::isEnabled);
    }

    @Override
    public void forceEnable() {
        runners.forEach(MongockRunner::forceEnable);
    }
}
