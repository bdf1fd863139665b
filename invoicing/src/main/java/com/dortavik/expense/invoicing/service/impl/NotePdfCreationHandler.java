/*
 * Scheduled task that builds a note's PDF and annexure and records both URLs. It reads the note
 * key from the payload attribute of the current UserContext and passes it to NoteService, first to
 * create the PDF, which yields an EstimateUrl, and then to generate the annexure. The annexure URL
 * is set on that EstimateUrl, which is then saved through EstimateUrlService.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.entity.mysql.EstimateUrl;
import com.dortavik.expense.invoicing.service.EstimateUrlService;
import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("notePdfCreationHandler")
public class NotePdfCreationHandler implements ScheduleTaskHandler<String> {

  private static final Logger log = LoggerFactory.getLogger(NotePdfCreationHandler.class);
  
  @Autowired
  private NoteService noteService;

  @Autowired
  private EstimateUrlService estimateUrlService;

  /**
   * The PDF must be created first, because its EstimateUrl is the object that carries the annexure
   * URL to the save. A missing payload attribute is passed on as null, any exception propagates to
   * the scheduler, and the method always returns null.
   */
  @Override
  public String call() throws Exception {
    UserContext context = UserContext.current();
    Map<String, String> attributes = context.getAttributes();
    String payload = attributes.get("payload");
    log.info("Executing pdf creation task for Note[" + payload + "]");
    EstimateUrl estimateUrl = noteService.createNotePdf(payload);
    String annexureUrl = noteService.generateAnnexure(payload);
    estimateUrl.setAnnexureUrl(annexureUrl);
    estimateUrlService.save(estimateUrl);
    return null;
  }
}
