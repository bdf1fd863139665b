/*
 * Binds a named Velocity template to a map of data, and uploads template definitions for storage
 * in MongoDB.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.invoicing.dto.VelocityTemplateDto;

import java.util.Map;

public interface VelocityTemplateService {
    String bindTemplateData(String templateName, Map<String, Object> map);
    void uploadVelocityTemplateToMongo(VelocityTemplateDto velocityTemplateDto);
}
