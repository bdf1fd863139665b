/*
 * Declares the fuel billing term operations. It builds a term from a FuelContractDTO, updates an
 * existing term, and looks terms up by contract code or by site code with a date and an active
 * flag. It also creates and reads discount slabs by id, lists site card details by pump type, and
 * works on terms near or past expiry at a given time in milliseconds.
 */
package com.dortavik.expense.billing.service.fuel;

import com.dortavik.compass.vendorcontractapi.dto.CommercialSlabDTO;
import com.dortavik.compass.vendorcontractapi.dto.fuel.FuelContractDTO;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.entity.mysql.CommercialSlab;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillingTerm;
import com.dortavik.vms.dtos.SiteExpenseCardDetailsDTO;

import java.util.List;

public interface FuelBillingTermService {

  FuelBillingTerm createBillingTerms(FuelContractDTO contract);

  FuelBillingTerm convert(FuelContractDTO contract);

  FuelBillingTerm updateBillingTerm(FuelContractDTO contract, FuelBillingTerm existingContract);

  FuelBillingTerm getBillingTermByContractCode(String contractCode, Boolean isActive);

  FuelBillingTerm getBillingTermBySiteCode(
      String siteCode, VendorContractStatus status, Long date, Boolean isActive);

  /**
   * This overload accepts a list of statuses where the one above takes a single status.
   */
  FuelBillingTerm getBillingTermBySiteCode(
      String siteCode, List<VendorContractStatus> statuses, Long date, Boolean isActive);

  List<CommercialSlab> createDiscountSlabs(Long id, List<CommercialSlabDTO> commercialSlabs);

  List<CommercialSlab> getDiscountSlabs(Long id, Boolean isActive);

  List<SiteExpenseCardDetailsDTO> getSiteCodesByPumpType(String type);

  Integer markExpireFuelBillingTerm(Long timeInMillis);

  List<String> getExpiringContractCodes(Long timeInMillis);
}
