// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.concurrent;

import com.dortavik.finance.config.ThreadPoolConfig;
import com.dortavik.finance.context.UserContext;

import java.util.HashSet;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool that runs each task with a copy of the submitting thread's {@link UserContext},
 * cleared again when the task ends.
 */
public class ContextAwareExecutor {

  private final ThreadPoolExecutor executor;

  ContextAwareExecutor(String name, ThreadPoolConfig config) {
    AtomicInteger count = new AtomicInteger();
    ThreadFactory threadFactory = runnable -> {
      Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
    this.executor = new ThreadPoolExecutor(config.getCorePoolSize(), config.getMaxPoolSize(),
        config.getKeepAliveMillis(), TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>(config.getQueueCapacity()), threadFactory);
  }

  public Future<?> submit(Runnable task) {
    UserContext submitter = copy(UserContext.current(), new UserContext());
    return executor.submit(() -> {
      copy(submitter, UserContext.current());
      try {
        task.run();
      } finally {
        UserContext.clear();
      }
    });
  }

  void shutdown() {
    executor.shutdown();
  }

  private static UserContext copy(UserContext from, UserContext to) {
    to.setUsername(from.getUsername());
    to.setEmail(from.getEmail());
    to.setFirstName(from.getFirstName());
    to.setLastName(from.getLastName());
    to.setContactNumber(from.getContactNumber());
    to.setToken(from.getToken());
    to.setAccessRoleSet(
        from.getAccessRoleSet() == null ? null : new HashSet<>(from.getAccessRoleSet()));
    to.getAttributes().putAll(from.getAttributes());
    return to;
  }
}
