/*
 * Runs a migration that stops after a given change unit by reusing the base migrate executor and
 * only narrowing the change logs it fetches. Initialization adds a check that a change id was
 * given. fetchAndPrepareChangeLogs then keeps the prepared change logs in fetch order, from the
 * first one through the one matching the id, and fails if none matches.
 */
package io.mongock.professional.runner.common.executor.operation.migrate;

import io.mongock.api.config.executor.ChangeExecutorConfiguration;
import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.changelog.ChangeLogServiceBase;
import io.mongock.runner.core.executor.operation.migrate.MigrateExecutorBase;
import io.mongock.runner.core.internal.ChangeLogItem;

import java.lang.reflect.AnnotatedElement;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class MigrateUpToChangeExecutor extends MigrateExecutorBase {
    private static final Logger logger = LoggerFactory.getLogger(MigrateUpToChangeExecutor.class);

    private final String changeId;

    public MigrateUpToChangeExecutor(String executionId,
                                     ChangeLogServiceBase changeLogService,
                                     ConnectionDriver driver,
                                     ChangeLogRuntime changeLogRuntime,
                                     Function<AnnotatedElement, Boolean> annotationFilter,
                                     ChangeExecutorConfiguration config,
                                     String changeId) {
        super(
                executionId,
                changeLogService,
                driver,
                changeLogRuntime,
                annotationFilter,
                config);
        this.changeId = changeId;
    }

    @Override
    protected void initializationAndValidation() throws MongockException {
        super.initializationAndValidation();
        // Blank ids (null, empty or whitespace only) are rejected after the base initialization
        // has run.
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
        // Copies into a list so the position found below can bound a sublist; positions follow the
        // iteration order of the base method's collection.
        List<ChangeLogItem> changeLogList = changeLogs.stream().collect(Collectors.toList());
        // indexOf compares each item with a probe built from changeId alone through ChangeLogItem
        // equality, so the first equal item wins.
        int changeLogIndex = changeLogList.indexOf(ChangeLogItem.withId(changeId));
        if (changeLogIndex < 0) {
            logger.debug("ChangeUnit id [{}] doesn't exist.", changeId);
            throw new MongockException(String.format("ChangeUnit id [%s] doesn't exist.", changeId));
        }
        // The end index includes the target: for items [A, B, C] and changeId B, index 1 gives
        // subList(0, 2) = [A, B]. The result is a view over the local list.
        return changeLogList.subList(0, changeLogIndex+1);
    }
}
