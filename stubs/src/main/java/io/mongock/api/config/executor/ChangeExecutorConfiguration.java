// Stand-in for the base framework: the settings that the change executors read.
package io.mongock.api.config.executor;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface ChangeExecutorConfiguration {

  List<String> getMigrationScanPackage();

  String getDefaultAuthor();

  String getStartSystemVersion();

  String getEndSystemVersion();

  Map<String, Object> getMetadata();

  String getServiceIdentifier();

  boolean isTrackIgnored();

  Boolean getTransactional();

  Optional<Boolean> getTransactionEnabled();

  TransactionStrategy getTransactionStrategy();

  enum TransactionStrategy {EXECUTION, CHANGE_UNIT}
}
