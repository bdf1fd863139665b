/*
 * Spring Data JPA repository that lists the active NoteComponent rows of a note.
 */
package com.dortavik.expense.invoicing.repository.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.notes.NoteComponent;
import com.dortavik.expense.invoicing.enums.EstimateComponentStatus;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NoteComponentRepository extends JpaRepository<NoteComponent, Long> {

  /**
   * Keeps only the components of note id that are in the given EstimateComponentStatus.
   */
  List<NoteComponent> findByNoteIdAndStatusAndIsActiveIsTrue(Long id, EstimateComponentStatus status);

  /**
   * Same as above but with no status filter.
   */
  List<NoteComponent> findByNoteIdAndIsActiveIsTrue(Long id);
}
