/*
 * Callback that receives an operation code, an error flag and the accumulated error text.
 */
package milator.routeimport;

public interface RouteDbOperationListener
{
    public void routeDbOperResult(int oper, boolean err, String errMsg);
}
