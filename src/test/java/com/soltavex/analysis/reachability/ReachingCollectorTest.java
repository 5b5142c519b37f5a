/*
 * Builds a small file-use graph split over two Graph instances, runs ReachingCollector from two
 * sources toward one vulnerable file, and checks which sources reach it and along which path. It
 * does this once collecting every reaching source and once stopping at the first one found.
 */
package com.soltavex.analysis.reachability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soltavex.analysis.reachability.graph.DefaultNodeMatcher;
import com.soltavex.analysis.reachability.graph.Graph;
import com.soltavex.analysis.reachability.model.FileElement;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ReachingCollectorTest {

    private static final FileElement MAIN = new FileElement("main.py");
    private static final FileElement TOOL = new FileElement("tool.py");
    private static final FileElement LIB = new FileElement("p-1/lib.py");
    private static final FileElement VULN = new FileElement("p-1/vuln.py");

    /**
     * main uses tool and lib, tool uses lib, lib uses vuln; the edges span two graphs.
     */
    private ReachabilityResult<FileElement> reach(boolean stopOnFirstReaching) throws Exception {
        Graph<FileElement> entry = new Graph<>();
        // Edges are added as (used file, using file), matching the uses listed above; the
        // lib-to-vuln edge lives only in the second graph, so vuln is reached only when both
        // graphs are walked together.
        entry.addEdge(TOOL, MAIN);
        entry.addEdge(LIB, TOOL);
        entry.addEdge(LIB, MAIN);
        Graph<FileElement> dependency = new Graph<>();
        dependency.addEdge(VULN, LIB);
        ReachingCollector<FileElement> collector = new ReachingCollector<>();
        collector.setStopOnFirstReaching(stopOnFirstReaching);
        collector.init(List.of(entry, dependency), Set.of(VULN), new DefaultNodeMatcher<>());
        return collector.getReaching(Set.of(MAIN, TOOL), Set.of(VULN));
    }

    @Test
    void everySourceReachesWithItsShortestPathUnlessStoppingOnTheFirst() throws Exception {
        ReachabilityResult<FileElement> all = reach(false);
        assertEquals(Set.of(MAIN, TOOL), all.getReachingSources(VULN));
        // MAIN has two routes to VULN, through LIB directly (three nodes) or through TOOL then LIB
        // (four nodes); the expected list is the shorter one.
        assertEquals(List.of(MAIN, LIB, VULN), all.pathBetween(MAIN, VULN));
        assertEquals(List.of(TOOL, LIB, VULN), all.pathBetween(TOOL, VULN));

        ReachabilityResult<FileElement> first = reach(true);
        // Which source is found first is not fixed here, so the test takes whichever one is
        // reported and checks only that there is exactly one and that its path runs through LIB.
        FileElement source = first.getReachingSources(VULN).iterator().next();
        assertEquals(1, first.getReachingSources(VULN).size());
        assertEquals(List.of(source, LIB, VULN), first.pathBetween(source, VULN));
        // MAIN is a source, not a target, so no source is recorded as reaching it.
        assertEquals(Set.of(), first.getReachingSources(MAIN));
    }
}
