/*
 * Carries one partner run sheet's codes, expense type, ODA amounts, timestamp and per-cnote detail
 * rows, with Lombok generating accessors, builder and constructors; getCnotes derives the cnote
 * set from those rows.
 */
package com.dortavik.expense.billing.dto.partner;

import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.zoom.model.RlhFeederDataCNDetailsDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class RunSheetDTO {
  private PartnerServiceType partnerServiceType;
  private String code;
  private String ouCode;
  private String vendorCode;
  private ExpenseType expenseType;
  private BigDecimal runSheetODAAmount;
  private BigDecimal runSheetODAAppliedAmount;
  private Long runSheetTimestamp;
  private List<RlhFeederDataCNDetailsDTO> cnDetailsDTOs;

  /**
   * Streams the detail list through its getter and collects each row's cnote into a set, so
   * repeated cnotes appear once; a null list, as left by the no-args constructor or an unset
   * builder field, throws NullPointerException.
   */
  public Set<String> getCnotes() {
    return getCnDetailsDTOs().stream().map(RlhFeederDataCNDetailsDTO::getCnote).collect(Collectors.toSet());
  }
}
