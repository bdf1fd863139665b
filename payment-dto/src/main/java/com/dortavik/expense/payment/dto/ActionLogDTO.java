/*
 * Carries one action taken on a payable: its type, whether it is a contra entry, amount, scheduled
 * day, reference, entity, creator, creation time and description.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.PayableActionType;

import java.math.BigDecimal;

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
public class ActionLogDTO {

  private PayableActionType payableActionType;
  private Boolean isContra;
  private BigDecimal amount;
  private Long scheduledDay;
  private String reference;
  private String entityId;
  private String createdBy;
  private Long createdAt;
  private String description;

}
