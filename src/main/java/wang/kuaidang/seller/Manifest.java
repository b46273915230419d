/*
 * Holds the app's custom permission names as string constants in a nested permission class, so
 * code can refer to them instead of repeating the literals.
 */
package wang.kuaidang.seller;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "wang.kuaidang.seller.permission.C2D_MESSAGE";
    public static final String seller = "getui.permission.GetuiService.wang.kuaidang.seller";
    public static final String MIPUSH_RECEIVE = "wang.kuaidang.seller.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG = "wang.kuaidang.seller.permission.PROCESS_PUSH_MSG";
    public static final String MESSAGE = "wang.kuaidang.seller.push.permission.MESSAGE";
  }
}
