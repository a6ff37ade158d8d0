/*
 * Unchecked exception for when a fetch produces no result.
 */
package net.zenlarel;

public class NothingFetchedException extends IllegalArgumentException {
    public NothingFetchedException(String message) {
        super(message);
    }
}
