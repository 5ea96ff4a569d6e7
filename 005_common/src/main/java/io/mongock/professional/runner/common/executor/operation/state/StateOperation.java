/*
 * Requests a status report of all change units; it carries only its fixed id.
 */
package io.mongock.professional.runner.common.executor.operation.state;

import io.mongock.professional.runner.common.executor.operation.OperationProfessional;

public class StateOperation extends OperationProfessional {

  public static final String ID = "STATE";

  public StateOperation() {
    super(ID);
  }

}
