package de.milanix.cs.st.adabu.regex;

/**
 * An interface which allows (non contineous) iteration over a sequence of
 * characters.
 */
public interface CharacterIterator {
  /**
   * Returns a substring corresponding to the given region.
   *
   * @param from
   *          The start index of the substring.
   * @param to
   *          The (exclusive) end index of the substring.
   * @return The string corresponding to the given region.
   */
  String substring(final int from, final int to);

  /**
   * Returns a substring corresponding to the given region. All characters starting
   * from from are included.
   *
   * @param from
   *          The start index of the substring.
   * @return The string corresponding to the given region.
   */
  String substring(final int from);

  /**
   * Returns the character at the given position.
   *
   * @param position
   *          The position of the char.
   * @return The character at the given position.
   */
  char charAt(final int position);

  /**
   * Checks if the given position exceeds the input.
   *
   * @param position
   *          The position to be checked.
   * @return True <=> position is at the end.
   */
  boolean isEnd(final int position);
}
