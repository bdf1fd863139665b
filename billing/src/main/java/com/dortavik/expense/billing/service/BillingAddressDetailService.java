/*
 * Declares how billing address details are converted to DTOs, fetched or created from a DTO, and
 * matched to vendors, service state codes and site codes. Vendor settings are read per expense
 * type, either one at a time or as a map for a set of vendor codes.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.RentBillingTerm;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface BillingAddressDetailService {

    BillingAddressDetailDTO convert(BillingAddressDetail billingAddressDetail);

    /**
     * Given a DTO, the caller gets back an entity whether a matching one already existed or had to
     * be created.
     */
    BillingAddressDetail getOrCreateIfNotFound(BillingAddressDetailDTO billingAddressDetailDTO);

    /**
     * Batch form of getVendorSetting: one String-keyed map for a whole set of vendor codes under a
     * single expense type.
     */
    Map<String, VendorSettingDTO> getVendorSettingMap(Set<String> vendorCodes, ExpenseType expenseType);

    VendorSettingDTO getVendorSetting(String vendorCode, ExpenseType expenseType);

    void setDortavikStateAddress(VendorSettingDTO vendorSettingDTO, BillingAddressDetailDTO billingAddressDetailDTO, String siteCode);

    Map<String, BillingAddressDetail> getVendorCodeVSBillingAddressByRentBillingTerm(RentBillingTerm rentBillingTerm);

    Map<String, BillingAddressDetail> getServiceStateCodeVSBillingAddressByVendorSettingDTO(VendorSettingDTO vendorSetting, Set<String> serviceStateCodes);

    BillingAddressDetail getBillingAddressDetail(Map<String, String> stateSiteCodeMap, PartnerBillingTerm billingTerm, VendorSettingDTO settingDTO);

    Map<String, String> getStatesFromSiteCode(List<String> siteCodes);
}
