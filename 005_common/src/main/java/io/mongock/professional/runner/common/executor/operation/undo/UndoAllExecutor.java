/*
 * Runs an undo over every change log the service returns, adding nothing to UndoExecutorBase: its
 * constructor only forwards its arguments, so fetching, reversal, lock handling and rollback all
 * come from the base class, with no filtering by change id.
 */
package io.mongock.professional.runner.common.executor.operation.undo;

import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.professional.config.executor.ExecutorConfigurationProfessional;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.changelog.ChangeLogServiceBase;

import java.lang.reflect.AnnotatedElement;
import java.util.function.Function;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Undo executor that rolls back all the executed change units.
 */
@NotThreadSafe
public class UndoAllExecutor extends UndoExecutorBase {

    /**
     * Passes the configuration through unchanged; the base constructor unpacks the metadata,
     * service identifier and transaction settings from it.
     */
    public UndoAllExecutor(String executionId,
                           ChangeLogServiceBase changeLogService,
                           ConnectionDriver driver,
                           ChangeLogRuntime changeLogRuntime,
                           Function<AnnotatedElement, Boolean> annotationFilter,
                           ExecutorConfigurationProfessional config) {
        super(executionId, changeLogService, driver, changeLogRuntime, annotationFilter, config);
    }


}
