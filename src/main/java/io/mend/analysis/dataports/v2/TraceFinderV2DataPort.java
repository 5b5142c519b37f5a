/*
 * Each instance is one node of a data-flow graph: a data item seen just before (pre) or just after
 * (post) an owning AR node, linked to other ports through mirrored successor and predecessor sets.
 * Its integer id comes from a shared running counter at construction and is the only field that
 * ordering, hashing and equality look at. Source and sink flags, extra data and the cause and
 * effect ranges start unset and are filled in later through the setters.
 */
package io.mend.analysis.dataports.v2;

import io.mend.analysis.ar.nodes.ArBaseImpl;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.dataports.IDataPort;
import io.mend.analysis.dataports.IDataPortData;
import io.mend.core.parser.mapping.ArRange;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class TraceFinderV2DataPort implements Comparable<TraceFinderV2DataPort>, IDataPort {
    private final int id;
    private final ArNode owner;
    private final TraceFinderV2DataPortData data;
    private final boolean isPreDataPort;
    private boolean isSource;
    private boolean isSink;
    private Object extraDataOrNull;
    private ArRange dataItemCauseRangeOrNull;
    private ArRange dataItemEffectRangeOrNull;

    public static void connectPorts(TraceFinderV2DataPort startDataPort, TraceFinderV2DataPort endDataPort) {
        // The predecessor link is added only when the successor set actually grew, so connecting
        // the same pair twice changes nothing and the two sets stay mirror images.
        if (startDataPort.successors.add(endDataPort)) endDataPort.predecessors.add(startDataPort);
    }

    /**
     * TreeSet membership and order come from compareTo, so neighbours are kept sorted by id and
     * two ports with the same id count as one.
     */
    private final Set<TraceFinderV2DataPort> successors = new TreeSet<>();
    private final Set<TraceFinderV2DataPort> predecessors = new TreeSet<>();

    public TraceFinderV2DataPort(ArNode owner, TraceFinderV2DataPortData data, boolean isPreDataPort) {
        // Each construction takes the next counter value, so ports created later get larger ids
        // and sort after earlier ones.
        this.id = ArBaseImpl.runningId.getAndIncrement();
        this.owner = owner;
        this.data = data;
        this.isPreDataPort = isPreDataPort;
    }

    @Override
    public int getId() { return this.id; }

    @Override
    public Set<IDataPort> getPredecessors() { return Collections.unmodifiableSet(this.predecessors); }

    @Override
    public Set<IDataPort> getSuccessors() { return Collections.unmodifiableSet(this.successors); }

    @Override
    public ArNode getOwner() { return this.owner; }

    @Override
    public IDataPortData getData() { return this.data; }

    @Override
    public boolean isPostDataPort() { return !isPreDataPort; }

    @Override
    public boolean isPreDataPort() { return isPreDataPort; }

    public boolean isSource() { return this.isSource; }

    public boolean isSink() { return this.isSink; }

    public void setIsSource(boolean source) { isSource = source; }

    public void setIsSink(boolean sink) { isSink = sink; }

    public void setExtraData(Object extraDataOrNull) { this.extraDataOrNull = extraDataOrNull; }

    public Object getExtraDataOrNull() { return this.extraDataOrNull; }

    public void setDataItemCauseRange(ArRange rangeOrNull) { this.dataItemCauseRangeOrNull = rangeOrNull; }

    public ArRange getDataItemCauseRangeOrNull() { return this.dataItemCauseRangeOrNull; }

    public void setDataItemEffectRange(ArRange rangeOrNull) { this.dataItemEffectRangeOrNull = rangeOrNull; }

    public ArRange getDataItemEffectRangeOrNull() { return this.dataItemEffectRangeOrNull; }

    @Override
    public String toString() {
        // For id 7, name x, scope 3, protocol P, state 1 on a pre port that is a source, this
        // gives "{#7 x@3 P/1 pre '<owner>' in <type> source}". The owner must be non-null for this
        // to work.
        return "{#" + this.getId() + " " + this.data.name() + "@" + this.data.scopeId() + " " + this.data.protocol() + "/" + this.data.faState() +
                (this.isPreDataPort() ? " pre" : " post") + " '" + this.getOwner() + "' in " + this.getOwner().getContainingType()
                + (isSource ? " source" :  "") + (isSink ? " sink" : "") + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ArBaseImpl) return this.id == ((ArBaseImpl) o).getId();
        return false;
    }

    @Override
    public int hashCode() { return 41*this.id; }

    @Override
    public int compareTo(TraceFinderV2DataPort o) { return this.id - o.id; }
}
