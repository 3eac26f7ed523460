/*
 * An immutable error tied to one cell, located by row and column. at(row, column) starts the
 * builder, and optional setters add a description and foreground and background colors. The
 * coordinates and any strings that are set pass through Check helpers before they are stored.
 * build() copies the builder's current values into the constructor.
 */
package com.ixrevel.glue.office.spreadsheets;

import com.ixrevel.glue.internal.core.Check;
import com.ixrevel.glue.internal.core.Nullable;

public final class ValidationError {
  /**
   * Coordinates are long and stored as the Check helpers return them.
   */
  private final long row;
  private final long column;
  private final String description;
  private final String foregroundColor;
  private final String backgroundColor;

  /**
   * The constructor copies the values, so later builder calls do not change an error that was
   * already built.
   */
  private ValidationError(Builder builder) {
    row = builder.row;
    column = builder.column;
    description = builder.description;
    foregroundColor = builder.foregroundColor;
    backgroundColor = builder.backgroundColor;
  }

  public long getRow() {
    return row;
  }

  public long getColumn() {
    return column;
  }

  public String getDescription() {
    return description;
  }

  public String getForegroundColor() {
    return foregroundColor;
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }

  public static Builder at(long row, long column) {
    return new Builder(row, column);
  }

  public static class Builder {
    private final long row;
    private final long column;
    /**
     * Optional fields stay null unless their setter is called.
     */
    @Nullable
    private String description;
    @Nullable
    private String foregroundColor;
    @Nullable
    private String backgroundColor;

    /**
     * Both coordinates go through Check.notNegative before any optional value can be set.
     */
    protected Builder(long row, long column) {
      this.row = Check.notNegative(row, "row");
      this.column = Check.notNegative(column, "column");
    }

    /**
     * Calling this again replaces the earlier description.
     */
    public Builder withDescription(String description) {
      this.description = Check.notEmpty(description, "description");
      return this;
    }

    public Builder withForegroundColor(String color) {
      this.foregroundColor = Check.notEmpty(color, "color");
      return this;
    }

    /**
     * This uses the same "color" label as the foreground setter, so a message from Check does not
     * say which color failed.
     */
    public Builder withBackgroundColor(String color) {
      this.backgroundColor = Check.notEmpty(color, "color");
      return this;
    }

    /**
     * Can be called repeatedly, and each call makes a separate instance from the current values.
     */
    public ValidationError build() {
      return new ValidationError(this);
    }
  }
}
