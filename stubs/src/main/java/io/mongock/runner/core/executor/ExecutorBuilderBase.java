// Stand-in for the base framework: gathers what an executor needs and builds the one for the operation.
package io.mongock.runner.core.executor;

import io.mongock.api.config.executor.ChangeExecutorConfiguration;
import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.changelog.ChangeLogServiceBase;
import io.mongock.runner.core.executor.operation.Operation;

import java.lang.reflect.AnnotatedElement;
import java.util.UUID;
import java.util.function.Function;

public abstract class ExecutorBuilderBase<CONFIG extends ChangeExecutorConfiguration> {

  protected Operation operation;
  protected String executionId = UUID.randomUUID().toString();
  protected ConnectionDriver driver;
  protected ChangeLogServiceBase changeLogService;
  protected ChangeLogRuntime changeLogRuntime;
  // None set: every change unit passes
  protected Function<AnnotatedElement, Boolean> annotationFilter;
  protected CONFIG config;

  public ExecutorBuilderBase<CONFIG> setOperation(Operation operation) {
    this.operation = operation;
    return this;
  }

  public ExecutorBuilderBase<CONFIG> setDriver(ConnectionDriver driver) {
    this.driver = driver;
    return this;
  }

  public ExecutorBuilderBase<CONFIG> setChangeLogService(ChangeLogServiceBase changeLogService) {
    this.changeLogService = changeLogService;
    return this;
  }

  public ExecutorBuilderBase<CONFIG> setChangeLogRuntime(ChangeLogRuntime changeLogRuntime) {
    this.changeLogRuntime = changeLogRuntime;
    return this;
  }

  public ExecutorBuilderBase<CONFIG> setConfig(CONFIG config) {
    this.config = config;
    return this;
  }

  public Executor buildOperationExecutor() {
    return getExecutorByOperation(operation);
  }

  public Executor buildSystemExecutor() {
    return getSystemExecutor();
  }

  protected abstract Executor getSystemExecutor();

  protected abstract Executor getExecutorByOperation(Operation op);

  protected void validateScanPackage() {
    if (config.getMigrationScanPackage() == null || config.getMigrationScanPackage().isEmpty()) {
      throw new MongockException("Scan package for changeUnits is not set");
    }
  }

  protected void validateChangeLogService() {
    if (changeLogService == null) {
      throw new MongockException("ChangeLogService must be set");
    }
  }

  protected void validateChangeLogRuntime() {
    if (changeLogRuntime == null) {
      throw new MongockException("ChangeLogRuntime must be set");
    }
  }
}
