/*
 * Chooses and builds the executor for a requested operation, adding the license-gated professional
 * operations to the base builder. getExecutorByOperation first checks the license key for
 * OperationProfessional subclasses, then switches on the operation id. Each professional case
 * validates the inherited builder state before passing it to its executor. Unknown ids and the
 * system executor are delegated to an ExecutorBuilderDefault initialized from this builder.
 */
package io.mongock.professional.runner.common.executor;

import io.mongock.professional.config.MongockConfigurationProfessional;
import io.mongock.professional.runner.common.executor.operation.OperationProfessional;
import io.mongock.professional.runner.common.executor.operation.migrate.MigrateUpToChangeExecutor;
import io.mongock.professional.runner.common.executor.operation.migrate.MigrateUpToChangeOperation;
import io.mongock.professional.runner.common.executor.operation.state.StateExecutor;
import io.mongock.professional.runner.common.executor.operation.state.StateOperation;
import io.mongock.professional.runner.common.executor.operation.undo.UndoAllExecutor;
import io.mongock.professional.runner.common.executor.operation.undo.UndoAllOperation;
import io.mongock.professional.runner.common.executor.operation.undo.UndoUpToChangeExecutor;
import io.mongock.professional.runner.common.executor.operation.undo.UndoUpToChangeOperation;
import io.mongock.professional.runner.common.license.LicenseChecker;
import io.mongock.runner.core.executor.Executor;
import io.mongock.runner.core.executor.ExecutorBuilderBase;
import io.mongock.runner.core.executor.ExecutorBuilderDefault;
import io.mongock.runner.core.executor.operation.Operation;

public class ExecutorBuilderProfessional extends ExecutorBuilderBase<MongockConfigurationProfessional> {

    /**
     * Called with the configured license key only for professional operations; other operations
     * never consult it.
     */
    private final LicenseChecker licenseChecker;

    public ExecutorBuilderProfessional(LicenseChecker licenseChecker) {
        this.licenseChecker = licenseChecker;
    }

    /**
     * System executors are built by the default builder, so no license check happens on this path.
     */
    @Override
    protected Executor getSystemExecutor() {
        return new ExecutorBuilderDefault()
                .initializeFrom(this) // inherits base configuration
                .buildSystemExecutor();
    }

    @Override
    protected Executor getExecutorByOperation(Operation op) {
        // isAssignableFrom on the runtime class accepts OperationProfessional and any subclass, so
        // the four operations handled below are license-checked, and the check runs before any
        // validation.
        if(OperationProfessional.class.isAssignableFrom(op.getClass())) {
            licenseChecker.check(config.getLicenseKey());
        }
        // Dispatch is by string id, not by class; the casts to MigrateUpToChangeOperation and
        // UndoUpToChangeOperation require each id to be used only by its own class.
        switch (op.getId()) {
            case MigrateUpToChangeOperation.ID:
                validateScanPackage();
                validateChangeLogService();
                validateChangeLogRuntime();

                return new MigrateUpToChangeExecutor(
                        executionId,
                        changeLogService,
                        driver,
                        changeLogRuntime,
                        annotationFilter,
                        config,
                        ((MigrateUpToChangeOperation)op).getChangeId());

            case UndoAllOperation.ID:
                validateScanPackage();
                validateChangeLogService();
                validateChangeLogRuntime();

                return new UndoAllExecutor(
                        executionId,
                        changeLogService,
                        driver,
                        changeLogRuntime,
                        annotationFilter,
                        config);

            case UndoUpToChangeOperation.ID:
                validateScanPackage();
                validateChangeLogService();
                validateChangeLogRuntime();

                return new UndoUpToChangeExecutor(
                        executionId,
                        changeLogService,
                        driver,
                        changeLogRuntime,
                        annotationFilter,
                        config,
                        ((UndoUpToChangeOperation)op).getChangeId());

            // The state report only reads scanned change sets and stored entries, so no change log
            // runtime is validated or passed to StateExecutor.
            case StateOperation.ID:
                validateScanPackage();
                validateChangeLogService();

                return new StateExecutor(
                        changeLogService,
                        driver,
                        annotationFilter,
                        config);

            // Any other id falls back to the default builder's operation executor, built from this
            // builder's state via initializeFrom.
            default:
                return new ExecutorBuilderDefault()
                        .initializeFrom(this) // inherits base configuration
                        .buildOperationExecutor();
        }

    }

}
