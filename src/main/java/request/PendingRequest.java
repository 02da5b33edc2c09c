/*
 * An empty type with no fields, constructors or methods of its own.
 */
package request;

public class PendingRequest {
}
