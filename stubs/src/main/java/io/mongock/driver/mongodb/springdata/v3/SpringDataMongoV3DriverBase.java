// Stand-in for the base framework: the MongoDB driver over a Spring Data MongoTemplate, one copy a tenant.
package io.mongock.driver.mongodb.springdata.v3;

import io.mongock.api.exception.MongockException;
import io.mongock.driver.api.driver.TenantSelectable;
import io.mongock.driver.mongodb.common.MongoDriverBase;

import org.springframework.data.mongodb.core.MongoTemplate;

public abstract class SpringDataMongoV3DriverBase extends MongoDriverBase
    implements TenantSelectable<SpringDataMongoV3DriverBase>, Cloneable {

  protected SpringDataMongoV3DriverBase(MongoTemplate mongoTemplate, long lockAcquiredForMillis,
                                        long lockQuitTryingAfterMillis, long lockTryFrequencyMillis) {
    // Through the template's database factory on each call
    super(mongoTemplate::getDb, lockAcquiredForMillis, lockQuitTryingAfterMillis, lockTryFrequencyMillis);
  }

  // The same class, template and timings
  @Override
  public SpringDataMongoV3DriverBase copy() {
    try {
      return (SpringDataMongoV3DriverBase) clone();
    } catch (CloneNotSupportedException ex) {
      throw new MongockException(ex);
    }
  }
}
