/*
 * Empty interface with no members, so implementing it requires no methods.
 */
package ac.epsilon.entity;

public interface EntityAttributes {
}
