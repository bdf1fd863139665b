/*
 * Looks up an email template by code and copies its body, sender, subject, reply-to list and code
 * into an EmailTemplateDTO.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.entity.mysql.EmailTemplate;
import com.dortavik.expense.billing.repository.mysql.EmailTemplateRepository;
import com.dortavik.finance.dto.EmailTemplateDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailTemplateService {

  private static final Logger log = LoggerFactory.getLogger(EmailTemplateService.class);

  @Autowired
  private EmailTemplateRepository emailTemplateRepository;

  public EmailTemplateDTO getByCode(String code) {
    return convertTo(emailTemplateRepository.findByCode(code));
  }

  /**
   * When the repository finds no row for the code, the result is null rather than an exception, so
   * callers of getByCode must check for null.
   */
  private EmailTemplateDTO convertTo(EmailTemplate source) {
    if (source != null) {
      return EmailTemplateDTO.builder()
          .body(source.getBody())
          .fromEmail(source.getFromEmail())
          .subject(source.getSubject())
          .replyToEmailList(source.getReplyToEmailList())
          .templateCode(source.getCode())
          .build();
    }
    return null;
  }

}
