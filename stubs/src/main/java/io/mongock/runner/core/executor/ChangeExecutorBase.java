// Stand-in for the base framework: runs change sets and rollbacks and records their entries.
// It has no transactions: the transaction settings are kept and the transaction steps pass straight through.
package io.mongock.runner.core.executor;

import io.mongock.api.config.executor.ChangeExecutorConfiguration;
import io.mongock.api.config.executor.ChangeExecutorConfiguration.TransactionStrategy;
import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.driver.api.entry.ChangeEntry;
import io.mongock.driver.api.entry.ChangeState;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.changelog.ChangeLogServiceBase;
import io.mongock.runner.core.internal.ChangeLogItem;
import io.mongock.runner.core.internal.ChangeSetItem;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChangeExecutorBase<CONFIG extends ChangeExecutorConfiguration> implements Executor {

  private static final Logger logger = LoggerFactory.getLogger(ChangeExecutorBase.class);

  protected final String executionId;
  protected final ChangeLogServiceBase changeLogService;
  protected final ConnectionDriver driver;
  protected final ChangeLogRuntime changeLogRuntime;
  protected final Function<AnnotatedElement, Boolean> annotationFilter;
  protected final Map<String, Object> metadata;
  protected final String serviceIdentifier;
  protected final boolean trackIgnored;
  protected final Boolean transactional;
  protected final Optional<Boolean> transactionEnabled;
  protected final TransactionStrategy transactionStrategy;
  protected final CONFIG config;
  protected boolean executionInProgress = false;
  private Set<String> executedChangeSets = Set.of();

  protected ChangeExecutorBase(String executionId, ChangeLogServiceBase changeLogService, ConnectionDriver driver,
                               ChangeLogRuntime changeLogRuntime, Function<AnnotatedElement, Boolean> annotationFilter,
                               Map<String, Object> metadata, String serviceIdentifier, boolean trackIgnored,
                               Boolean transactional, Optional<Boolean> transactionEnabled,
                               TransactionStrategy transactionStrategy, CONFIG config) {
    this.executionId = executionId;
    this.changeLogService = changeLogService;
    this.driver = driver;
    this.changeLogRuntime = changeLogRuntime;
    this.annotationFilter = annotationFilter;
    this.metadata = metadata;
    this.serviceIdentifier = serviceIdentifier;
    this.trackIgnored = trackIgnored;
    this.transactional = transactional;
    this.transactionEnabled = transactionEnabled;
    this.transactionStrategy = transactionStrategy;
    this.config = config;
  }

  @Override
  public boolean isExecutionInProgress() {
    return executionInProgress;
  }

  protected void initializationAndValidation() throws MongockException {
    executionInProgress = true;
    driver.initialize();
    driver.runValidation();
    List<Class<?>> classes = new ArrayList<>();
    List<String> packages = new ArrayList<>();
    // A scan entry that loads as a class is a class, else a package
    for (String item : config.getMigrationScanPackage()) {
      try {
        classes.add(ClassLoader.getSystemClassLoader().loadClass(item));
      } catch (ClassNotFoundException ex) {
        packages.add(item);
      }
    }
    changeLogService.reset();
    changeLogService.setDefaultAuthor(config.getDefaultAuthor());
    changeLogService.setChangeLogsBasePackageList(packages);
    changeLogService.setChangeLogsBaseClassList(classes);
    changeLogService.setStartSystemVersion(config.getStartSystemVersion());
    changeLogService.setEndSystemVersion(config.getEndSystemVersion());
    changeLogService.setProfileFilter(annotationFilter);
  }

  protected void loadExecutedChangeEntries() {
    executedChangeSets = driver.getChangeEntryService().getAllEntriesWithCurrentState().stream()
        .filter(entry -> entry.getState() == ChangeState.EXECUTED)
        .map(entry -> key(entry.getChangeId(), entry.getAuthor()))
        .collect(Collectors.toSet());
  }

  protected boolean isAlreadyExecuted(ChangeSetItem changeSet) {
    return executedChangeSets.contains(key(changeSet.getId(), changeSet.getAuthor()));
  }

  protected boolean isThereAnyChangeSetItemToBeRolledBack(Collection<ChangeLogItem> changeLogs) {
    return changeLogs.stream().flatMap(c -> c.getAllChangeItems().stream()).anyMatch(this::isAlreadyExecuted);
  }

  protected void logIgnoredChangeLogs(Collection<ChangeLogItem> changeLogs) {
    changeLogs.forEach(changeLog -> logger.info("Mongock ignored ChangeUnit[{}]", changeLog.getId()));
  }

  protected String generateExecutionHostname(String executionId) {
    String hostname;
    try {
      hostname = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException ex) {
      hostname = "unknown-host";
    }
    return serviceIdentifier == null ? hostname : hostname + "-" + serviceIdentifier;
  }

  protected void processMigration(Collection<ChangeLogItem> changeLogs, String executionId, String executionHostname) {
    for (ChangeLogItem changeLog : changeLogs) {
      validateChangeLog(changeLog);
      processSingleChangeLog(executionId, executionHostname, changeLog);
    }
  }

  protected void validateChangeLog(ChangeLogItem changeLog) {
    // No rule of its own: subclasses add theirs
  }

  // Before-execution change sets first; a failure stops the run only for a fail-fast change unit
  protected void processSingleChangeLog(String executionId, String executionHostname, ChangeLogItem changeLog) {
    try {
      prepareForStageExecutionIfApply(isStrategyPerChangeUnit());
      Object changeLogInstance = getChangeLogInstance(changeLog.getType());
      loopRawChangeSets(executionId, executionHostname, changeLogInstance, changeLog, changeLog.getBeforeItems());
      processChangeLogInTransactionIfApplies(executionId, executionHostname, changeLogInstance, changeLog);
    } catch (MongockException ex) {
      if (changeLog.isFailFast()) {
        throw ex;
      }
      logger.warn("Mongock continues after the failure of ChangeUnit[{}]: {}", changeLog.getId(), ex.getMessage());
    }
  }

  protected void prepareForStageExecutionIfApply(boolean perChangeUnit) {
    // No transactions: there is no stage to prepare
  }

  protected boolean isStrategyPerChangeUnit() {
    return transactionStrategy == TransactionStrategy.CHANGE_UNIT;
  }

  protected Object getChangeLogInstance(Class<?> type) {
    return changeLogRuntime.getInstance(type);
  }

  // No transactions: the change sets run directly
  protected void processChangeLogInTransactionIfApplies(String executionId, String executionHostname, Object changeLogInstance, ChangeLogItem changeLog) {
    loopRawChangeSets(executionId, executionHostname, changeLogInstance, changeLog, changeLog.getChangeSetItems());
  }

  // Runs the change sets not yet executed, recording EXECUTED or FAILED
  protected void loopRawChangeSets(String executionId, String executionHostName, Object changeLogInstance, ChangeLogItem changeLog, List<? extends ChangeSetItem> changeSets) {
    for (ChangeSetItem changeSet : changeSets) {
      if (isAlreadyExecuted(changeSet)) {
        continue;
      }
      long start = System.currentTimeMillis();
      try {
        changeSet.getMethod().invoke(changeLogInstance);
        track(executionId, executionHostName, changeLogInstance, changeSet, changeSet.getMethod(), ChangeState.EXECUTED, start, metadata);
        logger.info("Mongock executed ChangeSet[{}]", changeSet.getId());
      } catch (ReflectiveOperationException ex) {
        track(executionId, executionHostName, changeLogInstance, changeSet, changeSet.getMethod(), ChangeState.FAILED, start, metadata);
        Throwable cause = ex instanceof InvocationTargetException ? ((InvocationTargetException) ex).getTargetException() : ex;
        throw new MongockException(String.format("Error in method[%s.%s] : %s",
            changeSet.getMethod().getDeclaringClass().getSimpleName(), changeSet.getMethod().getName(), cause.getMessage()), cause);
      }
    }
  }

  // Runs the change set's rollback, if it has one, recording ROLLED_BACK or ROLLBACK_FAILED; null metadata takes the configured
  protected void rollbackIfPresentAndTrackChangeEntry(String executionId, String executionHostname, Object changeLogInstance,
                                                      ChangeSetItem changeSet, Map<String, Object> metadata) throws ReflectiveOperationException {
    if (changeSet.getRollbackMethod().isEmpty()) {
      return;
    }
    Method rollback = changeSet.getRollbackMethod().get();
    Map<String, Object> entryMetadata = metadata != null ? metadata : this.metadata;
    long start = System.currentTimeMillis();
    try {
      rollback.invoke(changeLogInstance);
    } catch (ReflectiveOperationException ex) {
      track(executionId, executionHostname, changeLogInstance, changeSet, rollback, ChangeState.ROLLBACK_FAILED, start, entryMetadata);
      throw ex;
    }
    track(executionId, executionHostname, changeLogInstance, changeSet, rollback, ChangeState.ROLLED_BACK, start, entryMetadata);
    logger.info("Mongock rolled back ChangeSet[{}]", changeSet.getId());
  }

  private void track(String executionId, String executionHostname, Object changeLogInstance, ChangeSetItem changeSet,
                     Method method, ChangeState state, long start, Map<String, Object> entryMetadata) {
    driver.getChangeEntryService().save(new ChangeEntry(executionId, changeSet.getId(), changeSet.getAuthor(), new Date(),
        state, changeSet.getType(), changeLogInstance.getClass().getName(), method.getName(),
        System.currentTimeMillis() - start, executionHostname, entryMetadata, false));
  }

  private static String key(String changeId, String author) {
    return changeId + "|" + author;
  }
}
