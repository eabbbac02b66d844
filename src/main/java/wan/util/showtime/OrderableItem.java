/*
 * Empty marker interface; OrderListAdapter implements it without adding any members.
 */
package wan.util.showtime;

public interface OrderableItem {
}
