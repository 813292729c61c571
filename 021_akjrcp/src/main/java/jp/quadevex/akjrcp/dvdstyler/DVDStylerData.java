package jp.quadevex.akjrcp.dvdstyler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.quadevex.akjrcp.akj_betas.wizards.DVDStylerExportWizard;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class DVDStylerData
{
	private DVDStylerMenu menu = new DVDStylerMenu();
	
	private List videos = new ArrayList();
	
	/**
	 * Example: num 3 gives "jump title 3;".
	 */
	public static String createJumpMenu(int num)
	{
		return new StringBuffer().append("jump")
								.append(' ').append("title")
								.append(' ').append(num)
								.append(';').toString();
	}
	
	/**
	 * Example: num 1 gives "call vmgm menu 1;".
	 */
	public static String createVmgmMenu(int num)
	{
		return new StringBuffer().append("call")
								.append(' ').append("vmgm").append(' ').append("menu")
								.append(' ').append(num)
								.append(';').toString();
	}
	
	/**
	 * <pgc>
	 * <vob file="c:\SVC-20080817-c.avi" chapters="15:00,30:00,45:00,1:00:00"/>
	 * <post></post>
	 * </pgc>
	 * @param doc
	 * @param title
	 */
	public Element toTitleElement(Document doc, DVDStylerTitle title)
	{
		// The chapters attribute is copied verbatim, so its format is whatever the title holds, by
		// default four comma-separated times.
		Element element = doc.createElement("pgc");
		{
			Element vob = doc.createElement("vob");
			element.appendChild(vob);
			vob.setAttribute("file", title.getPath());
			vob.setAttribute("chapters", title.getChapters());
		}
		{
			Element post = doc.createElement("post");
			element.appendChild(post);
			post.appendChild(doc.createTextNode(title.getPostAction()));
		}
		return element;
	}
	
	/**
	 * Each call builds a new document from the current title list. If the XML parser can't be
	 * configured, the exception is only logged as a warning and null is returned.
	 */
	public Document toDocument()
	{
		Document dom = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
			dom = db.newDocument();
			// ルート要素の作成
			Element rootElement = dom.createElement("dvdstyler");
			rootElement.setAttribute("jumppad", "1");
			rootElement.setAttribute("emptymenu", "1");
			dom.appendChild(rootElement);
			{
				DVDStylerExportWizard.log.info(rootElement);
				{
					Element vmgm = dom.createElement("vmgm");
					rootElement.appendChild(vmgm);
					Element menus = dom.createElement("menus");
					vmgm.appendChild(menus);
				}
				
				{
					Element titleset = dom.createElement("titleset");
					rootElement.appendChild(titleset);
					{
						{
							Element menus = dom.createElement("menus");
							titleset.appendChild(menus);
							{
								Element pgc = dom.createElement("pgc");
								menus.appendChild(pgc);
								{
									{
										Element spumux = dom.createElement("spumux");
										pgc.appendChild(spumux);
										{
											Element menu = dom.createElement("menu");
											spumux.appendChild(menu);
											menu.setAttribute("videoFormat", "NTSC");
											menu.setAttribute("bgColour", "#000000");
										}
									}
									{
										// The menu vob has an empty file attribute and an infinite
										// pause value, so the menu does not depend on any input
										// video.
										Element vob = dom.createElement("vob");
										pgc.appendChild(vob);
										vob.setAttribute("file", "");
										vob.setAttribute("pause", "inf");
									}
									
									{
										Element pre = dom.createElement("pre");
										pgc.appendChild(pre);
										Text text = dom.createTextNode(menu.getPreAction());
										pre.appendChild(text);
									}
								}
							}
						}
						
						{
							Element titles = dom.createElement("titles");
							titleset.appendChild(titles);
							// Copying into an array keeps insertion order, so title 1 here is the
							// first title added, the target of the default "jump title 1;" menu
							// action.
							DVDStylerTitle[] titls = (DVDStylerTitle[])videos.toArray(new DVDStylerTitle[0]);
							for (int i = 0; i< titls.length; i++)
							{
								Element title = toTitleElement(dom, titls[i]);
								titles.appendChild(title);
							}
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			DVDStylerExportWizard.log.warn(e.getMessage());
		}
		
		return dom;
	}
	
	public void addTitle(DVDStylerTitle title)
	{
		videos.add(title);
	}
}
