/*
 * Test change unit with order 1. Its execution and rollback only append a marker to a shared
 * static list, so tests can see which units ran or were rolled back, and in what order.
 */
package io.mongock.professional.runner.common.changelogs.state;

import io.mongock.api.annotations.ChangeUnit;
import io.mongock.api.annotations.Execution;
import io.mongock.api.annotations.RollbackExecution;

import java.util.ArrayList;
import java.util.List;

@ChangeUnit(id = "state-change-unit-1", order = "1", author = "mongock-test")
public class StateChangeUnit1 {

  // The state change units' calls, in order; tests clear it first
  public static final List<String> CALLS = new ArrayList<>();

  @Execution
  public void execution() {
    CALLS.add("execution-1");
  }

  @RollbackExecution
  public void rollbackExecution() {
    CALLS.add("rollback-1");
  }
}
