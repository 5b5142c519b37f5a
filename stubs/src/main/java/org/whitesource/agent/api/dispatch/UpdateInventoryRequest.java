/*
 * Stand-in for the outside agent model of the same name, which no registry serves: written from
 * this program's callers only, with the members they use. Read and written as JSON with Gson.
 */
package org.whitesource.agent.api.dispatch;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Data;

import org.whitesource.agent.api.model.AgentProjectInfo;

/**
 * An update request: the organisation and user keys and the projects with their dependencies.
 */
@Data
public class UpdateInventoryRequest {
    private String orgToken;
    private String userKey;
    private Collection<AgentProjectInfo> projects = new ArrayList<>();
}
