package com.talrotix.planner;

import java.util.LinkedHashMap;
import java.util.Map;

/** State of one planning run: its settings and the runtime filters injected so far, keyed by tag. */
public class TalrotixPlannerContext {

    private final PlannerSettings plannerSettings;

    private final Map<String, RuntimeFilterInjector.RuntimeFilter> runtimeFilters = new LinkedHashMap<>();

    /** Number of tags handed out so far. */
    private int runtimeFilterCount = 0;

    public TalrotixPlannerContext(PlannerSettings plannerSettings) {
        this.plannerSettings = plannerSettings;
    }

    public PlannerSettings getPlannerSettings() {
        return plannerSettings;
    }

    public Map<String, RuntimeFilterInjector.RuntimeFilter> getRuntimeFilters() {
        return runtimeFilters;
    }

    /** A new runtime filter tag, unique within this context. */
    public String getRuntimeFilterVar() {
        return "rf" + runtimeFilterCount++;
    }
}
