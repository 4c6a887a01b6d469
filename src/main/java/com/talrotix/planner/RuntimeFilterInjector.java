package com.talrotix.planner;

import com.gpudb.Type;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Correlate;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.Spool;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalRuntimeFilterSource;
import org.apache.calcite.rel.metadata.RelColumnOrigin;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitorImpl;
import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Injects runtime filters into inner and semi joins.
 * <p>
 * The probe (larger) side of a join gets a {@code KI_RUNTIME_FILTER(tag, probeKey)} predicate; the key values
 * come either from the build side itself (through a {@link LogicalRuntimeFilterSource}) or from a filtered scan
 * the build key traces to (through a producer plan registered under the tag).
 * </p>
 * <ol>
 *   <li>{@link #JOIN_TRANSPOSE} pushes runtime-filter conjuncts of a filter over an inner/semi join into the
 *       join's inputs.</li>
 *   <li>{@link #inject} adds the probe-side filter and its key source.</li>
 *   <li>{@link #cleanup} removes runtime filters that don't sit directly over a scan and drops key sources
 *       whose filter is gone.</li>
 * </ol>
 */
public final class RuntimeFilterInjector {

    /** Name of the runtime filter function. */
    public static final String FUNCTION_NAME = "KI_RUNTIME_FILTER";

    public static final int DEFAULT_MAX_VALUES = 5000;

    public static final double DEFAULT_MIN_PROBE_ROWS = 100_000;

    /** Largest build-side row count, as a fraction of the probe side's. */
    private static final double MAX_BUILD_TO_PROBE_RATIO = 0.1;

    /** The probe key's table must carry at least this many rows per shipped key. */
    public static final long ROWS_PER_KEY = 4_000;

    /** Largest table behind a filtered key source, as a fraction of the probe key's table. */
    private static final double MAX_DIMENSION_TO_FACT_RATIO = 0.1;

    /** The shipped keys must be at most this fraction of the probe key's distinct count. */
    private static final double MAX_KEY_FRACTION = 0.3;

    private static final Logger log = LogManager.getLogger(RuntimeFilterInjector.class);

    /**
     * {@code KI_RUNTIME_FILTER(tag, probeKey [, rows])}: {@code tag} identifies the filter, {@code probeKey} is
     * the probe-side key. The optional {@code rows} arg is the scanned table's row count, appended by
     * {@link #cleanup}.
     */
    public static final SqlFunction KI_RUNTIME_FILTER =
            new SqlFunction(FUNCTION_NAME, SqlKind.OTHER_FUNCTION,
                    ReturnTypes.BOOLEAN_NOT_NULL, null, OperandTypes.VARIADIC, SqlFunctionCategory.SYSTEM);

    /** Column properties that take part in a key column's signature. */
    private static final Set<String> SEMANTIC_PROPERTIES = Set.of("ipv4", "boolean", "timestamp", "date",
            "datetime", "time", "ulong", "uuid", "wkt", "json");

    /** Column properties whose columns never get runtime filters. */
    private static final Set<String> UNSUPPORTED_PROPERTIES = Set.of("boolean", "wkt", "json");

    /** One injected runtime filter, keyed by tag in {@link TalrotixPlannerContext}. */
    public static final class RuntimeFilter {

        public final String tag;

        /** Plan computing the filter's keys; null when the build side feeds a
         *  {@link LogicalRuntimeFilterSource} instead. */
        public RelNode producer;

        /** Estimated distinct count of the probe-side key; 0 when unknown. */
        public final double probeKeyNdv;

        RuntimeFilter(String tag, RelNode producer, double probeKeyNdv) {
            this.tag = tag;
            this.producer = producer;
            this.probeKeyNdv = probeKeyNdv;
        }
    }

    private RuntimeFilterInjector() {
    }

    /** Whether {@code node} is a {@code KI_RUNTIME_FILTER} call. */
    public static boolean isRuntimeFilter(RexNode node) {
        return node instanceof RexCall c && c.getOperator().getName().equals(FUNCTION_NAME);
    }

    /** The filter tag carried by {@code call}. */
    public static String getTag(RexCall call) {
        // Assumes operand 0 is a literal. Any other operand makes the cast fail.
        return ((RexLiteral) call.getOperands().get(0)).getValueAs(String.class);
    }

    /** {@code predicate} with every top-level {@code KI_RUNTIME_FILTER} conjunct removed (TRUE if nothing else
     *  remains); returned unchanged when it holds no runtime filter. */
    public static RexNode withoutRuntimeFilters(RexNode predicate, RexBuilder rexBuilder) {
        // The check also finds nested runtime filters, but only top-level conjuncts are removed. A
        // predicate whose runtime filters are all nested is rebuilt with them still inside.
        if (predicate == null || !containsRuntimeFilter(predicate)) {
            return predicate;
        }
        var conjuncts = new ArrayList<RexNode>();
        for (RexNode c : RelOptUtil.conjunctions(predicate)) {
            if (!isRuntimeFilter(c)) {
                conjuncts.add(c);
            }
        }
        // An empty list composes to TRUE.
        return RexUtil.composeConjunction(rexBuilder, conjuncts);
    }

    /** Whether any filter or join anywhere in {@code rel} carries a runtime filter. */
    public static boolean containsRuntimeFilter(RelNode rel) {
        // A one-element array lets the anonymous visitor set the result.
        final boolean[] found = {false};
        new PostOrderVisitor() {
            @Override void visitRel(RelNode node) {
                RexNode condition;
                if (node instanceof Filter filter) {
                    condition = filter.getCondition();
                } else if (node instanceof Join join) {
                    condition = join.getCondition();
                } else {
                    return;
                }
                if (RuntimeFilterInjector.containsRuntimeFilter(condition)) {
                    found[0] = true;
                }
            }
        }.go(rel);
        return found[0];
    }

    private static boolean containsRuntimeFilter(RexNode node) {
        final boolean[] found = {false};
        node.accept(new RexVisitorImpl<Void>(true) {
            @Override public Void visitCall(RexCall call) {
                if (RuntimeFilterInjector.isRuntimeFilter(call)) {
                    found[0] = true;
                    // Returning here stops the visitor from descending into the runtime filter's
                    // own operands.
                    return null;
                }
                return super.visitCall(call);
            }
        });
        return found[0];
    }

    /** Injects runtime filters into the qualifying inner and semi joins of {@code rel}. */
    public static RelNode inject(RelNode rel, PlannerSettings settings, TalrotixPlannerContext context) {
        return new Injector(settings, context).visit(rel);
    }

    /** Removes runtime filters that can't be kept; see class docs. */
    public static RelNode cleanup(RelNode rel, TalrotixPlannerContext context) {
        var filters = context.getRuntimeFilters();
        var used = new HashSet<String>();
        // Forced filters don't get the scanned table's row count appended.
        rel = new Cleaner(filters, used, !context.getPlannerSettings().isRuntimeFilterForce()).visit(rel);
        // Prune the registry down to the filters that survived.
        filters.keySet().retainAll(used);

        // A filter source whose tag was pruned is replaced by its own input.
        return removeUnusedSources(rel, used);
    }

    /**
     * Pushes the runtime-filter conjuncts of a filter over an inner or semi join into the join's inputs, and
     * copies each onto the other input's matching join key when the key columns are compatible.
     */
    public static final RelOptRule JOIN_TRANSPOSE = new RelOptRule(
            RelOptRule.operand(Filter.class, RelOptRule.operand(Join.class, RelOptRule.any())),
            RelFactories.LOGICAL_BUILDER, "RuntimeFilterJoinTransposeRule") {
        @Override public void onMatch(RelOptRuleCall call) {
            Filter filter = call.rel(0);
            Join join = call.rel(1);

            // Only inner and semi joins take part. Other join types leave the filter untouched.
            if ((join.getJoinType() != JoinRelType.INNER && join.getJoinType() != JoinRelType.SEMI)
                    || !containsRuntimeFilter(filter.getCondition())) {
                return;
            }

            var rexBuilder = filter.getCluster().getRexBuilder();
            var mq = filter.getCluster().getMetadataQuery();
            RelNode lhs = join.getLeft();
            RelNode rhs = join.getRight();
            int lhsFieldCount = lhs.getRowType().getFieldCount();
            JoinInfo joinInfo = join.analyzeCondition();

            var remaining = new ArrayList<RexNode>();
            var newLhsFilters = new ArrayList<RexNode>();
            var newRhsFilters = new ArrayList<RexNode>();
            for (RexNode conjunct : RelOptUtil.conjunctions(filter.getCondition())) {
                // Only runtime filters on a direct column reference move; everything else stays above the join.
                if (!(isRuntimeFilter(conjunct) && conjunct instanceof RexCall rtCall
                        && rtCall.getOperands().get(1) instanceof RexInputRef anchorRef)) {
                    remaining.add(conjunct);
                    continue;
                }
                RexNode tag = rtCall.getOperands().get(0);
                int anchorIndex = anchorRef.getIndex();
                // The filter lands on the side whose column it references.
                boolean anchorOnLeft = anchorIndex < lhsFieldCount;
                int anchorColumn = anchorOnLeft ? anchorIndex : anchorIndex - lhsFieldCount;
                RelNode anchor = anchorOnLeft ? lhs : rhs;
                (anchorOnLeft ? newLhsFilters : newRhsFilters).add(
                        rexBuilder.makeCall(KI_RUNTIME_FILTER, tag, rexBuilder.makeInputRef(anchor, anchorColumn)));

                // When the column is a join key, the other side's matching key gets the same filter.
                List<Integer> anchorKeys = anchorOnLeft ? joinInfo.leftKeys : joinInfo.rightKeys;
                List<Integer> otherKeys = anchorOnLeft ? joinInfo.rightKeys : joinInfo.leftKeys;
                int joinKeyIndex = anchorKeys.indexOf(anchorColumn);
                if (joinKeyIndex < 0) {
                    continue;
                }
                RelNode other = anchorOnLeft ? rhs : lhs;
                int otherColumn = otherKeys.get(joinKeyIndex);
                // The copied filter reuses the same tag, so both sides are filtered by one key
                // set.
                if (compatibleKeys(mq, anchorOnLeft ? lhs : rhs, anchorColumn, other, otherColumn)) {
                    (anchorOnLeft ? newRhsFilters : newLhsFilters).add(
                            rexBuilder.makeCall(KI_RUNTIME_FILTER, tag, rexBuilder.makeInputRef(other, otherColumn)));
                }
            }
            // When nothing moves, the rule leaves the plan as it is.
            if (newLhsFilters.isEmpty() && newRhsFilters.isEmpty()) {
                return;
            }
            if (!newLhsFilters.isEmpty()) {
                lhs = LogicalFilter.create(lhs, RexUtil.composeConjunction(rexBuilder, newLhsFilters));
            }
            if (!newRhsFilters.isEmpty()) {
                rhs = LogicalFilter.create(rhs, RexUtil.composeConjunction(rexBuilder, newRhsFilters));
            }
            // Filters are added below the inputs, so field indexes in the join condition stay
            // valid.
            RelNode newJoin = join.copy(join.getTraitSet(), join.getCondition(), lhs, rhs, join.getJoinType(),
                    join.isSemiJoinDone());
            // When every conjunct moved, no filter is left above the join.
            if (!remaining.isEmpty()) {
                newJoin = LogicalFilter.create(newJoin, RexUtil.composeConjunction(rexBuilder, remaining));
            }
            call.transformTo(newJoin);
        }
    };

    /** Drops every {@link LogicalRuntimeFilterSource} whose tag no surviving filter uses. */
    private static RelNode removeUnusedSources(RelNode rel, Set<String> used) {
        var inputs = rel.getInputs();
        var newInputs = new ArrayList<RelNode>(inputs.size());
        boolean changed = false;
        for (RelNode input : inputs) {
            var newInput = removeUnusedSources(input, used);
            newInputs.add(newInput);
            changed |= newInput != input;
        }
        // The node is copied only when an input changed. Parents detect changes by identity, so an
        // unchanged subtree stays the same object.
        rel = changed ? rel.copy(rel.getTraitSet(), newInputs) : rel;

        if (rel instanceof LogicalRuntimeFilterSource source && !used.contains(source.tag)) {
            // The source is removed by returning its only input in its place.
            return rel.getInput(0);
        }
        return rel;
    }

    /**
     * Visits every node of a tree in post-order through visitRel.
     */
    private abstract static class PostOrderVisitor {
        abstract void visitRel(RelNode node);

        /**
         * Post-order: inputs are visited before the node itself.
         */
        void go(RelNode node) {
            for (var inputNode : node.getInputs()) {
                go(inputNode);
            }
            visitRel(node);
        }
    }

    /**
     * Rewrites the tree bottom-up and adds at most one runtime filter to each qualifying join.
     */
    private static final class Injector {
        private final PlannerSettings settings;
        private final TalrotixPlannerContext context;

        Injector(PlannerSettings settings, TalrotixPlannerContext context) {
            this.settings = settings;
            this.context = context;
        }

        RelNode visit(RelNode node) {
            var inputs = node.getInputs();
            var newInputs = new ArrayList<RelNode>(inputs.size());
            boolean changed = false;
            for (RelNode input : inputs) {
                var newInput = visit(input);
                newInputs.add(newInput);
                changed |= newInput != input;
            }
            // Bottom-up, so joins deeper in the tree get their filters before the joins above them
            // are examined.
            node = changed ? node.copy(node.getTraitSet(), newInputs) : node;

            if (node instanceof Join join) {
                return visitJoin(join);
            }
            return node;
        }

        private RelNode visitJoin(Join join) {
            var joinType = join.getJoinType();
            if (joinType != JoinRelType.INNER && joinType != JoinRelType.SEMI) {
                return join;
            }
            var joinInfo = join.analyzeCondition();
            // Joins without equi-join keys get no filter.
            if (joinInfo.leftKeys.isEmpty()) {
                return join;
            }
            var mq = join.getCluster().getMetadataQuery();
            Double lhsRows = mq.getRowCount(join.getLeft());
            Double rhsRows = mq.getRowCount(join.getRight());
            if (lhsRows == null || rhsRows == null) {
                return join;
            }

            // The larger input is the probe side.
            boolean lhsIsProbe = lhsRows >= rhsRows;
            RelNode probe = lhsIsProbe ? join.getLeft() : join.getRight();
            RelNode build = lhsIsProbe ? join.getRight() : join.getLeft();
            double probeRows = lhsIsProbe ? lhsRows : rhsRows;
            double buildRows = lhsIsProbe ? rhsRows : lhsRows;
            // For example, 1,000,000 probe rows allow at most 100,000 build rows.
            if (probeRows < settings.getRuntimeFilterMinProbeRows()
                    || buildRows > probeRows * MAX_BUILD_TO_PROBE_RATIO) {
                // The log names only the first join key pair.
                log.info("Runtime filter candidate {} = {}: probe rows~{} build rows~{} -> {}",
                        describe(mq, probe, lhsIsProbe ? joinInfo.leftKeys.get(0) : joinInfo.rightKeys.get(0)),
                        describe(mq, build, lhsIsProbe ? joinInfo.rightKeys.get(0) : joinInfo.leftKeys.get(0)),
                        Math.round(probeRows), Math.round(buildRows),
                        probeRows < settings.getRuntimeFilterMinProbeRows()
                                ? "probe side too small" : "build side too large");
                return join;
            }

            for (int i = 0; i < joinInfo.leftKeys.size(); i++) {
                int probeKey = lhsIsProbe ? joinInfo.leftKeys.get(i) : joinInfo.rightKeys.get(i);
                int buildKey = lhsIsProbe ? joinInfo.rightKeys.get(i) : joinInfo.leftKeys.get(i);
                String described = describe(mq, probe, probeKey) + " = " + describe(mq, build, buildKey);

                // Skip keys that reach their scan without crossing an aggregate or a differently typed join.
                if (!crossesStep(probe, probeKey, joinType, false)) {
                    log.info("Runtime filter candidate {}: -> same step as the join", described);
                    continue;
                }

                // Candidate key sources: the filtered scans the build key traces to, whose tables are small
                // enough next to the probe key's table, plus the build side itself when its row count is
                // trusted and it isn't a filtered scan already.
                KeySource best = null;
                // Starts at the row cap, so every chosen source has at most a tenth of the probe
                // rows. For example, 1,000,000 probe rows cap sources at 100,000, and of filtered
                // scans with 50,000 and 20,000 rows the 20,000 one is chosen.
                double bestRows = probeRows * MAX_BUILD_TO_PROBE_RATIO;
                var candidates = new ArrayList<KeySource>();
                findKeySources(build, buildKey, candidates);
                double factRows = tableRows(mq, probe, probeKey);
                // factRows is 0 when the probe key has no origin table. Then every candidate whose
                // own table has a positive row count is dropped, and only candidates with a row
                // count of 0 remain.
                candidates.removeIf(source -> tableRows(mq, source.rel, source.key)
                        > factRows * MAX_DIMENSION_TO_FACT_RATIO);
                // A filtered build side is already among the candidates found above. A build side
                // under an outer join or a correlate has no trusted row count.
                if (!isFilteredScan(build) && !hasGuessedCardinality(build)) {
                    candidates.add(new KeySource(build, buildKey, true));
                }
                for (KeySource candidate : candidates) {
                    Double rows = mq.getRowCount(candidate.rel);
                    // A filtered scan beats the build side; otherwise the smaller source wins.
                    boolean tieBreak = best != null && best.buildSide && !candidate.buildSide;
                    boolean better = best == null || tieBreak
                            || (best.buildSide == candidate.buildSide && rows != null && rows < bestRows);
                    if (rows != null && rows <= probeRows * MAX_BUILD_TO_PROBE_RATIO && better
                            && compatibleKeys(mq, probe, probeKey, candidate.rel, candidate.key)) {
                        best = candidate;
                        bestRows = rows;
                    }
                }
                if (best == null) {
                    log.info("Runtime filter candidate {}: -> no filtered dimension or trusted build side", described);
                    continue;
                }
                log.info("Runtime filter candidate {}: from {}",
                        described, describe(mq, best.rel, best.key));
                if (!pays(mq, probe, probeKey, build, best)) {
                    // A key that doesn't pay is skipped, and the next join key is tried.
                    continue;
                }

                String tag = context.getRuntimeFilterVar();
                var rexBuilder = join.getCluster().getRexBuilder();
                RexNode condition = rexBuilder.makeCall(KI_RUNTIME_FILTER, rexBuilder.makeLiteral(tag),
                        rexBuilder.makeInputRef(probe, probeKey));
                RelNode newProbe = LogicalFilter.create(probe, condition);
                // The build side ships its own keys through a filter source; any other source gets a producer
                // computing its distinct non-null keys.
                RelNode newOtherSide = build;
                RelNode producer = null;
                if (best.buildSide) {
                    newOtherSide = LogicalRuntimeFilterSource.create(build, tag, buildKey);
                } else {
                    // The producer keeps the distinct non-null values of the source key through a
                    // GROUP BY on that column.
                    RelBuilder producerBuilder = RelFactories.LOGICAL_BUILDER.create(join.getCluster(), null);
                    producer = producerBuilder.push(best.rel)
                            .filter(producerBuilder.isNotNull(producerBuilder.field(best.key)))
                            .aggregate(producerBuilder.groupKey(producerBuilder.field(best.key)))
                            .build();
                }
                // An unknown distinct count is stored as 0.
                Double probeNdv = mq.getDistinctRowCount(probe, ImmutableBitSet.of(probeKey), null);
                context.getRuntimeFilters().put(tag,
                        new RuntimeFilter(tag, producer, probeNdv == null ? 0 : probeNdv));

                // Returns after the first key that gets a filter, so a join receives at most one
                // runtime filter from this pass.
                return join.copy(join.getTraitSet(), join.getCondition(),
                        lhsIsProbe ? newProbe : newOtherSide, lhsIsProbe ? newOtherSide : newProbe,
                        joinType, join.isSemiJoinDone());
            }
            return join;
        }

        /**
         * Whether a filter fed from {@code source} is expected to pay off; logs the verdict. Forced filters
         * always pass.
         */
        private boolean pays(RelMetadataQuery mq, RelNode probe, int probeKey, RelNode build,
                KeySource source) {
            Double sourceRows = mq.getRowCount(source.rel);
            Double sourceNdv = mq.getDistinctRowCount(source.rel, ImmutableBitSet.of(source.key), null);
            // The estimate falls back to the row count when the distinct count is unknown, and it
            // never exceeds the row count.
            double keys = sourceNdv == null ? sourceRows : Math.min(sourceNdv, sourceRows);
            Double probeNdv = mq.getDistinctRowCount(probe, ImmutableBitSet.of(probeKey), null);
            // This is 0 when the probe key can't be traced to a table. Unless forced, such a key
            // is then rejected as landing on a small table whenever the configured minimum probe
            // rows is positive.
            double tableRows = maxLandingRows(probe, probeKey);
            // A source other than the build side is always a filtered scan.
            boolean filteredScan = source.rel != build || isFilteredScan(build);
            double buildCost = cost(mq, source.rel);
            double probeCost = cost(mq, probe);
            String reason = null;
            // Forcing skips every check, but the verdict is still logged.
            if (settings.isRuntimeFilterForce()) {
                reason = null;
            } else if (tableRows < settings.getRuntimeFilterMinProbeRows()) {
                reason = "lands on a small table";
            } else if (keys > settings.getRuntimeFilterMaxValues()) {
                reason = "too many keys";
            } else if (tableRows < ROWS_PER_KEY * keys) {
                reason = "too few rows per key";
            } else if (probeNdv != null && probeNdv > 0.0 && keys > MAX_KEY_FRACTION * probeNdv) {
                reason = "not selective";
            } else if (!filteredScan && buildCost > probeCost) {
                reason = "producer costlier than probe side";
            }
            log.info("Runtime filter candidate: keys~{} probe ndv~{} table rows {} build cost {} probe cost {} filtered scan {} -> {}",
                    Math.round(keys), probeNdv == null ? null : Math.round(probeNdv), Math.round(tableRows),
                    Math.round(buildCost), Math.round(probeCost), filteredScan,
                    reason == null ? "use" : reason);
            return reason == null;
        }

        private static String describe(RelMetadataQuery mq, RelNode rel, int key) {
            var origin = mq.getColumnOrigin(rel, key);
            if (origin == null) {
                // Used for a key that has no single origin column.
                return "(derived $" + key + ")";
            }
            List<String> name = origin.getOriginTable().getQualifiedName();
            // Only the last part of the table's qualified name is shown.
            return name.get(name.size() - 1)
                    + "." + origin.getOriginTable().getRowType().getFieldList()
                        .get(origin.getOriginColumnOrdinal()).getName();
        }

        /**
         * Largest row count of a base table that {@code key} of {@code rel} traces to, through projections,
         * filters, spools, single-grouping-set aggregates and both sides of inner/semi join keys; 0 when the
         * key can't be traced.
         */
        private static double maxLandingRows(RelNode rel, int key) {
            if (rel instanceof TableScan scan) {
                return scan.getTable().getRowCount();
            }
            if (rel instanceof Project project) {
                var expr = project.getProjects().get(key);
                return expr instanceof RexInputRef ref ? maxLandingRows(rel.getInput(0), ref.getIndex()) : 0;
            }
            if (rel instanceof Filter || rel instanceof Spool) {
                return maxLandingRows(rel.getInput(0), key);
            }
            if (rel instanceof Aggregate aggregate) {
                // Only an aggregate with a single grouping set maps its group columns through to
                // its input.
                return aggregate.getGroupSets().size() == 1 && key < aggregate.getGroupCount()
                        ? maxLandingRows(aggregate.getInput(), aggregate.getGroupSet().nth(key)) : 0;
            }
            if (rel instanceof Join join) {
                var jt = join.getJoinType();
                if (jt != JoinRelType.INNER && jt != JoinRelType.SEMI) {
                    return 0;
                }
                int lhsFieldCount = join.getLeft().getRowType().getFieldCount();
                boolean onLeft = key < lhsFieldCount;
                int side = onLeft ? key : key - lhsFieldCount;
                double rows = maxLandingRows(onLeft ? join.getLeft() : join.getRight(), side);
                var info = join.analyzeCondition();
                var sameKeys = onLeft ? info.leftKeys : info.rightKeys;
                var otherKeys = onLeft ? info.rightKeys : info.leftKeys;
                int keyIndex = sameKeys.indexOf(side);
                if (keyIndex >= 0) {
                    // The join key is equal on both sides, so the larger table behind either side
                    // bounds the rows the filter can land on.
                    rows = Math.max(rows,
                            maxLandingRows(onLeft ? join.getRight() : join.getLeft(), otherKeys.get(keyIndex)));
                }
                return rows;
            }
            return 0;
        }

        /** Row count of the table the column originates from; 0 when unknown. */
        private static double tableRows(RelMetadataQuery mq, RelNode rel, int key) {
            var origin = mq.getColumnOrigin(rel, key);
            return origin == null ? 0 : origin.getOriginTable().getRowCount();
        }

        /** Cumulative estimated rows; MAX when the cost is unknown or infinite. */
        private static double cost(RelMetadataQuery mq, RelNode rel) {
            RelOptCost cost = mq.getCumulativeCost(rel);
            // The cost's row component is used as the comparison measure.
            return cost == null || cost.isInfinite() ? Double.MAX_VALUE : cost.getRows();
        }

        /**
         * Whether {@code key} of {@code rel} traces down to a table scan through at least one aggregate or one
         * join where that join or {@code firstJoin} is not INNER. Projections, filters, single-grouping-set
         * aggregates and inner/semi joins are followed; any other node, or a computed key, yields false.
         */
        private static boolean crossesStep(RelNode rel, int key, JoinRelType firstJoin, boolean differentKeyStage) {
            if (rel instanceof TableScan) {
                return differentKeyStage;
            }
            if (rel instanceof Project project) {
                var expr = project.getProjects().get(key);
                return expr instanceof RexInputRef ref
                        && crossesStep(rel.getInput(0), ref.getIndex(), firstJoin, differentKeyStage);
            }
            if (rel instanceof Filter) {
                return crossesStep(rel.getInput(0), key, firstJoin, differentKeyStage);
            }
            if (rel instanceof Aggregate aggregate) {
                return aggregate.getGroupSets().size() == 1 && key < aggregate.getGroupCount()
                        && crossesStep(aggregate.getInput(), aggregate.getGroupSet().nth(key), firstJoin, true);
            }
            if (rel instanceof Join join) {
                var jt = join.getJoinType();
                if (jt != JoinRelType.INNER && jt != JoinRelType.SEMI) {
                    return false;
                }
                // Once set, the flag stays set for the rest of the path. Any aggregate, any SEMI
                // join on the path, or a non-INNER top join makes the key count as crossing a
                // step.
                boolean differentStage = differentKeyStage || firstJoin != JoinRelType.INNER
                        || jt != JoinRelType.INNER;
                int lhsFieldCount = join.getLeft().getRowType().getFieldCount();
                // The top join's type only matters once the path crosses another join. A probe key
                // that reaches its scan through projections and filters alone always yields false,
                // even under a SEMI join.
                return key < lhsFieldCount
                        ? crossesStep(join.getLeft(), key, firstJoin, differentStage)
                        : crossesStep(join.getRight(), key - lhsFieldCount, firstJoin, differentStage);
            }
            return false;
        }

        // A relation a filter can take its keys from: a filtered scan the build key traces to, or the build
        // side itself (`buildSide`). A filtered scan is preferred over the build side (see `better` above).
        private static final class KeySource {
            final RelNode rel;
            final int key;
            final boolean buildSide;

            /**
             * Used for filtered scans found by findKeySources.
             */
            KeySource(RelNode rel, int key) {
                this(rel, key, false);
            }

            KeySource(RelNode rel, int key, boolean buildSide) {
                this.rel = rel;
                this.key = key;
                this.buildSide = buildSide;
            }
        }

        /**
         * Collects the nearest filtered scan on each path {@code key} of {@code rel} traces to, following
         * projections, filters and both sides of inner/semi join keys.
         */
        private static void findKeySources(RelNode rel, int key, List<KeySource> sources) {
            // The search stops at the first filtered scan on a path and does not descend into
            // aggregates, spools or other nodes.
            if (isFilteredScan(rel)) {
                sources.add(new KeySource(rel, key));
                return;
            }
            if (rel instanceof Project project) {
                var expr = project.getProjects().get(key);
                if (expr instanceof RexInputRef ref) {
                    findKeySources(rel.getInput(0), ref.getIndex(), sources);
                }
                return;
            }
            if (rel instanceof Filter) {
                findKeySources(rel.getInput(0), key, sources);
                return;
            }
            if (rel instanceof Join join) {
                var joinType = join.getJoinType();
                if (joinType != JoinRelType.INNER && joinType != JoinRelType.SEMI) {
                    return;
                }
                int lhsFieldCount = join.getLeft().getRowType().getFieldCount();
                var info = join.analyzeCondition();
                boolean onLeft = key < lhsFieldCount;
                int side = onLeft ? key : key - lhsFieldCount;
                findKeySources(onLeft ? join.getLeft() : join.getRight(), side, sources);
                var sameKeys = onLeft ? info.leftKeys : info.rightKeys;
                var otherKeys = onLeft ? info.rightKeys : info.leftKeys;
                int keyIndex = sameKeys.indexOf(side);
                if (keyIndex >= 0) {
                    findKeySources(onLeft ? join.getRight() : join.getLeft(),
                            otherKeys.get(keyIndex), sources);
                }
            }
        }

        /** Whether {@code rel} contains a join other than inner/semi, or a correlate. */
        private static boolean hasGuessedCardinality(RelNode rel) {
            if (rel instanceof Join join) {
                var type = join.getJoinType();
                if (type != JoinRelType.INNER && type != JoinRelType.SEMI) {
                    return true;
                }
            }
            if (rel instanceof Correlate) {
                return true;
            }
            for (RelNode input : rel.getInputs()) {
                if (hasGuessedCardinality(input)) {
                    return true;
                }
            }
            return false;
        }

        /** Whether {@code rel}, through projections and filters, is a table scan under at least one filter whose
         *  condition isn't made of runtime filters only. */
        private static boolean isFilteredScan(RelNode rel) {
            while (rel instanceof Project p) {
                rel = p.getInput(0);
            }
            boolean filtered = false;
            // The first loop skips leading projections. This loop then walks any mix of
            // projections and filters down to the scan. A filter holding only runtime filters
            // strips to TRUE and does not count as filtering.
            while (rel instanceof Project || rel instanceof Filter) {
                if (rel instanceof Filter filter) {
                    var condition = RuntimeFilterInjector.withoutRuntimeFilters(
                            filter.getCondition(), rel.getCluster().getRexBuilder());
                    filtered |= !condition.isAlwaysTrue();
                }
                rel = rel.getInput(0);
            }
            return filtered && rel instanceof TableScan;
        }
    }

    /** Whether both key columns have a supported SQL type and the same non-null column signature. */
    static boolean compatibleKeys(RelMetadataQuery mq, RelNode probe, int probeIndex, RelNode build, int buildIndex) {
        RelDataType probeType = probe.getRowType().getFieldList().get(probeIndex).getType();
        RelDataType buildType = build.getRowType().getFieldList().get(buildIndex).getType();
        if (!supportedType(probeType.getSqlTypeName()) || !supportedType(buildType.getSqlTypeName())) {
            return false;
        }
        String probeSignature = columnSignature(mq, probe, probeIndex);
        // A null signature on either side makes the keys incompatible.
        return probeSignature != null && probeSignature.equals(columnSignature(mq, build, buildIndex));
    }

    // SQL types a runtime filter key may have.
    private static boolean supportedType(SqlTypeName t) {
        return switch (t) {
            case TINYINT, SMALLINT, INTEGER, BIGINT, UBIGINT, DECIMAL,
        DATE, TIME, TIMESTAMP, TIMESTAMP_WITH_LOCAL_TIME_ZONE, CHAR, VARCHAR,
        UUID -> true;
            default -> false;
        };
    }

    // The Java type and relevant properties of the Talrotix column a key originates from; null when the column
    // can't be traced to a Talrotix table or can't carry a runtime filter.
    private static String columnSignature(RelMetadataQuery mq, RelNode node, int index) {
        RelColumnOrigin origin = mq.getColumnOrigin(node, index);
        if (origin == null || origin.isDerived()) {
            return null;
        }
        RelOptTable table = origin.getOriginTable();
        var talrotixTable = table.unwrap(TalrotixTable.class);
        if (talrotixTable == null || talrotixTable.getTableType() == null) {
            return null;
        }
        Type type = talrotixTable.getTableType();
        int ordinal = origin.getOriginColumnOrdinal();
        if (ordinal < 0 || ordinal >= type.getColumnCount()) {
            return null;
        }
        Type.Column column = type.getColumn(ordinal);
        Class<?> javaType = column.getType();
        // Floating-point, byte and byte-buffer columns never get a signature.
        if (javaType == Double.class || javaType == Float.class || javaType == ByteBuffer.class
                || javaType == Byte.class) {
            return null;
        }
        // A TreeSet makes the signature independent of property order. A Long column with property
        // "timestamp" gives "Long[timestamp]", and one with no listed properties gives "Long[]".
        var signature = new TreeSet<String>();
        for (String property : column.getProperties()) {
            String p = property.trim().toLowerCase();
            if (p.startsWith("array") || p.startsWith("vector")) {
                return null;
            }
            if (UNSUPPORTED_PROPERTIES.contains(p)) {
                return null;
            }
            if (SEMANTIC_PROPERTIES.contains(p)) {
                signature.add(p);
            } else if (p.startsWith("decimal")) {
                // For example, the property "decimal(18,2)" adds "decimal:2".
                signature.add("decimal:" + decimalScale(p));
            }
            // Other properties don't take part in the signature.
        }
        return javaType.getSimpleName() + signature;
    }

    /** Scale declared by a decimal property: 4 without parentheses, 0 without a scale, -1 when the scale
     *  can't be parsed. */
    private static int decimalScale(String property) {
        // For example, "decimal" gives 4, "decimal(10)" gives 0, "decimal(18,2)" gives 2, and
        // "decimal(18,x)" gives -1.
        int open = property.indexOf('(');
        int comma = property.indexOf(',');
        int close = property.indexOf(')');
        if (open < 0) {
            return 4;
        }
        if (comma < 0) {
            return 0;
        }
        try {
            // Without a closing parenthesis, the scale runs to the end of the string.
            return Integer.parseInt(property.substring(comma + 1, close < 0 ? property.length() : close).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Rewrites the tree bottom-up. It keeps runtime filters only on filters directly over scans
     * and records every tag it keeps.
     */
    private static final class Cleaner {
        private final Map<String, RuntimeFilter> filters;
        private final Set<String> used;
        // Whether surviving runtime filters get the scanned table's row count appended.
        private final boolean addTableRows;

        Cleaner(Map<String, RuntimeFilter> filters, Set<String> used, boolean addTableRows) {
            this.filters = filters;
            this.used = used;
            this.addTableRows = addTableRows;
        }

        RelNode visit(RelNode node) {
            var inputs = node.getInputs();
            var newInputs = new ArrayList<RelNode>(inputs.size());
            boolean changed = false;
            for (RelNode input : inputs) {
                var newInput = visit(input);
                newInputs.add(newInput);
                changed |= newInput != input;
            }
            node = changed ? node.copy(node.getTraitSet(), newInputs) : node;

            if (node instanceof Filter filter) {
                if (!RuntimeFilterInjector.containsRuntimeFilter(filter.getCondition())) {
                    return node;
                }
                // Runtime filters survive only on a filter directly over a scan (through projections).
                boolean onScan = isOnScan(filter.getInput());
                RexNode condition = strip(filter.getCondition(), onScan, filter.getCluster().getRexBuilder());
                if (onScan && addTableRows && RuntimeFilterInjector.containsRuntimeFilter(condition)) {
                    condition = withTableRows(condition, filter.getInput());
                }
                // This identity test relies on strip returning the same object when nothing
                // changed. withTableRows always builds a new condition, so an appended row count
                // forces a copy.
                if (condition == filter.getCondition()) {
                    return node;
                }
                // When every conjunct was stripped, the filter is dropped and its input takes its
                // place.
                if (condition.isAlwaysTrue()) {
                    return filter.getInput();
                }
                return filter.copy(filter.getTraitSet(), filter.getInput(), condition);
            }

            if (node instanceof Join join) {
                // Runtime filters never survive in join conditions.
                if (!RuntimeFilterInjector.containsRuntimeFilter(join.getCondition())) {
                    return node;
                }
                RexNode condition =
                        strip(join.getCondition(), false, join.getCluster().getRexBuilder());
                return join.copy(join.getTraitSet(), condition, join.getLeft(), join.getRight(),
                        join.getJoinType(), join.isSemiJoinDone());
            }

            return node;
        }

        /**
         * Appends the scanned table's row count, as a BIGINT literal, to each two-operand runtime-filter
         * conjunct of {@code condition}.
         */
        private static RexNode withTableRows(RexNode condition, RelNode input) {
            RelNode scan = input;
            while (scan instanceof Project) {
                scan = scan.getInput(0);
            }
            // The cast holds because callers pass an input that isOnScan accepted. The row count
            // is rounded to a whole number.
            long rows = Math.round(((TableScan)scan).getTable().getRowCount());
            var rexBuilder = input.getCluster().getRexBuilder();
            var conjuncts = new ArrayList<RexNode>();
            for (RexNode conjunct : RelOptUtil.conjunctions(condition)) {
                // Only two-operand calls get the row count, so a second cleanup never appends it
                // twice.
                if (isRuntimeFilter(conjunct) && conjunct instanceof RexCall call && call.getOperands().size() == 2) {
                    var operands = new ArrayList<>(call.getOperands());
                    operands.add(rexBuilder.makeBigintLiteral(BigDecimal.valueOf(rows)));
                    conjunct = rexBuilder.makeCall(KI_RUNTIME_FILTER, operands);
                }
                conjuncts.add(conjunct);
            }
            return RexUtil.composeConjunction(rexBuilder, conjuncts);
        }

        private static boolean isOnScan(RelNode rel) {
            while (rel instanceof Project project) {
                rel = project.getInput(0);
            }
            return rel instanceof TableScan;
        }

        /**
         * Removes the runtime-filter conjuncts of {@code condition}, except, when {@code onScan}, those with a
         * registered tag and a direct column key; the kept tags are recorded in {@link #used}. Runtime filters
         * nested inside other conjuncts become TRUE. Returns {@code condition} itself when nothing changed.
         */
        private RexNode strip(RexNode condition, boolean onScan, RexBuilder rexBuilder) {
            var conjuncts = new ArrayList<RexNode>();
            boolean changed = false;
            for (RexNode conjunct : RelOptUtil.conjunctions(condition)) {
                if (RuntimeFilterInjector.isRuntimeFilter(conjunct)) {
                    RexCall rtCall = (RexCall)conjunct;
                    String tag = RuntimeFilterInjector.getTag(rtCall);
                    // A runtime filter is kept only on a filter over a scan, only with a tag still
                    // in the registry, and only with a plain column key.
                    if (onScan && filters.containsKey(tag) && rtCall.getOperands().get(1) instanceof RexInputRef) {
                        used.add(tag);
                        conjuncts.add(conjunct);
                    } else {
                        changed = true;
                    }
                } else if (RuntimeFilterInjector.containsRuntimeFilter(conjunct)) {
                    // A nested runtime filter becomes TRUE, so OR(a, KI_RUNTIME_FILTER(...))
                    // becomes OR(a, TRUE). Its tag is not recorded as used.
                    conjuncts.add(conjunct.accept(new RexShuttle() {
                        @Override public RexNode visitCall(RexCall call) {
                            return RuntimeFilterInjector.isRuntimeFilter(call)
                                    ? rexBuilder.makeLiteral(true)
                                    : super.visitCall(call);
                        }
                    }));
                    changed = true;
                } else {
                    conjuncts.add(conjunct);
                }
            }
            if (!changed) {
                return condition;
            }
            return RexUtil.composeConjunction(rexBuilder, conjuncts);
        }
    }
}
