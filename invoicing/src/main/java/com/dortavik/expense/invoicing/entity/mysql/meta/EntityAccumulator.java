/*
 * Maps an entity_accumulator row, which carries a code, scheduling values (fixed delay and cron)
 * and a list of Duration values, and owns its accumulated fields and join constraints. The
 * durations share one column as colon-joined enum names. The hand-written getter and setter
 * convert between that text and a List<Duration>, and Lombok does not generate its own getter or
 * setter for this field.
 */
package com.dortavik.expense.invoicing.entity.mysql.meta;

import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.utils.CommonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Where;

@Entity
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = {"accumulatedFields", "joinConstraints"})
@Table(name = "entity_accumulator")
@Where(clause = "is_active = 1")
public class EntityAccumulator extends BaseAuditableEntity {

  @Column(name = "accumulator_code")
  private String accumulatorCode;

  @Column(name = "fixed_delay")
  private Long fixedDelay;

  @Column(name = "cron")
  private String cron;

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "entityAccumulator", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private Set<AccumulatedField> accumulatedFields;

  @OneToMany(fetch = FetchType.LAZY, mappedBy = "entityAccumulator", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private Set<JoinConstraint> joinConstraints;

  // Stored as colon-separated Duration names
  @Column(name = "duration", nullable = false)
  private String duration;

  public List<Duration> getDuration() {
    // Null or blank text gives an empty list. Otherwise the text is split on ':' and each piece is
    // resolved with Duration.valueOf, so two stored names joined by one colon yield a two-element
    // list in the same order. A piece that matches no constant exactly makes valueOf throw
    // IllegalArgumentException.
    return Optional.ofNullable(duration).filter(StringUtils::isNotBlank).map(a -> a.split(":")).map(array -> Arrays.stream(array).map(Duration::valueOf)
        .collect(Collectors.toList())).orElse(Collections.emptyList());
  }

  public void setDuration(List<Duration> duration) {
    // The enum names are joined with ':'. An empty list stores the empty string, which the getter
    // reads back as an empty list.
    this.duration = CommonUtils.getNonNull(duration).stream().map(Enum::name).collect(Collectors.joining(":"));
  }
}
