package de.milanix.cs.st.adabu.util.datastructures;

/**
 * Turns node or edge data into a label.
 */
public interface IFormatter<T> {

    String format(T data);
}
