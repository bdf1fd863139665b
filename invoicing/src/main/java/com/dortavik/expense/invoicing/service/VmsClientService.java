/*
 * Contract for vendor master data: per-vendor settings by expense type, SPOC and other emails,
 * state addresses, vendor and site details, item lookup and validation, and paged setting
 * listings. The advance entity service calls getVendorDetails and checks the returned vendor's
 * sites and payment identifiers before it saves a new record.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.vms.dtos.ItemDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.dtos.VendorStateAddressDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface VmsClientService {
    List<VendorSettingDTO> getVendorSettings(Set<String> vendors, Set<ExpenseType> expenseTypes);

    VendorSettingDTO getVendorSetting(String vendor, ExpenseType expenseType);

    Set<String> getVendorSpocEmails(String code, ExpenseType expenseType);

    VendorStateAddressDTO getVendorAddress(ExpenseType expenseType, String vendorCode);

    List<String> getVendorEmails(String code, ExpenseType expenseType);

    void validateInvoicingForBillingAddress(Set<String> vendorCodes, ExpenseType expenseType);

    VendorDTO getVendorDetails(String code);

    SiteDTO getSiteDetails(String code);

    Boolean validateItems(List<ItemDTO> itemDTOList);

    List<ItemDTO> getItemsByCode(Collection<String> itemCodes);

    Collection<VendorSettingDTO> getAllSetting(Integer page, Boolean activeOnly);
}
