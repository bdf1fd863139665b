/*
 * Scheduled-task handler that sends the rejection email for one note, reading a comma-separated
 * payload of note number and former status from the current user context and passing both to
 * NotificationService.sendNoteRejectionNotification.
 */
package com.dortavik.expense.invoicing.service.notification.impl;

import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.expense.invoicing.service.notification.NotificationService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("noteRejectionNotificationHandler")
public class NoteRejectionNotificationHandler implements ScheduleTaskHandler<String> {

	private static final Logger log = LoggerFactory.getLogger(NoteRejectionNotificationHandler.class);

	@Autowired
	private NoteService noteService;

	@Autowired
	private NotificationService notificationService;

	@Override
	public String call() throws Exception {
		UserContext context = UserContext.current();
		Map<String, String> attributes = context.getAttributes();
		// The payload is expected as number,STATUS, e.g. N-12,PENDING_VENDOR_APPROVAL gives
		// noteNumber N-12 and that old status; with no comma, payload[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] payload = attributes.get("payload").split(",");
		String noteNumber = payload[0];
		// valueOf needs the exact EstimateStatus constant name and throws IllegalArgumentException
		// for anything else, including surrounding spaces.
		EstimateStatus oldStatus = EstimateStatus.valueOf(payload[1]);
		Note note = noteService.getByNoteNumber(noteNumber);
		log.info("Executing note rejection notification task for Note[" + noteNumber + "]");
		notificationService.sendNoteRejectionNotification(note, oldStatus);
		return null;
	}

}
