/*
 * Exposes endpoints under /trigger that let a caller run contract handling, fuel and vendor event
 * handlers, run sheet and consignment updates, book creation, provisioning, cleanup, replay and
 * contract tagging on demand. Most bodies go straight to one service call. The fuel, fuelling and
 * vendor endpoints first write each DTO back to JSON with the shared ObjectMapper, because their
 * handlers take a string payload. Most endpoints require the role named by
 * RoleUtils.ROLE_COMPASS_DEV_ACTION. The class keeps no state of its own between calls beyond its
 * injected beans.
 */
package com.dortavik.expense.billing.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.compass.vendorcontractapi.dto.bp.BPContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.fauji.FaujiContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.fuel.FuelContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.manpower.ManpowerContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rp.RPContractDTO;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.dto.internal.RlhContractTagEventDTO;
import com.dortavik.expense.billing.dto.internal.RlhContractUnTagEventDTO;
import com.dortavik.expense.billing.dto.partner.ConsignmentCustomFieldUpdateDTO;
import com.dortavik.expense.billing.dto.partner.RunSheetDTO;
import com.dortavik.expense.billing.entity.mongo.ReplayLogKeyMetadata;
import com.dortavik.expense.billing.event.consumer.handler.FuelBillEventHandler;
import com.dortavik.expense.billing.event.consumer.handler.FuellingEventHandler;
import com.dortavik.expense.billing.event.consumer.handler.VendorEventHandler;
import com.dortavik.expense.billing.exceptions.ConsumerRecordMalformedException;
import com.dortavik.expense.billing.pojo.partner.ContractFanOutEvent;
import com.dortavik.expense.billing.prime.model.FuelBillEventDto;
import com.dortavik.expense.billing.prime.model.FuelingEventDto;
import com.dortavik.expense.billing.repository.mongo.ReplayLogKeyMetadataRepository;
import com.dortavik.expense.billing.schedule.PartnerBookCleanerTask;
import com.dortavik.expense.billing.schedule.ReplayConsumerTask;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.service.HazelcastTestService;
import com.dortavik.expense.billing.service.fauji.FaujiBookService;
import com.dortavik.expense.billing.service.fuel.FuelBillingTermService;
import com.dortavik.expense.billing.service.manpower.ManpowerBookService;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailService;
import com.dortavik.expense.billing.service.partner.RunSheetService;
import com.dortavik.expense.billing.service.provision.ProvisionService;
import com.dortavik.expense.billing.service.rlhfeeder.RlhFeederBookService;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;
import com.dortavik.zoom.billing.dto.ConsignmentBookDTO;

import io.swagger.annotations.ApiImplicitParam;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.BooleanUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/trigger")
public class TriggerController {

  /**
   * Shared Jackson mapper that turns each incoming fuel, fuelling or vendor DTO into the JSON
   * string its handler takes as input.
   */
  @Autowired
  ObjectMapper objectMapper;

  @Autowired
  private ExpenseService expenseService;

  @Autowired
  private FuellingEventHandler fuellingEventHandler;

  @Autowired
  private FuelBillEventHandler fuelBillEventHandler;

  @Autowired
  private VendorEventHandler vendorEventHandler;

  @Autowired
  private ReplayLogKeyMetadataRepository replayLogKeyMetadataRepository;

  @Autowired
  private RunSheetService runSheetService;

  @Autowired
  private ConsignmentDetailService consignmentDetailService;

  @Autowired
  private PartnerBookCleanerTask partnerBookCleanerTask;

  @Autowired
  private FuelBillingTermService fuelBillingTermService;

  @Autowired
  private FaujiBookService faujiBookService;

  @Autowired
  private ManpowerBookService manpowerBookService;

  @Autowired
  private VMSServiceClient vmsServiceClient;

  @Autowired
  private ProvisionService provisionService;

  @Autowired
  private HazelcastTestService hazelcastTestService;

  @Autowired
  private ReplayConsumerTask replayConsumerTask;

  @Autowired
  private RlhFeederBookService rlhFeederBookService;

  /**
   * Takes a single rent contract, while the fuel, fauji and manpower routes take lists and loop
   * over them.
   */
  @RequestMapping(value = "/contract", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postContract(
      @RequestBody RentContractDTO rentContractDTO) {
    expenseService.handleContractEvent(rentContractDTO);
  }

  @RequestMapping(value = "/fuel-bill", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postFuelBill(
      @RequestBody List<FuelBillEventDto> fuelBillDetailDTOS) {
    // One try wraps the whole loop, so the first exception ends processing of the list. Bills
    // handled before that exception stay handled.
    try {
      for (FuelBillEventDto fuelBillDetailDTO : fuelBillDetailDTOS) {
        // The handler accepts a string, so each DTO is serialized first. For example, a list of
        // three bills leads to three separate handle calls, each with FUEL as the expense type.
        String payload = objectMapper.writeValueAsString(fuelBillDetailDTO);
        fuelBillEventHandler.handle(payload, ExpenseType.FUEL);
      }
    } catch (Exception e) {
    }
  }

  @RequestMapping(value = "/fuelling", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postFuelling(
      @RequestBody List<FuelingEventDto> fuelEventDetailDTOS) {
    // Same shape as postFuelBill, but routed to the fuelling handler. A serialization or handler
    // failure on one event stops processing of the remaining events.
    try {
      for (FuelingEventDto fuelEventDetailDTO : fuelEventDetailDTOS) {
        String payload = objectMapper.writeValueAsString(fuelEventDetailDTO);
        fuellingEventHandler.handle(payload, ExpenseType.FUEL);
      }
    } catch (Exception e) {
    }
  }

  @RequestMapping(value = "/fuel/contract", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postContractFuel(
      @RequestBody List<FuelContractDTO> fuelContractDTOS) {
    // Contracts are handled one at a time in list order. There is no try here, so an exception
    // leaves the earlier contracts handled, skips the later ones and reaches Spring's error
    // handling.
    for (FuelContractDTO fuelContractDTO : fuelContractDTOS) {
      expenseService.handleContractEvent(fuelContractDTO);
    }
  }

  @RequestMapping(value = "/fauji/contract", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postContractFauji(
      @RequestBody List<FaujiContractDTO> faujiContractDTOList) {
    // Uses the same per-item loop for fauji contracts, with the same outcome when an item fails
    // part-way.
    for (FaujiContractDTO faujiContractDTO : faujiContractDTOList) {
      expenseService.handleContractEvent(faujiContractDTO);
    }
  }

  @RequestMapping(value = "/manpower/contract", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postContractSecurity(
      @RequestBody List<ManpowerContractDTO> manpowerContractDTOList) {
    // Uses the same per-item loop for manpower contracts.
    for (ManpowerContractDTO faujiContractDTO : manpowerContractDTOList) {
      expenseService.handleContractEvent(faujiContractDTO);
    }
  }

  /**
   * Several methods share the name postContractSecurity with different body types. Spring routes
   * by the mapped path, so which Java overload is called follows from the URL alone.
   */
  @RequestMapping(value = "/bp/contract", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postContractSecurity(@RequestBody BPContractDTO bpContract) {
    expenseService.handleContractEvent(bpContract);
  }

  @RequestMapping(value = "/rp/contract", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postContractSecurity(@RequestBody RPContractDTO rpContract) {
    expenseService.handleContractEvent(rpContract);
  }

  /**
   * A single RLH feeder contract goes through the same handleContractEvent entry point as the
   * other contract routes.
   */
  @RequestMapping(value = "/rlh/contract", method = RequestMethod.POST)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postContractRlh(@RequestBody RlhFeederContractDTO rlhFeederContractDTO) {
    expenseService.handleContractEvent(rlhFeederContractDTO);
  }

  /**
   * Passes false as the second argument of handleRunSheetUpdateEvent. A
   * ConsumerRecordMalformedException thrown by the service is declared and propagates to Spring's
   * exception handling.
   */
  @RequestMapping(value = "/runsheet", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postContractSecurity(@RequestBody RunSheetDTO runSheetDTO)
      throws ConsumerRecordMalformedException {
    runSheetService.handleRunSheetUpdateEvent(runSheetDTO, false);
  }

  @RequestMapping(value = "/consignment", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postConsignments(@RequestBody List<ConsignmentBookDTO> consignmentBookDTOs) {
    // Each consignment is handed to the service in list order. forEach stops at the first
    // exception, so later consignments are left unprocessed.
    consignmentBookDTOs.forEach(consignmentBookDTO -> consignmentDetailService.handleConsignmentUpdateEvent(consignmentBookDTO));
  }

  @RequestMapping(value = "/consignment-custom-field", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postConsignments(@RequestBody ConsignmentCustomFieldUpdateDTO customFieldUpdateDTO) {
    consignmentDetailService.handleConsignmentCustomFieldUpdateDTO(customFieldUpdateDTO);
  }

  @RequestMapping(value = "/clean", method = RequestMethod.GET)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void clean() {
    partnerBookCleanerTask.cleanPartnerBookMinimumGuarantee();
    partnerBookCleanerTask.cleanODA();
    partnerBookCleanerTask.cleanPartnerBooks();
  }

  @RequestMapping(value = "/contract/fanout", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postConsignments(@RequestBody ContractFanOutEvent contractFanOutEvent) {
    // Hands the fan-out event to ConsignmentDetailService as received, with no validation here.
    consignmentDetailService.handleFanOutEvent(contractFanOutEvent);
  }

  @RequestMapping(value = "/vendor/active", method = RequestMethod.POST)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void vendorActiveEvent(@RequestBody List<VendorDTO> vendorDTOS) {
    // Vendor payloads are handled the same way as fuel payloads, but handle receives null as the
    // expense type. The first failure ends the loop.
    try {
      for (VendorDTO vendorDTO : vendorDTOS) {
        String payload = objectMapper.writeValueAsString(vendorDTO);
        vendorEventHandler.handle(payload, null);
      }
    } catch (Exception e) {
    }
  }

  @RequestMapping(value = "/test-mongo-read", method = RequestMethod.GET)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  public ReplayLogKeyMetadata getReplayLogKeyMetadata(@RequestParam String id) {
    // findById yields an Optional, and orElse(null) turns a missing id into a null return, which
    // Spring writes as an empty body.
    return replayLogKeyMetadataRepository.findById(id).orElse(null);
  }

  @RequestMapping(value = "/manpower-book-create", method = RequestMethod.GET)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  public void createManpowerBooks(@RequestParam Integer dateId) {
    // Creates books for the same dateId three times: fauji books first, then SECURITY and then
    // HOUSEKEEPING manpower books. An exception from one call prevents the calls after it.
    faujiBookService.createBooks(dateId);
    manpowerBookService.createBooks(ExpenseType.SECURITY, dateId);
    manpowerBookService.createBooks(ExpenseType.HOUSEKEEPING, dateId);
  }

  @RequestMapping(value = "/expire/fuel/contract", method = RequestMethod.GET)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  public Response<Integer> expireContract() {
    // Takes the current instant, moves it into the zone DurationConstants.IST and truncates it to
    // the start of that day as epoch milliseconds. For example, a call at 15:30 there passes the
    // millis of 00:00 on the same day. The integer the service returns is wrapped in Response.
    return new Response<>(fuelBillingTermService.markExpireFuelBillingTerm(
        DateTime.now().withZone(DurationConstants.IST).withTimeAtStartOfDay().getMillis()));
  }

  /**
   * Shares the name expireContract with two other methods, but this route reloads vendor settings.
   */
  @RequestMapping(value = "/vendor-setting", method = RequestMethod.GET)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  public void expireContract(@RequestHeader(name = "Authorization") String bearerToken,
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestParam("vendor-code") List<String> vendorCode) {

    // The caller's Authorization header is forwarded unchanged to vmsServiceClient. The vendor
    // codes go through a HashSet, so duplicates collapse: for example, V1,V1,V2 becomes {V1,V2}.
    // Settings are requested only for the expense type in the header.
    List<VendorSettingDTO> vendorSettingDTOS = vmsServiceClient
        .getVendorSettings(bearerToken, new HashSet<>(vendorCode), Collections.singleton(expenseType))
        .getResponse();

    // Each returned setting fires its own update event, using the expense type from the header.
    vendorSettingDTOS.forEach(
        vendorSettingDTO -> expenseService.handleVendorSettingUpdateEvent(expenseType,
            vendorSettingDTO));
  }

  @RequestMapping(value = "/provision-books", method = RequestMethod.GET)
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  public void expireContract(@RequestHeader(name = "Authorization") String bearerToken,
      @RequestHeader(name = "Expense") ExpenseType expenseType,
      @RequestParam("timestamp") Long time,
      @RequestParam(value = "add-change-logs", required = false) Boolean changeLog) {
    // DurationUtils turns the timestamp into a month value, and both provisioning calls below use
    // that same month.
    int month = DurationUtils.getMonthLocalEpoch(time);
    provisionService.monthEndBooksProvision(month, expenseType);

    // BooleanUtils.isTrue returns false for both false and null. The change-log step therefore
    // runs only when add-change-logs=true is sent, and omitting the parameter skips it.
    if(BooleanUtils.isTrue(changeLog))
      provisionService.unapprovedChangeLog(month, expenseType);
  }

  @RequestMapping(value = "/replay", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  public void replay() {
    // Delegates to ReplayConsumerTask.startReplayContainer with no arguments and returns an empty
    // body.
    replayConsumerTask.startReplayContainer();
  }

  @RequestMapping(value = "/test-lock", method = RequestMethod.GET)
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  public void testHazelcastLock(@RequestParam("key") String key) {
    // Passes the key from the query string unchanged to HazelcastTestService.testLock.
    hazelcastTestService.testLock(key);
  }

  @PostMapping("/rlh/tag")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  public void tagBookToContract(@RequestBody RlhContractTagEventDTO rlhContractTagEventDTO) {
    // Optional.ofNullable turns a missing contract DTO into an empty Optional, so
    // updateContractTagging always receives a non-null Optional along with the book code.
    rlhFeederBookService.updateContractTagging(rlhContractTagEventDTO.getBookCode(),
        Optional.ofNullable(rlhContractTagEventDTO.getRlhFeederContractDTO()));
  }

  @PostMapping("/rlh/untag")
  @ApiImplicitParam(name = "Authorization", value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  @PreAuthorize("hasRole(T(com.dortavik.expense.billing.utils.RoleUtils).ROLE_COMPASS_DEV_ACTION)")
  public void unTagBookFromContract(@RequestBody RlhContractUnTagEventDTO rlhContractUnTagEventDTO) {
    // Unlike the tag route, this reads the contract DTO directly. The body must include it so that
    // its code can be passed with the book code to updateBookToSpot.
    rlhFeederBookService.updateBookToSpot(rlhContractUnTagEventDTO.getBookCode(),
        rlhContractUnTagEventDTO.getRlhFeederContractDTO().getCode());

  }
}
