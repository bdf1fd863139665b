/*
 * Takes and releases Hazelcast locks named "namespace/key". setLock waits up to 60 seconds and
 * holds the lock with a 600 second lease. Callers pass the returned lock to unsetLock once their
 * work is done. If the wait times out, setLock throws. If the thread is interrupted, the error is
 * logged and setLock returns null, so callers must handle a null lock.
 */
package com.dortavik.expense.invoicing.service.lock;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LockingServiceImpl implements LockingService {

  private static final Logger log = LoggerFactory.getLogger(LockingServiceImpl.class);

  private static final String NAMESPACE_KEY_SEPERATOR = "/";

  /**
   * Longest time tryLock waits for another holder to release the lock.
   */
  private static final long DEFAULT_TIMEOUT_SECONDS = 60;

  /**
   * Once the lease expires, the cluster frees the lock even if it was never unlocked. Work that
   * runs longer than this can overlap with a new holder.
   */
  private static final long DEFAULT_LEASE_TIMEOUT_SECONDS = 600;

  @Autowired private HazelcastInstance hazelcastInstance;

  @Override
  public ILock setLock(final String lockNamespace, final String key) {
    log.info("Trying to take lock on key: {}, namespace: {} through service", key, lockNamespace);
    String path = prepareLockKey(lockNamespace, key);
    ILock lock = null;
    try {
      lock = hazelcastInstance.getLock(path);
      log.info("Acquiring lock on key: {} with timeout: {} sec through service", path,
          DEFAULT_TIMEOUT_SECONDS);
      // The start time is used only to log how long acquisition took.
      long startMillis = System.currentTimeMillis();

      // The lease releases the lock automatically if the holder never unlocks it
      if (!lock.tryLock(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS, DEFAULT_LEASE_TIMEOUT_SECONDS,
          TimeUnit.SECONDS)) {
        log.error("Failed to acquire lock on key: {}", path);
        throw new ExpenseInvoicingException("Failed to acquire lock on key: " + path);
      } else {
        long timeTaken = System.currentTimeMillis() - startMillis;
        log.info("Lock acquired on key: {} in {} millis through service", path, timeTaken);
        return lock;
      }
    } catch (InterruptedException e) {
      log.error(
          "Error in taking lock on {} through service, error: {}",
          path,
          ExceptionUtils.getFullStackTrace(e));
    }
    // Reached only after an InterruptedException.
    return null;
  }

  /**
   * Unlocking from a thread that does not own the lock logs a warning instead of throwing. The
   * release message is logged in both cases, and a null lock throws NullPointerException.
   */
  @Override
  public void unsetLock(final ILock lock) {
    try {
      lock.unlock();
    } catch (IllegalMonitorStateException e) {
      log.warn(
          "could not release lock on path {} through service, lock belonged to different thread {}",
          lock.getName(),
          ExceptionUtils.getFullStackTrace(e));
    }
    log.info("Released lock on path {} through service", lock.getName());
  }

  /**
   * For example, namespace "invoice" and key "INV-1" give the lock name "invoice/INV-1".
   */
  private String prepareLockKey(final String namespace, final String key) {
    return namespace + NAMESPACE_KEY_SEPERATOR + key;
  }
}
