/*
 * Static metamodel for Note. It extends BaseEstimateEntity_ for the shared estimate attributes and
 * adds typed handles for note number, note type and the Long-valued note date.
 */
package com.dortavik.expense.invoicing.entity.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseEstimateEntity_;
import com.dortavik.expense.invoicing.enums.NoteType;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Note.class)
public abstract class Note_ extends BaseEstimateEntity_ {

  public static volatile SingularAttribute<Note, String> noteNumber;
  public static volatile SingularAttribute<Note, NoteType> noteType;
  public static volatile SingularAttribute<Note, Long> noteDate;

}
