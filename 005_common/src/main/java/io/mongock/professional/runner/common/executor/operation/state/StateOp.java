/*
 * Marks a request for the state operation by the STATE id that the executor factory matches on.
 */
package io.mongock.professional.runner.common.executor.operation.state;

import io.mongock.runner.core.executor.operation.Operation;

public class StateOp extends Operation {

  public static final String ID = "STATE";

  public StateOp() {
    super(ID);
  }
}
