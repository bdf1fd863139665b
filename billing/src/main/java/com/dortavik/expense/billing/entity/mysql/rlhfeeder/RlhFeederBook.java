/*
 * A JPA entity for rows of the rlh_feeder_book table. It adds vendor, contract, route and trip
 * columns to the fields it inherits from ExpenseBook, and three enum columns stored by constant
 * name. It links to one trip, one fsc charge and a list of book charges. The child side holds the
 * foreign key for each of these links, and cascading sends persist, merge and remove from the book
 * down to its children. The @Where clauses make only rows with is_active = 1 load into these
 * associations.
 */
package com.dortavik.expense.billing.entity.mysql.rlhfeeder;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederSpotStatus;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederVendorType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.hibernate.annotations.Where;

@Entity
@Table(name = "rlh_feeder_book")
@Data
@ToString(exclude = {"trip", "fscCharge", "bookCharges"})
// bookCharges point back to this book, so they are left out to avoid endless recursion
@EqualsAndHashCode(callSuper = true, exclude = "bookCharges")
public class RlhFeederBook extends ExpenseBook {

  @Column(name = "vendor_code")
  private String vendorCode;

  @Column(name = "market_vendor_name")
  private String marketVendorName;

  @Column(name = "contract_code")
  private String contractCode;

  @Column(name = "route_code")
  private String routeCode;

  @Column(name = "vendor_site_code")
  private String vendorSiteCode;

  @Column(name = "trip_id")
  private Long tripId;

  // EnumType.STRING stores the constant name. Renaming a constant breaks reading existing rows,
  // but reordering the constants does not.
  @Column(name = "vendor_type")
  @Enumerated(EnumType.STRING)
  private RlhFeederVendorType vendorType;

  // The Java field is bookType but the column is charge_type, so queries through the metamodel use
  // bookType.
  @Column(name = "charge_type")
  @Enumerated(EnumType.STRING)
  private RlhFeederBookType bookType;

  @Column(name = "spot_status")
  @Enumerated(EnumType.STRING)
  private RlhFeederSpotStatus spotStatus;

  @Column(name = "contract_tag")
  private Boolean contractTag;

  // Because of mappedBy, RlhFeederTrip owns the link. Setting only this field writes no foreign
  // key, so the trip's rlhFeederBook must also point back here.
  @OneToOne(fetch = FetchType.LAZY, mappedBy = "rlhFeederBook", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private RlhFeederTrip trip;

  @OneToOne(fetch = FetchType.LAZY, mappedBy = "rlhFeederBook", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private RlhFeederFscCharge fscCharge;

  // The list starts empty so charges can be added before the book is saved. Each added charge also
  // needs its rlhFeederBook set to this book, because that side holds the join column.
  @OneToMany(mappedBy = "rlhFeederBook", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<RlhFeederBookCharge> bookCharges = new ArrayList<>(0);
}
