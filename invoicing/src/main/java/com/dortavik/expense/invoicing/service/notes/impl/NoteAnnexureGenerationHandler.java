/*
 * Schedule-task handler that reads a note number from the current user context's attributes under
 * the key "payload". It then asks the note service to generate that note's annexure.
 */
package com.dortavik.expense.invoicing.service.notes.impl;

import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("noteAnnexureGenerationHandler")
public class NoteAnnexureGenerationHandler implements ScheduleTaskHandler<String> {

  private static final Logger log = LoggerFactory.getLogger(NoteAnnexureGenerationHandler.class);

  @Autowired
  private NoteService noteService;

  @Override
  public String call() throws Exception {
    UserContext context = UserContext.current();
    Map<String, String> payload = context.getAttributes();
    String noteNumber = payload.get("payload");
    log.info("Executing annexure generation task for Note[" + noteNumber + "]");
    noteService.generateAnnexure(noteNumber);
    // Always returns null; the string that generateAnnexure returns is discarded.
    return null;
  }
}
