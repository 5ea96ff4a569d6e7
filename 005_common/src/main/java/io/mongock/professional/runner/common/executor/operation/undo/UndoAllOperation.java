/*
 * Names the undo-all operation by the fixed identifier UNDO_ALL, which it passes to
 * OperationProfessional; it carries no other data.
 */
package io.mongock.professional.runner.common.executor.operation.undo;

import io.mongock.professional.runner.common.executor.operation.OperationProfessional;

public class UndoAllOperation extends OperationProfessional {

    public static final String ID = "UNDO_ALL";

    public UndoAllOperation() {
        super(ID);
    }
}
