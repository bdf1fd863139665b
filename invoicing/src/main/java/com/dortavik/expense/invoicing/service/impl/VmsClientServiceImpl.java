/*
 * Wraps the vendor-master client. Each call fetches a bearer token from the cache factory, sends
 * the request and unwraps the payload from the Response. Most methods return that payload
 * unchanged, so a null payload reaches the caller. A few normalise results: spoc emails come back
 * as an empty set, vendor emails come back empty when no site code can be found, and the item and
 * all-settings lookups turn any exception into an empty list. The billing-address check is the
 * only method that throws its own error.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.google.common.collect.Sets;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.client.VMSClient;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.VmsClientService;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.ItemDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.dtos.VendorSpocDTO;
import com.dortavik.vms.dtos.VendorStateAddressDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmsClientServiceImpl implements VmsClientService {

    private static final Logger log = LoggerFactory.getLogger(VmsClientServiceImpl.class);

    @Autowired
    private VMSClient vmsClient;

    @Autowired
    private ICacheFactory cacheFactory;

    @Override
    public List<VendorSettingDTO> getVendorSettings(
            Set<String> vendorCodes, Set<ExpenseType> expenseTypes) {
        Response<List<VendorSettingDTO>> response = vmsClient
                .getVendorSettings(cacheFactory.getBearerToken(), vendorCodes, expenseTypes);

        return response.getResponse();
    }

    @Override
    public VendorSettingDTO getVendorSetting(String vendorCode, ExpenseType expenseType) {
        Response<VendorSettingDTO> response = vmsClient
                .getVendorSetting(cacheFactory.getBearerToken(), expenseType, vendorCode);

        return response.getResponse();
    }

    /**
     * Returns a set of spoc emails, so duplicate addresses collapse; a null or empty spoc list
     * gives an empty set.
     */
    @Override
    public Set<String> getVendorSpocEmails(String vendorCode, ExpenseType expenseType) {
        Response<List<VendorSpocDTO>> response = vmsClient
                .getVendorSpocs(cacheFactory.getBearerToken(), vendorCode, expenseType);

        if (CollectionUtils.isEmpty(response.getResponse())) {
            return new HashSet<>(0);
        }

        return response.getResponse().stream().map(VendorSpocDTO::getEmail)
                .collect(Collectors.toSet());
    }

    /**
     * The site code is taken out of the address code first. When none is found, an empty list is
     * returned without calling the client.
     */
    @Override
    public List<String> getVendorEmails(String vendorAddressCode, ExpenseType expenseType) {

        String siteCode = getSiteCode(vendorAddressCode);
        if (StringUtils.isBlank(siteCode)) {
            return new ArrayList<>();
        }
        Response<List<String>> emailList = vmsClient
                .getVendorEmail(cacheFactory.getBearerToken(), expenseType, siteCode);
        return emailList.getResponse();
    }

    /**
     * Throws when any requested code is missing from the client's list of invoicing-enabled codes.
     * For example, requesting {A, B, C} when [A, C] comes back throws naming B. Codes returned but
     * not requested are ignored.
     */
    @Override
    public void validateInvoicingForBillingAddress(
            Set<String> vendorAddressCodes, ExpenseType expenseType) {

        List<String> validAddressCodes = vmsClient
                .getInvoicingApplicableAddressCodes(cacheFactory.getBearerToken(), expenseType,
                        vendorAddressCodes).getResponse();

        Set<String> invalidAddressCodes = Sets.difference(vendorAddressCodes,
                new HashSet<>(validAddressCodes));
        if (CollectionUtils.isNotEmpty(invalidAddressCodes)) {
            throw new ExpenseInvoicingException("Invoicing disabled in vendor master for address codes : " +
                    StringUtils.join(invalidAddressCodes, ","));
        }
    }

    @Override
    public VendorDTO getVendorDetails(String vendorCode) {
        return vmsClient.getVendorDetails(cacheFactory.getBearerToken(), vendorCode)
                .getResponse();
    }

    @Override
    public SiteDTO getSiteDetails(String siteCode) {
        return vmsClient.getSiteDetails(cacheFactory.getBearerToken(), siteCode).getResponse();
    }

    @Override
    public Boolean validateItems(List<ItemDTO> items) {
        return vmsClient.validate(cacheFactory.getBearerToken(), items).getResponse();
    }

    /**
     * The token fetch sits inside the try, so its failure also gives an empty list. Only the item
     * codes are logged, not the exception itself.
     */
    @Override
    public List<ItemDTO> getItemsByCode(Collection<String> itemCode) {
        try {
            return vmsClient.getItems(cacheFactory.getBearerToken(), new ArrayList<>(itemCode)).getResponse();
        } catch (Exception e) {
            log.error("Failed to fetch item details {}", itemCode);
            return Collections.emptyList();
        }
    }

    /**
     * Same fallback as the item lookup, but the full stack trace is logged along with the trigger
     * day.
     */
    @Override
    public Collection<VendorSettingDTO> getAllSetting(
            Integer triggerDay, Boolean endOfMonth) {
        try {
            return vmsClient.getVendorSettingAll(cacheFactory.getBearerToken(), triggerDay, endOfMonth)
                    .getResponse();
        } catch (Exception e) {
            log.error("failed to fetch expense-setting trigger-day: {}, \nerror: {}",
                    triggerDay, ExceptionUtils.getFullStackTrace(e));
            return Collections.emptyList();
        }
    }

    // Extracts the site code part of a vendor address code, or null if none is present
    private String getSiteCode(String code) {
        // find() returns the first match anywhere in the code, so "X/V-A12345-S-Ab12/01" yields
        // "V-A12345-S-Ab12". A null code makes matcher() throw NullPointerException.
        Pattern pattern = Pattern.compile("V-[A-Z][0-9]{5}-S-[a-zA-Z0-9]{4}");
        Matcher matcher = pattern.matcher(code);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return null;
    }

    @Override
    public VendorStateAddressDTO getVendorAddress(ExpenseType expenseType, String vendorAddressCode) {
        Response<VendorStateAddressDTO> response = vmsClient.getAddressByAddressIdentifier(cacheFactory.getBearerToken(),
                expenseType, vendorAddressCode);

        return response.getResponse();
    }

}
