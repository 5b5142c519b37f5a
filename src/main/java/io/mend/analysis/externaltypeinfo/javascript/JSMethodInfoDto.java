/*
 * Holds the data for one method: name, static flag, return type, generic signature, type parameter
 * names and callback bindings. It hands them out through IMethodInfo, giving empty lists where a
 * value is missing.
 */
package io.mend.analysis.externaltypeinfo.javascript;

import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.callbacks.CallbackBinding;
import io.mend.core.util.DoNotObfuscate;

import java.util.List;

import lombok.Data;
import lombok.Getter;

@DoNotObfuscate
@Data
public class JSMethodInfoDto implements IMethodInfo {
    private String name;
    private boolean isStatic;
    private String returnTypeFqn;

    @Getter(onMethod_ = {@Override})
    private String genericSignatureOrNull;

    @Getter(onMethod_ = {@Override})
    private List<String> typeParamNamesOrNull;

    private List<CallbackBinding> callbackBindings;

    @Override
    public List<CallbackBinding> getCallbackBindings() {
        // When no bindings were set, callers get an empty immutable list rather than null.
        return callbackBindings == null ? List.of() : callbackBindings;
    }

    @Override
    public List<String> getReturnTypeFqnOrNull() {
        // List.of rejects null elements, so a missing return type must become an empty list here,
        // not a one-element list.
        if (returnTypeFqn == null) {
            return List.of();
        }

        return List.of(returnTypeFqn);
    }
}
