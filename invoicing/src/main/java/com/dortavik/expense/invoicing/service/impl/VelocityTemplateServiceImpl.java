/*
 * Renders stored Velocity templates and saves new template versions in MongoDB. bindTemplateData
 * takes the highest version for a code and parses it with the shared Velocity runtime. It fills a
 * context with the caller's data plus some Java classes, merges, and returns the text.
 * uploadVelocityTemplateToMongo saves a new template document, which is used once its version is
 * the highest for its code.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.dto.VelocityTemplateDto;
import com.dortavik.expense.invoicing.entity.mongo.VelocityTemplate;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mongo.VelocityTemplateRepository;
import com.dortavik.expense.invoicing.service.VelocityTemplateService;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.SimpleNode;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class VelocityTemplateServiceImpl implements VelocityTemplateService {

  private static final Logger log = LoggerFactory.getLogger(VelocityTemplateServiceImpl.class);

  @Autowired
  private VelocityTemplateRepository velocityTemplateRepository;

  @Override
  public String bindTemplateData(String templateCode, Map<String, Object> data) {

    List<VelocityTemplate> velocityTemplates =
        velocityTemplateRepository.findByCodeOrderByVersionDesc(templateCode, new PageRequest(0, 1));

    if (CollectionUtils.isEmpty(velocityTemplates)) {
      throw new ExpenseInvoicingException("Velocity template not found for template code " +
          templateCode);
    }

    VelocityTemplate velocityTemplate = velocityTemplates.get(0);

    RuntimeServices runtimeServices = RuntimeSingleton.getRuntimeServices();
    StringReader reader = new StringReader(velocityTemplate.getTemplate());

    SimpleNode node = null;
    try {
      // A parse error is logged with its stack trace and rethrown without it, so the cause appears
      // only in the log.
      node = runtimeServices.parse(reader, "Velocity Template");
    } catch (ParseException e) {
      log.warn("Exception in parsing velocity template data node from string reader : {}",
          ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseInvoicingException("Exception in parsing velocity template data node from " +
          "string reader.");
    }

    // The template is built by hand from the parsed node, and initDocument runs after setData so
    // the node tree is initialized before merge.
    Template template = new Template();
    template.setRuntimeServices(runtimeServices);
    template.setData(node);
    template.initDocument();

    VelocityContext context = new VelocityContext();
    for (String key : data.keySet()) {
      Object value = data.get(key);
      if (value instanceof String) {
        // Only String values are HTML-escaped, and then non-breaking spaces and dashes are turned
        // back into plain characters: "A & B" becomes "A &amp; B", and an en dash becomes "-".
        // Lists, DTOs and other values are put unescaped.
        value = StringEscapeUtils.escapeHtml((String) value)
            .replace("&nbsp;", " ")
            .replace("&ndash;", "-")
            .replace("&mdash;", "-");
      }
      context.put(key, value);
    }
    // These class references let templates call static helpers, for example to format dates or
    // round BigDecimal values.
    context.put("DateTimeFormat", DateTimeFormat.class);
    context.put("DateTimeZone", DateTimeZone.class);
    context.put("String", String.class);
    context.put("Arrays", Arrays.class);
    context.put("BigDecimal", BigDecimal.class);
    context.put("Double", Double.class);
    context.put("RoundingMode", RoundingMode.class);

    StringWriter writer = new StringWriter();
    template.merge(context, writer);

    // The same replacements run on the output, so these entities written in the template text
    // itself also become plain characters.
    return writer.toString()
      .replace("&nbsp;", " ")
      .replace("&ndash;", "-")
      .replace("&mdash;", "-");
  }

  @Override
  public void uploadVelocityTemplateToMongo(VelocityTemplateDto velocityTemplateDto) {
    VelocityTemplate velocityTemplate = new VelocityTemplate();
    velocityTemplate.setCode(velocityTemplateDto.getCode());
    velocityTemplate.setTemplate(velocityTemplateDto.getTemplate());
    velocityTemplate.setVersion(velocityTemplateDto.getVersion());
    // No id is set, so each upload creates a new document and earlier versions stay stored.
    velocityTemplateRepository.save(velocityTemplate);
  }
}
