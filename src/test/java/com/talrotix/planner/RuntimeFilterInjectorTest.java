/*
 * Tests the runtime-filter planner steps on a three-table schema: builder helpers push relations
 * onto the RelBuilder stack, join pops two of them, and the results go through inject, a
 * HepPlanner run with chosen rules, and cleanup. Each test mutates the shared settings to steer
 * inject and reads the shared context to see which filters were recorded. JUnit creates a fresh
 * instance per test by default, so every test starts with default settings, an empty context and
 * tags from rf0.
 */
package com.talrotix.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gpudb.Type;

import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.RelBuilder;
import org.junit.jupiter.api.Test;

class RuntimeFilterInjectorTest {

    private final PlannerSettings settings = new PlannerSettings();
    private final TalrotixPlannerContext context = new TalrotixPlannerContext(settings);
    private final RelBuilder b = builder();

    /**
     * Row counts are chosen against the injector's checks: sales 20,000,000, stores 400, kinds
     * 1,000,000.
     */
    private static RelBuilder builder() {
        var schema = Frameworks.createRootSchema(true);
        schema.add("sales", table(20_000_000, new Type.Column("store_id", Integer.class),
                new Type.Column("amount", Double.class)));
        schema.add("stores", table(400, new Type.Column("id", Integer.class), new Type.Column("city", String.class)));
        // Column indices of kinds, as compatibleKeys is called with them: i 0, ts 1, l 2, d 3, arr
        // 4, flag 5, price 6, cost 7, rate 8, name 9, label 10.
        schema.add("kinds", table(1_000_000, new Type.Column("i", Integer.class),
                new Type.Column("ts", Long.class, "timestamp"), new Type.Column("l", Long.class),
                new Type.Column("d", Double.class), new Type.Column("arr", String.class, "array(long)"),
                new Type.Column("flag", Integer.class, "boolean"), new Type.Column("price", Long.class, "decimal(18,2)"),
                new Type.Column("cost", Long.class, " Decimal(10, 2)"), new Type.Column("rate", Long.class, "decimal(18,4)"),
                new Type.Column("name", String.class, "char16"), new Type.Column("label", String.class, "char32")));
        return RelBuilder.create(Frameworks.newConfigBuilder().defaultSchema(schema).build());
    }

    private static TalrotixTable table(double rows, Type.Column... columns) {
        return new TalrotixTable(new Type(List.of(columns)), rows);
    }

    /** Pushes per-store sales totals, 2,000,000 rows estimated. */
    private void totals() {
        b.scan("sales").aggregate(b.groupKey("store_id"), b.sum(b.field("amount")));
    }

    /** Pushes the stores of one city, 60 rows estimated. */
    private void lyonStores() {
        b.scan("stores").filter(b.equals(b.field("city"), b.literal("Lyon")));
    }

    /** Joins the two relations on the stack on their first columns. */
    private RelNode join(JoinRelType type) {
        // b.field(2, 0, 0) is field 0 of the left input of two, so the first relation pushed is
        // the left, probe side.
        return b.join(type, b.equals(b.field(2, 0, 0), b.field(2, 1, 0))).build();
    }

    private RexNode runtimeFilter(String tag, RexNode key) {
        // The filter is a call with the tag literal first and the key second; after cleanup, a
        // filter kept on a scan also carries that scan's row count as a third operand.
        return b.call(RuntimeFilterInjector.KI_RUNTIME_FILTER, b.literal(tag), key);
    }

    /**
     * The rules are applied until none matches any more, and findBestExp returns the rewritten
     * root.
     */
    private static RelNode hep(RelNode rel, RelOptRule... rules) {
        var planner = new HepPlanner(HepProgram.builder().addRuleCollection(List.of(rules)).build());
        planner.setRoot(rel);
        return planner.findBestExp();
    }

    /**
     * Passes the test's own settings and context, so settings changes made before the call take
     * effect and recorded filters land in the context that assertions read.
     */
    private RelNode inject(RelNode rel) {
        return RuntimeFilterInjector.inject(rel, settings, context);
    }

    private static String plan(RelNode rel) {
        return RelOptUtil.toString(rel);
    }

    /** Sales totals joined to the Lyon stores, through inject, the push onto the sales scan and cleanup. */
    private String injectPushDownAndCleanup() {
        totals();
        lyonStores();
        RelNode plan = hep(inject(join(JoinRelType.INNER)), CoreRules.FILTER_AGGREGATE_TRANSPOSE);
        return plan(RuntimeFilterInjector.cleanup(plan, context));
    }

    /**
     * The sales totals are the probe side, and the filter goes over them on key $0; the producer
     * is the distinct build-side keys, an aggregate grouping the filtered stores on id.
     */
    @Test void injectFiltersProbeSideFromFilteredDimension() {
        totals();
        lyonStores();
        assertEquals("LogicalJoin(condition=[=($0, $2)], joinType=[inner])\n"
                + "  LogicalFilter(condition=[KI_RUNTIME_FILTER('rf0', $0)])\n"
                + "    LogicalAggregate(group=[{0}], agg#0=[SUM($1)])\n"
                + "      LogicalTableScan(table=[[sales]])\n"
                + "  LogicalFilter(condition=[=($1, 'Lyon')])\n"
                + "    LogicalTableScan(table=[[stores]])\n", plan(inject(join(JoinRelType.INNER))));
        assertEquals("LogicalAggregate(group=[{0}])\n"
                + "  LogicalFilter(condition=[=($1, 'Lyon')])\n"
                + "    LogicalTableScan(table=[[stores]])\n", plan(context.getRuntimeFilters().get("rf0").producer));
    }

    /**
     * With the build side an aggregate straight over the stores scan, inject wraps it in a
     * LogicalRuntimeFilterSource for key 0 and records no producer.
     */
    @Test void injectFeedsFilterFromBuildSideSource() {
        totals();
        b.scan("stores").aggregate(b.groupKey("id"));
        assertEquals("LogicalJoin(condition=[=($0, $2)], joinType=[inner])\n"
                + "  LogicalFilter(condition=[KI_RUNTIME_FILTER('rf0', $0)])\n"
                + "    LogicalAggregate(group=[{0}], agg#0=[SUM($1)])\n"
                + "      LogicalTableScan(table=[[sales]])\n"
                + "  LogicalRuntimeFilterSource(tag=[rf0], key=[0])\n"
                + "    LogicalAggregate(group=[{0}])\n"
                + "      LogicalTableScan(table=[[stores]])\n", plan(inject(join(JoinRelType.INNER))));
        assertNull(context.getRuntimeFilters().get("rf0").producer);
    }

    /**
     * assertSame shows that inject returns the very same node when it declines; after all four
     * cases the context is still empty.
     */
    @Test void injectSkipsJoinsThatDontPay() {
        // Build side too large: 1,000,000 rows against 2,000,000.
        totals();
        b.scan("kinds");
        RelNode plan = join(JoinRelType.INNER);
        assertSame(plan, inject(plan));

        // The probe key reaches its scan in the join's own step.
        b.scan("sales");
        lyonStores();
        plan = join(JoinRelType.INNER);
        assertSame(plan, inject(plan));

        // 60 keys against at most 10.
        settings.setRuntimeFilterMaxValues(10);
        totals();
        lyonStores();
        plan = join(JoinRelType.INNER);
        assertSame(plan, inject(plan));

        // Probe side too small.
        settings.setRuntimeFilterMaxValues(RuntimeFilterInjector.DEFAULT_MAX_VALUES);
        settings.setRuntimeFilterMinProbeRows(10_000_000);
        assertSame(plan, inject(plan));
        assertTrue(context.getRuntimeFilters().isEmpty());
    }

    /**
     * With force set, the 10-value cap does not stop injection, and the kept filter ends with ")"
     * right after $0, so cleanup added no row-count operand.
     */
    @Test void forcedFilterSkipsCostChecksAndRowCount() {
        settings.setRuntimeFilterForce(true);
        settings.setRuntimeFilterMaxValues(10);
        assertTrue(injectPushDownAndCleanup().contains("LogicalFilter(condition=[KI_RUNTIME_FILTER('rf0', $0)])\n"));
    }

    @Test void compatibleKeysCompareColumnSignatures() {
        RelNode scan = b.scan("kinds").build();
        var mq = scan.getCluster().getMetadataQuery();
        // compatibleKeys takes the metadata query, then a relation and column index for each side.
        assertTrue(RuntimeFilterInjector.compatibleKeys(mq, scan, 0, scan, 0));
        // Same decimal scale; other properties don't count.
        assertTrue(RuntimeFilterInjector.compatibleKeys(mq, scan, 6, scan, 7));
        assertTrue(RuntimeFilterInjector.compatibleKeys(mq, scan, 9, scan, 10));
        // A semantic property on one side only, and different decimal scales.
        assertFalse(RuntimeFilterInjector.compatibleKeys(mq, scan, 1, scan, 2));
        assertFalse(RuntimeFilterInjector.compatibleKeys(mq, scan, 6, scan, 8));
        // Floating point, array and boolean columns.
        assertFalse(RuntimeFilterInjector.compatibleKeys(mq, scan, 3, scan, 3));
        assertFalse(RuntimeFilterInjector.compatibleKeys(mq, scan, 4, scan, 4));
        assertFalse(RuntimeFilterInjector.compatibleKeys(mq, scan, 5, scan, 5));
    }

    /**
     * The filter on $2, the stores id, moves below the join onto the stores input as $0 and is
     * copied onto the sales key $0 through the join's equality, keeping tag rf0; the other
     * conjunct stays above the join.
     */
    @Test void joinTransposeMovesFilterAndCopiesItOntoOtherKey() {
        b.scan("sales").scan("stores");
        b.join(JoinRelType.INNER, b.equals(b.field(2, 0, 0), b.field(2, 1, 0)))
                .filter(runtimeFilter("rf0", b.field(2)), b.greaterThan(b.field(1), b.literal(0)));
        assertEquals("LogicalFilter(condition=[>($1, 0)])\n"
                + "  LogicalJoin(condition=[=($0, $2)], joinType=[inner])\n"
                + "    LogicalFilter(condition=[KI_RUNTIME_FILTER('rf0', $0)])\n"
                + "      LogicalTableScan(table=[[sales]])\n"
                + "    LogicalFilter(condition=[KI_RUNTIME_FILTER('rf0', $0)])\n"
                + "      LogicalTableScan(table=[[stores]])\n", plan(hep(b.build(), RuntimeFilterInjector.JOIN_TRANSPOSE)));
    }

    /**
     * A left join keeps the filter above it; plan strings are compared because the planner may
     * return a different node with the same tree.
     */
    @Test void joinTransposeLeavesOuterJoinAlone() {
        b.scan("sales").scan("stores");
        RelNode plan = b.join(JoinRelType.LEFT, b.equals(b.field(2, 0, 0), b.field(2, 1, 0)))
                .filter(runtimeFilter("rf0", b.field(0))).build();
        assertEquals(plan(plan), plan(hep(plan, RuntimeFilterInjector.JOIN_TRANSPOSE)));
    }

    /**
     * The filter now lies directly on the sales scan, so cleanup keeps it and appends the scan's
     * 20,000,000 rows as a BIGINT operand; rf0 is the only entry left.
     */
    @Test void cleanupKeepsFilterOnScanWithRowCount() {
        assertTrue(injectPushDownAndCleanup().contains(
                "LogicalFilter(condition=[KI_RUNTIME_FILTER('rf0', $0, 20000000:BIGINT)])\n"
                        + "      LogicalTableScan(table=[[sales]])\n"));
        assertEquals(List.of("rf0"), List.copyOf(context.getRuntimeFilters().keySet()));
    }

    /**
     * Without the push-down step the filter stays over the sales aggregate, so cleanup removes it,
     * its context entry and the LogicalRuntimeFilterSource, giving back the original plan text.
     */
    @Test void cleanupRemovesFilterOffScanWithItsEntryAndSource() {
        totals();
        b.scan("stores").aggregate(b.groupKey("id"));
        RelNode plan = join(JoinRelType.INNER);
        assertEquals(plan(plan), plan(RuntimeFilterInjector.cleanup(inject(plan), context)));
        assertTrue(context.getRuntimeFilters().isEmpty());
    }

    @Test void cleanupStripsNestedAndJoinConditionFilters() {
        // The entry is registered by hand so that cleanup has one to remove.
        context.getRuntimeFilters().put("rf0", new RuntimeFilterInjector.RuntimeFilter("rf0", null, 0));
        b.scan("stores");
        b.filter(b.or(b.equals(b.field("city"), b.literal("Lyon")), runtimeFilter("rf0", b.field(0))));
        b.scan("sales");
        // The two join conditions are ANDed; here sales is the right input, so b.field(2, 1, 0) is
        // sales.store_id.
        RelNode plan = b.join(JoinRelType.INNER, b.equals(b.field(2, 0, 0), b.field(2, 1, 0)),
                runtimeFilter("rf0", b.field(2, 1, 0))).build();
        // The filter inside the OR becomes true rather than disappearing, the conjunct in the join
        // condition is dropped, and no filter on a scan is left, so the rf0 entry goes too.
        assertEquals("LogicalJoin(condition=[=($0, $2)], joinType=[inner])\n"
                + "  LogicalFilter(condition=[OR(=($1, 'Lyon'), true)])\n"
                + "    LogicalTableScan(table=[[stores]])\n"
                + "  LogicalTableScan(table=[[sales]])\n", plan(RuntimeFilterInjector.cleanup(plan, context)));
        assertTrue(context.getRuntimeFilters().isEmpty());
    }

    @Test void withoutRuntimeFiltersDropsOnlyRuntimeFilterConjuncts() {
        b.scan("stores");
        RexNode city = b.equals(b.field("city"), b.literal("Lyon"));
        RexNode filter = runtimeFilter("rf0", b.field(0));
        var rexBuilder = b.getRexBuilder();
        // Only the runtime-filter conjunct of the AND is removed, leaving the city test; a lone
        // filter reduces to TRUE.
        assertEquals(city, RuntimeFilterInjector.withoutRuntimeFilters(b.and(filter, city), rexBuilder));
        assertTrue(RuntimeFilterInjector.withoutRuntimeFilters(filter, rexBuilder).isAlwaysTrue());
    }

    @Test void recognisesRuntimeFiltersAndTags() {
        b.scan("stores");
        RexNode filter = runtimeFilter("rf7", b.field(0));
        assertTrue(RuntimeFilterInjector.isRuntimeFilter(filter));
        assertFalse(RuntimeFilterInjector.isRuntimeFilter(b.equals(b.field(0), b.literal(1))));
        // getTag reads the tag literal, the call's first operand.
        assertEquals("rf7", RuntimeFilterInjector.getTag((RexCall) filter));
        RelNode scan = b.build();
        assertFalse(RuntimeFilterInjector.containsRuntimeFilter(scan));
        // containsRuntimeFilter finds the filter even under a project and inside an OR.
        b.push(scan).filter(b.or(b.equals(b.field(1), b.literal("Lyon")), filter)).project(b.field(1));
        assertTrue(RuntimeFilterInjector.containsRuntimeFilter(b.build()));
    }
}
