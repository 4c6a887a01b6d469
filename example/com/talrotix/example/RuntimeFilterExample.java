/*
 * Plans per-store sales totals for the stores of one city, then runs the runtime-filter steps in
 * their needed order, printing the plan after each: inject, a HepPlanner pass that pushes the
 * filters down, and cleanup. The planner context is shared by inject and cleanup: inject records
 * each filter under its tag, and cleanup removes the ones it drops. The filters left in the
 * context at the end are printed with their producers.
 */
package com.talrotix.example;

import com.gpudb.Type;
import com.talrotix.planner.PlannerSettings;
import com.talrotix.planner.RuntimeFilterInjector;
import com.talrotix.planner.TalrotixPlannerContext;
import com.talrotix.planner.TalrotixTable;

import java.util.List;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.RelBuilder;

/** Per-store sales totals for the stores of one city, with a runtime filter on the sales scan. */
public class RuntimeFilterExample {

    public static void main(String[] args) {
        var schema = Frameworks.createRootSchema(true);
        // The 20,000,000 and 400 row counts become the tables' statistics, so the sales totals are
        // the large probe side and the Lyon stores the small build side that the injector's cost
        // checks weigh.
        schema.add("sales", new TalrotixTable(new Type(List.of(new Type.Column("store_id", Integer.class),
                new Type.Column("amount", Double.class))), 20_000_000));
        schema.add("stores", new TalrotixTable(new Type(List.of(new Type.Column("id", Integer.class),
                new Type.Column("city", String.class, "char32"))), 400));
        var b = RelBuilder.create(Frameworks.newConfigBuilder().defaultSchema(schema).build());

        // The sales aggregate is pushed first, then the filtered stores; b.field(2, 0, ...) and
        // b.field(2, 1, ...) pick from the left and right of the two inputs that the join pops.
        RelNode plan = b.scan("sales")
                .aggregate(b.groupKey("store_id"), b.sum(b.field("amount")).as("total"))
                .scan("stores")
                .filter(b.equals(b.field("city"), b.literal("Lyon")))
                .join(JoinRelType.INNER, b.equals(b.field(2, 0, "store_id"), b.field(2, 1, "id")))
                .project(b.field("store_id"), b.field("city"), b.field("total"))
                .build();
        System.out.println("Plan:\n" + RelOptUtil.toString(plan));

        var settings = new PlannerSettings();
        var context = new TalrotixPlannerContext(settings);
        // Runs on the plan as built: it places a tagged KI_RUNTIME_FILTER over the probe side and
        // records the filter in the context, which cleanup reads later.
        plan = RuntimeFilterInjector.inject(plan, settings, context);
        System.out.println("After inject:\n" + RelOptUtil.toString(plan));

        // Per the tests, FILTER_AGGREGATE_TRANSPOSE carries the injected filter through the sales
        // aggregate onto the scan, and JOIN_TRANSPOSE moves runtime filters from above a join down
        // into its inputs.
        var planner = new HepPlanner(HepProgram.builder().addRuleCollection(List.of(
                RuntimeFilterInjector.JOIN_TRANSPOSE, CoreRules.FILTER_AGGREGATE_TRANSPOSE,
                CoreRules.FILTER_PROJECT_TRANSPOSE)).build());
        planner.setRoot(plan);
        plan = planner.findBestExp();
        System.out.println("After pushing the filters down:\n" + RelOptUtil.toString(plan));

        // Must follow the push-down: cleanup keeps a filter only where it sits directly on a table
        // scan, and drops the rest together with their context entries.
        plan = RuntimeFilterInjector.cleanup(plan, context);
        System.out.println("After cleanup:\n" + RelOptUtil.toString(plan));
        // The map keeps insertion order, and only filters that survived cleanup are left in it; a
        // producer can be null when the filter is fed by a LogicalRuntimeFilterSource instead.
        context.getRuntimeFilters().values().forEach(filter -> System.out.println("Runtime filter " + filter.tag
                + " producer:\n" + RelOptUtil.toString(filter.producer)));
    }
}
