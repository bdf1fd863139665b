/*
 * Makes a new session identifier by passing System.nanoTime() to TimeUUID.createUUID and returning
 * it as a string.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.service.SessionService;
import com.dortavik.finance.utils.TimeUUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SessionServiceImpl implements SessionService {

  private static final Logger log = LoggerFactory.getLogger(SessionServiceImpl.class);

  @Override
  public String getNewSession() {
    // nanoTime is a monotonic counter, not wall-clock time.
    long timeStamp = System.nanoTime();
    return TimeUUID.createUUID(timeStamp).toString();
  }
}
