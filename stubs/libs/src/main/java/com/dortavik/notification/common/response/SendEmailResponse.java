// Stands in for the company notification library (com.dortavik.notification.common), which is not in this repository.
package com.dortavik.notification.common.response;

import java.util.List;

import lombok.Data;

/**
 * Answer of the notification service's e-mail endpoint.
 */
@Data
public class SendEmailResponse {

  private String messageId;

  private List<ValidationError> validationErrors;
}
