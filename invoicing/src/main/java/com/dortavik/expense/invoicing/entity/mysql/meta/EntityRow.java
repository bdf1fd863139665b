/*
 * Generic data row for a meta entity. entityId and rowCode identify it, dateColumn holds a Long,
 * and sixteen string slots, column0 to column15, hold field values by position.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@NoArgsConstructor
@Table(name = "entity_row")
public class EntityRow extends BaseAuditableEntity {

  /**
   * A raw id rather than a relation: no join to MetaEntity happens, and this mapping does not
   * check that the referenced entity exists.
   */
  @Column(name = "entity_id", nullable = false)
  private Long entityId;

  @Column(name = "row_code", nullable = false)
  private String rowCode;

  @Column(name = "date_column")
  private Long dateColumn;

  /**
   * Every slot is a String, so numeric or other values have to be converted by the code that
   * writes and reads them.
   */
  @Column(name = "column_0")
  private String column0;

  @Column(name = "column_1")
  private String column1;

  @Column(name = "column_2")
  private String column2;

  @Column(name = "column_3")
  private String column3;

  @Column(name = "column_4")
  private String column4;

  @Column(name = "column_5")
  private String column5;

  @Column(name = "column_6")
  private String column6;

  @Column(name = "column_7")
  private String column7;

  @Column(name = "column_8")
  private String column8;

  @Column(name = "column_9")
  private String column9;

  @Column(name = "column_10")
  private String column10;

  @Column(name = "column_11")
  private String column11;

  @Column(name = "column_12")
  private String column12;

  @Column(name = "column_13")
  private String column13;

  @Column(name = "column_14")
  private String column14;

  @Column(name = "column_15")
  private String column15;
}
