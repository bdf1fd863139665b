// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Size of a thread pool made by {@code ContextAwareExecutorFactory}.
 */
@Getter
@AllArgsConstructor
public class ThreadPoolConfig {

  private final int corePoolSize;

  private final int maxPoolSize;

  private final long keepAliveMillis;

  private final int queueCapacity;
}
