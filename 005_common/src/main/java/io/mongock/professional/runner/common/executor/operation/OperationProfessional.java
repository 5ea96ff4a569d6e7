/*
 * Marks an operation as professional, which makes ExecutorBuilderProfessional check the license
 * key before building its executor.
 */
package io.mongock.professional.runner.common.executor.operation;

import io.mongock.runner.core.executor.operation.Operation;

public class OperationProfessional extends Operation {
    public OperationProfessional(String id) {
        super(id);
    }


}
