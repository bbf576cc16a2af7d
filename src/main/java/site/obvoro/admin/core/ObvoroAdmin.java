/*
 * Empty class with no fields or methods.
 */
package site.obvoro.admin.core;

public class ObvoroAdmin {
}
