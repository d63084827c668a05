package de.milanix.cs.st.adabu.core.state;

/**
 * The state of an object id as the trace reader knows it: an {@link ObjectState} for tracked
 * objects, {@link NullState#NULL} for null and an {@link UnknownObjectState} for untracked ids.
 */
public abstract class State {
}
