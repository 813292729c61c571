/*
 * Describes one DVD title for DVDStylerData: the video path, a comma-separated chapter list
 * defaulting to four quarter-hour marks, and the post command text.
 */
package jp.quadevex.akjrcp.dvdstyler;

public class DVDStylerTitle
{
	private String chapters = "15:00,30:00,45:00,1:00:00";

	private String path;
	
	private String postAction = "";

	public String getChapters()
	{
		return chapters;
	}

	public void setChapters(String chapters)
	{
		this.chapters = chapters;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getPostAction()
	{
		return postAction;
	}

	public void setPostAction(String postAction)
	{
		this.postAction = postAction;
	}

	/**
	 * Chapters keep their default unless setChapters is called afterwards.
	 */
	public DVDStylerTitle(String path, String postAction)
	{
		super();
		this.path = path;
		this.postAction = postAction;
	}
	
	
}
