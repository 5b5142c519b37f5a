/*
 * Implements the data-port API for trace finding. Data values go through a shared canonifier, and
 * ports are created lazily per statement, one per data value. They are stored in the current
 * thread's pre and post maps, which are keyed by statement id. A backward walk over AR
 * predecessors finds, for a pre port, the nearest post ports upstream that carry the same data.
 * Source and sink are plain flags on the port. Protocol queries use the single protocol stored in
 * a port's data, and the protocol sets passed in are ignored when adding ports.
 */
package io.mend.analysis.dataports.v2;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.cfg.ArJoin;
import io.mend.analysis.dataports.IDataPort;
import io.mend.analysis.dataports.IDataPortApi;
import io.mend.analysis.dataports.IDataPortData;
import io.mend.analysis.dataports.ThreadLocalDataPortInfo;
import io.mend.analysis.utils.Configuration;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.SynchronizedCanonifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TraceFinderV2DataPortApi implements IDataPortApi {

    /**
     * Static and synchronized, so every thread and every instance of this API shares one
     * canonifier.
     */
    private static final SynchronizedCanonifier<TraceFinderV2DataPortData> DATA_CANONIFIER = new SynchronizedCanonifier<>();

    @Override
    public IDataPortData mkData(int scopeId, String varName, String effectProtocol, int effectFaState) {
        // Whatever the canonifier returns is used as the key in the per-statement port maps.
        return DATA_CANONIFIER.get(new TraceFinderV2DataPortData(scopeId, varName, effectProtocol, effectFaState));
    }

    @Override
    public IDataPort addPreDataPort(ArNode stmt, IDataPortData data, Set<String> protocols) {
        // Joins are refused outright. The cast means the data must come from mkData of this API,
        // or a ClassCastException follows.
        if (stmt instanceof ArJoin) throw new RuntimeException("ArJoin has no data ports");
        return addOrExtendDataPorts(stmt, getPreDataPortMapAccu(stmt), (TraceFinderV2DataPortData) data, true);
    }

    @Override
    public IDataPort addPostDataPort(ArNode stmt, IDataPortData data, Set<String> protocols) {
        if (stmt instanceof ArJoin) throw new RuntimeException("ArJoin has no data ports");
        return addOrExtendDataPorts(stmt, getPostDataPortMapAccu(stmt), (TraceFinderV2DataPortData) data, false);
    }

    @Override
    public void addDataSourceProtocol(IDataPort postDataPortForEffect, String ruleId) {
        ((TraceFinderV2DataPort)postDataPortForEffect).setIsSource(true);
    }

    @Override
    public void addDataSinkProtocol(IDataPort postDataPortForEffect, String ruleId) {
        ((TraceFinderV2DataPort)postDataPortForEffect).setIsSink(true);
    }

    @Override
    public void connectPorts(IDataPort startDataPort, IDataPort endDataPort) {
        TraceFinderV2DataPort.connectPorts((TraceFinderV2DataPort) startDataPort, (TraceFinderV2DataPort) endDataPort);
    }

    @Override
    public IDataPort getPreDataPortByVarNameOrNull(ArNode stmt, String varName) {
        // Linear scan that returns the first port in the map's iteration order whose name matches,
        // whatever its scope, protocol or state.
        for(var dataPort : getPreDataPortMapAccu(stmt).values())
            if (dataPort.getData().name().equals(varName)) return dataPort;
        return null;
    }

    @Override
    public IDataPort getPostDataPortByVarNameOrNull(ArNode stmt, String varName) {
        for(var dataPort : getPostDataPortMapAccu(stmt).values())
            if (dataPort.getData().name().equals(varName)) return dataPort;
        return null;
    }

    @Override
    public Collection<IDataPort> getPreDataPorts(ArNode stmt) {
        // Joins get an empty immutable set without touching the thread-local maps, matching the
        // add methods that refuse joins.
        if (stmt instanceof ArJoin) return Set.of();
        // This is the map's values view, so ports added to this statement afterwards appear in it.
        return getPreDataPortMapAccu(stmt).values();
    }

    @Override
    public Collection<IDataPort> getPostDataPorts(ArNode stmt) {
        if (stmt instanceof ArJoin) return Set.of();
        return getPostDataPortMapAccu(stmt).values();
    }

    @Override
    public Set<IDataPort> getRelevantPostDataPortsForPreDataPort(IDataPort preDataPort_) {
        // Depth-first backward search. Each path stops at the first ancestor holding a post port
        // for exactly this data, and the TreeSet keeps the result ordered by port id. For example,
        // owner S has predecessor A with no port, and A has predecessors B with a port and C
        // without one, where C's predecessor D has a port. The result is then {port of B, port of
        // D}.
        var preDataPort = (TraceFinderV2DataPort) preDataPort_;
        var data = preDataPort.getData();
        preDataPort.getOwner().getId();
        var result = new TreeSet<IDataPort>();

        var toBeVisited = new ArrayList<ArNode>();
        // The search starts at the predecessors, not the owner, so the owner's own post port is
        // never part of the result.
        toBeVisited.addAll(preDataPort.getOwner().getPredecessors());
        var alreadyVisited = new HashSet<Integer>();
        var foundSomething = false;

        while(!toBeVisited.isEmpty()) {
            var cur = toBeVisited.remove(toBeVisited.size() - 1);
            // Node ids mark visits, so cycles in the graph end the walk instead of looping.
            if (!alreadyVisited.add(cur.getId())) continue;
            var postDataPortForDataAtAncestorOrNull = getPostDataPortMapAccu(cur).get(data);
            if (null != postDataPortForDataAtAncestorOrNull) {
                result.add(postDataPortForDataAtAncestorOrNull);
                foundSomething = true;
                // An ancestor that matches ends this path; post ports further back are hidden by
                // the nearest one.
                continue;
            }
            var predecessors = cur.getPredecessors();
            if (predecessors.isEmpty()) continue;
            if (predecessors.size() == 1) {
                toBeVisited.add(predecessors.iterator().next());
                continue;
            }
            // Nodes are pushed in ascending natural order, and removal takes the last element, so
            // the largest sorts of a branch are visited first.
            predecessors.stream().sorted().forEachOrdered(toBeVisited::add);
        }
        if (!foundSomething) {
            // No match only leads to a trace log entry; the caller gets an empty set.
            log.trace("Couldn't find the cause for data {} at {}", data, preDataPort.getOwner());
        }
        return result;
    }

    @Override
    public boolean isDataflowSource(IDataPort ppd, Set<String> relevantProtocolsNames) {
        return ((TraceFinderV2DataPort) ppd).isSource();
    }

    @Override
    public Collection<String> getProtocols(IDataPort dp) {
        // Each data value has exactly one protocol, so this is a one-element set.
        return Set.of(dp.getData().protocol());
    }

    @Override
    public boolean hasDataPortSomeRelevantProtocol(IDataPort dataPort, Set<String> relevantProtocolNames) {
        return relevantProtocolNames.contains(dataPort.getData().protocol());
    }

    @Override
    public Map<IDataPortData, Set<String>> mkDataToProtocolsMap(
            int scopeId, String varName, Map<String, Set<Integer>> protocolToFaStatesMap)
    {
        // The TreeMap needs keys that are comparable. Each (protocol, state) pair gives one key
        // mapped to an immutable empty set, and an empty input gives an empty map.
        var result = new TreeMap<IDataPortData, Set<String>>();
        for (var e : protocolToFaStatesMap.entrySet()) {
            var protocol = e.getKey();
            for (var faState : e.getValue())
                result.put(mkData(scopeId, varName, protocol, faState), Set.of());
        }
        return result;
    }

    private Map<IDataPortData, IDataPort> getPreDataPortMapAccu(ArNode stmt) {
        // The maps belong to the current thread, so ports added from one thread are not found by
        // lookups from another.
        return ThreadLocalDataPortInfo.getPreDataPortsForCurrentThread(stmt.getId());
    }

    private Map<IDataPortData, IDataPort> getPostDataPortMapAccu(ArNode stmt) {
        return ThreadLocalDataPortInfo.getPostDataPortsForCurrentThread(stmt.getId());
    }

    @Override
    public void setExtraData(IDataPort dataPort, Object extraDataOrNull) {
        // A null value returns early and leaves any earlier value in place, so this API cannot
        // clear a value. A port of another type is silently left alone.
        if (extraDataOrNull == null) return;
        if (dataPort instanceof TraceFinderV2DataPort traceFinderPort) {
            traceFinderPort.setExtraData(extraDataOrNull);
        }
    }

    @Override
    public void setDataItemCauseRange(IDataPort dataPort, ArRange rangeOrNull) {
        if (rangeOrNull == null) return;
        if (dataPort instanceof TraceFinderV2DataPort traceFinderPort) {
            traceFinderPort.setDataItemCauseRange(rangeOrNull);
        }
    }

    @Override
    public void setDataItemEffectRange(IDataPort dataPort, ArRange rangeOrNull) {
        if (rangeOrNull == null) return;
        if (dataPort instanceof TraceFinderV2DataPort traceFinderPort) {
            traceFinderPort.setDataItemEffectRange(rangeOrNull);
        }
    }

    private IDataPort addOrExtendDataPorts(ArNode stmt, Map<IDataPortData, IDataPort> dataPortsAccu,
                                           TraceFinderV2DataPortData data, boolean isPreDataPort)
    {
        // Get-or-create: a second call with equal data returns the existing port unchanged.
        var foundDataPort = dataPortsAccu.get(data);
        if (foundDataPort == null) {
            // With proxies turned on, a port is owned by the statement's proxy, while the map
            // stays keyed by the original statement's id. getOwner can therefore differ from the
            // statement passed in.
            ArNode dataPortOwner = Configuration.getInstance().isUseProxy() && !(stmt instanceof ArNodeProxy)
                    ? (ArNode) stmt.getOrCreateProxy() : stmt;
            var port = new TraceFinderV2DataPort(dataPortOwner, data, isPreDataPort);
            dataPortsAccu.put(data, port);
            return port;
        } else {
            return foundDataPort;
        }
    }

}
