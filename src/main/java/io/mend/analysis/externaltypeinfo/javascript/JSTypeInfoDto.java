/*
 * Holds the data for one type under its fqnKey: fields, methods, supertype names, inner type names
 * and type parameter names. It lets several entries for the same type be combined into one. merge
 * takes another entry of this class and folds each of its lists into the matching list here with
 * ExternalTypeInfoUtil.mergeBasedOnToString, so this object changes in place. isMergeable is the
 * check for whether that merge will do anything.
 */
package io.mend.analysis.externaltypeinfo.javascript;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.mend.core.externaltypeinfo.ITypeInfo;
import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.externaltypeinfoutil.ExternalTypeInfoUtil;
import io.mend.core.util.DoNotObfuscate;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@DoNotObfuscate
@Data
public class JSTypeInfoDto implements IMerger, ITypeInfo {
    String fqnKey;
    List<JSFieldInfoDto> fields = new ArrayList<>();
    List<JSMethodInfoDto> methods = new ArrayList<>();
    /**
     * Like fields and methods these lists start empty, so another entry's items can be merged in;
     * only typeParamNamesOrNull starts null.
     */
    List<String> supertypeFqns = new ArrayList<>();
    List<String> nonStaticInnerTypeNames = new ArrayList<>();
    List<String> staticInnerTypeNames = new ArrayList<>();
    List<String> typeParamNamesOrNull;
    
    @JsonIgnore
    @Override
    public String getName() {
        return fqnKey;
    }
    
    @Override
    public void merge(Object otherObject) {
        // Any object of another class is ignored without error, and this entry stays unchanged.
        if (otherObject instanceof JSTypeInfoDto other) {
            ExternalTypeInfoUtil.mergeBasedOnToString(fields, other.fields);
            ExternalTypeInfoUtil.mergeBasedOnToString(methods, other.methods);
            ExternalTypeInfoUtil.mergeBasedOnToString(supertypeFqns, other.supertypeFqns);
            ExternalTypeInfoUtil.mergeBasedOnToString(nonStaticInnerTypeNames, other.nonStaticInnerTypeNames);
            ExternalTypeInfoUtil.mergeBasedOnToString(staticInnerTypeNames, other.staticInnerTypeNames);
            ExternalTypeInfoUtil.mergeBasedOnToString(typeParamNamesOrNull, other.typeParamNamesOrNull);
        }
    }
    
    @Override
    public boolean isMergeable(Object otherForSameFqn) {
        // Only the class is checked, not the key, so callers must pair entries for the same type
        // themselves.
        return otherForSameFqn instanceof JSTypeInfoDto;
    }
}
