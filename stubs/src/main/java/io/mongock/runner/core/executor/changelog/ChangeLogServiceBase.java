// Stand-in for the base framework: keeps where and how the change units are found.
package io.mongock.runner.core.executor.changelog;

import io.mongock.runner.core.internal.ChangeLogItem;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.function.Function;

public abstract class ChangeLogServiceBase {

  protected List<String> changeLogsBasePackageList;
  protected List<Class<?>> changeLogsBaseClassList;
  protected String defaultAuthor;
  protected String startSystemVersion;
  protected String endSystemVersion;
  protected Function<AnnotatedElement, Boolean> profileFilter;

  protected ChangeLogServiceBase() {
    reset();
  }

  public void reset() {
    changeLogsBasePackageList = new ArrayList<>();
    changeLogsBaseClassList = new ArrayList<>();
    defaultAuthor = null;
    startSystemVersion = null;
    endSystemVersion = null;
    profileFilter = null;
  }

  public void setChangeLogsBasePackageList(List<String> changeLogsBasePackageList) {
    this.changeLogsBasePackageList = changeLogsBasePackageList;
  }

  public void setChangeLogsBaseClassList(List<Class<?>> changeLogsBaseClassList) {
    this.changeLogsBaseClassList = changeLogsBaseClassList;
  }

  public void setDefaultAuthor(String defaultAuthor) {
    this.defaultAuthor = defaultAuthor;
  }

  public void setStartSystemVersion(String startSystemVersion) {
    this.startSystemVersion = startSystemVersion;
  }

  public void setEndSystemVersion(String endSystemVersion) {
    this.endSystemVersion = endSystemVersion;
  }

  // Null lets every change unit through
  public void setProfileFilter(Function<AnnotatedElement, Boolean> profileFilter) {
    this.profileFilter = profileFilter;
  }

  // The change units found, in their order
  public abstract SortedSet<ChangeLogItem> fetchChangeLogs();
}
