/*
 * Stand-in for the outside agent model of the same name, which no registry serves: written from
 * this program's callers only, with the members they use. Read and written as JSON with Gson.
 */
package org.whitesource.agent.api.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One project of an update request and its top-level dependencies.
 */
@Data
public class AgentProjectInfo {
    private List<DependencyInfo> dependencies = new ArrayList<>();
}
