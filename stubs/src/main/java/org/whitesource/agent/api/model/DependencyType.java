/*
 * Stand-in for the outside agent model of the same name, which no registry serves: written from
 * this program's callers only, with the members they use. Read and written as JSON with Gson.
 */
package org.whitesource.agent.api.model;

public enum DependencyType {
    NPM,
    PYTHON,
    CONDA,
    NUGET
}
