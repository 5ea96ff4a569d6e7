/*
 * Rolls back executed change sets in reverse order, from the newest change log down to and
 * including a target change log. executeMigration checks the target id, reverses the sorted change
 * logs and cuts them at the target. It then reads executed entries and returns false early when
 * none of the selected items has run; otherwise it takes the default lock, reads the entries again
 * and hands the selection to the base processMigration. loopRawChangeSets walks change sets newest
 * first and rolls back only those already executed.
 */
package io.mongock.professional.runner.common.executor.operation.undo;

import io.mongock.api.config.executor.ChangeExecutorConfiguration;
import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.lock.LockManager;
import io.mongock.professional.config.executor.ExecutorConfigurationProfessional;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.operation.change.MigrationExecutorBase;
import io.mongock.runner.core.internal.ChangeLogItem;
import io.mongock.runner.core.internal.ChangeSetItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class UndoExecutor extends MigrationExecutorBase<ChangeExecutorConfiguration> {

    private static final Logger logger = LoggerFactory.getLogger(UndoExecutor.class);
    /**
     * Target change log id; the rollback stops after this change log, which is itself included.
     */
    private final String undoToChangeLogId;


    public UndoExecutor(String executionId, SortedSet<ChangeLogItem<ChangeSetItem>> changeLogs, ConnectionDriver driver, ChangeLogRuntime changeLogRuntime, ExecutorConfigurationProfessional config, String undoToChangeLogId) {
        super(executionId, changeLogs, driver, changeLogRuntime, config);
        this.undoToChangeLogId = undoToChangeLogId;
    }

    protected void processSingleChangeLog(String executionId,
                                          String executionHostname,
                                          ChangeLogItem<ChangeSetItem> changeLog) {
        try {
            prepareForStageExecutionIfApply(isStrategyPerChangeUnit());

            Object changeLogInstance = getChangeLogInstance(changeLog.getType());

            processChangeLogInTransactionIfApplies(executionId, executionHostname, changeLogInstance, changeLog);

            // Only the change log's before-items are handed to the reverse rollback loop here.
            loopRawChangeSets(executionId, executionHostname, changeLogInstance, changeLog, changeLog.getBeforeItems());

        } catch (Exception e) {
            // When the change log is not fail-fast the error is swallowed, so this change log ends
            // without rethrowing.
            if (changeLog.isFailFast()) {
                throw e;
            }
        }
    }


    @Override
    public Boolean executeMigration() {
        initializationAndValidation();
        Collection<ChangeLogItem<ChangeSetItem>> filteredChangeLogs = prepareChangeLogsToBeRolledBack();
        // try-with-resources closes the lock manager on every exit, including the early false
        // return.
        try (LockManager lockManager = driver.getLockManager()) {

            // First read, before locking, only to decide whether there is anything to undo without
            // taking the lock.
            loadExecutedChangeEntries();
            if (!isThereAnyChangeSetItemToBeRolledBack(filteredChangeLogs)) {
                logger.info("Mongock skipping the undo operation. There is no change set item to be rolled back.");
                return false;
            }
            lockManager.acquireLockDefault();

            // Read again under the lock, since entries may have changed between the first read and
            // lock acquisition.
            loadExecutedChangeEntries();

            String executionHostname = generateExecutionHostname(executionId);
            logger.info("Mongock starting the undo sequence id[{}]...", executionId);

            processMigration(filteredChangeLogs, executionId, executionHostname);

            return true;

        } finally {
            // Cleared in finally so a failed undo does not leave the executor marked as running.
            executionInProgress = false;
            logger.info("Mongock has finished");
        }

    }

    // Most recent change logs first, down to and including the target one
    private Collection<ChangeLogItem<ChangeSetItem>> prepareChangeLogsToBeRolledBack() {
        if (undoToChangeLogId == null || undoToChangeLogId.trim().isEmpty()) {
            logger.debug("ChangeLog id  is required");
            throw new MongockException("ChangeLog id is required.");
        }
        List<ChangeLogItem<ChangeSetItem>> reversedChangeLogs = new ArrayList<>(changeLogs);
        Collections.reverse(reversedChangeLogs);

        // indexOf compares with equals against the id-only probe; the position is counted in
        // newest-first order.
        int changeLogIndex = reversedChangeLogs.indexOf(withId(undoToChangeLogId));
        if (changeLogIndex < 0) {
            logger.debug("ChangeLog id [{}] doesn't exist.", undoToChangeLogId);
            throw new MongockException(String.format("ChangeLog id [%s] doesn't exist.", undoToChangeLogId));
        }

        // Example: sorted change logs A, B, C, D reverse to D, C, B, A; target B has index 2, so
        // subList(0, 3) yields D, C, B as a view of the reversed list.
        return reversedChangeLogs.subList(0, changeLogIndex + 1);
    }

    // Probe item used only to look up a change log by its id
    static private ChangeLogItem<ChangeSetItem> withId(String id) {
        return new ChangeLogItem(id, null, null, false, false, null, null, false);
    }

    protected void loopRawChangeSets(String executionId, String executionHostName, Object changeLogInstance, ChangeLogItem<ChangeSetItem> changeLog, List<? extends ChangeSetItem> changeSets) {
        // Copied so the reverse below does not reorder the change log's own list.
        List<? extends ChangeSetItem> changeSetList = changeSets.stream().collect(Collectors.toList());
        Collections.reverse(changeSetList);
        for (ChangeSetItem changeSet : changeSetList) {
            // Change sets with no executed entry are skipped, as there is nothing to roll back.
            if (isAlreadyExecuted(changeSet)) {
                try {
                    rollbackIfPresentAndTrackChangeEntry(
                            executionId,
                            executionHostName,
                            changeLogInstance,
                            changeSet,
                            null
                    );
                } catch (Exception e) {
                    // With a rollback method the error is reported against that method; without
                    // one it is rethrown as a MongockException, wrapped if needed.
                    if (changeSet.getRollbackMethod().isPresent()) {
                        processExceptionOnChangeSetRollback(e, changeSet.getRollbackMethod().get());
                    } else {
                        throw e instanceof MongockException ? (MongockException) e : new MongockException(e);
                    }
                }
            }
        }
    }


    protected void processExceptionOnChangeSetRollback(Exception exception, Method method) {
        // The target of an InvocationTargetException is unwrapped so the message comes from the
        // failing method itself. Example: rollback method undoIt in class MyLog throwing "boom"
        // gives "Error in method[MyLog.undoIt] : boom".
        String exceptionMsg = exception instanceof InvocationTargetException
                ? ((InvocationTargetException) exception).getTargetException().getMessage()
                : exception.getMessage();
        String finalMessage = String.format("Error in method[%s.%s] : %s",
                method.getDeclaringClass().getSimpleName(),
                method.getName(),
                exceptionMsg);
        throw new MongockException(finalMessage, exception);
    }

    private boolean isThereAnyChangeSetItemToBeRolledBack(Collection<ChangeLogItem<ChangeSetItem>> changeLogs) {
        // Flattens every change item of the selected change logs and stops at the first one
        // already executed.
        return changeLogs.stream()
                .map(ChangeLogItem::getAllChangeItems)
                .flatMap(Collection::stream)
                .anyMatch(this::isAlreadyExecuted);
    }

}
