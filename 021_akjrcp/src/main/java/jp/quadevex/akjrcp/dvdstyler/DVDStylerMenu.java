/*
 * Holds the pre command of the DVD menu, which defaults to jumping to title one.
 */
package jp.quadevex.akjrcp.dvdstyler;

public class DVDStylerMenu
{
	public static final String JUMP_TITLE_1 = "jump title 1;";
	
	private String preAction = JUMP_TITLE_1;

	public String getPreAction()
	{
		return preAction;
	}

	public void setPreAction(String preAction)
	{
		this.preAction = preAction;
	}
	
}
