package com.dortavik.expense.invoicing.service.notes.impl;

import com.dortavik.expense.billing.dto.ChangeLogLiteDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateComponent;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.service.EstimateComponentService;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.notes.EstimateChangeLogEventService;
import com.dortavik.expense.invoicing.service.notes.EstimateChangeLogService;
import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.finance.context.UserContext;

import java.util.Collections;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor(onConstructor = @__({@Autowired}))
public class EstimateChangeLogEventServiceImpl implements EstimateChangeLogEventService {

  private final EstimateChangeLogService estimateChangeLogService;
  private final NoteService noteService;
  private final EstimateService estimateService;
  private final EstimateComponentService estimateComponentService;

  // Handles one incoming change log. It first finds the CREATED estimate component for the log's
  // book code and expense type. It then loads the owning estimate and passes the log and the
  // estimate to the change-log service. When the estimate is already APPROVED and the log is
  // flagged auto-approved, it also creates a note for that one book code. All steps share one
  // Spring transaction, so a failure in note creation also covers the change-log handling.
  @Override
  @Transactional
  public void handleChangeLogs(ChangeLogLiteDTO changeLogLiteDTO) {
    // Only a component in CREATED status is looked up; its estimateId leads to the estimate.
    EstimateComponent estimateComponent = estimateComponentService.getComponent(
        changeLogLiteDTO.getBookCode(), changeLogLiteDTO.getExpenseType(), EstimateComponentStatus.CREATED);
    Estimate estimate = estimateService.get(estimateComponent.getEstimateId());
    estimateChangeLogService.handleChangeLogs(changeLogLiteDTO, estimate);
    // Putting the constant first lets a null estimate status just skip note creation; the
    // auto-approved flag is unboxed here.
    if (EstimateStatus.APPROVED.equals(estimate.getStatus()) && changeLogLiteDTO.getIsAutoApproved()) {
      // Replaces the current user's roles with a single note-maker role built from the estimate's
      // expense type name; a name X gives ROLE_SUGGESTED_NOTE_MAKER_X. This is set before
      // createNote runs.
      UserContext.current().setAccessRoleSet(
          Collections.singleton(String.format("ROLE_SUGGESTED_NOTE_MAKER_%s", estimate.getExpenseType().name())));
      noteService.createNote(estimate.getEstimateNumber(), Collections.singletonList(changeLogLiteDTO.getBookCode()));
    }
  }
}
