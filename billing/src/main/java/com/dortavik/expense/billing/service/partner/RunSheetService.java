/*
 * Declares run sheet operations: finding run sheets by consignment note, and applying create or
 * update events from a consumed record. It also queries run sheets by billing term, duration,
 * vendor, service type and ODA type, and updates a run sheet's ODA type against a term.
 */
package com.dortavik.expense.billing.service.partner;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.dto.partner.RunSheetDTO;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.exceptions.ConsumerRecordMalformedException;

import java.util.List;

public interface RunSheetService {

  List<RunSheet> getByCnote(String cnote);

  /**
   * The boolean separates update events from creation; a malformed record is signalled through the
   * checked exception.
   */
  void handleRunSheetUpdateEvent(RunSheetDTO runSheetDTO, boolean isUpdateEvent)
      throws ConsumerRecordMalformedException;

  List<RunSheet> findAllByBillingTermAndDurationAndVendorAndServiceTypeAndOdaType(
          PartnerBillingTerm partnerBillingTerm,
          Duration monthly,
          Integer vendorId,
          PartnerServiceType partnerServiceType,
          ODAType odaType);

  void updateRunSheetOdaType(RunSheet runSheet, PartnerBillingTerm partnerBillingTerm);
}
