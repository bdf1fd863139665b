// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.entityApproval;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.pojo.EntityAction;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The approval ledger: every state change of an entity, in the service's table
 * {@code entity_action_ledger} (the table billing's {@code CommonDao} also writes in bulk), in the
 * order it happened. Writes join the caller's transaction.
 */
@Service
public class EntityApprovalService {

  private static final String INSERT = "INSERT INTO entity_action_ledger (entity_code, entity_type,"
      + " from_state_code, to_state_code, remarks, created_timestamp, created_by)"
      + " VALUES (?, ?, ?, ?, ?, ?, ?)";

  private final JdbcTemplate jdbcTemplate;

  public EntityApprovalService(DataSource dataSource) {
    this.jdbcTemplate = new JdbcTemplate(dataSource);
    jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS entity_action_ledger (id BIGINT NOT NULL"
        + " AUTO_INCREMENT PRIMARY KEY, entity_code VARCHAR(255), entity_type VARCHAR(255),"
        + " from_state_name VARCHAR(255), from_state_code VARCHAR(255), to_state_name VARCHAR(255),"
        + " to_state_code VARCHAR(255), remarks TEXT, created_timestamp BIGINT,"
        + " created_by VARCHAR(255), KEY entity_action_ledger_entity (entity_code, entity_type))");
  }

  public void recordTransition(EntityAction entityAction) {
    jdbcTemplate.update(INSERT, values(entityAction, System.currentTimeMillis()));
  }

  public void recordTransitions(List<EntityAction> entityActions) {
    if (entityActions == null || entityActions.isEmpty()) {
      return;
    }
    long now = System.currentTimeMillis();
    jdbcTemplate.batchUpdate(INSERT, entityActions.stream().map(action -> values(action, now))
        .collect(Collectors.toList()));
  }

  /** The recorded changes of the entity, oldest first; empty when there are none. */
  public List<EntityActionLedgerDTO> getEntityLedger(String entityCode, String entityType) {
    return jdbcTemplate.query("SELECT * FROM entity_action_ledger WHERE entity_code = ? AND"
        + " entity_type = ? ORDER BY created_timestamp, id", (rs, rowNum) -> {
          EntityActionLedgerDTO dto = new EntityActionLedgerDTO();
          dto.setFromStateCode(rs.getString("from_state_code"));
          dto.setFromStateName(rs.getString("from_state_name"));
          dto.setToStateCode(rs.getString("to_state_code"));
          dto.setToStateName(rs.getString("to_state_name"));
          dto.setRemarks(rs.getString("remarks"));
          dto.setCreatedBy(rs.getString("created_by"));
          dto.setCreatedTimestamp(rs.getLong("created_timestamp"));
          return dto;
        }, entityCode, entityType);
  }

  private static Object[] values(EntityAction action, long timestamp) {
    return new Object[]{action.getEntityCode(),
        action.getEntityType() == null ? null : action.getEntityType().name(),
        action.getFromStateCode(), action.getToStateCode(), action.getRemarks(), timestamp,
        action.getCurrentUser() != null ? action.getCurrentUser() : UserContext.current().getUsername()};
  }
}
