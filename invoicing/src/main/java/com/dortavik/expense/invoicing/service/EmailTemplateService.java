/*
 * Declares a single lookup that returns an EmailTemplate entity from the mongo entity package, by
 * template name.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.entity.mongo.EmailTemplate;

public interface EmailTemplateService {

	EmailTemplate get(String templateName);

}
