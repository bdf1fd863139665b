// Stand-in for the company's vendor management (VMS) library: only what the services use.
package com.dortavik.vms.dtos;

import com.dortavik.vms.enums.BillingCycle;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.vms.enums.SiteApplicability;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class VendorSettingDTO {

  private String vendorCode;
  private ExpenseType expenseType;
  private BillingCycle billingCycle;
  private Integer billingCycleDay;
  private Integer relativeTriggerCycle;
  private Boolean periodSegregation;
  private SiteApplicability vendorSiteApplicability;
  private String vendorFixedSite;
  private SiteApplicability dortavikSiteApplicability;
  private String dortavikFixedSite;
  private String dortavikHeadOfficeStateCode;
  private Boolean vendorEmailEnabled;
  private Boolean vendorApprovalEnabled;
  private Boolean opsApprovalEnabled;
  private Boolean opsApprovalOnVendorBehalfEnabled;
  private Boolean expenseOwnerApprovalEnabled;
  private Boolean financeApprovalEnabled;
  private Boolean finalFinanceApprovalEnabled;
  private Boolean hardCopyMatchingApprovalEnabled;
}
