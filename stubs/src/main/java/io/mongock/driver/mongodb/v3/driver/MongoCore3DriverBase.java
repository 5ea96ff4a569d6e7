// Stand-in for the base framework: the MongoDB driver over a MongoClient, in the core driver's version 3 place.
package io.mongock.driver.mongodb.v3.driver;

import com.mongodb.client.MongoClient;

import io.mongock.driver.mongodb.common.MongoDriverBase;

public abstract class MongoCore3DriverBase extends MongoDriverBase {

  protected MongoCore3DriverBase(MongoClient mongoClient, String databaseName, long lockAcquiredForMillis,
                                 long lockQuitTryingAfterMillis, long lockTryFrequencyMillis) {
    super(() -> mongoClient.getDatabase(databaseName), lockAcquiredForMillis, lockQuitTryingAfterMillis, lockTryFrequencyMillis);
  }
}
