// Stand-in for the base framework: the migration executor, running every pending change unit under the lock.
package io.mongock.runner.core.executor.operation.migrate;

import io.mongock.api.config.executor.ChangeExecutorConfiguration;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.lock.LockManager;
import io.mongock.runner.core.executor.ChangeExecutorBase;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.changelog.ChangeLogServiceBase;
import io.mongock.runner.core.internal.ChangeLogItem;

import java.lang.reflect.AnnotatedElement;
import java.util.Collection;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateExecutorBase extends ChangeExecutorBase<ChangeExecutorConfiguration> {

  private static final Logger logger = LoggerFactory.getLogger(MigrateExecutorBase.class);

  public MigrateExecutorBase(String executionId,
                             ChangeLogServiceBase changeLogService,
                             ConnectionDriver driver,
                             ChangeLogRuntime changeLogRuntime,
                             Function<AnnotatedElement, Boolean> annotationFilter,
                             ChangeExecutorConfiguration config) {
    super(executionId, changeLogService, driver, changeLogRuntime, annotationFilter, config.getMetadata(),
        config.getServiceIdentifier(), config.isTrackIgnored(), config.getTransactional(),
        config.getTransactionEnabled(), config.getTransactionStrategy(), config);
  }

  // True when there was anything pending to run
  @Override
  public Boolean executeMigration() {
    initializationAndValidation();
    Collection<ChangeLogItem> changeLogs = fetchAndPrepareChangeLogs();
    try (LockManager lockManager = driver.getLockManager()) {
      lockManager.acquireLockDefault();
      loadExecutedChangeEntries();
      if (changeLogs.stream().flatMap(c -> c.getAllChangeItems().stream()).allMatch(this::isAlreadyExecuted)) {
        logger.info("Mongock skipping the migration. There is no change set item pending.");
        return false;
      }
      logger.info("Mongock starting the migration sequence id[{}]...", executionId);
      processMigration(changeLogs, executionId, generateExecutionHostname(executionId));
      return true;
    } finally {
      executionInProgress = false;
      logger.info("Mongock has finished");
    }
  }

  protected Collection<ChangeLogItem> fetchAndPrepareChangeLogs() {
    return changeLogService.fetchChangeLogs();
  }
}
