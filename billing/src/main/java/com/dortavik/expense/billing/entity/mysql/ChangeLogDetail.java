/*
 * Maps a single field change to a change_log_detail row: the field's name with its old and new
 * values kept as strings. A detail is tied to change logs only through the join table that
 * ChangeLog owns.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.billing.utils.CommonUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "change_log_detail")
@Builder
@AllArgsConstructor
@Getter
@Setter
@NoArgsConstructor
public class ChangeLogDetail extends BaseAuditableEntity {

  @Column(name = "field_name")
  private String fieldName;
  @Column(name = "field_old")
  private String fieldOldValue;
  @Column(name = "field_new")
  private String fieldNewValue;

  /**
   * Inverse side of ChangeLog.changeLogDetails. Changing this list alone writes nothing to the
   * join table.
   */
  @ManyToMany(mappedBy = "changeLogDetails", fetch = FetchType.LAZY)
  private List<ChangeLog> changeLog;

  @Override
  public String toString() {
    // An unset changeLog list is treated as empty, so this prints [] instead of throwing. Only the
    // ids of the linked logs are printed, which keeps ChangeLog and its details from printing each
    // other in a loop.
    return "ChangeLogDetail{"
        + "fieldName='" + fieldName + '\''
        + ", fieldOldValue='" + fieldOldValue + '\''
        + ", fieldNewValue='" + fieldNewValue + '\''
        + ", changeLogId="
        + Optional.ofNullable(changeLog).orElse(Collections.emptyList()).stream()
            .map(CommonUtils::getEntityIdOrNull)
            .collect(Collectors.toList())
        + ", createdBy='" + createdBy + '\''
        + ", lastUpdatedBy='" + lastUpdatedBy + '\''
        + '}';
  }
}
