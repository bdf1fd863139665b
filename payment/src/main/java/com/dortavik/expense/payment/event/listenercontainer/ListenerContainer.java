/*
 * Start, stop, restart and running check for a listener container.
 */
package com.dortavik.expense.payment.event.listenercontainer;

public interface ListenerContainer {
  void stop();

  void restart();

  void start();

  boolean isRunning();
}
