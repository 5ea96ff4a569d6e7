// Stand-in for the base framework: the record of one run of a change set.
package io.mongock.driver.api.entry;

import java.util.Date;
import java.util.Map;

public class ChangeEntry {

  private final String executionId;
  private final String changeId;
  private final String author;
  private final Date timestamp;
  private final ChangeState state;
  private final ChangeType type;
  private final String changeLogClass;
  private final String changeSetMethod;
  private final long executionMillis;
  private final String executionHostname;
  private final Map<String, Object> metadata;
  private final boolean systemChange;

  public ChangeEntry(String executionId, String changeId, String author, Date timestamp, ChangeState state,
                     ChangeType type, String changeLogClass, String changeSetMethod, long executionMillis,
                     String executionHostname, Map<String, Object> metadata, boolean systemChange) {
    this.executionId = executionId;
    this.changeId = changeId;
    this.author = author;
    this.timestamp = timestamp;
    this.state = state;
    this.type = type;
    this.changeLogClass = changeLogClass;
    this.changeSetMethod = changeSetMethod;
    this.executionMillis = executionMillis;
    this.executionHostname = executionHostname;
    this.metadata = metadata;
    this.systemChange = systemChange;
  }

  public String getExecutionId() {
    return executionId;
  }

  public String getId() {
    return changeId;
  }

  public String getChangeId() {
    return changeId;
  }

  public String getAuthor() {
    return author;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public ChangeState getState() {
    return state;
  }

  public ChangeType getType() {
    return type;
  }

  public String getChangeLogClassString() {
    return changeLogClass;
  }

  public String getChangeSetMethod() {
    return changeSetMethod;
  }

  public long getExecutionMillis() {
    return executionMillis;
  }

  public String getExecutionHostname() {
    return executionHostname;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  public boolean isSystemChange() {
    return systemChange;
  }
}
