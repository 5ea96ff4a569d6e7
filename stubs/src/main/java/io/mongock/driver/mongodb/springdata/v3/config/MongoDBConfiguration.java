// Stand-in for the base framework: the MongoDB settings bound from the mongock.mongo-db properties.
package io.mongock.driver.mongodb.springdata.v3.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("mongock.mongo-db")
public class MongoDBConfiguration {
}
