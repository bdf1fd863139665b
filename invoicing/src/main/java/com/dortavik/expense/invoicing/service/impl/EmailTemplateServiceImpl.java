/*
 * Looks up an email template by the name it is given, using that name as the template's code in
 * the repository, and returns whatever the repository finds.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.entity.mongo.EmailTemplate;
import com.dortavik.expense.invoicing.repository.mongo.EmailTemplateRepository;
import com.dortavik.expense.invoicing.service.EmailTemplateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailTemplateServiceImpl implements EmailTemplateService {

  @Autowired
  private EmailTemplateRepository emailTemplateRepository;

  @Override
  public EmailTemplate get(String templateName) {
    return emailTemplateRepository.findByCode(templateName);
  }
}
