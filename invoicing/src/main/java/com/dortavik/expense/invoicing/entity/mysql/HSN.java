/*
 * JPA entity for the hsn table that pairs a code with its GST percentage, inherits the auditing
 * fields, and gets accessors, constructors and a builder from Lombok.
 */
package com.dortavik.expense.invoicing.entity.mysql;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "hsn")
public class HSN extends BaseAuditableEntity {


  @Column(name = "code")
  private String     code;

  /**
   * The column is named gst, but queries and the metamodel use the field name.
   */
  @Column(name = "gst")
  private BigDecimal gstInPercentage;

}
