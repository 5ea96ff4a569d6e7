/*
 * Spring configuration that builds the driver for the base context when Mongock is enabled and a
 * MongockConfigurationProfessional bean is present. The mongock.enabled expression defaults to
 * true, so the context loads unless the property is set to false. The driver is built from the
 * template and the lock settings of the professional configuration only.
 */
package io.mongock.professional.driver.mongodb.springdata.v3.config;

import io.mongock.driver.mongodb.springdata.v3.config.MongoDBConfiguration;
import io.mongock.driver.mongodb.springdata.v3.config.SpringDataMongoV3ContextBase;
import io.mongock.professional.config.MongockConfigurationProfessional;
import io.mongock.professional.driver.mongodb.springdata.v3.SpringDataMongoV3DriverProfessional;

import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Mongock configuration for Spring Data MongoDb driver
 */
@Configuration
@ConditionalOnExpression("${mongock.enabled:true}")
@ConditionalOnBean(MongockConfigurationProfessional.class)
@EnableConfigurationProperties(MongoDBConfiguration.class)
public class SpringDataMongoV3ContextProfessional extends SpringDataMongoV3ContextBase<MongockConfigurationProfessional, SpringDataMongoV3DriverProfessional> {

  /**
   * Ignores mongoDbConfig and txManagerOpt and passes the three lock values from config straight
   * through. For example, a configured lockAcquiredForMillis of 5000 becomes the driver's 5000 ms
   * hold time in place of the 60000 ms default.
   */
  @Override
  protected SpringDataMongoV3DriverProfessional buildDriver(MongoTemplate mongoTemplate,
                                                            MongockConfigurationProfessional config,
                                                            MongoDBConfiguration mongoDbConfig,
                                                            Optional<PlatformTransactionManager> txManagerOpt) {
    return SpringDataMongoV3DriverProfessional.withLockStrategy(
        mongoTemplate,
        config.getLockAcquiredForMillis(),
        config.getLockQuitTryingAfterMillis(),
        config.getLockTryFrequencyMillis());
  }

}
