// Stands in for the company notification library (com.dortavik.notification.common), which is not in this repository.
package com.dortavik.notification.common.response;

import lombok.Data;

@Data
public class ValidationError {

  private String message;
}
