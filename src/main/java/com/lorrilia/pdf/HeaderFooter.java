/*
 * iText page event handler that adds a header element when each page starts and, when it ends, an
 * optional footer plus a centred page number. The page counter lives in the instance and is never
 * reset, so it keeps counting across every page the writer reports.
 */
package com.lorrilia.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

public class HeaderFooter extends PdfPageEventHelper
{
	private int pageNumber;
	private final Element header, footer;
	private final boolean addPageNumbers;
	private final String appendix;

	/*
	 * footer may be null for no footer
	 */
	public HeaderFooter(Element header, Element footer, boolean addPageNumbers, String appendix)
	{
		this.pageNumber = 0;
		this.header = header;
		this.footer = footer;
		// Appendix "B" always turns page numbers off, whatever addPageNumbers says.
		this.addPageNumbers = appendix.equals("B") ? false : addPageNumbers;
		this.appendix = appendix;
	}

	@Override
	public void onStartPage(PdfWriter writer, Document document)
	{
		this.pageNumber++;
		try
		{
			document.add(this.header);
		}
		catch(DocumentException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document)
	{
		Rectangle rect = writer.getBoxSize("art");
		try
		{
			if(this.footer != null)
			{
				ColumnText ct = new ColumnText(writer.getDirectContent());
				// The footer column spans the text width and runs from the page's bottom edge up
				// to the bottom margin.
				ct.setSimpleColumn(document.left(), 0, document.right(), document.bottom());
				ct.addElement(this.footer);
				ct.go();
			}

			if(this.addPageNumbers)
				ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER, new Phrase(String.format("pg. " + this.appendix + "%d", this.pageNumber)), (rect.getLeft() + rect.getRight())/2, rect.getBottom() - 18, 0);
		}
		catch(DocumentException e)
		{
			e.printStackTrace();
		}
	}

}
