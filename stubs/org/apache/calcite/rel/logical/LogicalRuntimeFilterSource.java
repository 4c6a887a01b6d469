/*
 * Stand-in for LogicalRuntimeFilterSource of the engine's own Calcite build, which Apache Calcite doesn't have:
 * passes its input's rows through unchanged and marks them as the key source of the runtime filter with its tag.
 */
package org.apache.calcite.rel.logical;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.SingleRel;

public final class LogicalRuntimeFilterSource extends SingleRel {

    /** Tag of the runtime filter fed by this source. */
    public final String tag;

    /** Input column whose values the filter receives. */
    private final int key;

    private LogicalRuntimeFilterSource(RelOptCluster cluster, RelTraitSet traits, RelNode input, String tag,
            int key) {
        super(cluster, traits, input);
        this.tag = tag;
        this.key = key;
    }

    public static LogicalRuntimeFilterSource create(RelNode input, String tag, int key) {
        return new LogicalRuntimeFilterSource(input.getCluster(), input.getTraitSet(), input, tag, key);
    }

    @Override public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
        return new LogicalRuntimeFilterSource(getCluster(), traitSet, sole(inputs), tag, key);
    }

    @Override public RelWriter explainTerms(RelWriter pw) {
        return super.explainTerms(pw).item("tag", tag).item("key", key);
    }
}
