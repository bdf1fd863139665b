/*
 * Hibernate listener that publishes Estimate, Note and AdvanceEntity changes to payment after the
 * transaction commits. Every insert of these types is sent. An update is sent only if the entity
 * has a status property whose value changed, or if the old state is unknown. Other entity types
 * pass through sendToPayment without effect.
 */
package com.dortavik.expense.invoicing.hibernatelistener;

import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.entity.mysql.payment.AdvanceEntity;
import com.dortavik.expense.invoicing.event.producer.InvoicingEventProducer;

import java.util.Arrays;
import java.util.Objects;

import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("entityUpdateEventListener")
public class EntityUpdateEventListener
    implements PostCommitUpdateEventListener, PostCommitInsertEventListener {

  private static final String STATUS = "status";

  @Autowired
  private InvoicingEventProducer invoicingEventProducer;

  @Override
  public void onPostInsert(PostInsertEvent event) {
    sendToPayment(event.getEntity());
  }

  @Override
  public void onPostUpdate(PostUpdateEvent event) {
    // Locates status by its position in the persister's property names. A result of -1 means the
    // entity has no status property, and then no update is sent.
    int status = Arrays.asList(event.getPersister().getPropertyNames()).indexOf(STATUS);
    // With no old-state snapshot the change cannot be compared, so the event is sent rather than
    // missed.
    if (status >= 0 && (event.getOldState() == null
        || !Objects.equals(event.getOldState()[status], event.getState()[status]))) {
      sendToPayment(event.getEntity());
    }
  }

  private void sendToPayment(Object entity) {
    if (entity instanceof Estimate) {
      invoicingEventProducer.sendEstimateEventToPayment((Estimate) entity);
    } else if (entity instanceof Note) {
      invoicingEventProducer.sendEstimateEventToPayment((Note) entity);
    } else if (entity instanceof AdvanceEntity) {
      invoicingEventProducer.sendEstimateEventToPayment((AdvanceEntity) entity);
    }
  }

  /**
   * Returning true makes Hibernate call these handlers only after a successful commit, so changes
   * that are rolled back are never published.
   */
  @Override
  public boolean requiresPostCommitHanding(EntityPersister entityPersister) {
    return true;
  }

  /**
   * When the commit fails nothing is sent, for inserts and for updates alike.
   */
  @Override
  public void onPostInsertCommitFailed(PostInsertEvent event) {
  }

  @Override
  public void onPostUpdateCommitFailed(PostUpdateEvent event) {
  }
}
