package com.talrotix.planner;

/** Planner options that decide where runtime filters are injected. */
public class PlannerSettings {

    /** Whether runtime filters skip the cost checks. */
    private boolean runtimeFilterForce = false;

    /** Smallest probe side, in rows, that gets a runtime filter. */
    private double runtimeFilterMinProbeRows = RuntimeFilterInjector.DEFAULT_MIN_PROBE_ROWS;

    /** Most keys a runtime filter ships. */
    private int runtimeFilterMaxValues = RuntimeFilterInjector.DEFAULT_MAX_VALUES;

    public boolean isRuntimeFilterForce() {
        return runtimeFilterForce;
    }

    public void setRuntimeFilterForce(boolean runtimeFilterForce) {
        this.runtimeFilterForce = runtimeFilterForce;
    }

    public double getRuntimeFilterMinProbeRows() {
        return runtimeFilterMinProbeRows;
    }

    public void setRuntimeFilterMinProbeRows(double runtimeFilterMinProbeRows) {
        this.runtimeFilterMinProbeRows = runtimeFilterMinProbeRows;
    }

    public int getRuntimeFilterMaxValues() {
        return runtimeFilterMaxValues;
    }

    public void setRuntimeFilterMaxValues(int runtimeFilterMaxValues) {
        this.runtimeFilterMaxValues = runtimeFilterMaxValues;
    }
}
