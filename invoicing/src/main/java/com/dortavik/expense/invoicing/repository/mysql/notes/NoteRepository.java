/*
 * Spring Data JPA repository for Note, with lookups by note number, id, actual number and estimate
 * number that all skip inactive notes.
 */
package com.dortavik.expense.invoicing.repository.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.EstimateStatus;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NoteRepository extends JpaRepository<Note, Long> {

  /**
   * Returns the entity directly, so callers get null when no active note has this number.
   */
  Note findByNoteNumberAndIsActiveIsTrue(String noteNumber);

  List<Note> findByNoteNumberInAndIsActiveIsTrue(Collection<String> note);

  List<Note> findByIdInAndIsActiveIsTrue(List<Long> ids);

  List<Note> findByEstimateNumberAndStatusInAndIsActiveIsTrue(String estimateNumber, List<EstimateStatus> statusList);

  /**
   * Returns the active notes among the given numbers whose status differs from the one passed in.
   */
  List<Note> findByNoteNumberInAndStatusNotAndIsActiveIsTrue(Collection<String> noteNumber, EstimateStatus status);

  List<Note> findByActualNumberInAndIsActiveIsTrue(Collection<String> noteNumbers);

  /**
   * The filter argument is compared against actualNumber, and estimateNumber must match as well.
   */
  List<Note> findByActualNumberAndEstimateNumberAndIsActiveIsTrue(String filter, String estimateNumber);
}
