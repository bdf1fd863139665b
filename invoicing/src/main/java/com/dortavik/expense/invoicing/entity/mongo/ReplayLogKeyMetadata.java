/*
 * Mongo document in the replay_log_key_metadata collection that records a key, its group key and a
 * stack trace, with the creation time in epoch milliseconds. Instances come from the
 * three-argument constructor, which stamps the time, or from the Lombok builder and constructors.
 * Reads go through the hand-written getters.
 */
package com.dortavik.expense.invoicing.entity.mongo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "replay_log_key_metadata")
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ReplayLogKeyMetadata {

  @Id
  @Field(value = "id")
  private String id;

  @Field(value = "timestamp_of_mrs")
  private Long timestampOfMRS = Long.MIN_VALUE;

  @Field(value = "key")
  private String key;

  @Field(value = "group_key")
  private String groupKey;

  @Field(value = "skip_rest_all")
  private Boolean skipRestAll = Boolean.FALSE;

  @Field(value = "stack_trace")
  private String stackTrace;

  @Field(value = "created")
  private Long created;

  public ReplayLogKeyMetadata(String key, String groupKey, String stackTrace) {
    this.key = key;
    this.groupKey = groupKey;
    // Current wall-clock millis from Joda. The id stays null, so the Mongo mapping generates one
    // on insert.
    this.created = DateTime.now().getMillis();
    this.stackTrace = stackTrace;
  }

  public String getId() {
    return id;
  }

  public Long getTimestampOfMRS() {
    return timestampOfMRS;
  }

  public String getKey() {
    return key;
  }

  public String getGroupKey() {
    return groupKey;
  }

  public Boolean getSkipRestAll() {
    return skipRestAll;
  }

  public String getStackTrace() {
    return stackTrace;
  }

  public Long getCreated() {
    return created;
  }
}
