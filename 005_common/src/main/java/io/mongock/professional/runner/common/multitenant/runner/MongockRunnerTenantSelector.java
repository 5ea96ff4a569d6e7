/*
 * Wraps a runner so that it executes under one tenant. execute first selects the tenant on the
 * manager, then delegates, and the other methods pass straight through.
 */
package io.mongock.professional.runner.common.multitenant.runner;

import io.mongock.api.exception.MongockException;
import io.mongock.professional.runner.common.multitenant.selector.TenantManager;
import io.mongock.runner.core.executor.MongockRunner;

public class MongockRunnerTenantSelector implements MongockRunner {

    private final MongockRunner runner;
    private final TenantManager tenantManager;
    private final String tenantId;

    public MongockRunnerTenantSelector(MongockRunner runner, String tenantId, TenantManager tenantManager) {
        this.runner = runner;
        this.tenantId = tenantId;
        this.tenantManager = tenantManager;
    }

    @Override
    public boolean isExecutionInProgress() {
        return runner.isExecutionInProgress();
    }

    @Override
    public boolean isEnabled() {
        return runner.isEnabled();
    }

    @Override
    public void forceEnable() {
        runner.forceEnable();
    }

    @Override
    public void execute() throws MongockException {
        // Selecting before delegating lets code reached from runner.execute read the tenant from
        // the manager. With TenantManagerDefault the selection is held per thread, so the delegate
        // must stay on this thread to see it.
        this.tenantManager.select(tenantId);
        runner.execute();
    }
}
