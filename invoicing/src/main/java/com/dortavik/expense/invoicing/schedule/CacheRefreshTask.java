/*
 * Scheduled cache maintenance. One job asks ICacheFactory to refresh its caches every day. A
 * second job, with an empty body, clears every entry of the templates cache every hour through its
 * @CacheEvict annotation, applied by Spring's proxy when the scheduler calls it.
 */
package com.dortavik.expense.invoicing.schedule;

import com.dortavik.expense.invoicing.cache.ICacheFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CacheRefreshTask {

  private static final Logger log = LoggerFactory.getLogger(CacheRefreshTask.class);

  @Autowired private ICacheFactory cacheFactory;

  /**
   * One day, counted from the end of the previous refresh.
   */
  @Scheduled(fixedDelay = 1000 * 60 * 60 * 24)
  public void refreshCache() {
    cacheFactory.refreshCache();
  }

  /**
   * only clear templates every hour
   */
  @Scheduled(fixedDelay = 1000 * 60 * 60)
  @CacheEvict(value = "templates", allEntries = true)
  public void resetAllEntries()   {
  }
}
