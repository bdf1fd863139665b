/*
 * Wraps every method that carries a Locks annotation so that it runs only while holding Hazelcast
 * locks named from each Lock's namespace and evaluated key. executeAfterLock takes one lock per
 * plain key, or one per element when a key yields a collection, and compares the expected count
 * with the count obtained. The method proceeds only on a full match, and whatever was acquired is
 * released in the finally block.
 */
package com.dortavik.expense.billing.aspect;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.dortavik.expense.billing.annotation.Lock;
import com.dortavik.expense.billing.annotation.Locks;
import com.dortavik.expense.billing.enums.LockNamespace;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.utils.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class LockingAspect implements Ordered {

  private static final Logger log = LoggerFactory.getLogger(LockingAspect.class);
  private static final String NAMESPACE_KEY_SEPERATOR = "/";
  private static final long DEFAULT_TIMEOUT_SECONDS = 60;

  @Autowired
  private HazelcastInstance hazelcastInstance;

  @Around("execution(* *(..)) && @annotation(locksAnnotation)")
  public Object executeAfterLock(ProceedingJoinPoint pjp, Locks locksAnnotation) throws Throwable {

    // The expression context exposes the call arguments as args and the declaring type plus method
    // name as source, for example SomeService/pay.
    Map<String, Object> contextParams = new HashMap<>(1);

    contextParams.put("args", pjp.getArgs());
    contextParams.put("source",
        pjp.getSignature().getDeclaringTypeName() + NAMESPACE_KEY_SEPERATOR + pjp.getSignature()
            .getName());

    // numLocks starts as the annotation count and is corrected for collection keys: a key yielding
    // three elements adds two, and an empty collection subtracts one.
    int numLocks = locksAnnotation.value().length;
    List<ILock> locksTaken = new ArrayList<>();
    try {
      for (Lock lockAnnotation : locksAnnotation.value()) {
        Object lockKeyObj = Expression.compile(lockAnnotation.key())
            .evaluate(contextParams);

        if (lockKeyObj == null) {
          throw new ExpenseBillingException("Failed to evaluate lock expression");
        }
        if (lockKeyObj instanceof Collection) {
          numLocks = numLocks + ((Collection) lockKeyObj).size() - 1;
          createMultipleLocks(pjp, lockAnnotation, locksTaken);
        } else {
          String originalLockKey = lockKeyObj.toString();
          // Every character other than a letter, digit or underscore becomes an underscore, so
          // AB-12/3 becomes AB_12_3 before the namespace prefix is added.
          String key = originalLockKey.replaceAll("[^a-zA-Z0-9_]", "_");
          if (!key.equals(originalLockKey)) {
            log.info("Modified lockKey to: {} from: {}", key, originalLockKey);
          }
          String lockKey = prepareLockKey(lockAnnotation.ns(), key);
          ILock lock = hazelcastInstance.getLock(lockKey);
          long timeout = lockAnnotation.timeoutInSeconds();
          // Long.MIN_VALUE is the annotation's unset marker, and it is mapped here to the
          // 60-second default.
          if (timeout == Long.MIN_VALUE) {
            timeout = DEFAULT_TIMEOUT_SECONDS;
          }
          log.info("Acquiring lock on key: {} with timeout: {} sec", lockKey, timeout);
          long start = System.currentTimeMillis();
          // A lock not obtained within the timeout is simply not recorded, and the count check
          // below turns that into a failure.
          if (lock.tryLock(timeout, TimeUnit.SECONDS)) {
            log.info("Lock acquired on key: {} in {} millis", lockKey,
                System.currentTimeMillis() - start);
            locksTaken.add(lock);
          }
        }
      }
      // Example: two Lock entries, one of which yields a two-element list, expect three locks; if
      // only two were obtained, an exception is thrown and the method is not invoked.
      if (locksTaken.size() != numLocks) {
        // if we didn't get all the locks then don't execute
        log.info("Failed to obtain all locks for request");
        throw new ExpenseBillingException("Failed to obtain all locks.");
      }
      return pjp.proceed();
    } finally {
      // The list holds only locks whose tryLock succeeded, so this releases exactly what the call
      // acquired, whether proceed ran, threw or was skipped.
      for (ILock lock : locksTaken) {
        log.info("Releasing lock on path {}", lock.getName());
        lock.unlock();
        log.info("Released lock on path {}", lock.getName());
      }
    }

  }

  /**
   * Evaluates the key expression again with only args in the context, then tries each element as a
   * separate lock using the same sanitising, namespacing and timeout rules as the single-key path.
   */
  private void createMultipleLocks(ProceedingJoinPoint pjp, Lock lockAnnotation,
      List<ILock> locksTaken) throws Throwable {
    Map<String, Object> contextParams = new HashMap<>(1);
    contextParams.put("args", pjp.getArgs());
    Collection lockKeyObj = (Collection) Expression.compile(lockAnnotation.key())
        .evaluate(contextParams);
    Iterator<Object> iterator = lockKeyObj.iterator();
    while (iterator.hasNext()) {
      String originalLockKey = iterator.next().toString();
      String key = originalLockKey.replaceAll("[^a-zA-Z0-9_]", "_");
      if (!key.equals(originalLockKey)) {
        log.info("Modified lockKey to: {} from: {}", key, originalLockKey);
      }
      String lockKey = prepareLockKey(lockAnnotation.ns(), key);
      ILock lock = hazelcastInstance.getLock(lockKey);
      long timeout = lockAnnotation.timeoutInSeconds();
      if (timeout == Long.MIN_VALUE) {
        timeout = DEFAULT_TIMEOUT_SECONDS;
      }
      log.info("Acquiring lock on key: {} with timeout: {} sec", lockKey, timeout);
      long start = System.currentTimeMillis();
      if (lock.tryLock(timeout, TimeUnit.SECONDS)) {
        log.info("Lock acquired on key: {} in {} millis", lockKey,
            System.currentTimeMillis() - start);
        locksTaken.add(lock);
      }

    }
  }

  /**
   * Produces keys of the form namespace/key from the namespace's string form.
   */
  private String prepareLockKey(LockNamespace lockNamespace, String key) {
    return lockNamespace + NAMESPACE_KEY_SEPERATOR + key;
  }

  @Override
  public int getOrder() {
    // Order 0 sets where this advice sits relative to other ordered aspects; lower values run as
    // the outer advice.
    return 0;
  }
}
