/*
 * Rolls back change units that have already been executed, in reverse order:
 * fetchAndPrepareChangeLogs reverses the change logs, and loopRawChangeSets reverses each change
 * log's change sets again, so the latest change set is undone first. executeMigration drives the
 * run. It validates and fetches, then opens a lock manager and checks that something executed
 * exists before taking the lock. It then hands the list to the inherited processMigration.
 * Subclasses narrow the work by overriding fetchAndPrepareChangeLogs. Instances keep run state
 * such as executionInProgress and are not meant for concurrent use.
 */
package io.mongock.professional.runner.common.executor.operation.undo;

import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.lock.LockManager;
import io.mongock.professional.config.executor.ExecutorConfigurationProfessional;
import io.mongock.runner.core.executor.ChangeExecutorBase;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.changelog.ChangeLogServiceBase;
import io.mongock.runner.core.internal.ChangeLogItem;
import io.mongock.runner.core.internal.ChangeSetItem;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base undo executor: rolls back the already executed change units in reverse order.
 */
@NotThreadSafe
public abstract class UndoExecutorBase extends ChangeExecutorBase<ExecutorConfigurationProfessional> {

    private static final Logger logger = LoggerFactory.getLogger(UndoExecutorBase.class);


    public UndoExecutorBase(String executionId,
                            ChangeLogServiceBase changeLogService,
                            ConnectionDriver driver,
                            ChangeLogRuntime changeLogRuntime,
                            Function<AnnotatedElement, Boolean> annotationFilter,
                            ExecutorConfigurationProfessional config) {
        // Unpacks the professional configuration into the separate settings the core executor
        // expects, and also passes the configuration itself.
        super(executionId, changeLogService, driver, changeLogRuntime, annotationFilter, config.getMetadata(), config.getServiceIdentifier(), config.isTrackIgnored(), config.getTransactional(), config.getTransactionEnabled(), config.getTransactionStrategy(), config);
    }

    /**
     * Rolls back the executed change units while holding the lock.
     *
     * @return true when the undo sequence was executed, false when skipped
     */
    @Override
    public Boolean executeMigration() {
        // Runs before fetching, so a subclass can reject bad input, such as a blank change id,
        // before anything is read or locked.
        initializationAndValidation();
        Collection<ChangeLogItem> changeLogs = fetchAndPrepareChangeLogs();
        try {
            // The lock manager is opened in try-with-resources, so it is closed on every exit from
            // this block, including the early returns and exceptions.
            try (LockManager lockManager = driver.getLockManager()) {
                // A null or empty change log list returns false without ever acquiring the lock.
                if (changeLogs == null || changeLogs.isEmpty()) {
                    logger.info("Mongock skipping the undo operation. There is no change set item.");
                    return false;
                }
                // First read of executed entries, done without the lock, only to decide whether
                // there is anything to roll back; if nothing qualifies, the ignored change logs
                // are logged and false is returned.
                loadExecutedChangeEntries();
                if (!isThereAnyChangeSetItemToBeRolledBack(changeLogs)) {
                    logger.info("Mongock skipping the undo operation. There is no change set item executed to be rolled back.");
                    logIgnoredChangeLogs(changeLogs);
                    return false;
                }

                lockManager.acquireLockDefault();
                // Executed entries are read again once the lock is held, so the rollback works
                // from the state seen under the lock rather than from the earlier unlocked read.
                loadExecutedChangeEntries();
                String executionHostname = generateExecutionHostname(executionId);
                logger.info("Mongock starting the undo sequence id[{}]...", executionId);
                processMigration(changeLogs, executionId, executionHostname);
            }
            // True is returned only when processMigration completes without throwing.
            return true;
        } finally {
            // Reset in finally so the flag is cleared on the skip paths and on failure as well.
            executionInProgress = false;
            logger.info("Mongock has finished");
        }
    }

    /**
     * Copies the fetched change logs into a new list before reversing, leaving the service's
     * collection untouched; fetched [A, B, C] becomes [C, B, A].
     */
    protected Collection<ChangeLogItem> fetchAndPrepareChangeLogs() {
        List<ChangeLogItem> reversedChangeLogs = new ArrayList<>(changeLogService.fetchChangeLogs());
        Collections.reverse(reversedChangeLogs);
        return reversedChangeLogs;
    }

    /**
     * For one change log, prepares a stage when the transaction strategy is per change unit,
     * builds the change log instance, runs the inherited transactional processing, then rolls back
     * its before items. Any exception from these steps is rethrown only when the change log is
     * fail-fast; otherwise it is swallowed and the run moves on to the next change log.
     */
    protected void processSingleChangeLog(String executionId, String executionHostname, ChangeLogItem changeLog) {
        try {
            prepareForStageExecutionIfApply(isStrategyPerChangeUnit());

            Object changeLogInstance = getChangeLogInstance(changeLog.getType());
            processChangeLogInTransactionIfApplies(executionId, executionHostname, changeLogInstance, changeLog);

            loopRawChangeSets(executionId, executionHostname, changeLogInstance, changeLog, changeLog.getBeforeItems());
        } catch (Exception ex) {
            if (changeLog.isFailFast()) {
                throw ex;
            }
        }
    }

    /**
     * Rolls back change sets in reverse of the given order and skips any that were not already
     * executed; given [s1, s2, s3] with s1 and s3 executed, s3 is rolled back before s1.
     */
    protected void loopRawChangeSets(String executionId, String executionHostName, Object changeLogInstance, ChangeLogItem changeLog, List<? extends ChangeSetItem> changeSets) {
        List<? extends ChangeSetItem> changeSetList = changeSets.stream().collect(Collectors.toList());
        Collections.reverse(changeSetList);

        for (ChangeSetItem changeSet : changeSetList) {
            if (isAlreadyExecuted(changeSet)) {
                try {
                    rollbackIfPresentAndTrackChangeEntry(executionId, executionHostName, changeLogInstance, changeSet, null);
                } catch (Exception ex) {
                    // A failing change set that has a rollback method gets an error naming that
                    // method. Without one, the exception is rethrown as a MongockException,
                    // wrapped unless it already is one.
                    if (changeSet.getRollbackMethod().isPresent()) {
                        processExceptionOnChangeSetRollback(ex, changeSet.getRollbackMethod().get());
                    } else {
                        throw ex instanceof MongockException ? (MongockException) ex : new MongockException(ex);
                    }
                }
            }
        }
    }

    /**
     * Always throws. When the exception is an InvocationTargetException, as reflective calls
     * report, the message comes from its wrapped cause. A rollback method MyChange.rollback
     * failing with "boom" gives "Error in method[MyChange.rollback] : boom", with the original
     * exception as the cause.
     */
    protected void processExceptionOnChangeSetRollback(Exception exception, Method method) {
        String exceptionMsg = (exception instanceof InvocationTargetException ?
                ((InvocationTargetException) exception).getTargetException().getMessage() :
                exception.getMessage());

        String finalMessage = String.format("Error in method[%s.%s] : %s",
                method.getDeclaringClass().getSimpleName(),
                method.getName(),
                exceptionMsg);
        throw new MongockException(finalMessage, exception);
    }

    /**
     * System change units are not rejected: the flag is cleared with a warning and the change log
     * is then handled like any other.
     */
    protected void validateChangeLog(ChangeLogItem changeLog) {
        if (changeLog.isSystem()) {
            logger.warn("Invalid ChangeUnit[{}]. System changeUnits are only allowed for internal purposes. It will be treated as not system change.", changeLog.getId());
            changeLog.setSystem(false);
        }
    }


}
