/*
 * Test change unit with order 2: its execution and rollback append execution-2 and rollback-2 to
 * the list held by StateChangeUnit1, which the tests compare against.
 */
package io.mongock.professional.runner.common.changelogs.state;

import io.mongock.api.annotations.ChangeUnit;
import io.mongock.api.annotations.Execution;
import io.mongock.api.annotations.RollbackExecution;

@ChangeUnit(id = "state-change-unit-2", order = "2", author = "mongock-test")
public class StateChangeUnit2 {

  @Execution
  public void execution() {
    StateChangeUnit1.CALLS.add("execution-2");
  }

  @RollbackExecution
  public void rollbackExecution() {
    StateChangeUnit1.CALLS.add("rollback-2");
  }
}
