/*
 * Chooses the executor for a requested operation by its id. The undo id yields an undo executor
 * bound to the target change log id read from the undo operation, and the state id yields a state
 * executor. Any other id goes to a default factory held by this instance, with the arguments
 * unchanged.
 */
package io.mongock.professional.runner.common.executor;

import io.mongock.driver.api.driver.ConnectionDriver;
import io.mongock.professional.config.MongockConfigurationProfessional;
import io.mongock.professional.runner.common.executor.operation.state.StateExecutor;
import io.mongock.professional.runner.common.executor.operation.state.StateOp;
import io.mongock.professional.runner.common.executor.operation.undo.UndoExecutor;
import io.mongock.professional.runner.common.executor.operation.undo.UndoOp;
import io.mongock.runner.core.executor.Executor;
import io.mongock.runner.core.executor.ExecutorFactory;
import io.mongock.runner.core.executor.ExecutorFactoryDefault;
import io.mongock.runner.core.executor.changelog.ChangeLogRuntime;
import io.mongock.runner.core.executor.changelog.ChangeLogService;
import io.mongock.runner.core.executor.operation.Operation;
import io.mongock.runner.core.internal.ChangeLogItem;
import io.mongock.runner.core.internal.ChangeSetItem;

import java.util.SortedSet;

public class ExecutorFactoryProfessional<R> implements ExecutorFactory<ChangeLogItem<ChangeSetItem>, ChangeSetItem, MongockConfigurationProfessional> {

  /**
   * Created once per factory and reused for every operation id this class does not handle itself.
   */
  private final ExecutorFactoryDefault executorFactoryDefault;

  public ExecutorFactoryProfessional() {
    this.executorFactoryDefault = new ExecutorFactoryDefault();
  }

  @Override
  public Executor getExecutor(Operation op,
                              String executionId,
                              SortedSet<ChangeLogItem<ChangeSetItem>> changeLogs,
                              ConnectionDriver driver,
                              ChangeLogRuntime changeLogRuntime,
                              MongockConfigurationProfessional config) {
    // Matching is on the id string alone; a null id would throw NullPointerException from the
    // string switch.
    switch (op.getId()) {
      case UndoOp.ID:
        // The cast assumes that any operation carrying the undo id is an UndoOp; another Operation
        // subclass with that id would throw ClassCastException here.
        return new UndoExecutor(
            executionId,
            changeLogs,
            driver,
            changeLogRuntime,
            config,
            ((UndoOp) op).getUndoToChangeLogId()
        );
      case StateOp.ID:
        // The state executor scans the change units itself, from the config; execution id and
        // runtime are not passed.
        return new StateExecutor(new ChangeLogService(), driver, null, config);
      default:
        return executorFactoryDefault.getExecutor(
            op,
            executionId,
            changeLogs,
            driver,
            changeLogRuntime,
            config
        );
    }
  }


}
