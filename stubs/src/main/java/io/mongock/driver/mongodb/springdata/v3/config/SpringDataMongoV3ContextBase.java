// Stand-in for the base framework: the Spring configuration that makes the driver bean.
package io.mongock.driver.mongodb.springdata.v3.config;

import io.mongock.api.config.executor.ChangeExecutorConfiguration;
import io.mongock.driver.api.driver.ConnectionDriver;

import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.transaction.PlatformTransactionManager;

public abstract class SpringDataMongoV3ContextBase<CONFIG extends ChangeExecutorConfiguration, DRIVER extends ConnectionDriver> {

  @Bean
  public DRIVER connectionDriver(MongoTemplate mongoTemplate,
                                 CONFIG config,
                                 MongoDBConfiguration mongoDbConfig,
                                 Optional<PlatformTransactionManager> txManagerOpt) {
    return buildDriver(mongoTemplate, config, mongoDbConfig, txManagerOpt);
  }

  protected abstract DRIVER buildDriver(MongoTemplate mongoTemplate,
                                        CONFIG config,
                                        MongoDBConfiguration mongoDbConfig,
                                        Optional<PlatformTransactionManager> txManagerOpt);
}
