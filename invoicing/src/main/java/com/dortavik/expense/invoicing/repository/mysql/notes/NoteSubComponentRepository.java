/*
 * Spring Data JPA repository that lists the active NoteSubComponent rows of note components.
 */
package com.dortavik.expense.invoicing.repository.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.notes.NoteSubComponent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NoteSubComponentRepository
    extends JpaRepository<NoteSubComponent, Long> {

  List<NoteSubComponent> findByNoteComponentIdAndIsActiveIsTrue(Long noteComponentId);

  /**
   * Batch form of the lookup above, taking many note component ids in one query.
   */
  List<NoteSubComponent> findByNoteComponentIdInAndIsActiveIsTrue(List<Long> noteComponents);
}
