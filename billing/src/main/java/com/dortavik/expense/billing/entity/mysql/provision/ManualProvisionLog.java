/*
 * JPA entity for one row of manual_provision_log, holding a contract code, a month number, a
 * metadata string and an identifier alongside whatever BaseAuditableEntity maps. Lombok generates
 * its accessors, constructors, builder and toString.
 */
package com.dortavik.expense.billing.entity.mysql.provision;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The builder and all-args constructor cover only the four fields declared here, and toString
 * leaves out inherited fields, because Lombok ignores superclass state by default.
 */
@Entity
@Table(name = "manual_provision_log")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class ManualProvisionLog extends BaseAuditableEntity {

  @Column(name = "contract_code")
  private String contractCode;

  @Column(name = "month")
  private Integer month;

  /**
   * The length of 4000 only sizes the column when the schema is generated from this mapping; JPA
   * does not itself reject longer strings at runtime.
   */
  @Column(name = "metadata",length = 4000)
  private String metadata;

  @Column(name = "unique_identifier")
  private String uniqueIdentifier;
}
