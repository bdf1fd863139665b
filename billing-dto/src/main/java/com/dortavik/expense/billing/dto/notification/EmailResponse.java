/*
 * Email send result; compare code with SUCCESS_CODE through equals, because a boxed 200 lies
 * outside the cached Integer range.
 */
package com.dortavik.expense.billing.dto.notification;

import lombok.Data;

@Data
public class EmailResponse {

  public static final Integer SUCCESS_CODE = 200;

  private Integer code;
  private String message;
  private String messageId;
}
