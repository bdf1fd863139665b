/*
 * Holds a lock declared by annotation while sleeping for ten seconds, so that overlapping calls
 * can show how the lock behaves.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.annotation.Lock;
import com.dortavik.expense.billing.annotation.Locks;
import com.dortavik.expense.billing.enums.LockNamespace;
import com.dortavik.expense.billing.service.HazelcastTestService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HazelcastTestServiceImpl implements HazelcastTestService {

  private static final Logger log = LoggerFactory.getLogger(HazelcastTestServiceImpl.class);

  @Autowired
  public HazelcastTestServiceImpl(){}

  /**
   * The lock uses the CONSIGNMENT_DETAIL namespace and a key expression that refers to the first
   * argument, with a timeout attribute of 60 seconds.
   */
  @Override
  @Locks(
          @Lock(
                  ns = LockNamespace.CONSIGNMENT_DETAIL,
                  key = "#{#args[0]}",
                  timeoutInSeconds = 60))
  public void testLock(String key) {
    // Sleeps for 10000 ms. An interrupt ends the sleep early and is only logged, with the
    // exception passed last so that its stack trace is printed.
    try {
      log.info("Sleeping after lock for 10s {}", key);
      Thread.sleep(10000L);
    } catch (InterruptedException e) {
      log.info("Thread interrupted {}", key, e);
    }
  }

}
