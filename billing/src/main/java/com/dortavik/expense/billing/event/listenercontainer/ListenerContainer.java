/*
 * Lifecycle contract for a listener container: start, stop, restart, running check and event
 * publisher wiring.
 */
package com.dortavik.expense.billing.event.listenercontainer;

import org.springframework.context.ApplicationEventPublisher;

public interface ListenerContainer {
  void stop();

  void restart();

  void start();

  boolean isRunning();

  void registerEventPublisher(ApplicationEventPublisher publisher);
}
