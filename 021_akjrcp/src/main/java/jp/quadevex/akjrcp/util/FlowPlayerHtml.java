/*
 * Produces an HTML page that embeds a Flash player object and passes it the video name and an
 * optional base directory through flashvars. The constructor stores both values, and each toHTML
 * call assembles the header, the object markup and the footer.
 */
package jp.quadevex.akjrcp.util;

public class FlowPlayerHtml {
	
	private String headerHtml = "" +
			"<html>\n" +
			"<body style='marign=0;padding=0'>\n";
	private String footerHtml = "\n" +
			"</body>\n" +
			"</html>";
	/* 変換後のファイル名 */
	private String fileName;
	/* ファイルを配置したディレクトリ */
	private String fileDir;
	
	/**
	 * Used only for the movie param; the object's data attribute names the player file as a
	 * literal.
	 */
	private String swfPath = "FlowPlayer.swf";
	
	public FlowPlayerHtml(String name,String dir)
	{
		this.fileName = name;
		this.fileDir = dir;
	}
	
	public String toHTML(){
		StringBuffer str = new StringBuffer();
		str.append(headerHtml);
		// The player size is fixed at 320x263, whatever the video's dimensions.
		str.append("<object type=\"application/x-shockwave-flash\" data=\"FlowPlayer.swf\" width=\"320\" height=\"263\" id=\"FlowPlayer\">\n");
		str.append("<param name=\"allowScriptAccess\" value=\"sameDomain\" />\n");
		str.append("<param name=\"movie\" value=\"" + swfPath +"\" />\n");
		str.append("<param name=\"quality\" value=\"high\" />\n");
		str.append("<param name=\"scale\" value=\"noScale\" />\n");
		str.append("<param name=\"wmode\" value=\"transparent\" />\n");
		// The flashvars pairs are joined by "&amp;" because they sit inside an HTML attribute.
		// name and dir are inserted as given.
		str.append("<param name=\"flashvars\" value=\"");
		// With a null directory, baseURL is left out and only videoFile locates the video.
		if(fileDir != null){
			str.append("baseURL=" + fileDir + "&amp;");
		}
		str.append(	"videoFile=" + fileName + "&amp;" +
					"autoPlay=true&amp;bufferLength=5&amp;" +
					"loop=false&amp;" +
					"progressBarColor1=0xAAAAAA&amp;" +
					"progressBarColor2=0x555555&amp;" +
					"autoBuffering=false&amp;" +
					"splashImageFile=main_clickToPlay.jpg&amp;" +
					"hideControls=false" +
					"\" />\n");
		str.append("</object>\n");
		str.append(footerHtml);
		return str.toString();
	}

}
