/*
 * Lists failed Kafka events newest first and soft-deletes them by id.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.expense.billing.entity.mysql.KafkaFailedEvent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface KafkaFailedEventRepository extends JpaRepository<KafkaFailedEvent, Long> {

  List<KafkaFailedEvent> findAllByOrderByCreatedTimestampDesc();

  /**
   * Overloads the inherited deleteAll with a List<Long> of ids. It marks rows inactive instead of
   * removing them and runs in its own transaction. The ordered listing has no isActive filter, so
   * these rows still appear in it.
   */
  @Modifying
  @Query(" UPDATE KafkaFailedEvent KFE SET KFE.isActive = 0 WHERE KFE.id IN :ids ")
  @Transactional
  void deleteAll(@Param("ids") List<Long> ids);
}
