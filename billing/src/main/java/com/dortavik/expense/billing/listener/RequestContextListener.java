/*
 * Hooks into the servlet request lifecycle to reset UserContext once each request ends; nothing is
 * done when a request starts.
 */
package com.dortavik.expense.billing.listener;

import com.dortavik.finance.context.UserContext;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebListener;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@WebListener
public class RequestContextListener implements ServletRequestListener {

  /**
   * Left empty, because only the end of a request needs any work.
   */
  @Override
  public void requestInitialized(ServletRequestEvent sre) { }

  @Override
  public void requestDestroyed(ServletRequestEvent sre) {
    /**
     * Context is cleared after end of request is reached
     */
    UserContext.clear();
  }
}
