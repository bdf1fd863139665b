/*
 * One component line of a note, with base amount, GST, total amount and a status. noteId is a
 * plain column rather than a relation, so the note is never loaded through it and no cascade
 * reaches it.
 */
package com.dortavik.expense.invoicing.entity.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper = true, equals first calls the inherited equals. None of the shown base classes
 * override it, so two different instances compare unequal even when every field matches.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "note_component")
public class NoteComponent extends BaseAuditableEntity {

  @Column(name = "note_id", nullable = false)
  private Long noteId;

  @Column(name = "component_code", nullable = false)
  private String componentCode;

  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false)
  private EstimateComponentStatus status;

  @Column(name = "base_amount", nullable = false)
  private BigDecimal baseAmount;

  @Column(name = "gst", nullable = false)
  private BigDecimal gst;

  @Column(name = "total_amount", nullable = false)
  private BigDecimal totalAmount;
}
