/*
 * Code, name, type and line of business of one OU; only the empty constructor exists.
 */
package com.dortavik.expense.billing.dto;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;

import lombok.Data;

@Data
public class OuDetailDTO {

  private String ouCode;
  private String ouName;
  private String ouType;
  private LineOfBusiness lineOfBusiness;
}
