package info.sysavel.application;

/**
 * Holds the unit of work of the calling thread.
 */
public interface UnitOfWorkProvider {

    /**
     * @return The unit of work of the calling thread
     * @throws IllegalStateException if the calling thread has none
     */
    UnitOfWork current();

    boolean exists();

    /**
     * Opens a unit of work for the calling thread, which stays current until it is closed.
     * @return The new unit of work
     * @throws IllegalStateException if the calling thread has one already
     */
    UnitOfWork open();
}
