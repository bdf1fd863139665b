/*
 * Lets handlers register under the payload type name that BaseConsumer dispatches on.
 */
package com.dortavik.expense.billing.event.consumer;

import com.dortavik.expense.billing.event.consumer.handler.ConsumerHandler;

public interface HandlerRegistry {
  void register(ConsumerHandler consumerHandler, String payloadClass);
}
