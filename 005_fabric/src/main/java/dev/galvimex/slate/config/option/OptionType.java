package dev.galvimex.slate.config.option;

/** How a {@link Binding}'s row shows and edits its value. */
public enum OptionType {
  /** A toggle. */
  BOOLEAN,
  /** A whole number: a slider when the binding has a range, else a number field. */
  INT,
  /** A decimal number: a slider when the binding has a range, else a number field. */
  DOUBLE,
  /** A line of text. */
  STRING,
  /** One of the binding's {@link Choice}s, by id. */
  CHOICE,
  /** A list of strings, one entry per line. */
  LIST,
  /** An ARGB colour. */
  COLOR,
  /** A read-only line showing the getter's value. */
  INFO,
  /** A button that runs the binding's action. */
  ACTION
}
