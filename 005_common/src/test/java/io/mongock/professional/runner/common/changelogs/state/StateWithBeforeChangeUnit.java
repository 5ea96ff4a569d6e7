/*
 * Test change unit with order 4, with a before-execution step plus its rollback and an execution,
 * each appending a marker to the shared list. The state report lists its before step as the
 * separate change state-with-before_before.
 */
package io.mongock.professional.runner.common.changelogs.state;

import io.mongock.api.annotations.BeforeExecution;
import io.mongock.api.annotations.ChangeUnit;
import io.mongock.api.annotations.Execution;
import io.mongock.api.annotations.RollbackBeforeExecution;

// Two change sets: the before-execution one and the execution, which has no rollback
@ChangeUnit(id = "state-with-before", order = "4", author = "mongock-test")
public class StateWithBeforeChangeUnit {

  @BeforeExecution
  public void beforeExecution() {
    StateChangeUnit1.CALLS.add("before-4");
  }

  @RollbackBeforeExecution
  public void rollbackBeforeExecution() {
    StateChangeUnit1.CALLS.add("rollback-before-4");
  }

  @Execution
  public void execution() {
    StateChangeUnit1.CALLS.add("execution-4");
  }
}
