/*
 * Holds a vendor code and name with a site code and name, filled through the default constructor
 * and hand-written setters, while Lombok supplies only toString, equals and hashCode.
 */
package com.dortavik.expense.billing.dto.rlhfeeder;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and hash code cover all four fields, so changing any field after the object is put in a
 * hash-based set or map breaks lookups.
 */
@ToString
@EqualsAndHashCode
public class RlhFeederVendorDTO {

  private String vendorCode;
  private String vendorName;
  private String siteCode;
  private String siteName;

  public String getVendorCode() {
    return vendorCode;
  }

  public String getVendorName() {
    return vendorName;
  }

  public String getSiteCode() {
    return siteCode;
  }

  public String getSiteName() {
    return siteName;
  }

  public void setVendorCode(String vendorCode) {
    this.vendorCode = vendorCode;
  }

  public void setVendorName(String vendorName) {
    this.vendorName = vendorName;
  }

  public void setSiteCode(String siteCode) {
    this.siteCode = siteCode;
  }

  public void setSiteName(String siteName) {
    this.siteName = siteName;
  }
}
