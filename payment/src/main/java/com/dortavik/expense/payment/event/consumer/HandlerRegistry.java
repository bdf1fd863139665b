/*
 * Lets a ConsumerHandler attach itself to the consumer under one payload type string.
 */
package com.dortavik.expense.payment.event.consumer;

import com.dortavik.expense.payment.event.consumer.handler.ConsumerHandler;

public interface HandlerRegistry {

  void register(ConsumerHandler consumerHandler, String payloadClass);
}
