// Stand-in for the base framework: finds the change units among the given classes and packages.
package io.mongock.runner.core.executor.changelog;

import io.mongock.api.annotations.BeforeExecution;
import io.mongock.api.annotations.ChangeUnit;
import io.mongock.api.annotations.Execution;
import io.mongock.api.annotations.RollbackBeforeExecution;
import io.mongock.api.annotations.RollbackExecution;
import io.mongock.api.exception.MongockException;
import io.mongock.runner.core.internal.ChangeLogItem;
import io.mongock.runner.core.internal.ChangeSetItem;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

public class ChangeLogService extends ChangeLogServiceBase {

  @Override
  public SortedSet<ChangeLogItem> fetchChangeLogs() {
    Set<Class<?>> classes = new LinkedHashSet<>(changeLogsBaseClassList);
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    // Only classes marked @ChangeUnit are picked up in this stub, while Mongock also picks up
    // classes marked with its older @ChangeLog annotation.
    scanner.addIncludeFilter(new AnnotationTypeFilter(ChangeUnit.class));
    for (String basePackage : changeLogsBasePackageList) {
      for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
        classes.add(ClassUtils.resolveClassName(candidate.getBeanClassName(), null));
      }
    }
    SortedSet<ChangeLogItem> changeLogs = new TreeSet<>();
    for (Class<?> type : classes) {
      // The start and end system versions are never read in this stub, so every change unit passes
      // whatever its system version, unlike Mongock, which runs only those within that range.
      if (type.isAnnotationPresent(ChangeUnit.class) && (profileFilter == null || profileFilter.apply(type))) {
        changeLogs.add(buildChangeLogItem(type));
      }
    }
    return changeLogs;
  }

  private ChangeLogItem buildChangeLogItem(Class<?> type) {
    ChangeUnit changeUnit = type.getAnnotation(ChangeUnit.class);
    String author = changeUnit.author().isBlank() ? defaultAuthor : changeUnit.author();
    Method execution = findMethod(type, Execution.class);
    if (execution == null) {
      throw new MongockException("ChangeUnit[%s] has no @Execution method", type.getName());
    }
    List<ChangeSetItem> changeSets = List.of(new ChangeSetItem(
        changeUnit.id(), author, execution, findMethod(type, RollbackExecution.class), false));
    Method before = findMethod(type, BeforeExecution.class);
    List<ChangeSetItem> beforeItems = before == null ? new ArrayList<>() : List.of(new ChangeSetItem(
        changeUnit.id() + "_before", author, before, findMethod(type, RollbackBeforeExecution.class), true));
    return new ChangeLogItem(changeUnit.id(), type, changeUnit.order(), changeUnit.failFast(), false, changeSets, beforeItems);
  }

  private static Method findMethod(Class<?> type, Class<? extends Annotation> annotation) {
    return Arrays.stream(type.getMethods()).filter(m -> m.isAnnotationPresent(annotation)).findFirst().orElse(null);
  }
}
