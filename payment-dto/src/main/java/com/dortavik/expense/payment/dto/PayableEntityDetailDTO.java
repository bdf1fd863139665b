/*
 * Holds a payment summary for one payable entity: total, cleared, disputed and unscheduled
 * amounts, plus a list of nested clearing entries, each with debit and credit amounts against a
 * component. Lombok generates accessors, equality, toString and builders, and the constructors are
 * not public, so code outside the package builds instances through the builders.
 */
package com.dortavik.expense.payment.dto;

import com.dortavik.expense.payment.enums.PayableEntityComponentType;
import com.dortavik.expense.payment.enums.PayableEntityType;

import java.math.BigDecimal;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Builder
@Data
@ToString
@AllArgsConstructor(access = AccessLevel.MODULE)
public class PayableEntityDetailDTO {

  private PayableEntityType payableEntityType;

  private String entityIdentifier;

  private BigDecimal totalAmount;

  private BigDecimal clearedAmount;

  private BigDecimal disputedAmount;

  private BigDecimal unscheduledAmount;

  /**
   * Builder fields left unset stay null, so this list may be null rather than empty.
   */
  private List<ClearingEntryDTO> clearingEntries;

  @ToString
  @AllArgsConstructor(access = AccessLevel.MODULE)
  @Builder
  @Data
  public static class ClearingEntryDTO {

    private Long entryDate;

    private String parentIdentifier;

    private PayableEntityComponentType payableEntityComponentType;

    private String reference;

    /**
     * Debit and credit are independent fields, and nothing here requires exactly one of them to be
     * set.
     */
    private BigDecimal debitAmount;

    private BigDecimal creditAmount;

    private Long componentIdentifier;

    private String componentTypeDisplayString;

  }

}
