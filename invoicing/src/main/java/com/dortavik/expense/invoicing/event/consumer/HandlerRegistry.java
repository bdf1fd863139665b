/*
 * Lets handlers register themselves under the payload type they consume.
 */
package com.dortavik.expense.invoicing.event.consumer;

import com.dortavik.expense.invoicing.event.consumer.handler.ConsumerHandler;

public interface HandlerRegistry {

  void register(ConsumerHandler consumerHandler, String payloadClass);
}
