/*
 * Adds one /meta endpoint that makes EntityAccumulatorSchedulerService schedule the accumulators.
 * Because of @Profile, this controller exists only when the "schedule" Spring profile is active.
 * It shares the /meta prefix with MetaEntityController, so its path must stay clear of those
 * routes.
 */
package com.dortavik.expense.invoicing.controller;

import com.dortavik.expense.invoicing.service.meta.EntityAccumulatorSchedulerService;

import io.swagger.annotations.ApiImplicitParam;

import java.beans.ConstructorProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/meta")
@Profile("schedule")
public class MetaEntityScheduleController {

  private static final String AUTHORIZATION_KEY = "Authorization";

  private final EntityAccumulatorSchedulerService entityAccumulatorSchedulerService;

  @ConstructorProperties({"entityAccumulatorSchedulerService"})
  @Autowired
  public MetaEntityScheduleController(final EntityAccumulatorSchedulerService entityAccumulatorSchedulerService) {
    this.entityAccumulatorSchedulerService = entityAccumulatorSchedulerService;
  }

  @RequestMapping(value = "/entity-accumulator/refresh", method = RequestMethod.GET)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key",
      required = true, dataType = "string", paramType = "header")
  public void refreshAccumulators() {
    // A GET with no parameters and no response body; each call runs scheduleAccumulators again.
    entityAccumulatorSchedulerService.scheduleAccumulators();
  }
}
