/*
 * Test change unit with order 3: its execution and rollback append execution-3 and rollback-3 to
 * the list held by StateChangeUnit1, which the tests compare against.
 */
package io.mongock.professional.runner.common.changelogs.state;

import io.mongock.api.annotations.ChangeUnit;
import io.mongock.api.annotations.Execution;
import io.mongock.api.annotations.RollbackExecution;

@ChangeUnit(id = "state-change-unit-3", order = "3", author = "mongock-test")
public class StateChangeUnit3 {

  @Execution
  public void execution() {
    StateChangeUnit1.CALLS.add("execution-3");
  }

  @RollbackExecution
  public void rollbackExecution() {
    StateChangeUnit1.CALLS.add("rollback-3");
  }
}
