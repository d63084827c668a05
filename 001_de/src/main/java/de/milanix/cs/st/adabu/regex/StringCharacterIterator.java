package de.milanix.cs.st.adabu.regex;

/**
 * Implementation of an {@link CharacterIterator} to support Strings as
 * input.
 */
public final class StringCharacterIterator implements CharacterIterator {
  /** The src to parse. */
  private final String src;

  /**
   * Create a new StringCharacterIterator associated with the given input.
   *
   * @param src
   *          The source to parse.
   */
  public StringCharacterIterator(final String src) {
    this.src = src;
  }

  @Override
  public final String substring(final int from, final int to) {
    return src.substring(from, to);
  }

  @Override
  public final String substring(final int from) {
    return src.substring(from);
  }

  @Override
  public final char charAt(final int pos) {
    // Fails for positions outside the string; check isEnd first.
    return src.charAt(pos);
  }

  @Override
  public final boolean isEnd(final int pos) {
    // Any position at or past the length counts as the end, so callers may probe beyond the last
    // character.
    return pos >= src.length();
  }
}
