/*
 * Processes one raw string payload dispatched by BaseConsumer; an exception thrown here sends the
 * record to replay.
 */
package com.dortavik.expense.payment.event.consumer.handler;

public interface ConsumerHandler {

  void handle(String payload);
}
