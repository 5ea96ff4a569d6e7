/*
 * Builds the runner for one operation across several tenants. The configuration is fixed at
 * construction, and a MultiTenant holder is set through setDriverMultiTenant or setDriver.
 * buildRunner maps each driver supplier of that holder to a TenantRunner, wraps it in a tenant
 * selector when the holder can select tenants, and hands the list to a MongockMultiRunner together
 * with the licence checker and key. Each TenantRunner builds its executor only when it is
 * executed.
 */
package io.mongock.professional.runner.common;

import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.professional.config.MongockConfigurationProfessional;
import io.mongock.professional.driver.common.driver.MultiTenantDriver;
import io.mongock.professional.runner.common.executor.ExecutorBuilderProfessional;
import io.mongock.professional.runner.common.license.LicenseChecker;
import io.mongock.professional.runner.common.multitenant.MultiTenantDriverConnectable;
import io.mongock.professional.runner.common.multitenant.runner.MongockMultiRunner;
import io.mongock.professional.runner.common.multitenant.runner.MongockRunnerTenantSelector;
import io.mongock.professional.runner.common.multitenant.supplier.DriverSupplier;
import io.mongock.professional.runner.common.multitenant.supplier.DriverSupplierTenant;
import io.mongock.professional.runner.common.multitenant.wrapper.MultiTenant;
import io.mongock.professional.runner.common.multitenant.wrapper.MultiTenantSelectable;
import io.mongock.runner.core.executor.Executor;
import io.mongock.runner.core.executor.MongockRunner;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.changelog.ChangeLogService;
import io.mongock.runner.core.executor.operation.Operation;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's start: holds the configuration and the tenants' drivers, and builds the runner of an
 * operation, one tenant runner a driver, behind the licence check.
 */
public class RunnerBuilderProfessionalDefault
        implements RunnerBuilderProfessional<RunnerBuilderProfessionalDefault, MongockConfigurationProfessional>,
        MultiTenantDriverConnectable<RunnerBuilderProfessionalDefault> {

    private static final Logger logger = LoggerFactory.getLogger(RunnerBuilderProfessionalDefault.class);

    private final MongockConfigurationProfessional config;
    /**
     * Null until a setDriver method runs, and buildRunner dereferences it, so one of those calls
     * must come first.
     */
    private MultiTenant multiTenant;

    public RunnerBuilderProfessionalDefault(MongockConfigurationProfessional config) {
        this.config = config;
    }

    @Override
    public MongockConfigurationProfessional getConfig() {
        return config;
    }

    @Override
    public RunnerBuilderProfessionalDefault getInstance() {
        return this;
    }

    @Override
    public RunnerBuilderProfessionalDefault setDriverMultiTenant(MultiTenant multiTenant) {
        this.multiTenant = multiTenant;
        return this;
    }

    /**
     * Each tenant of the holder becomes a driver supplier, in the holder's order.
     */
    @Override
    public <DRIVER extends ConnectionDriver> RunnerBuilderProfessionalDefault setDriver(MultiTenantDriver<DRIVER> driver) {
        // An empty tenant list makes get(0) throw IndexOutOfBoundsException. With tenants [a, b,
        // c], a is passed as the first and [b, c] as the rest, keeping their order.
        List<DRIVER> tenants = driver.getTenants();
        return setDriverMultiTenant(tenants.get(0), tenants.subList(1, tenants.size()).toArray(new ConnectionDriver[0]));
    }

    /**
     * The licence is checked when the runner executes, before any tenant runs. Under a tenant manager each
     * tenant runner first selects its tenant.
     */
    public MongockRunner buildRunner(Operation operation) {
        // One runner per supplier, in the order of the supplier list.
        List<MongockRunner> runners = multiTenant.getDriverSuppliers().stream()
                .map(supplier -> {
                    MongockRunner runner = new TenantRunner(supplier, operation);
                    // Under a selectable holder every supplier must be a DriverSupplierTenant,
                    // since it is cast to read the tenant id the selector switches to before
                    // running.
                    return multiTenant instanceof MultiTenantSelectable
                            ? new MongockRunnerTenantSelector(runner, ((DriverSupplierTenant) supplier).getTenantId(), ((MultiTenantSelectable) multiTenant).getTenantSelector())
                            : runner;
                })
                .collect(Collectors.toList());
        // The key is read here at build time, so setting a key on the configuration afterwards
        // does not reach this runner.
        return new MongockMultiRunner(runners, LicenseChecker.INSTANCE, config.getLicenseKey());
    }

    /**
     * Runs the operation on one tenant's driver.
     */
    private class TenantRunner implements MongockRunner {

        private final DriverSupplier driverSupplier;
        private final Operation operation;
        /**
         * Read once when this runner is built; a later config.setEnabled does not affect it, and
         * only forceEnable changes it.
         */
        private boolean enabled = config.isEnabled();
        private Executor executor;

        private TenantRunner(DriverSupplier driverSupplier, Operation operation) {
            this.driverSupplier = driverSupplier;
            this.operation = operation;
        }

        @Override
        public void execute() {
            if (!enabled) {
                logger.info("Mongock is disabled: the operation is not run");
                return;
            }
            // A new executor on every execute, with its own change-log service and runtime. The
            // driver is taken from the supplier at this point, not when the runner was built.
            executor = new ExecutorBuilderProfessional(LicenseChecker.INSTANCE)
                    .setConfig(config)
                    .setDriver(driverSupplier.get())
                    .setOperation(operation)
                    .setChangeLogService(new ChangeLogService())
                    .setChangeLogRuntime(new ChangeLogRuntime())
                    .buildOperationExecutor();
            executor.executeMigration();
        }

        @Override
        public boolean isExecutionInProgress() {
            // False before the first execute, and always false while disabled, since no executor
            // is made then.
            return executor != null && executor.isExecutionInProgress();
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void forceEnable() {
            enabled = true;
        }
    }
}
