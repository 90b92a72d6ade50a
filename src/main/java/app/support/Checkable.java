package app.support;

import errors.WrappedException;

/**
 * Behaviour shared by components that can perform their own checks.
 */
public interface Checkable {
    /**
     * Executes all verification logic for the component.
     *
     * @throws WrappedException when the component determines it is not operational
     */
    void check() throws WrappedException;
}
