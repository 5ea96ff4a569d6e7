/*
 * Requests an undo down to, and including, the change log whose id it carries; the factory passes
 * that id to the undo executor.
 */
package io.mongock.professional.runner.common.executor.operation.undo;

import io.mongock.runner.core.executor.operation.Operation;

public class UndoOp extends Operation {

  public static final String ID = "UNDO";
  private final String undoToChangeLogId;

  public UndoOp(String undoToChangeLogId) {
    super(ID);
    this.undoToChangeLogId = undoToChangeLogId;
  }

  public String getUndoToChangeLogId() {
    return undoToChangeLogId;
  }
}
