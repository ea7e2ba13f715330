package com.bralerio.mod.density;

/**
 * Raised when a density tree holds something that cannot be translated for the GPU, or when a
 * reflective read does not match the expected mapping.
 */
public class DensityUnsupportedException extends RuntimeException {
  /**
   * Unchecked, so reflective reads deep in the transpiler can throw it without throws clauses.
   */
  private static final long serialVersionUID = 1L;

  public DensityUnsupportedException(String message) {
    super(message);
  }
}
