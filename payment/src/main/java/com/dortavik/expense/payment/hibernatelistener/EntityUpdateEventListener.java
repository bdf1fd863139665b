/*
 * Hibernate post-commit listener that passes insert and update events of classes annotated with
 * Auditable to ActionLogService.sendActionLogs. Other classes are ignored. Any exception from
 * sending is logged and swallowed, so it does not propagate out of the callback after the
 * transaction has committed. Commit-failure callbacks do nothing.
 */
package com.dortavik.expense.payment.hibernatelistener;

import com.dortavik.expense.payment.annotations.Auditable;
import com.dortavik.expense.payment.service.impl.ActionLogService;

import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("entityUpdateEventListener")
public class EntityUpdateEventListener
    implements PostCommitUpdateEventListener, PostCommitInsertEventListener {

  private static final Logger log = LoggerFactory.getLogger(EntityUpdateEventListener.class);

  @Autowired
  private ActionLogService actionLogService;

  @Override
  public void onPostInsert(PostInsertEvent event) {
    // Checks the annotation on the entity's runtime class.
    if (event.getEntity().getClass().isAnnotationPresent(Auditable.class)) {
      try {
        actionLogService.sendActionLogs(event);
      } catch (Exception e) {
        log.error("Could not send the action log of an inserted {}", event.getEntity().getClass(), e);
      }
    }
  }

  @Override
  public void onPostUpdate(PostUpdateEvent event) {
    if (event.getEntity().getClass().isAnnotationPresent(Auditable.class)) {
      try {
        actionLogService.sendActionLogs(event);
      } catch (Exception e) {
        log.error("Could not send the action log of an updated {}", event.getEntity().getClass(), e);
      }
    }
  }

  @Override
  public boolean requiresPostCommitHanding(EntityPersister entityPersister) {
    return true;
  }

  @Override
  public void onPostInsertCommitFailed(PostInsertEvent event) {
  }

  @Override
  public void onPostUpdateCommitFailed(PostUpdateEvent event) {
  }
}
