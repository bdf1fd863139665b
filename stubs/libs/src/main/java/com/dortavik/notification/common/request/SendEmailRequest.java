// Stands in for the company notification library (com.dortavik.notification.common), which is not in this repository.
package com.dortavik.notification.common.request;

import com.dortavik.notification.common.dto.AttachmentDto;

import java.util.List;

import lombok.Data;

/**
 * Body of the notification service's e-mail endpoint ({@code POST /api/v1/email/send}).
 */
@Data
public class SendEmailRequest {

  private String clientCode;

  private String from;

  private List<String> to;

  private List<String> cc;

  private List<String> replyTo;

  private String subject;

  private String body;

  private List<AttachmentDto> attachmentList;
}
