/*
 * SMS request; confidential is primitive, defaults to false, and Lombok exposes it as
 * isConfidential.
 */
package com.dortavik.expense.billing.dto;

import java.util.ArrayList;

import lombok.Data;

@Data
public class SmsRequestDTO {

  private ArrayList<String> phoneNumbers;
  private String message;
  private boolean confidential;
}
