/*
 * Contract for event handlers that each receive one raw string payload.
 */
package com.dortavik.expense.invoicing.event.consumer.handler;

public interface ConsumerHandler {

  void handle(String payload);
}
