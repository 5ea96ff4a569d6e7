// Stand-in for the base framework: builds the plain migration and the system-change executor.
package io.mongock.runner.core.executor;

import io.mongock.api.config.executor.ChangeExecutorConfiguration;
import io.mongock.api.exception.MongockException;
import io.mongock.runner.core.executor.operation.Operation;
import io.mongock.runner.core.executor.operation.migrate.MigrateExecutorBase;
import io.mongock.runner.core.internal.ChangeLogItem;

import java.util.Collection;
import java.util.stream.Collectors;

public class ExecutorBuilderDefault extends ExecutorBuilderBase<ChangeExecutorConfiguration> {

  // The plain migration: every pending change unit
  public static final String MIGRATE_ALL = "MIGRATE_ALL";

  public ExecutorBuilderDefault initializeFrom(ExecutorBuilderBase<?> other) {
    operation = other.operation;
    executionId = other.executionId;
    driver = other.driver;
    changeLogService = other.changeLogService;
    changeLogRuntime = other.changeLogRuntime;
    annotationFilter = other.annotationFilter;
    config = other.config;
    return this;
  }

  // Runs only the system change units
  @Override
  protected Executor getSystemExecutor() {
    validateChangeLogService();
    validateChangeLogRuntime();
    return new MigrateExecutorBase(executionId, changeLogService, driver, changeLogRuntime, annotationFilter, config) {
      @Override
      protected Collection<ChangeLogItem> fetchAndPrepareChangeLogs() {
        return super.fetchAndPrepareChangeLogs().stream().filter(ChangeLogItem::isSystem).collect(Collectors.toList());
      }
    };
  }

  @Override
  protected Executor getExecutorByOperation(Operation op) {
    if (!MIGRATE_ALL.equals(op.getId())) {
      throw new MongockException("Operation not supported: %s", op.getId());
    }
    validateScanPackage();
    validateChangeLogService();
    validateChangeLogRuntime();
    return new MigrateExecutorBase(executionId, changeLogService, driver, changeLogRuntime, annotationFilter, config);
  }
}
