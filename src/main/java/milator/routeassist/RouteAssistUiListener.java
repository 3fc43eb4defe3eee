/*
 * Receives left and right status bar text plus an alert flag.
 */
package milator.routeassist;

public interface RouteAssistUiListener 
{
	public void statusBarText(String leftText,
			                  String rightText,
			                  boolean alert);
}
