/*
 * Requests a migration up to and including a given change unit id; the id is stored as given and
 * validated only by MigrateUpToChangeExecutor.
 */
package io.mongock.professional.runner.common.executor.operation.migrate;

import io.mongock.professional.runner.common.executor.operation.OperationProfessional;

public class MigrateUpToChangeOperation extends OperationProfessional {

  /**
   * Matched by ExecutorBuilderProfessional's switch to pick MigrateUpToChangeExecutor.
   */
  public static final String ID = "MIGRATE_UP_TO_CHANGE";

  private final String changeId;

  public MigrateUpToChangeOperation(String changeId) {
    super(ID);
    this.changeId = changeId;
  }

  public String getChangeId() {
    return changeId;
  }

}
