/*
 * Holds a work spec's public string fields; the copy constructor carries over all three,
 * inputMergerClassName included.
 */
package model;

public final class WorkSpec {
  public String id;
  public String workerClassName;
  public String inputMergerClassName;

  public WorkSpec(String id, String workerClassName) {
    this.id = id;
    this.workerClassName = workerClassName;
  }

  public WorkSpec(WorkSpec other) {
    this(other.id, other.workerClassName);
    inputMergerClassName = other.inputMergerClassName;
  }
}
