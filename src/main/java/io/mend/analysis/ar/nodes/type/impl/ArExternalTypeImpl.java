/*
 * Represents a type known only by name: equality and hash code use the name alone, the range and
 * positions are fixed at the head position, and the file path is a fixed label. New instances come
 * only from the private constructor, used for the shared dummy and by ExternalTypeCache. The cache
 * translates each requested name and keeps one instance per translated name. extendTypeWithMember
 * builds a dotted name from a type and a member, caps its segments and looks the result up in the
 * same cache.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArExternalType;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.core.Language;
import io.mend.core.parser.mapping.ArPosition;
import io.mend.core.parser.mapping.ArRange;
import io.mend.core.util.FqnUtils;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class ArExternalTypeImpl extends ArTypeImpl implements ArExternalType {
    @Serial
    private static final long serialVersionUID = -2307010402272732957L;

    /**
     * One shared instance; since equality is by name, any external type with this same name
     * compares equal to it.
     */
    public static final ArExternalTypeImpl DUMMY_EXTERNAL_TYPE = new ArExternalTypeImpl("--dummy-external-type--");
    public static final String DUMMY_VAR_CONTROL = "control";
    public static final String DUMMY_VAR_CONTROL1 = "control1";
    public static final String DUMMY_VAR_CONTROL2 = "control2";
    public static final String DUMMY_VAR_CONTROL3 = "control3";

    /**
     * Private, so instances come only from the dummy constant and from the cache's
     * computeIfAbsent.
     */
    private ArExternalTypeImpl(final String name) {
        setName(name);

        setArRange(ArRange.head());
        setStartFullExpressionPosition(ArPosition.head());
        setEndFullExpressionPosition(ArPosition.head());
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
        return visitor.visit(this, data);
    }

    @Override
    public String getFilepathOrNull() {
        return "external type";
    }

    @Override
    public String toString() {
        return "ExternalType " + getName();
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public boolean equals(final Object other_) {
        // Equality matches hashCode by comparing names only, so instances with the same name from
        // different caches are equal.
        if (this == other_) {
            return true;
        } else if (other_ instanceof final ArExternalTypeImpl other) {
            return getName().equals(other.getName());
        } else {
            return false;
        }
    }

    public static class ExternalTypeCache implements Serializable {
        @Serial
        private static final long serialVersionUID = -2087721303904002914L;

        /**
         * Keyed by the translated name, with at most one instance per key.
         */
        private final Map<String, ArExternalType> cache;

        /**
         * Applied to every name in getOrCreate before lookup, so native names that translate to
         * the same string share one instance.
         */
        private final Function<String, String> nativeToArTypeTranslation;

        private final int maxSegmentsInExternalType;

        private final Language language;

        public ExternalTypeCache(final Function<String, String> nativeToArTypeTranslation,
                                 final int maxSegmentsInExternalType,
                                 final Language language) {
            this.cache = new HashMap<>();

            this.nativeToArTypeTranslation = nativeToArTypeTranslation;
            this.maxSegmentsInExternalType = maxSegmentsInExternalType;
            this.language = language;
        }

        /**
         * For example, type a.b with member c becomes a.b.c, then is trimmed to at most
         * maxSegmentsInExternalType segments; a member equal to the fixed marker string keeps the
         * type's name unchanged.
         */
        public synchronized ArExternalType extendTypeWithMember(final ArExternalType et, final String member) {
            String name = member.equals("_ws_js_module_export_object_var_") ? et.getName() : et.getName() + "." + member;
            name = FqnUtils.limitToSegments(name, maxSegmentsInExternalType);

            return getOrCreate(name);
        }

        /**
         * Perhaps creates a new {@link ArExternalType} that is the extension of {@code et} with {@code member}.
         * If creation of a new {@link ArExternalType} is not permitted for the current {@link Language} {@link #language}, an empty stream is returned.
         */
        public Stream<ArExternalType> perhapsExtendTypeWithMember(final ArExternalType et, final String member) {
            // For Scala-or-later languages a type whose name already looks like a fully qualified
            // name is not extended, and the stream is empty.
            if (language.isScalaOrLater() && FqnUtils.looksLikeAnFqn(et.getName())) {
                return Stream.empty();
            }

            return Stream.of(extendTypeWithMember(et, member));
        }

        /**
         * All cache access methods synchronize on this cache object, so lookups and inserts into
         * the HashMap do not interleave; translation also runs under the lock.
         */
        public synchronized ArExternalType getOrCreate(String name) {
            name = nativeToArTypeTranslation.apply(name);

            return cache.computeIfAbsent(name, ArExternalTypeImpl::new);
        }

        public synchronized List<String> getAllValueNames() {
            // The values are copied before streaming, and the order of names follows the HashMap's
            // iteration order.
            return new ArrayList<>(cache.values()).stream()
                                                  .map(ArType::getName)
                                                  .toList();
        }
    }
}
