/*
 * Turns Hibernate post-insert and post-update events on payable entities and their components into
 * audit records published to a Kafka topic. It also reads those records back from the audit
 * service as readable history lines. Both sendActionLogs overloads fill an ActionLogDTO and pass
 * it to publishActionLog. That method drops the DTO when no action type was set; otherwise it
 * flattens the fields into a key-to-value map, wraps them in an AuditLogRequestDTO and serialises
 * it through sendLog. viewLogs reverses this: it fetches records filtered by the same app id and
 * asset class, rebuilds each DTO from the stored payload and formats a description.
 */
package com.dortavik.expense.payment.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.dortavik.expense.payment.client.AuditServiceClient;
import com.dortavik.expense.payment.dto.ActionLogDTO;
import com.dortavik.expense.payment.dto.AuditLogRequestDTO;
import com.dortavik.expense.payment.dto.AuditServiceFilterDTO;
import com.dortavik.expense.payment.entity.mysql.PayableEntity;
import com.dortavik.expense.payment.entity.mysql.PayableEntityComponent;
import com.dortavik.expense.payment.enums.PayableActionKey;
import com.dortavik.expense.payment.enums.PayableActionType;
import com.dortavik.expense.payment.enums.PayableEntityComponentType;
import com.dortavik.expense.payment.utils.CommonUtils;
import com.dortavik.expense.payment.utils.Constants;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.vms.dtos.audit.AuditTrail;
import com.dortavik.vms.dtos.audit.ChangeItem;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ActionLogService {
  /**
   * Joda formatters are immutable, so these instances can be shared by all calls on this
   * singleton; viewLogs applies them after switching to the IST zone.
   */
  private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
  private final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
  @Autowired
  private EntityApprovalService entityApprovalService;
  @Autowired
  private AuditServiceClient auditServiceClient;
  @Autowired
  private PayableEntityService payableEntityService;
  @Autowired
  private KafkaTemplate<String, String> kafkaTemplate;
  @Autowired
  private ObjectMapper objectMapper;
  @Value("${audit.topic}")
  private String auditTopic;

  public List<EntityActionLedgerDTO> getActionLogs(String entityCode, EntityType entityType) {
    return entityApprovalService.getEntityLedger(entityCode, entityType.name());
  }

  /**
   * Dirty properties are indexes into the persister's property names, so each index is mapped to
   * its name and compared exactly with propertyName.
   */
  private boolean checkPropertyChanged(PostUpdateEvent postUpdateEvent, String propertyName) {
    for (int i = 0; i < postUpdateEvent.getDirtyProperties().length; i++) {
      if (postUpdateEvent.getPersister().getPropertyNames()[postUpdateEvent.getDirtyProperties()[i]]
          .equals(propertyName)) {
        return true;
      }
    }
    return false;
  }

  public void sendActionLogs(PostInsertEvent postInsertEvent) {
    ActionLogDTO actionLogDTO = new ActionLogDTO();
    // Inserts of any other entity leave the action type null, so publishActionLog returns without
    // sending.
    if (postInsertEvent.getEntity() instanceof PayableEntityComponent) {
      PayableEntityComponent payableEntityComponent = (PayableEntityComponent) postInsertEvent
          .getEntity();
      actionLogDTO.setIsContra(false);
      actionLogDTO.setEntityId(payableEntityComponent.getOwnerAssetId());
      getPayableEntityComponentDetails(payableEntityComponent, actionLogDTO);
    }
    publishActionLog(actionLogDTO);
  }

  private void getPayableEntityComponentDetails(
      PayableEntityComponent payableEntityComponent, ActionLogDTO actionLogDTO) {
    actionLogDTO.setPayableActionType(
        payableEntityComponent.getPayableEntityComponentType().getPayableActionType());
    actionLogDTO.setAmount(payableEntityComponent.getAmount());
    // For associated component types the reference reads "<display name> (<identifier>)" from the
    // linked entity; if no entity is found, the reference stays null.
    if (payableEntityComponent.getPayableEntityComponentType().isAssociated()) {
      PayableEntity referenceEntity =
          payableEntityService.getById(payableEntityComponent.getAssociateId());
      if (referenceEntity != null) {
        actionLogDTO.setReference(referenceEntity.getEntityType().getDisplayName() + " ("
            + referenceEntity.getEntityIdentifier() + ")");
      }
    }
    // The scheduled day id is converted to the start-of-day instant in milliseconds, which
    // viewLogs later formats as a date.
    if (PayableEntityComponentType.SCHEDULED.equals(payableEntityComponent.getPayableEntityComponentType())) {
      actionLogDTO.setScheduledDay(
          CommonUtils.getStartOfDayFromDateId(payableEntityComponent.getScheduledPaymentDay())
              .getMillis());
    }
    // For TDS components the reference is set to the TDS display string, replacing any value set
    // above.
    if (PayableEntityComponentType.TDS.equals(payableEntityComponent.getPayableEntityComponentType())) {
      actionLogDTO.setReference(PayableEntityComponentType.TDS.getDisplayString());
    }
  }

  public void sendActionLogs(PostUpdateEvent postUpdateEvent) {
    ActionLogDTO actionLogDTO = new ActionLogDTO();
    if (postUpdateEvent.getEntity() instanceof PayableEntity) {
      // Updates that do not touch isSuggested, or isActive below, leave the action type null, and
      // nothing is published.
      if (checkPropertyChanged(postUpdateEvent, "isSuggested")) {
        actionLogDTO.setPayableActionType(PayableActionType.SUGGEST);
        PayableEntity payableEntity = (PayableEntity) postUpdateEvent.getEntity();
        actionLogDTO.setEntityId(payableEntity.getOwnerAssetId());
        // Contra is the negation of the new value, so clearing isSuggested logs a contra SUGGEST
        // entry.
        actionLogDTO.setIsContra(!payableEntity.getIsSuggested());
      }
    } else if (postUpdateEvent.getEntity() instanceof PayableEntityComponent) {
      if (checkPropertyChanged(postUpdateEvent, "isActive")) {
        PayableEntityComponent payableEntityComponent =
            (PayableEntityComponent) postUpdateEvent.getEntity();
        // Only deactivation is logged, as the contra of the component's action; activating a
        // component publishes nothing.
        if (!payableEntityComponent.getActive()) {
          actionLogDTO.setIsContra(true);
          actionLogDTO.setEntityId(payableEntityComponent.getOwnerAssetId());
          getPayableEntityComponentDetails(payableEntityComponent, actionLogDTO);
        }
      }
    }
    publishActionLog(actionLogDTO);
  }

  private void publishActionLog(ActionLogDTO actionLogDTO) {
    if (actionLogDTO.getPayableActionType() == null) {
      return;
    }
    String createdBy;
    // Falls back to "System" when there is no user context or no email, for example for background
    // updates.
    if (UserContext.current() != null && UserContext.current().getEmail() != null) {
      createdBy = UserContext.current().getEmail();
    } else {
      createdBy = "System";
    }

    // Optional keys are added only when their value is non-null, so the stored payload varies in
    // size; viewLogs supplies defaults for missing keys.
    Map<PayableActionKey, String> actionMetaData = new HashMap<>();
    actionMetaData.put(PayableActionKey.ACTION_TYPE, actionLogDTO.getPayableActionType().name());
    actionMetaData.put(PayableActionKey.CONTRA, actionLogDTO.getIsContra().toString());
    if (actionLogDTO.getAmount() != null) {
      actionMetaData.put(PayableActionKey.AMOUNT, actionLogDTO.getAmount().toString());
    }
    if (actionLogDTO.getReference() != null) {
      actionMetaData.put(PayableActionKey.REFERENCE, actionLogDTO.getReference());
    }
    if (actionLogDTO.getScheduledDay() != null) {
      actionMetaData.put(PayableActionKey.SCHEDULED_DAY, actionLogDTO.getScheduledDay().toString());
    }

    // Values and key names come from the same unmodified map, so position i in each refers to the
    // same entry. The dirty-property indexes are simply 0 to n-1, marking every entry as changed.
    Object[] newState = actionMetaData.values().toArray();
    String[] propDatatypes =
        actionMetaData.keySet().stream().map(Enum::name).toArray(String[]::new);

    // The app id and asset class written here must match the filter in viewLogs, or the records
    // are not found again.
    AuditLogRequestDTO auditLogRequestDTO = AuditLogRequestDTO.builder()
        .appId("EXPENSE_PAYMENT").assetClass(ActionLogDTO.class.toString())
        .assetId(actionLogDTO.getEntityId()).assetNewState(newState)
        .assetDirtyProperties(IntStream.range(0, actionMetaData.size()).toArray())
        .assetDirtyPropertyDatatypes(propDatatypes).assetPropertyNames(propDatatypes)
        .createdAt(DateTime.now().getMillis()).createdBy(createdBy).build();
    sendLog(auditLogRequestDTO);
  }

  /**
   * Exceptions thrown while serialising or calling send are logged and swallowed, so the Hibernate
   * event flow that called this is not interrupted.
   */
  private void sendLog(AuditLogRequestDTO auditLogRequestDTO) {
    try {
      String auditLog = objectMapper.writeValueAsString(auditLogRequestDTO);
      log.info("Pushing action logs to Kafka : {}", auditLog);
      kafkaTemplate.send(auditTopic, auditLog);
    } catch (Exception e) {
      log.error("Exception while pushing action log {} with ex {}", auditLogRequestDTO,
          ExceptionUtils.getFullStackTrace(e));
    }
  }

  /**
   * Builds one description per matching audit record. A record that cannot be converted is logged
   * and skipped, so the returned list can be shorter than the page.
   */
  public List<ActionLogDTO> viewLogs(String entityId, Integer pageNumber, Integer pageSize) {
    PageRequest pageRequest = CommonUtils.sanitizePageRequest(pageSize, pageNumber);
    List<ActionLogDTO> actionLogDTOS = Lists.newArrayList();
    Response<AuditTrail> auditLogs = auditServiceClient
        .retrieveAuditLogsV2(AuditServiceFilterDTO.builder().appId("EXPENSE_PAYMENT")
                .assetClass(ActionLogDTO.class.toString()).assetId(entityId).build(),
            pageRequest.getPageNumber() - 1, pageRequest.getPageSize());
    // A null response, a null trail or empty audit data all produce an empty list.
    if (auditLogs == null || auditLogs.getResponse() == null || CollectionUtils
        .isEmpty(auditLogs.getResponse().getAuditData())) {
      log.info("No action logs found for {}", entityId);
      return actionLogDTOS;
    }
    AuditTrail auditTrail = auditLogs.getResponse();
    log.info("Received action log for {} : {}", entityId, auditTrail.getAuditData());
    auditTrail.getAuditData().forEach(auditLog -> {
      try {
        // Records for a different asset id are skipped, even though the request filtered by this
        // id.
        if (!auditLog.getAssetId().equals(entityId)) {
          return;
        }
        ActionLogDTO actionLogDTO = new ActionLogDTO();
        StringBuilder sb = new StringBuilder();
        // Collectors.toMap throws on duplicate field names, which the catch below turns into a
        // skipped record.
        Map<String, String> valuesMap = auditLog.getPayload().stream()
            .collect(Collectors.toMap(ChangeItem::getFieldName, ChangeItem::getNewValue));
        actionLogDTO.setEntityId(entityId);
        actionLogDTO.setCreatedAt(auditLog.getCreatedAt());
        actionLogDTO.setCreatedBy(auditLog.getCreatedBy());
        // PayableActionType.valueOf throws when ACTION_TYPE is missing or unknown, so such a
        // record is skipped.
        actionLogDTO.setPayableActionType(
            PayableActionType.valueOf(valuesMap.get(PayableActionKey.ACTION_TYPE.name())));
        // Missing keys default to scheduled day 0 (the epoch), an empty reference, amount 0 and
        // non-contra.
        actionLogDTO.setScheduledDay(
            Long.valueOf(valuesMap.getOrDefault(PayableActionKey.SCHEDULED_DAY.name(), "0")));
        actionLogDTO.setReference(valuesMap.getOrDefault(PayableActionKey.REFERENCE.name(), ""));
        actionLogDTO.setAmount(new BigDecimal(valuesMap.getOrDefault(PayableActionKey.AMOUNT.name(), "0")));
        actionLogDTO
            .setIsContra(Boolean.valueOf(valuesMap.getOrDefault(PayableActionKey.CONTRA.name(), "false")));
        // The description has this shape: the verb or contra verb, then " Rs.<amount>" when the
        // type needs an amount, then " for <day>" for SCHEDULE or " for <reference>" for ADJUST,
        // and finally " on <time> by <user>".
        if (!actionLogDTO.getIsContra()) {
          sb.append(actionLogDTO.getPayableActionType().getVerb());
        } else {
          sb.append(actionLogDTO.getPayableActionType().getContraVerb());
        }
        if (actionLogDTO.getPayableActionType().isAmountRequired()) {
          sb.append(" Rs.").append(actionLogDTO.getAmount());
        }
        if (PayableActionType.SCHEDULE.equals(actionLogDTO.getPayableActionType())) {
          sb.append(" for ").append(new DateTime(actionLogDTO.getScheduledDay()).withZone(
              Constants.IST).toString(dateFormatter));
        }
        if (PayableActionType.ADJUST.equals(actionLogDTO.getPayableActionType())) {
          sb.append(" for ").append(actionLogDTO.getReference());
        }
        sb.append(" ").append("on").append(" ").append(new DateTime(auditLog.getCreatedAt()).withZone(
            Constants.IST).toString(dateTimeFormatter));
        sb.append(" ").append("by").append(" ").append(auditLog.getCreatedBy());
        actionLogDTO.setDescription(sb.toString());
        actionLogDTOS.add(actionLogDTO);
      } catch (Exception e) {
        log.error("could not convert audit logs {}", auditLog);
      }
    });

    return actionLogDTOS;
  }
}
