/*
 * Matches the argument values at a call site to the parameters of the called method. Each match
 * becomes a ParameterBinding, and when an argument is a scoped variable, a shared
 * MemoryLocationMapping records which variable the parameter aliases. bind splits the arguments
 * into positional, variadic and named groups, or, when any argument is unpacked, binds the union
 * of all values to every parameter; it then adds the receiver binding. bindCallbackInvocation does
 * the same for a callback method through per-parameter CallbackArgumentBinder objects. An
 * InstanceParameterHandlingStrategy decides how the receiver is named and which parameters count
 * as regular.
 */
package io.mend.analysis.types.compilers;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.mend.analysis.AnalysisCompiler;
import io.mend.analysis.MemoryLocationMapping;
import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.ArMethodInvocation;
import io.mend.analysis.ar.nodes.cfg.ArUnpackArgument;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.callbacks.CallbackArgumentBinder;
import io.mend.core.util.FqnUtils;
import io.mend.core.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ParametersBinder {

    /**
     * Decides the receiver's parameter name and the ordered list of regular parameters; every
     * binding routine relies on that order matching positional arguments.
     */
    private final InstanceParameterHandlingStrategy instanceParamHandlingStrategy;

    public ParametersBinder(InstanceParameterHandlingStrategy instanceParamHandlingStrategy) {
        this.instanceParamHandlingStrategy = instanceParamHandlingStrategy;
    }

    /**
     * Returns non-instance bindings first, then at most one receiver binding;
     * memoryLocationMappingAccu is filled as a side effect, so callers must pass the accumulator
     * they keep.
     */
    public <V> List<ParameterBinding<V>> bind(
            ArMethod targetMethod, ArMethodInvocation invocation,
            AnalysisCompiler.ArgumentValues<V> argsValues,
            MemoryLocationMapping memoryLocationMappingAccu,
            Function<String, Set<V>> typeFqnToValuesResolver
    ) {
        ArrayList<ParameterBinding<V>> result = new ArrayList<>();
        addNonInstanceParamBindings(
                targetMethod, invocation, argsValues.explicitArgumentsValues(),
                memoryLocationMappingAccu, result
        );
        // Static methods get no receiver binding even if instance values were supplied.
        if (targetMethod.isInstanceMethod()) {
            ParameterBinding<V> binding = mkInstanceParameterBindingOrNull(
                    targetMethod, argsValues.instanceValuesOrNull(),
                    memoryLocationMappingAccu,
                    typeFqnToValuesResolver
            );
            if (null != binding) result.add(binding);
        }
        return result;
    }

    /**
     * Binds a callback's parameters from the values of the invocation that triggers it, then binds
     * the callback's receiver to the values of the expression the callback was taken from.
     */
    public <V extends Serializable> List<ParameterBinding<V>> bindCallbackInvocation(
            ArMethod calledCallbackMethod, AnalysisCompiler.ArgumentValues<V> invocationArgsValues,
            Map<Integer, CallbackArgumentBinder<V>> callbackArgumentsBinders,
            ArNode thisNodeOfCallbackExpressionOrNull,
            Set<V> valuesOfThisNodeOfCallbackExpressionOrNull,
            MemoryLocationMapping memoryLocationMappingAccu
    ) {
        ArrayList<ParameterBinding<V>> result = new ArrayList<>();

        List<String> regularNonInstanceParameterNames =
                instanceParamHandlingStrategy.getRegularNonInstanceParameters(calledCallbackMethod);
        for (int callbackParameterIndex = 0; callbackParameterIndex < regularNonInstanceParameterNames.size(); ++callbackParameterIndex) {
            String parameterName = regularNonInstanceParameterNames.get(callbackParameterIndex);
            // Binder keys are 1-based positions: the first regular parameter uses key 1, so a
            // parameter with no binder gets no binding at all.
            CallbackArgumentBinder<V> callbackArgumentAnalysisValueResolver = callbackArgumentsBinders.get(callbackParameterIndex + 1);
            if (callbackArgumentAnalysisValueResolver != null) {
                Set<V> argumentValues = callbackArgumentAnalysisValueResolver.resolve(invocationArgsValues);
                ParameterBinding<V> parametersBindings = new ParameterBinding<>(
                        calledCallbackMethod, parameterName, argumentValues
                );
                result.add(parametersBindings);
                // A linked index of 0 refers to the invocation's receiver and k refers to explicit
                // argument k-1; the upper bound check keeps get(k - 1) inside the list, e.g. with
                // 2 explicit arguments index 2 reads element 1 and index 3 is skipped.
                Integer invocationArgIndex = callbackArgumentAnalysisValueResolver.getLinkedCallingMethodArgumentIndexOrNull();
                if (invocationArgIndex != null && invocationArgIndex <= invocationArgsValues.explicitArgumentsValues().size()) {
                    Pair<Set<V>, ArNode> nodeWithTypesPair = (invocationArgIndex == 0)
                            ? invocationArgsValues.instanceValuesOrNull()
                            : invocationArgsValues.explicitArgumentsValues().get(invocationArgIndex - 1);
                    if (nodeWithTypesPair != null) {
                        ParametersBinder.addMemoryLocationMappingForCallbackArgument(
                                calledCallbackMethod, parameterName, nodeWithTypesPair.second, memoryLocationMappingAccu
                        );
                    }
                }
            }
        }

        String instanceParameterNameOrNull = instanceParamHandlingStrategy.getInstanceParameterNameOrNull(calledCallbackMethod);
        // All three conditions are needed: a static callback, a strategy with no receiver name, or
        // unknown receiver values each skip the receiver binding.
        if (calledCallbackMethod.isInstanceMethod() && instanceParameterNameOrNull != null && valuesOfThisNodeOfCallbackExpressionOrNull != null) {
            ParameterBinding<V> parametersBindings = new ParameterBinding<>(
                    calledCallbackMethod, instanceParameterNameOrNull, valuesOfThisNodeOfCallbackExpressionOrNull
            );
            result.add(parametersBindings);
            ParametersBinder.addMemoryLocationMappingForCallbackArgument(
                    calledCallbackMethod, instanceParameterNameOrNull, thisNodeOfCallbackExpressionOrNull, memoryLocationMappingAccu
            );
        }
        return result;
    }

    /**
     * Records the alias only for identifier arguments; other nodes, including null, add nothing.
     */
    private static void addMemoryLocationMappingForCallbackArgument(
            ArMethod calledCallbackArMethod, String callbackParamName, ArNode argNode,
            MemoryLocationMapping memoryLocationMappingAccu
    ) {
        if (argNode instanceof ArIdentifier argIdent) {
            String argName = argIdent.getName();
            ArType argScope = argIdent.getScopeOrNull();
            // Unlike the other binding paths, an identifier without an explicit scope is still
            // mapped, using its containing type as the scope.
            if (null == argScope) argScope = argNode.getContainingType();
            memoryLocationMappingAccu.addMapping(
                    calledCallbackArMethod, callbackParamName, argScope, argName
            );
        }
    }

    /**
     * Builds the receiver binding; its value set may be null when no instance values were passed,
     * but the binding is still returned as long as the strategy names a receiver.
     */
    public <V> ParameterBinding<V> mkInstanceParameterBindingOrNull(
            ArMethod targetMethod,
            Pair<Set<V>, ArNode> instanceValuesOrNull,
            MemoryLocationMapping memoryLocationMappingAccu,
            Function<String, Set<V>> typeFqnToValueSetResolver
    ) {
        String instanceParameterName = instanceParamHandlingStrategy.getInstanceParameterNameOrNull(targetMethod);
        if (null == instanceParameterName) return null;

        Set<V> valuesOrNull = null == instanceValuesOrNull ? null : instanceValuesOrNull.first;
        ArNode arNodeOrNull = null == instanceValuesOrNull ? null : instanceValuesOrNull.second;

        if (arNodeOrNull instanceof ArIdentifier ident) {
            // An unscoped identifier adds no mapping here, though the values are still bound
            // below.
            if (null != ident.getScopeOrNull()) {     // keep info about the scope for named-var
                memoryLocationMappingAccu.addMapping(
                        targetMethod, instanceParameterName, ident.getScopeOrNull(), ident.getName()
                );
            }
        }
        String fqn;
        // When bit 0x100 of the method flags is set and the receiver node is an identifier whose
        // name looks like a fully qualified name, the values come from the resolver for that name
        // instead of the invocation's instance values.
        if ((0 != (targetMethod.getFlags() & 0x100)) &&
                (arNodeOrNull instanceof ArIdentifier fqnIdentifier) &&
                (FqnUtils.looksLikeAnFqn(fqn = fqnIdentifier.getName()))) {
            valuesOrNull = typeFqnToValueSetResolver.apply(fqn);
        }
        return new ParameterBinding<>(targetMethod, instanceParameterName, valuesOrNull);
    }

    /**
     * Appends bindings in the order regular, varargs, named; the split assumes named argument
     * values come last, one per entry of getNamedParameters().
     */
    private <V> void addNonInstanceParamBindings(
            ArMethod targetMethod, ArMethodInvocation invocation,
            List<Pair<Set<V>, ArNode>> argumentsValues,
            MemoryLocationMapping memoryLocationMappingAccu,
            List<ParameterBinding<V>> resultAccu
    ) {
        // A single unpacked argument hides how values line up with parameters, so the whole call
        // switches to the all-to-all binding.
        if (isUnpackingInvocation(invocation)) addAllToAllBindings(
                targetMethod, invocation, argumentsValues, memoryLocationMappingAccu, resultAccu
        );
        else {
            // Example: 5 values, 1 named, 3 regular parameters gives 4 unnamed values, 3 regular,
            // varargs [3,4) and named [4,5); with 2 values and 3 parameters, regular is 2 and
            // varargs is empty. There must be at least as many values as named parameters,
            // otherwise subList fails.
            int argsWithoutNamesCount = argumentsValues.size() - invocation.getNamedParameters().size();

            int regularArgsCount =
                    Math.min(argsWithoutNamesCount, instanceParamHandlingStrategy.getRegularNonInstanceParameters(targetMethod).size());

            // These are views over argumentsValues, not copies.
            List<Pair<Set<V>, ArNode>> regularArgsValues = argumentsValues.subList(0, regularArgsCount);
            List<Pair<Set<V>, ArNode>> varargsValues = argumentsValues.subList(regularArgsCount, argsWithoutNamesCount);

            List<Pair<Set<V>, ArNode>> namedArgumentValues = argumentsValues.subList(argsWithoutNamesCount, argumentsValues.size());

            resultAccu.addAll(getRegularArgsBindings(targetMethod, regularArgsValues, memoryLocationMappingAccu));
            resultAccu.addAll(getVarargsBindings(varargsValues, targetMethod, invocation, memoryLocationMappingAccu));
            resultAccu.addAll(getNamedBindings(namedArgumentValues, targetMethod, invocation, memoryLocationMappingAccu));
        }
    }

    protected boolean isUnpackingInvocation(ArMethodInvocation invocation) {
        return invocation.getArguments().stream().anyMatch(s -> s instanceof ArUnpackArgument);
    }

    /**
     * Binds the union of every argument's values to each regular parameter, to the varargs
     * parameter and to each named parameter; each scoped identifier argument is mapped to each
     * regular parameter.
     */
    private <V> void addAllToAllBindings(
            ArMethod method, ArMethodInvocation invocation,
            List<Pair<Set<V>, ArNode>> argValues,
            MemoryLocationMapping memoryLocationMappingAccu,
            List<ParameterBinding<V>> resultAccu
    ) {
        // Sets.union yields views built up from an empty HashSet identity, so the result reflects
        // all value sets combined.
        Set<V> flattenArgValues = argValues.stream()
                .map(p -> p.first)
                .reduce(Sets.newHashSet(), Sets::union);
        // Only identifiers with an explicit scope take part in mappings; unscoped identifiers and
        // non-identifier arguments contribute values but no alias.
        List<Pair<ArType, String>> varsWithNonEmptyArgValues = argValues.stream()
                .filter(p -> null != p.first && null != p.second)
                .filter(p -> p.second instanceof ArIdentifier ident && null != ident.getScopeOrNull())
                .map(p -> Pair.of(((ArIdentifier) p.second).getScopeOrNull(), ((ArIdentifier) p.second).getName()))
                .toList();

        // peek runs the mapping side effect for each parameter before its binding is added, giving
        // parameters × scoped arguments mappings in total.
        instanceParamHandlingStrategy.getRegularNonInstanceParameters(method).stream()
                .peek(
                        paramName -> varsWithNonEmptyArgValues.forEach(
                                p -> memoryLocationMappingAccu.addMapping(method, paramName, p.first, p.second)
                        )
                )
                .map(paramName -> new ParameterBinding<>(method, paramName, flattenArgValues))
                .forEach(resultAccu::add);

        // The null node makes the varargs and named paths add bindings without adding mappings.
        Pair<Set<V>, ArNode> flattenArgValuesWithNullArNode = Pair.of(flattenArgValues, null);
        ArrayList<Pair<Set<V>, ArNode>> listOfAllValues = Lists.newArrayList(flattenArgValuesWithNullArNode);

        resultAccu.addAll(getVarargsBindings(listOfAllValues, method, invocation, memoryLocationMappingAccu));
        resultAccu.addAll(getNamedBindingsToSameValues(flattenArgValuesWithNullArNode, method, invocation, memoryLocationMappingAccu));
    }

    /**
     * Repeats the same value pair once per named parameter so getNamedBindings binds each named
     * parameter to it.
     */
    private <V> List<ParameterBinding<V>> getNamedBindingsToSameValues(
            Pair<Set<V>, ArNode> values, ArMethod method, ArMethodInvocation invocation,
            MemoryLocationMapping memoryLocationMappingAccu
    ) {
        List<Pair<Set<V>, ArNode>> namedArgumentsTypes = new LinkedList<>();
        namedArgumentsTypes.add(values);
        int numOfNamedParameters = invocation.getNamedParameters().size();

        // The list starts with one entry even when there are no named parameters; getNamedBindings
        // ignores entries beyond the named-parameter count, so that extra entry produces nothing.
        for (int i = 1; i < numOfNamedParameters ; i++) namedArgumentsTypes.add(values);

        return getNamedBindings(namedArgumentsTypes, method, invocation, memoryLocationMappingAccu);
    }

    /**
     * Pairs value i with regular parameter i; callers must pass no more values than there are
     * regular parameters, which the min in addNonInstanceParamBindings ensures.
     */
    protected <V> List<ParameterBinding<V>> getRegularArgsBindings(
            ArMethod method,
            List<Pair<Set<V>, ArNode>> regularArgsValues,
            MemoryLocationMapping memoryLocationMappingAccu
    ) {
        List<ParameterBinding<V>> result = new ArrayList<>();
        List<String> params = instanceParamHandlingStrategy.getRegularNonInstanceParameters(method);
        for (int i = 0; i < regularArgsValues.size(); i++) {
            Pair<Set<V>, ArNode> argValues = regularArgsValues.get(i);
            if (argValues.second instanceof ArIdentifier ident && null != ident.getScopeOrNull()) {
                memoryLocationMappingAccu.addMapping(
                        method, params.get(i), ident.getScopeOrNull(), ident.getName()
                );
            }
            result.add(new ParameterBinding(method, params.get(i), argValues.first));
        }
        return result;
    }

    /**
     * Each named value binds to the parameter of that name if the method declares it; otherwise it
     * is folded into a single kwargs binding, or dropped when the method has no kwargs parameter.
     */
    protected <V> List<ParameterBinding<V>> getNamedBindings(
            List<Pair<Set<V>, ArNode>> namedArgumentValues, ArMethod method, ArMethodInvocation invocation,
            MemoryLocationMapping memoryLocationMappingAccu
    ) {
        List<ParameterBinding<V>> result = new ArrayList<>();
        String kwargsOrNull = method.getKwargsOrNull();
        HashSet<V> valuesForKwargs = new HashSet<>();
        boolean haveValueForKwargs = false;
        for (int i = 0; i < namedArgumentValues.size(); i++) {
            Pair<Set<V>, ArNode> valuesAndArNode = namedArgumentValues.get(i);
            // Values past the number of named parameters have no name and are skipped.
            if (i < invocation.getNamedParameters().size()) {
                String name = invocation.getNamedParameters().get(i);
                if (method.getParameters().contains(name)) {
                    if (valuesAndArNode.second instanceof ArIdentifier ident && null != ident.getScopeOrNull()) {
                        memoryLocationMappingAccu.addMapping(method, name, ident.getScopeOrNull(), ident.getName());
                    }
                    result.add(new ParameterBinding(method, name, valuesAndArNode.first));
                } else if (null != kwargsOrNull) {
                    if (valuesAndArNode.second instanceof ArIdentifier ident && null != ident.getScopeOrNull()) {
                        memoryLocationMappingAccu.addMapping(method, kwargsOrNull, ident.getScopeOrNull(), ident.getName());
                    }
                    // The flag lets a kwargs binding be emitted even when the merged value set is
                    // empty.
                    haveValueForKwargs = true;
                    valuesForKwargs.addAll(valuesAndArNode.first);
                }
            }
        }
        // All unmatched names share one binding, e.g. names x and y not declared become one kwargs
        // binding holding both value sets.
        if (haveValueForKwargs) result.add(new ParameterBinding(method, kwargsOrNull, valuesForKwargs));
        return result;
    }

    /**
     * Produces one binding per variadic value, all on the same parameter name, so the result may
     * hold several bindings for that parameter; methods without a varargs parameter yield an empty
     * list and add no mappings.
     */
    protected <V> List<ParameterBinding<V>> getVarargsBindings(
            List<Pair<Set<V>, ArNode>> varargsValues,
            ArMethod method,
            ArMethodInvocation invocation,
            MemoryLocationMapping memoryLocationMappingAccu
    ) {
        if (method.getVarargsOrNull() == null) return Collections.emptyList();
        List<ParameterBinding<V>> result = new ArrayList<>();
        String varargsParam = method.getVarargsOrNull();
        for (Pair<Set<V>, ArNode> argValues : varargsValues) {
            if (argValues.second instanceof ArIdentifier ident && null != ident.getScopeOrNull()) {
                memoryLocationMappingAccu.addMapping(
                        method, varargsParam, ident.getScopeOrNull(), ident.getName()
                );
            }
            result.add(new ParameterBinding(method, varargsParam, argValues.first));
        }
        return result;
    }

    /**
     * Tells the binder how a method's receiver is represented; the regular list excludes the
     * receiver, varargs and kwargs parameters and keeps declaration order.
     */
    public interface InstanceParameterHandlingStrategy {

        String getInstanceParameterNameOrNull(ArMethod method);

        List<String> getRegularNonInstanceParameters(ArMethod method);
    }

    /**
     * Treats the first declared parameter of an instance method as the receiver.
     */
    public static class ExplicitInstanceParameterHandlingStrategy implements InstanceParameterHandlingStrategy {

        @Override
        public String getInstanceParameterNameOrNull(ArMethod method) {
            if (!method.isInstanceMethod()) {
                return null;
            }
            return method.getParameters().isEmpty() ? null : method.getParameters().get(0);
        }

        @Override
        public List<String> getRegularNonInstanceParameters(ArMethod method) {
            ArrayList<String> parameterNames = new ArrayList<>(method.getParameters());
            // Removes the varargs and kwargs names before dropping the receiver, e.g. parameters
            // [s, x, rest] with varargs rest on an instance method give [x].
            parameterNames.remove(method.getVarargsOrNull());
            parameterNames.remove(method.getKwargsOrNull());
            // An instance method whose list is empty after removal returns the empty list rather
            // than failing in subList.
            if (method.isInstanceMethod()) {
                if (parameterNames.isEmpty()) {
                    return parameterNames;
                }
                return parameterNames.subList(1, parameterNames.size());
            } else {
                return parameterNames;
            }
        }
    }

    /**
     * Uses one fixed receiver name for every instance method; that name is not among the declared
     * parameters.
     */
    public static class ImplicitInstanceParameterHandlingStrategy implements InstanceParameterHandlingStrategy {

        private final String instanceParamName;

        public ImplicitInstanceParameterHandlingStrategy(String instanceParamName) {
            this.instanceParamName = instanceParamName;
        }

        @Override
        public String getInstanceParameterNameOrNull(ArMethod method) {
            return method.isInstanceMethod() ? instanceParamName : null;
        }

        @Override
        public List<String> getRegularNonInstanceParameters(ArMethod method) {
            // No parameter is dropped for the receiver here, since it is not declared.
            ArrayList<String> parameterNames = new ArrayList<>(method.getParameters());
            parameterNames.remove(method.getVarargsOrNull());
            parameterNames.remove(method.getKwargsOrNull());
            return parameterNames;
        }
    }
}
