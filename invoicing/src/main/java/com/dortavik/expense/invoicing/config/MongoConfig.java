/*
 * Creates the primary MongoDB connection factory and template, and enables auditing and
 * repositories in two packages. mongoDbFactory picks a connection path from
 * mongo.isreplicasetenabled. One path uses a connection string naming several hosts and a replica
 * set. The other uses a single host and port with an explicit credential. Both paths cap the pool
 * at mongo.maxpoolsize, and mongoTemplate wraps whichever factory results.
 */
package com.dortavik.expense.invoicing.config;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.config.EnableMongoAuditing;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Configuration("mongoConfig")
@EnableMongoAuditing
@ComponentScan("com.dortavik.expense.invoicing.repository.mongo")
@EnableMongoRepositories(basePackages = {"com.dortavik.expense.invoicing.repository.mongo", "com" +
    ".dortavik.finance.repository.mongo"})
public class MongoConfig {

  // Hostname and port are used only when the replica set is disabled; the replica-set path takes
  // its hosts from mongo.hosts.
  @Value("${mongo.hostname}")
  private String mongoHostname;

  @Value("${mongo.port}")
  private Integer mongoPort;

  @Value("${mongo.db}")
  private String mongoDb;

  @Value("${mongo.username}")
  private String mongoUsername;

  @Value("${mongo.password}")
  private String mongoPassword;

  @Value("${mongo.maxpoolsize}")
  private Integer mongoMaxPoolSize;

  @Value("${mongo.isreplicasetenabled}")
  private Boolean mongoReplicaSetEnabled;

  @Value("mongodb://${mongo.username}:${mongo.password}@${mongo.hosts}/${mongo.db}?replicaSet=${mongo.replicaset}")
  private String mongoURL;

  @Bean
  @Primary
  MongoDbFactory mongoDbFactory() throws Exception {
    // The builder is passed unbuilt because MongoClientURI merges the options written in the URI
    // into it.
    if (mongoReplicaSetEnabled)
      return new SimpleMongoDbFactory(new MongoClientURI(mongoURL, MongoClientOptions.builder()
          .connectionsPerHost(mongoMaxPoolSize)));
    else {
      // The credential is authenticated against the mongo.db database itself, so the user must be
      // defined there.
      MongoCredential credential = MongoCredential.createCredential(mongoUsername, mongoDb,
          mongoPassword.toCharArray());
      MongoClientOptions options =
          MongoClientOptions.builder().connectionsPerHost(mongoMaxPoolSize).build();
      return new SimpleMongoDbFactory(new MongoClient(
          new ServerAddress(mongoHostname, mongoPort),
          Collections.singletonList(credential), options), mongoDb);
    }
  }

  @Bean("mongoTemplate")
  @Primary
  public MongoTemplate mongoTemplate() throws Exception {
    // Spring intercepts this call inside a @Configuration class and returns the existing factory
    // bean instead of opening a second client.
    return new MongoTemplate(mongoDbFactory());
  }

}
