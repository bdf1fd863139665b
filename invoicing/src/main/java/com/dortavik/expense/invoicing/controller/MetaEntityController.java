/*
 * Serves /meta endpoints that define entities, store and query their rows, and run accumulators
 * over them. Entity definitions go to EntityMetaService and accumulator definitions to
 * EntityAccumulatorService. Row writes go through EntityRowHelperService, which returns one result
 * list for the whole batch, while row reads, status checks, filtering and the flat or hierarchical
 * field migrations go to EntityRowService. Accumulation can also be run on demand for one
 * accumulator and one period. Handlers share names such as postEntity and getEntity; Spring tells
 * them apart by path and HTTP method.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.invoicing.dto.meta.EntityAccumulatorDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityMetaDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityRowDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityRowResponseDTO;
import com.dortavik.expense.invoicing.dto.meta.EntityRowStatusDTO;
import com.dortavik.expense.invoicing.service.meta.EntityAccumulatorService;
import com.dortavik.expense.invoicing.service.meta.EntityMetaService;
import com.dortavik.expense.invoicing.service.meta.EntityRowHelperService;
import com.dortavik.expense.invoicing.service.meta.EntityRowService;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/meta")
public class MetaEntityController {

  private static final String AUTHORIZATION_KEY = "Authorization";

  private final EntityMetaService entityMetaService;

  private final EntityRowHelperService entityRowHelperService;

  private final EntityRowService entityRowService;

  private final EntityAccumulatorService entityAccumulatorService;

  @ConstructorProperties({"entityMetaService", "entityRowHelperService", "entityRowService",
      "entityAccumulatorService"})
  @Autowired
  public MetaEntityController(final EntityMetaService entityMetaService,
      final EntityRowHelperService entityRowHelperService,
      final EntityRowService entityRowService,
      final EntityAccumulatorService entityAccumulatorService) {
    this.entityMetaService = entityMetaService;
    this.entityRowHelperService = entityRowHelperService;
    this.entityRowService = entityRowService;
    this.entityAccumulatorService = entityAccumulatorService;
  }

  @RequestMapping(value = "/entity-accumulator", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postEntity(
      @RequestBody @Valid EntityAccumulatorDTO entityAccumulatorDTO
  ) {
    // @Valid rejects a body that fails its constraints before the service is called.
    entityAccumulatorService.upsertEntityAccumulator(entityAccumulatorDTO);
  }

  @RequestMapping(value = "/entity", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void postEntity(
      @RequestBody @Valid EntityMetaDTO entityMetaDTO
  ) {
    entityMetaService.upsertEntity(entityMetaDTO);
  }

  @RequestMapping(value = "/entity-row", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<List<EntityRowResponseDTO>> postEntity(
      @RequestBody List<EntityRowDTO> entityRowDTOList
  ) {
    // Unlike the single-object posts, the list carries no @Valid. The helper's result list is
    // returned as is, inside a Response.
    return new Response<>(entityRowHelperService.upsertEntityRows(entityRowDTOList));
  }

  @RequestMapping(value = "/entity-row/status", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<List<EntityRowStatusDTO>> postEntity(
      @RequestParam(value = "entity-code") String entityCode,
      @RequestBody List<String> entityRowList
  ) {
    // entity-code in the query picks the entity, and the body lists row codes, e.g. ["R1","R2"].
    // The service returns the status entries for them.
    return new Response<>(entityRowService.getRowStatus(entityCode, entityRowList));
  }

  @RequestMapping(value = "/entity-row", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public Response<EntityRowDTO> getEntity(
      @RequestParam(value = "entity-code") String entityCode,
      @RequestParam(value = "entity-row-code") String entityRowCode
  ) {
    // getEntityRow yields an Optional. A missing row becomes a null payload, so the client gets an
    // ordinary Response with no data rather than an error.
    return new Response<>(entityRowService.getEntityRow(entityCode, entityRowCode).orElse(null));
  }

  @RequestMapping(value = "/entity-row/filters", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public PaginatedResponse<EntityRowDTO> getEntity(
      @RequestParam(value = "entity-code") String entityCode,
      @RequestParam(value = "from", required = false) Long from,
      @RequestParam(value = "to", required = false) Long to,
      @RequestBody Map<String, List<String>> filterParams,
      @RequestParam(value = "page", defaultValue = "1") int pageNumber,
      @RequestParam(value = "size", defaultValue = "10") int pageSize
  ) {
    // from and to are optional and arrive as null when left out. Paging defaults to page 1 with
    // size 10, and the body maps names to lists of values, e.g. {"region": ["north","south"]}.
    return entityRowService.getByFilters(entityCode, filterParams, from, to, pageNumber, pageSize);
  }

  @RequestMapping(value = "/entity-accumulator/trigger", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void triggerAccumulation(
      @RequestParam(value = "accumulator") Long accumulator,
      @RequestParam(value = "duration") Duration duration,
      @RequestParam(value = "durationId") Integer durationId
  ) {
    // Spring binds duration from the query string by its enum constant name. All three values go
    // to accumulate unchanged.
    entityAccumulatorService.accumulate(accumulator, duration, durationId);
  }

  @RequestMapping(value = "/entity-accumulator/migrate-to-flat", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void migrateEntityField(
      @RequestParam(value = "entity-code") String entityCode,
      @RequestParam(value = "field-code") String fieldCode
  ) {
    // Two overloads share the name migrateEntityField; this flat one needs only the entity and
    // field codes.
    entityRowService.migrateToFlat(entityCode, fieldCode);
  }

  @RequestMapping(value = "/entity-accumulator/migrate-to-hierarchical", method = RequestMethod.POST)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void migrateEntityField(
      @RequestParam(value = "entity-code") String entityCode,
      @RequestParam(value = "field-code") String fieldCode,
      @RequestParam(value = "column-index") Integer columnIndex
  ) {
    // The hierarchical migration also requires column-index, which is passed straight through.
    entityRowService.migrateToHierarchical(entityCode, fieldCode, columnIndex);
  }
}
