/*
 * Serializes execution of methods annotated with Locks by taking Hazelcast distributed locks
 * around the call. For each Lock entry it evaluates the key expression against the method
 * arguments, sanitizes the result, prefixes the namespace and waits up to the timeout for the
 * lock. The method runs only when every lock was acquired, and whatever was acquired is released
 * in the finally block on success or failure.
 */
package com.dortavik.expense.invoicing.aspect;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.dortavik.expense.invoicing.annotations.Lock;
import com.dortavik.expense.invoicing.annotations.Locks;
import com.dortavik.expense.invoicing.enums.LockNamespace;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.utils.Expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Aspect
@Order(1)
public class LockingAspect {

  private static final Logger log = LoggerFactory.getLogger(LockingAspect.class);
  private static final String NAMESPACE_KEY_SEPERATOR = "/";
  private static final long DEFAULT_TIMEOUT_SECONDS = 60;
  @Autowired
  private HazelcastInstance hazelcastInstance;

  /**
   * Matches only methods carrying the Locks container, so a method with a single Lock and no Locks
   * is not intercepted here. Order(1) gives this advice precedence over aspects with higher order
   * values, so those aspects run while the locks are held.
   */
  @Around("execution(* *(..)) && @annotation(locksAnnotation)")
  public Object executeAfterLock(final ProceedingJoinPoint pjp, final Locks locksAnnotation)
      throws Throwable {
    // Key expressions are evaluated against this map, whose only entry exposes the intercepted
    // call's argument array under the name args.
    final Map<String, Object> contextParams = new HashMap<>(1);
    contextParams.put("args", pjp.getArgs());

    int numLocks = locksAnnotation.value().length;
    List<ILock> locksTaken = new ArrayList<>();
    try {
      for (Lock lockAnnotation : locksAnnotation.value()) {
        Object lockKeyObj = Expression.compile(lockAnnotation.key()).evaluate(contextParams);
        // A null result aborts before any further lock is attempted; locks already taken are still
        // released by the finally block.
        if (lockKeyObj == null) {
          throw new ExpenseInvoicingException("Failed to evaluate lock expression");
        }
        String originalLockKey = lockKeyObj.toString();
        // Every character outside letters, digits and underscore becomes an underscore, e.g.
        // INV-12/A becomes INV_12_A. Distinct raw keys such as A-1 and A.1 therefore map to the
        // same lock.
        String key = originalLockKey.replaceAll("[^a-zA-Z0-9_]", "_");
        if (!key.equals(originalLockKey)) {
          log.info("Modified lockKey to: {} from: {}", key, originalLockKey);
        }
        String lockKey = prepareLockKey(lockAnnotation.ns(), key);

        ILock lock = hazelcastInstance.getLock(lockKey);
        long timeout = lockAnnotation.timeoutInSeconds();
        // Long.MIN_VALUE marks an unset timeout and becomes 60 seconds; an explicit 0 makes
        // tryLock return at once if the lock is held.
        if (lockAnnotation.timeoutInSeconds() == Long.MIN_VALUE) {
          timeout = DEFAULT_TIMEOUT_SECONDS;
        }
        log.info("Acquiring lock on key: {} with timeout: {} sec", lockKey, timeout);
        long start = System.currentTimeMillis();
        // A false result skips the add, and the loop still tries the remaining entries; the size
        // check below then rejects the call.
        if (lock.tryLock(timeout, TimeUnit.SECONDS)) {
          log.info("Lock acquired on key: {} in {} millis", lockKey, System.currentTimeMillis() - start);
          locksTaken.add(lock);
        }
      }

      // Any miss throws before proceed, so the target method never runs with only part of its
      // locks held.
      if (locksTaken.size() != numLocks) {
        log.error("Failed to obtain all locks for request");
        throw new ExpenseInvoicingException("Failed to obtain all locks.");
      }

      return pjp.proceed();
    } finally {
      // Releases only the locks this call acquired, in acquisition order; this runs after proceed
      // returns or throws, so the target's exception still propagates.
      for (ILock lock : locksTaken) {
        lock.unlock();
        log.info("Released lock on path {}", lock.getName());
      }
    }
  }

  private String prepareLockKey(LockNamespace lockNamespace, String key) {
    // Joins the namespace's string form and the sanitized key with a slash, e.g. the namespace
    // followed by /INV_12_A.
    return lockNamespace + NAMESPACE_KEY_SEPERATOR + key;
  }
}
