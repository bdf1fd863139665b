// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.concurrent;

import com.dortavik.finance.config.ThreadPoolConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

/**
 * Makes the {@link ContextAwareExecutor}s of the services and shuts them down with the context.
 */
@Component
public class ContextAwareExecutorFactory {

  private final List<ContextAwareExecutor> executors = new CopyOnWriteArrayList<>();

  public ContextAwareExecutor getExecutor(String name, ThreadPoolConfig config) {
    ContextAwareExecutor executor = new ContextAwareExecutor(name, config);
    executors.add(executor);
    return executor;
  }

  @PreDestroy
  public void shutdown() {
    executors.forEach(ContextAwareExecutor::shutdown);
  }
}
