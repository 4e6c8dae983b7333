/*
 * Registers three Quartz jobs, each paired with a simple trigger that fires it every five seconds
 * from scheduler start with no end. Each JobDetail bean is built by QuartzConfig.createJobDetail
 * and published under an explicit bean name. The matching trigger bean receives that JobDetail
 * through a @Qualifier on the same name, so renaming one side without the other breaks the wiring.
 * All three triggers are built by pollingTrigger, so their interval, start and misfire policy
 * always change together.
 */
package com.calvitra.config;

import com.calvitra.jobs.McpDocumentCheckJob;
import com.calvitra.jobs.McpExportJob;
import com.calvitra.jobs.McpShredJob;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;

import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SimpleTriggerFactoryBean;

/**
 * Quartz job/trigger wiring for the MCP document poll loops:
 * <ul>
 *     <li>{@code MCP Document Shred Export Job} + trigger (5 s poll)</li>
 *     <li>{@code MCP Shred Document Job} + trigger (5 s poll)</li>
 *     <li>{@code MCP Export Shred Excel Job} + trigger (5 s poll)</li>
 * </ul>
 * All three jobs are registered only when MCP is enabled (enforced at the
 * class level by {@code @ConditionalOnMcpEnabled}).
 *
 * @see QuartzConfig#createJobDetail(Class, String)
 * @see com.calvitra.mcp.config.ConditionalOnMcpEnabled
 */
@ConditionalOnMcpEnabled
@Configuration
@DependsOn("flywayStartup")
public class McpQuartzConfiguration {

    /**
     * Shared repeat interval for all three triggers: 5_000 ms gives one firing roughly every 5
     * seconds.
     */
    private static final long MCP_POLL_INTERVAL_MS = 5_000L;

    // -------- Document shred export poll --------

    /** Builds the JobDetail for {@link McpDocumentCheckJob}. */
    @Bean(name = "mcpDocumentShredExportJobDetail")
    public JobDetailFactoryBean mcpDocumentShredExportJobDetail() {
        // The bean name on this method must stay equal to the @Qualifier value on
        // mcpDocumentShredExportTrigger.
        return QuartzConfig.createJobDetail(McpDocumentCheckJob.class, "MCP Document Shred Export Job");
    }

    /** Wires the 5-second poll trigger that fires {@link McpDocumentCheckJob}. */
    @Bean
    public SimpleTriggerFactoryBean mcpDocumentShredExportTrigger(@Qualifier("mcpDocumentShredExportJobDetail") JobDetail jobDetail) {
        return pollingTrigger(jobDetail, "MCP Document Shred Export Trigger");
    }

    // -------- Shred document run poll --------

    /** Builds the JobDetail for {@link McpShredJob}. */
    @Bean(name = "mcpShredDocumentJobDetail")
    public JobDetailFactoryBean mcpShredDocumentJobDetail() {
        // The bean name must stay equal to the @Qualifier on mcpShredDocumentTrigger.
        return QuartzConfig.createJobDetail(McpShredJob.class, "MCP Shred Document Job");
    }

    /** Wires the 5-second poll trigger that fires {@link McpShredJob}. */
    @Bean
    public SimpleTriggerFactoryBean mcpShredDocumentTrigger(@Qualifier("mcpShredDocumentJobDetail") JobDetail jobDetail) {
        return pollingTrigger(jobDetail, "MCP Shred Document Trigger");
    }

    // -------- Export shred Excel poll --------

    /** Builds the JobDetail for {@link McpExportJob}. */
    @Bean(name = "mcpExportShredExcelJobDetail")
    public JobDetailFactoryBean mcpExportShredExcelJobDetail() {
        // The bean name must stay equal to the @Qualifier on mcpExportShredExcelTrigger.
        return QuartzConfig.createJobDetail(McpExportJob.class, "MCP Export Shred Excel Job");
    }

    /** Wires the 5-second poll trigger that fires {@link McpExportJob}. */
    @Bean
    public SimpleTriggerFactoryBean mcpExportShredExcelTrigger(@Qualifier("mcpExportShredExcelJobDetail") JobDetail jobDetail) {
        return pollingTrigger(jobDetail, "MCP Export Shred Excel Trigger");
    }

    // Builds an indefinitely repeating poll trigger with an explicit trigger name.
    private static SimpleTriggerFactoryBean pollingTrigger(JobDetail jobDetail, String name) {
        SimpleTriggerFactoryBean trigger = new SimpleTriggerFactoryBean();
        trigger.setJobDetail(jobDetail);
        trigger.setName(name);
        // A zero delay makes the first firing happen as soon as the scheduler starts.
        trigger.setStartDelay(0L);
        trigger.setRepeatInterval(MCP_POLL_INTERVAL_MS);
        // With an indefinite repeat count the trigger never completes, so the job keeps polling
        // for the life of the scheduler.
        trigger.setRepeatCount(SimpleTrigger.REPEAT_INDEFINITELY);
        // After a misfire, Quartz moves to the next scheduled time after now and drops the missed
        // firings rather than replaying them. With an indefinite count, a 20-second stall
        // therefore yields one later firing, not four catch-up runs.
        trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT);
        return trigger;
    }
}
