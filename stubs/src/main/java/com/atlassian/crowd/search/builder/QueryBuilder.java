/*
 * Builds immutable Crowd search queries: the five-argument queryFor yields an EntityQuery at once,
 * while the two-argument queryFor starts a chain that must go through childrenOf and then withName
 * before a MembershipQuery exists. withName starts that query at index 0 with maxResults -1;
 * startingAt and returningAtMost each return a copy with one value changed, so a caller must keep
 * the returned query rather than the one it called.
 */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;

/**
 * Stand-in for the host's Crowd API (Jira/Confluence provide the real one): builds entity searches
 * ({@code queryFor(type, entity, restriction, start, max)}) and membership searches
 * ({@code queryFor(type, entity).childrenOf(group()).withName(name).startingAt(i).returningAtMost(n)}).
 */
public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static <T> EntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction,
                                              int startIndex, int maxResults) {
        return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    public static final class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;

        private PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        /** Members of an entity of this kind, named next by withName. */
        public PartialMembershipQuery<T> childrenOf(EntityDescriptor parent) {
            return new PartialMembershipQuery<>(returnType, entity, parent);
        }
    }

    public static final class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final EntityDescriptor parent;

        private PartialMembershipQuery(Class<T> returnType, EntityDescriptor entity, EntityDescriptor parent) {
            this.returnType = returnType;
            this.entity = entity;
            this.parent = parent;
        }

        public MembershipQuery<T> withName(String parentName) {
            return new MembershipQuery<>(returnType, entity, parent, parentName, 0, -1);
        }
    }

    /** Entities meeting a restriction. */
    public static final class EntityQuery<T> implements Query<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final SearchRestriction restriction;
        private final int startIndex;
        private final int maxResults;

        private EntityQuery(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction, int startIndex, int maxResults) {
            this.returnType = returnType;
            this.entity = entity;
            this.restriction = restriction;
            this.startIndex = startIndex;
            this.maxResults = maxResults;
        }

        public Class<T> getReturnType() {
            return returnType;
        }

        public EntityDescriptor getEntityDescriptor() {
            return entity;
        }

        public SearchRestriction getSearchRestriction() {
            return restriction;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getMaxResults() {
            return maxResults;
        }
    }

    /** Members (users or groups) of a named parent entity. */
    public static final class MembershipQuery<T> implements Query<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final EntityDescriptor parent;
        private final String parentName;
        private final int startIndex;
        private final int maxResults;

        private MembershipQuery(Class<T> returnType, EntityDescriptor entity, EntityDescriptor parent, String parentName,
                                int startIndex, int maxResults) {
            this.returnType = returnType;
            this.entity = entity;
            this.parent = parent;
            this.parentName = parentName;
            this.startIndex = startIndex;
            this.maxResults = maxResults;
        }

        public MembershipQuery<T> startingAt(int index) {
            return new MembershipQuery<>(returnType, entity, parent, parentName, index, maxResults);
        }

        public MembershipQuery<T> returningAtMost(int max) {
            return new MembershipQuery<>(returnType, entity, parent, parentName, startIndex, max);
        }

        public Class<T> getReturnType() {
            return returnType;
        }

        public EntityDescriptor getEntityDescriptor() {
            return entity;
        }

        public EntityDescriptor getParentDescriptor() {
            return parent;
        }

        public String getParentName() {
            return parentName;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getMaxResults() {
            return maxResults;
        }
    }
}
