package work.core;

/**
 * A concrete WorkerFactory that adds nothing, so workers come from the inherited reflective
 * createWorker.
 */
public final class DefaultWorkerFactory extends WorkerFactory {
}
