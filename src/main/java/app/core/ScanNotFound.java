/*
 * Value type for a failed server search, carrying a text report for diagnosis; equality and
 * hashing depend on that report alone.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

/** Resultado da busca: servidor não encontrado. */
public final class ScanNotFound implements SearchResult {
  public final String report; // relatório p/ diagnóstico
  public ScanNotFound(String report) {
    this.report = report;
  }
  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ScanNotFound)) {
      return false;
    }
    ScanNotFound notFound = (ScanNotFound)other;
    if (!Intrinsics.areEqual(this.report, notFound.report)) {
      return false;
    }
    return true;
  }
  @Override
  public final int hashCode() {
    // Uses the report's hash, matching equals; a null report throws here.
    return this.report.hashCode();
  }
  @Override
  public final String toString() {
    return "NotFound(report=" + this.report + ")";
  }
}
