/*
 * Limits the undo to the newest change logs, down to and including one given change id. It
 * validates the id on top of the base checks, then filters the base's already reversed list, so
 * the base executeMigration rolls back only the kept prefix, latest first. A blank or unknown id
 * fails with a MongockException before the lock manager is opened.
 */
package io.mongock.professional.runner.common.executor.operation.undo;

import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.professional.config.executor.ExecutorConfigurationProfessional;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.changelog.ChangeLogServiceBase;
import io.mongock.runner.core.internal.ChangeLogItem;

import java.lang.reflect.AnnotatedElement;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Undo executor that rolls back the change units from the latest one down to the given change id.
 */
@NotThreadSafe
public class UndoUpToChangeExecutor extends UndoExecutorBase {

    private static final Logger logger = LoggerFactory.getLogger(UndoUpToChangeExecutor.class);
    /**
     * Id of the oldest change log to roll back; set once at construction.
     */
    private final String changeId;


    public UndoUpToChangeExecutor(String executionId,
                                  ChangeLogServiceBase changeLogService,
                                  ConnectionDriver driver,
                                  ChangeLogRuntime changeLogRuntime,
                                  Function<AnnotatedElement, Boolean> annotationFilter,
                                  ExecutorConfigurationProfessional config,
                                  String changeId) {
        super(executionId, changeLogService, driver, changeLogRuntime, annotationFilter, config);
        this.changeId = changeId;
    }

    @Override
    protected void initializationAndValidation() throws MongockException {
        super.initializationAndValidation();
        // Null or whitespace-only ids are rejected here, which runs before the change logs are
        // fetched.
        if (changeId == null || changeId.trim().isEmpty()) {
            logger.debug("ChangeUnit id is required");
            throw new MongockException("ChangeUnit id is required.");
        }
    }

    @Override
    protected Collection<ChangeLogItem> fetchAndPrepareChangeLogs() {
        return filterChangeLogsUpToChangeId(super.fetchAndPrepareChangeLogs());
    }


    private Collection<ChangeLogItem> filterChangeLogsUpToChangeId(Collection<ChangeLogItem> changeLogs) {
        List<ChangeLogItem> changeLogList = changeLogs.stream().collect(Collectors.toList());
        // indexOf compares with equals against an item built from the id alone, so the match
        // follows how ChangeLogItem compares items.
        int changeLogIndex = changeLogList.indexOf(ChangeLogItem.withId(changeId));
        if (changeLogIndex < 0) {
            logger.debug("ChangeUnit id [{}] doesn't exist.", changeId);
            throw new MongockException(String.format("ChangeUnit id [%s] doesn't exist.", changeId));
        }

        // The list is newest first, so the prefix up to the match is kept: for [C, B, A] and id B
        // the index is 1 and subList(0, 2) gives [C, B], leaving A untouched. The result is a view
        // of the local list.
        return changeLogList.subList(0, changeLogIndex + 1);
    }
}
