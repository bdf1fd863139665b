/*
 * Maps a kafka_failed_event row, keeping an event's topic, key, payload and headers as text.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.annotations.Where;

/**
 * The is_active = 1 clause hides deactivated rows from every Hibernate read of this class.
 */
@Entity
@Where(clause = "is_active = 1")
@Table(name = "kafka_failed_event")
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class KafkaFailedEvent extends BaseAuditableEntity {

  @Column(name = "topic", nullable = false)
  private String topic;

  @Column(name = "event_key")
  private String eventKey;

  @Lob
  @Column(name = "event_payload")
  private String eventPayload;

  /**
   * All headers share one text column capped at 2048 characters, while the payload above is a
   * large-object column.
   */
  @Column(name = "headers", length = 2048)
  private String headers;
}
