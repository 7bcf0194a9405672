package com.atlassian.crowd.search.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** Stand-in for the host's Crowd API (Jira/Confluence provide the real one): joins search restrictions. */
public final class Combine {
    private Combine() {
    }

    /** A restriction met when any of the given ones is met. */
    public static AnyOf anyOf(Collection<? extends SearchRestriction> restrictions) {
        return new AnyOf(restrictions);
    }

    public static final class AnyOf implements SearchRestriction {
        private final List<SearchRestriction> restrictions;

        private AnyOf(Collection<? extends SearchRestriction> restrictions) {
            this.restrictions = new ArrayList<>(restrictions);
        }

        public List<SearchRestriction> getRestrictions() {
            return restrictions;
        }
    }
}
