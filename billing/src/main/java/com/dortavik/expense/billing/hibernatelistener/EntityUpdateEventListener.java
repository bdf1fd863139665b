/*
 * Hibernate post-commit listener that turns committed entity changes into Kafka messages. On
 * update of an entity whose class carries @Auditable, it builds an audit record with the old and
 * new state arrays, the dirty property indexes and their type names, serializes it to JSON and
 * sends it to the audit topic. On insert of a ChangeLog marked as invoicing applicable, it builds
 * a lite DTO, resolving the provision code through the expense handler registered for the log's
 * expense type, and hands it to KafkaEventProducer. The commit-failure callbacks do nothing.
 */
package com.dortavik.expense.billing.hibernatelistener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.expense.billing.annotation.Auditable;
import com.dortavik.expense.billing.dto.AuditLogRequestDto;
import com.dortavik.expense.billing.dto.ChangeLogLiteDTO;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.event.producer.KafkaEventProducer;
import com.dortavik.expense.billing.service.ExpenseHandlerRegistry;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;

import org.apache.commons.lang.BooleanUtils;
import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service("entityUpdateEventListener")
public class EntityUpdateEventListener
    implements PostCommitUpdateEventListener, PostCommitInsertEventListener {

  private static final Logger log = LoggerFactory.getLogger(EntityUpdateEventListener.class);

  /**
   * Fixed appId stamped on every audit record this listener sends.
   */
  private static final String AUDIT_APP_ID = "EXPENSE_BILLING";

  @Autowired
  private KafkaTemplate kafkaTemplate;

  @Autowired
  private KafkaEventProducer kafkaEventProducer;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private ExpenseHandlerRegistry expenseHandlerRegistry;

  /**
   * Topic that receives the audit JSON, read from the audit.topic property.
   */
  @Value("${audit.topic}")
  private String kafkaAuditTopic;

  @Override
  public void onPostUpdate(PostUpdateEvent event) {
    log.info("Entity changed, checking if audit required.");
    // Only entity classes annotated with @Auditable are audited; any other update goes straight to
    // the completion log.
    if (event
        .getEntity()
        .getClass()
        .isAnnotationPresent(Auditable.class)) {
      final Object[] oldState = event.getOldState();
      final Object[] state = event.getState();
      // Holds indexes into the persister's property arrays, not names; e.g. dirtyProps {0, 3}
      // means propertynames[0] and propertynames[3] changed.
      final int[] dirtyProps = event.getDirtyProperties();
      final String[] propertynames = event.getPersister().getPropertyNames();
      // Parallel to dirtyProps: dirtyPropTypes[i] is the Hibernate type name of the property at
      // index dirtyProps[i].
      final String[] dirtyPropTypes = new String[dirtyProps.length];
      for (int i = 0; i < dirtyProps.length; i++) {
        dirtyPropTypes[i] =
            event.getPersister().getPropertyType(propertynames[dirtyProps[i]]).getName();
      }
      final Class clazz = event.getEntity().getClass();
      // Requires every @Auditable entity to extend BaseAuditableEntity; otherwise this cast throws
      // ClassCastException out of the method.
      BaseAuditableEntity auditableEntity = (BaseAuditableEntity) event.getEntity();
      final String createdBy = UserContext.current().getUsername();
      log.info("Entity {} has been updated, creating audit log requst.", clazz.toString());
      // createdAt is the entity's own updated timestamp converted to UTC epoch millis, not the
      // time of sending.
      AuditLogRequestDto auditLogRequestDTO =
          AuditLogRequestDto.builder()
              .appId(AUDIT_APP_ID)
              .assetClass(clazz.toString())
              .assetId(String.valueOf(auditableEntity.getId()))
              .assetDirtyProperties(dirtyProps)
              .assetNewState(state)
              .assetDirtyPropertyDatatypes(dirtyPropTypes)
              .assetOldState(oldState)
              .assetPropertyNames(propertynames)
              .createdAt(
                  auditableEntity.getUpdatedTimestamp().withZone(DateTimeZone.UTC).getMillis())
              .createdBy(createdBy)
              .build();
      // Serialization errors are only logged, and the committed change stands. send is
      // asynchronous, so broker-side failures surface in its returned future rather than in this
      // catch.
      try {
        String auditLog = objectMapper.writeValueAsString(auditLogRequestDTO);
        log.debug("Pushing auditlog to Kafka : {}", auditLog);
        kafkaTemplate.send(kafkaAuditTopic, auditLog);
      } catch (Exception e) {
        log.error("Exception while pushing audit log for client", e);
      }
    }
    log.info("Audit request completed.");
  }

  /**
   * Returning true for every persister makes Hibernate deliver the update and insert callbacks
   * only after the transaction commits.
   */
  @Override
  public boolean requiresPostCommitHanding(EntityPersister entityPersister) {
    return true;
  }

  /**
   * Nothing is sent or undone when an insert or update fails to commit.
   */
  @Override
  public void onPostInsertCommitFailed(PostInsertEvent postInsertEvent) {}

  @Override
  public void onPostUpdateCommitFailed(PostUpdateEvent postUpdateEvent) {}

  @Override
  public void onPostInsert(PostInsertEvent event) {
    log.info("Entity inserted, checking if audit required.");
    // Exact class match, so subclasses of ChangeLog are not handled.
    if (event.getEntity().getClass().equals(ChangeLog.class)) {
      ChangeLog changeLog = (ChangeLog) event.getEntity();
      // BooleanUtils.isTrue treats null as false, so only an explicit true sends an event.
      if (BooleanUtils.isTrue(changeLog.getIsInvoicingApplicable())) {
        // The handler lookup runs outside any try block, so an exception there propagates out of
        // onPostInsert, unlike the caught send on the update path.
        ChangeLogLiteDTO changeLogLiteDTO =
            ChangeLogLiteDTO.builder()
                .bookCode(changeLog.getBookCode())
                .provisionCode(
                    expenseHandlerRegistry
                        .getExpenseHandler(changeLog.getExpenseType())
                        .getProvisionCodeFromBookCode(changeLog.getBookCode()))
                .changeAmount(changeLog.getChangeAmount())
                .changeLogId(changeLog.getId())
                .expenseType(changeLog.getExpenseType())
                .isAutoApproved(changeLog.getIsAutoApproved())
                .build();
        kafkaEventProducer.sendChangeLogEvent(changeLogLiteDTO);
      }
    }
  }
}
