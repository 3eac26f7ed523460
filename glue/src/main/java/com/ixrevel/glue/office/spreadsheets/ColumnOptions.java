/*
 * Describes one spreadsheet column: a field path, a header and a width. The builder takes a
 * non-empty header and an optional width, and build(path) supplies the non-null path, which
 * creates an immutable ColumnOptions.
 */
package com.ixrevel.glue.office.spreadsheets;

import com.ixrevel.glue.internal.core.Check;

/**
 * Specify options for a spreadsheet column
 */
public final class ColumnOptions {
  private final double width;
  private final String header;
  private final String path;

  /**
   * The path is checked here rather than in the builder, so one builder can build columns for
   * several paths.
   */
  private ColumnOptions(String path, Builder builder) {
    this.path = Check.notNull(path, "path");
    header = builder.header;
    width = builder.width;
  }

  public String getHeader() {
    return header;
  }

  public String getPath() {
    return path;
  }

  public double getWidth() {
    return width;
  }

  public static Builder builder(String header) {
    return new Builder(header);
  }

  public static class Builder {
    private final String header;
    /**
     * The default applies when neither width() nor hidden() is called.
     */
    private double width = 8.43;

    protected Builder(String header) {
      this.header = Check.notEmpty(header, "header");
    }

    /**
     * Sets the column width to 0
     */
    public Builder hidden() {
      // Goes through width(), so hiding uses the same range check.
      return width(0);
    }

    /**
     * Set the column's width
     *
     * @param width a value between {@code 0} and {@code 255}
     */
    public Builder width(double width) {
      // Both bounds are inclusive: 0 and 255 pass, and -0.1 or 255.5 throw.
      if (width < 0 || width > 255) {
        throw new IllegalArgumentException("width must be between 0 and 255, but is " + width);
      }
      this.width = width;
      return this;
    }

    public ColumnOptions build(String path) {
      return new ColumnOptions(path, this);
    }
  }
}
