/*
 * Mongo document in replay_container_log that records one replay run by its start and end
 * timestamps and a ReplayContainerStatus. Lombok supplies accessors and both constructors, with no
 * builder.
 */
package com.dortavik.expense.invoicing.entity.mongo;

import com.dortavik.expense.payment.enums.ReplayContainerStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "replay_container_log")
@Getter
@Setter
public class ReplayContainerLog {

  @Id
  private String id;

  @Field("start_timestamp")
  private Long startTimestamp;

  /**
   * Boxed Long, so it stays null until it is set.
   */
  @Field("end_timestamp")
  private Long endTimestamp;

  @Field("status")
  private ReplayContainerStatus status;

}
