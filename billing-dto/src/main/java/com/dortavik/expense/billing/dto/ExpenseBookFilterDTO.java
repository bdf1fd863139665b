/*
 * A Lombok data holder for expense book filter values, with no logic of its own, so what each
 * field means is decided by the code that reads it.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.payment.enums.DueStatus;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederTripActivityType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederVendorType;
import com.dortavik.expense.billing.prime.model.FuelBillStatus;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.vms.enums.LineHaulType;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExpenseBookFilterDTO {

  private List<String> vendorCodes;
  private List<String> siteCodes;
  /**
   * Declared as Collection, so a Set works as well as a List.
   */
  private Collection<BookStatus> statuses;
  /**
   * The created and due-date bounds are separate nullable Longs, so either end of a range may be
   * left open.
   */
  private Long createdFrom;
  private Long createdTo;
  private List<String> expenseBookCodes;
  private List<Long> tripIds;
  private List<String> routeCodes;
  /**
   * These Boolean wrappers can be null, which is distinct from false.
   */
  private Boolean isMergedEntity;
  private List<LineHaulType> lineHaulTypes;
  private List<RlhFeederTripActivityType> rlhFeederTripActivityTypes;
  private String ouCode;
  private LineOfBusiness lineOfBusiness;
  private Boolean includeOrphan;
  private String pumpType;
  private String batchName;
  private Long dueDateFrom;
  private Long dueDateTo;
  private DueStatus dueStatus;
  private FuelBillStatus billStatus;
  private Long attendance;
  private ExpenseType expenseType;
  private List<ManpowerChargeType> services;
  private RlhFeederVendorType vendorType;
  /**
   * This single vendorCode is separate from the vendorCodes list, and each can be set
   * independently.
   */
  private String vendorCode;
  private String marketVendorName;
  private List<PartnerServiceType> partnerServiceTypes;
  private List<String> cnotes;
  private List<String> runSheetCodes;
  private List<String> contractCodes;
  private Boolean showBillAndNotes;
  private List<String> referenceNumbers;
}
