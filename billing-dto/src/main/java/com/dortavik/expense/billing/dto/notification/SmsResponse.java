/*
 * SMS send result; compare code with SUCCESS_CODE through equals, as both are boxed Integers.
 */
package com.dortavik.expense.billing.dto.notification;

import lombok.Data;

@Data
public class SmsResponse {

  public static final Integer SUCCESS_CODE = 200;

  private Integer code;
  private String message;
}
