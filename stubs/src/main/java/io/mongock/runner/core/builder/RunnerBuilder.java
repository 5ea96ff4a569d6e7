// Stand-in for the base framework: the builder of a runner, holding its configuration.
package io.mongock.runner.core.builder;

import io.mongock.api.config.executor.ChangeExecutorConfiguration;

public interface RunnerBuilder<SELF extends RunnerBuilder<SELF, CONFIG>, CONFIG extends ChangeExecutorConfiguration> {

  CONFIG getConfig();

  SELF getInstance();
}
