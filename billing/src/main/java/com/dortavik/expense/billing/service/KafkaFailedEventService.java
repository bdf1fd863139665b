/*
 * Declares storage of failed Kafka events by topic, key, JSON value and message, along with
 * listing active events, deleting by ids and setting a count.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.expense.billing.entity.mysql.KafkaFailedEvent;

import java.util.List;

public interface KafkaFailedEventService {

    List<KafkaFailedEvent> getAllActiveEvents();

    void saveKafkaFailedEvent(String topic, String key, String jsonValue, String message);

    void deleteAll(List<Long> ids);

    void setFailedEventCount();
}
