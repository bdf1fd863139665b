// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.entityApproval;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.entity.mongo.EntityActionLedger;
import com.dortavik.finance.pojo.EntityAction;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * The approval ledger: every state change of an entity, kept in Mongo in the order it happened.
 */
@Service
public class EntityApprovalService {

  private final MongoTemplate mongoTemplate;

  public EntityApprovalService(MongoTemplate mongoTemplate) {
    this.mongoTemplate = mongoTemplate;
  }

  public void recordTransition(EntityAction entityAction) {
    mongoTemplate.insert(toLedger(entityAction, System.currentTimeMillis()));
  }

  public void recordTransitions(List<EntityAction> entityActions) {
    if (entityActions == null || entityActions.isEmpty()) {
      return;
    }
    long now = System.currentTimeMillis();
    mongoTemplate.insert(entityActions.stream().map(action -> toLedger(action, now))
        .collect(Collectors.toList()), EntityActionLedger.class);
  }

  /**
   * The recorded changes of the entity, oldest first; empty when there are none. The type is the
   * {@code EntityType} name the changes were recorded with.
   */
  public List<EntityActionLedgerDTO> getEntityLedger(String entityCode, String entityType) {
    Query query = new Query(Criteria.where("entityCode").is(entityCode)
        .and("entityType").is(entityType))
        .with(Sort.by(Sort.Direction.ASC, "createdTimestamp", "id"));
    return mongoTemplate.find(query, EntityActionLedger.class).stream().map(ledger -> {
      EntityActionLedgerDTO dto = new EntityActionLedgerDTO();
      dto.setFromStateCode(ledger.getFromStateCode());
      dto.setToStateCode(ledger.getToStateCode());
      dto.setRemarks(ledger.getRemarks());
      dto.setCreatedBy(ledger.getCreatedBy());
      dto.setCreatedTimestamp(ledger.getCreatedTimestamp());
      return dto;
    }).collect(Collectors.toList());
  }

  private static EntityActionLedger toLedger(EntityAction action, long timestamp) {
    EntityActionLedger ledger = new EntityActionLedger();
    ledger.setEntityCode(action.getEntityCode());
    ledger.setEntityType(action.getEntityType() == null ? null : action.getEntityType().name());
    ledger.setFromStateCode(action.getFromStateCode());
    ledger.setToStateCode(action.getToStateCode());
    ledger.setRemarks(action.getRemarks());
    ledger.setCreatedBy(action.getCurrentUser() != null ? action.getCurrentUser()
        : UserContext.current().getUsername());
    ledger.setCreatedTimestamp(timestamp);
    return ledger;
  }
}
