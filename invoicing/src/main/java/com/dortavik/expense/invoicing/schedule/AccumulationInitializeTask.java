/*
 * Scheduled Spring component that once a day hands off to EntityAccumulatorSchedulerService to
 * schedule the accumulators.
 */
package com.dortavik.expense.invoicing.schedule;

import com.dortavik.expense.invoicing.service.meta.EntityAccumulatorSchedulerService;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AccumulationInitializeTask {

    private final EntityAccumulatorSchedulerService entityAccumulatorSchedulerService;


    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, counted from the start of the previous run;
     * initialDelay starts the first run one second after startup.
     */
    @Scheduled(fixedRate = 1000 * 60 * 60 * 24, initialDelay = 1000)
    public void scheduleAccumulators () {
        log.info("scheduling accumulators");
        entityAccumulatorSchedulerService.scheduleAccumulators();
    }
}
