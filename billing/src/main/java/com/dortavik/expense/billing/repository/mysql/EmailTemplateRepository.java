/*
 * Fetches an email template by code. It returns null when the code is absent, and duplicate codes
 * raise an error.
 */
package com.dortavik.expense.billing.repository.mysql;

import com.dortavik.expense.billing.entity.mysql.EmailTemplate;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EmailTemplateRepository extends JpaRepository<EmailTemplate, Long> {

  EmailTemplate findByCode(String code);
}
