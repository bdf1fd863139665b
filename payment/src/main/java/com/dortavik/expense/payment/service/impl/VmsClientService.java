/*
 * Fetches vendor names and site tax data from VMSClient, authenticating each request with a bearer
 * token obtained from SsoService using configured credentials. Site lookups go through
 * getTaxDetails, which picks the tax details of the site expense matching the requested expense
 * type. The public site methods then take the TDS or payment detail out of those tax details. Each
 * of them throws ExpensePaymentException when the site, the matching tax details or the requested
 * part is missing.
 */
package com.dortavik.expense.payment.service.impl;

import com.dortavik.expense.payment.client.VMSClient;
import com.dortavik.expense.payment.exception.ExpensePaymentException;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.service.SsoService;
import com.dortavik.vms.dtos.PaymentDetailDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.SiteExpenseDTO;
import com.dortavik.vms.dtos.SiteTaxDetailsDTO;
import com.dortavik.vms.dtos.TdsDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VmsClientService {

  private static final String BEARER_PREFIX = "Bearer ";

  @Autowired
  private VMSClient vmsClient;

  @Autowired
  private SsoService ssoService;

  @Value("${sso.username}")
  private String ssoUsername;

  @Value("${sso.password}")
  private String ssoPassword;

  public Map<String, String> getVendorNameMap(List<String> vendorCodes) {
    Map<String, String> names = new HashMap<>();
    // An empty list returns an empty map without fetching a token.
    if (vendorCodes.isEmpty()) {
      return names;
    }
    // One token is fetched and reused for every vendor call in this batch.
    String token = getBearerToken();
    // Deduplicated through a HashSet, so a code listed twice is requested once; e.g. [A, B, A]
    // makes two calls.
    for (String vendorCode : new HashSet<>(vendorCodes)) {
      VendorDTO vendor = vmsClient.getVendorDetails(token, vendorCode).getResponse();
      // Vendors without basic details are left out, so callers can get a map that lacks some
      // requested codes.
      if (vendor != null && vendor.getVendorBasicDetails() != null) {
        names.put(vendorCode, vendor.getVendorBasicDetails().getLegalEntityName());
      }
    }
    return names;
  }

  public TdsDTO getTdsDTOBySiteCode(String siteCode, ExpenseType expenseType) {
    TdsDTO tds = getTaxDetails(siteCode, expenseType).getTdsDetail();
    if (tds == null) {
      throw new ExpensePaymentException("TDS details not found for site " + siteCode);
    }
    return tds;
  }

  public PaymentDetailDTO getPaymentDetail(String siteCode, ExpenseType expenseType) {
    PaymentDetailDTO paymentDetail = getTaxDetails(siteCode, expenseType).getPaymentDetail();
    if (paymentDetail == null) {
      throw new ExpensePaymentException("Payment details not found for site " + siteCode);
    }
    return paymentDetail;
  }

  private SiteTaxDetailsDTO getTaxDetails(String siteCode, ExpenseType expenseType) {
    // Each call fetches a fresh token and the site again, so getTdsDTOBySiteCode and
    // getPaymentDetail each make their own lookup.
    SiteDTO site = vmsClient.getSiteDetails(getBearerToken(), siteCode).getResponse();
    if (site == null) {
      throw new ExpensePaymentException("Site details not found for site code " + siteCode);
    }
    if (site.getSiteExpenseDTOs() != null) {
      for (SiteExpenseDTO siteExpense : site.getSiteExpenseDTOs()) {
        // The first matching expense type with non-null tax details wins; a match without tax
        // details is passed over and the search continues.
        if (siteExpense.getExpenseType() == expenseType && siteExpense.getTaxDetails() != null) {
          return siteExpense.getTaxDetails();
        }
      }
    }
    throw new ExpensePaymentException(
        "Tax details not found for site " + siteCode + " and expense type " + expenseType);
  }

  private String getBearerToken() {
    Response<String> token = ssoService.getUserAccessToken(ssoUsername, ssoPassword);
    // Any status other than SUCCESS throws instead of returning a token.
    if (!Response.RequestStatus.SUCCESS.equals(token.getStatus())) {
      throw new ExpensePaymentException("Unable to fetch token from sso");
    }
    // A token value t is returned as "Bearer t".
    return BEARER_PREFIX + token.getResponse();
  }
}
